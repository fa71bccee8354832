/*
 * Gives Glide a new SourceFetcher for each load of a GlideLocalSource, keyed by the model itself
 * so cache identity follows the model's equality. It accepts every model and ignores the requested
 * size and options.
 */
package com.rennefen.recovery.recovery

import android.content.Context
import com.bumptech.glide.load.Options
import com.bumptech.glide.load.model.ModelLoader
import com.bumptech.glide.signature.ObjectKey
import java.io.InputStream

/** 将本地源文件以输入流形式提供给 Glide 预览解码。 */
internal class SourceLoader(
    val context: Context,
) : ModelLoader<GlideLocalSource, InputStream> {
    override fun buildLoadData(
        model: GlideLocalSource,
        width: Int,
        height: Int,
        options: Options,
    ): ModelLoader.LoadData<InputStream> =
        ModelLoader.LoadData(
            ObjectKey(model),
            SourceFetcher(this, model),
        )

    override fun handles(model: GlideLocalSource): Boolean = true
}
