/*
 * Shows a library item's image preview through Glide, either live in an ImageView inside Compose
 * or as a one-shot bitmap frame. The composable keeps the item's input, its ImageView and its
 * measured size in state. That state resets when the item's id, size or modification time changes.
 * Once all three are known and a decode size exists, an effect starts a Glide request into the
 * view and clears it when its keys change. glidePreviewFrame first pauses deep checks for large
 * previews and checks the source version, then submits a bitmap request and turns any failure into
 * a Failed frame.
 */
package com.rennefen.recovery.recovery

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.SystemClock
import android.widget.ImageView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.graphics.drawable.toBitmapOrNull
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy
import com.bumptech.glide.request.FutureTarget
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.signature.ObjectKey
import com.rennefen.recovery.core.recovery.LibraryItem
import com.rennefen.recovery.core.recovery.PreviewFrame
import com.rennefen.recovery.core.recovery.previewDecodeSize
import java.io.FileNotFoundException
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.runInterruptible
import kotlin.ranges.coerceIn

/**
 * Reports Loading before each request and leaves later states to the listener. onState is read
 * through rememberUpdatedState, so a new lambda from the caller does not restart either effect.
 */
@Composable
fun GlideMediaPreview(item: LibraryItem, modifier: Modifier, pixels: Int, crop: Boolean, onState: (PreviewFrame) -> Unit) {
    val context = LocalContext.current.applicationContext
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val latestState = rememberUpdatedState(onState)
    val latestOnState by latestState
    // Keyed on id, size and modified, so an edited file with the same id gets fresh state and a
    // new request instead of the stale one.
    val input = remember(item.id, item.size, item.modified) { mutableStateOf<PreviewInput?>(null) }
    val view = remember(item.id, item.size, item.modified) { mutableStateOf<ImageView?>(null) }
    val viewport = remember(item.id, item.size, item.modified) { mutableStateOf(0 to 0) }
    val appScope = rememberCoroutineScope()
    // loadMediaPreview runs each time the lifecycle reaches STARTED and is cancelled when it drops
    // below.
    LaunchedEffect(item.id, item.size, item.modified, lifecycle) { lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) { loadMediaPreview(latestState, context, pixels, item, input, view) } }
    // Recomputed whenever the layout listener reports a new viewport. A null result makes the
    // effect below return without loading anything.
    val decodeSize = previewDecodeSize(pixels, crop, viewport.value.first, viewport.value.second)
    LaunchedEffect(view.value, input.value, decodeSize, crop) {
        val host = view.value ?: return@LaunchedEffect
        val source = input.value ?: return@LaunchedEffect
        val size = decodeSize ?: return@LaunchedEffect
        PreviewGlide.install(context)
        // The decode size's width and height become Glide's override, so the request decodes at
        // the computed size rather than at the view's own measurement.
        val override = size.width
        val boundedOverride = size.height
        val glide = Glide.with(host)
        host.contentDescription = null
        val started = SystemClock.elapsedRealtime()
        latestOnState(PreviewFrame(bitmap = null, status = "Loading"))
        // MediaPreviewListener maps failures to a message and stores the preview status per item.
        val listener = MediaPreviewListener(host, latestState, appScope, context, item, override, boundedOverride, started)
        // The ObjectKey signature ties cached resources to the source version, so a changed file
        // does not reuse an older decode. RESOURCE caching stores only the transformed result, and
        // AT_MOST downsampling keeps the decoded image within the override.
        glide.load(source.model).signature(ObjectKey(source.version)).override(override, boundedOverride).diskCacheStrategy(DiskCacheStrategy.RESOURCE).timeout(15_000).listener(listener).let { if (crop) it.centerCrop() else it.fitCenter() }.downsample(DownsampleStrategy.AT_MOST).into(host)
        // Keep the request alive until the effect leaves composition or its keys change.
        try {
            awaitCancellation()
        } finally {
            host.contentDescription = null
            // Clearing here cancels the request and releases the view's resource before a request
            // with different keys starts on the same view.
            glide.clear(host)
        }
    }
    key(item.id, item.size, item.modified) {
        AndroidView(factory = { context ->
            ImageView(context).apply {
                contentDescription = null
                scaleType = crop.let { if (it) ImageView.ScaleType.CENTER_CROP else ImageView.ScaleType.FIT_CENTER }
                // Each layout pass writes the view's width and height; for example, left 0, right
                // 720, top 0 and bottom 480 give 720 to 480, which feeds decodeSize.
                addOnLayoutChangeListener { _, left, top, right, bottom, _, _, _, _ ->
                    viewport.value = (right - left) to (bottom - top)
                }
                // Publishing the view after creation is what lets the request effect start.
                view.value = this
            }
        }, update = { imageView -> crop.let { if (it) ImageView.ScaleType.CENTER_CROP else ImageView.ScaleType.FIT_CENTER }.also { target -> imageView.scaleType = target } }, modifier = modifier, onRelease = { imageView ->
            val safeImage = imageView
            Glide.with(safeImage).clear(safeImage)
            safeImage.setImageDrawable(null)
            if (view.value === imageView) view.value = null
        }, onReset = null)
    }
}

// Large previews take priority: running deep checks are asked to pause.
internal fun prioritizePreview(scan: ScanDatabase, pixels: Int) {
    // Previews under 1024 pixels leave deep checks running; from 1024 up, every Running job is
    // asked to pause.
    if (pixels < 1024) return
    // Only rows in Running change, so queued, finished or already paused jobs keep their state,
    // and the stored error explains the pause.
    scan.writableDatabase.execSQL("UPDATE deep_jobs SET state='PauseRequested',error='预览优先，深入检查已暂停，可显式继续' WHERE state='Running'")
}

internal fun glideSource(scan: ScanDatabase, parent: String, version: String): GlideLocalSource {
    // A missing native resource surfaces as a FileNotFoundException with no message, which
    // glidePreviewFrame reports with its fallback message.
    val resource = scan.nativeResource(parent) ?: throw FileNotFoundException()
    return GlideLocalSource(parent, version, stableId(resource.first.toString(), resource.second))
}
suspend fun glidePreviewFrame(context: Context, id: String, pixels: Int): PreviewFrame = withContext(PreviewGlide.checks) {
    val database = LibraryDatabase.shared(context)
    val scan = AndroidScanTasks.get(context).engine.db
    var claimed: FutureTarget<Bitmap>? = null
    try {
        prioritizePreview(scan, pixels)
        PreviewGlide.install(context)
        val source = MediaBytes(context, scan, database).record(id)
        // The stored version must still match the live file, otherwise the preview would show a
        // file that has since changed.
        if (!PreviewGlide.liveVersion(context, scan, source.parent).matches(source.version)) throw IOException("源文件已变化，请重新查找")
        // Items with a digest load from their materialized copy; all others load straight from the
        // native resource.
        val model = if (source.digest != null) MediaBytes(context, scan, database).materialize(id) else glideSource(scan, source.parent, source.version)
        // Both target dimensions are clamped to 64..1536, so a request of 2048 asks for 1536 by
        // 1536 and one of 32 asks for 64 by 64. The future is kept so that finally can clear it.
        val future = Glide.with(context).asBitmap().load(model).signature(ObjectKey(source.version)).fitCenter().downsample(DownsampleStrategy.AT_MOST).diskCacheStrategy(DiskCacheStrategy.RESOURCE).submit(pixels.coerceIn(64, 1536), pixels.coerceIn(64, 1536)).also { claimed = it }
        // The copy is made before finally clears the target, so the returned frame does not hold
        // the bitmap handed back to Glide. Waiting past 15 seconds throws a TimeoutException,
        // which lands in the general catch.
        val bitmap = runInterruptible { future.get(15, TimeUnit.SECONDS) }.copy(Bitmap.Config.ARGB_8888, false) ?: throw IOException("预览内存不足")
        PreviewFrame(bitmap = bitmap.asImageBitmap(), status = "Ready")
    } catch (timeout: TimeoutCancellationException) {
        // This catch must stay ahead of the CancellationException rethrow, because
        // TimeoutCancellationException is a CancellationException and would otherwise be rethrown.
        PreviewFrame(bitmap = null, status = "Failed", message = "来源检查超时，请稍后重试")
    } catch (cancellation: CancellationException) { throw cancellation } catch (exception: Exception) {
        // Only messages containing CJK ideographs are shown to the user as-is.
        PreviewFrame(bitmap = null, status = "Failed", message = exception.message?.takeIf { it.any { char -> char in '\u4e00'..'\u9fff' } } ?: "此设备无法解码候选图片，可保存原文件")
    } finally { claimed?.let { Glide.with(context).clear(it) } }
}
