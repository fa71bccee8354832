/*
 * Shows a saved copy of recovered media in Compose by hosting an ImageView and loading it with
 * Glide. A coroutine first looks up the copy's Uri on the IO dispatcher. Once both the Uri and the
 * view exist, an effect starts the Glide request and reports Loading, Ready or Failed frames
 * through the latest callback. A change of item, export time, size or crop mode restarts the
 * request, and disposal clears it from the view.
 */
package com.rennefen.recovery.recovery

import android.content.Context
import android.graphics.drawable.Drawable
import android.net.Uri
import android.widget.ImageView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.signature.ObjectKey
import com.rennefen.recovery.core.recovery.PreviewFrame
import com.rennefen.recovery.core.recovery.RecoveredMedia
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun PublishedMediaPreview(context: Context, item: RecoveredMedia, modifier: Modifier, pixels: Int, crop: Boolean, onState: (PreviewFrame) -> Unit) {
    // Keeps the latest onState, so the effects and the Glide listener call the current lambda
    // without restarting.
    val callback by rememberUpdatedState(onState)
    // Keyed on id and export time, so a re-export resets the Uri to null until the new lookup
    // finishes.
    val target = remember(item.id, item.exportedAt) { mutableStateOf<Uri?>(null) }
    LaunchedEffect(item.id, item.exportedAt) {
        // Cancellation is rethrown so leaving composition stops the lookup. Other errors report
        // Failed and leave the target null, so no Glide request starts.
        try { target.value = withContext(Dispatchers.IO) { RecoveredMediaStore(context, LibraryDatabase.shared(context)).target(item.id) } } catch (e: CancellationException) { throw e } catch (e: Exception) { callback(PreviewFrame(bitmap = null, status = "Failed", message = "已保存副本不可用")) }
    }
    val imageView = remember { mutableStateOf<ImageView?>(null) }
    // The factory runs only once, so the effect below sets the scale type again whenever crop
    // changes.
    AndroidView(factory = { ImageView(it).apply { scaleType = if (crop) ImageView.ScaleType.CENTER_CROP else ImageView.ScaleType.FIT_CENTER; imageView.value = this } }, modifier = modifier)
    DisposableEffect(imageView.value, target.value, item.id, item.exportedAt, pixels, crop) {
        val view = imageView.value
        val uri = target.value
        if (view != null && uri != null) {
            val manager = Glide.with(view)
            callback(PreviewFrame(bitmap = null, status = "Loading"))
            // The signature ties cached results to the id and export time, so a re-export misses
            // old entries. The size is clamped: 4000 becomes 2048 and 10 becomes 64.
            val request = manager.load(uri).signature(ObjectKey("published:${item.id}:${item.exportedAt}")).diskCacheStrategy(DiskCacheStrategy.RESOURCE).override(pixels.coerceIn(64, 2048), pixels.coerceIn(64, 2048)).let { if (crop) it.centerCrop() else it.fitCenter() }
            view.scaleType = if (crop) ImageView.ScaleType.CENTER_CROP else ImageView.ScaleType.FIT_CENTER
            request.listener(object : RequestListener<Drawable> {
                // Returning false lets Glide go on with its normal failure handling for the
                // target.
                override fun onLoadFailed(e: GlideException?, model: Any?, t: Target<Drawable>, first: Boolean): Boolean { callback(PreviewFrame(bitmap = null, status = "Failed", message = "暂无预览")); return false }
                override fun onResourceReady(resource: Drawable, model: Any, t: Target<Drawable>?, data: DataSource, first: Boolean): Boolean {
                    view.contentDescription = item.media.name
                    // A drawable with no intrinsic size reports -1, which becomes a null
                    // dimension.
                    callback(PreviewFrame(bitmap = null, status = "Ready", displayWidth = resource.intrinsicWidth.takeIf { it > 0 }, displayHeight = resource.intrinsicHeight.takeIf { it > 0 }))
                    return false
                }
            }).into(view)
        }
        // Clears this view's request when a key changes or the composable leaves, so a stale load
        // cannot land on the view.
        object : DisposableEffectResult { override fun dispose() { view?.let { Glide.with(it).clear(it) } } }
    }
}
