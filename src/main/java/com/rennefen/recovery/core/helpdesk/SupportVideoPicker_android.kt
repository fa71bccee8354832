/*
 * Lets the user pick a video, confirm it in a preview screen, then prepares it and returns its
 * path, size, duration and dimensions. Everything runs on the main dispatcher, and the two screens
 * open in order. Each screen uses a one-shot launcher registered on the current activity's result
 * registry, which is unregistered when its result arrives, on cancellation, or when launching
 * throws. A missing activity or a null result from either screen ends the call with null, and a
 * launch failure surfaces as IllegalStateException wrapping the cause.
 */
package com.rennefen.recovery.core.helpdesk

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import com.dranotia.compose.CustomerSupportVideo
import com.dranotia.visitor.PwVideoActivity
import com.dranotia.visitor.PwVideoCompressor
import java.util.UUID
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * onProgress gets 0 first, then fractions from 0 to 1, or -1 whenever the compressor reports a
 * null progress.
 */
suspend fun pickCustomerSupportVideo(onProgress: (Float) -> Unit): CustomerSupportVideo? =
    withContext(Dispatchers.Main.immediate) {
        val activity = SupportAndroidRuntime.activity ?: return@withContext null
        val sourceUri: Uri = suspendCancellableCoroutine<Uri?> { continuation ->
            var launcher: ActivityResultLauncher<PickVisualMediaRequest>? = null
            // The random UUID in the key gives every call a fresh registry entry, so it cannot
            // collide with one from an earlier call that is still registered.
            launcher = activity.activityResultRegistry.register(
                "support_video_${UUID.randomUUID()}",
                ActivityResultContracts.PickVisualMedia(),
            ) { uri ->
                launcher?.unregister()
                // The isActive check keeps a late result from resuming a continuation that was
                // already cancelled or failed.
                if (continuation.isActive) continuation.resume(uri)
            }
            continuation.invokeOnCancellation {
                // Unregistering must happen on the main thread.
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    launcher?.unregister()
                } else {
                    Handler(Looper.getMainLooper()).post { launcher?.unregister() }
                }
            }
            try {
                launcher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.VideoOnly))
            } catch (error: Exception) {
                launcher.unregister()
                if (continuation.isActive) {
                    continuation.resumeWithException(
                        IllegalStateException("暂时无法打开视频选择器", error),
                    )
                }
            }
        } ?: return@withContext null
        // The same id goes to the preview screen and to cancelPreview, so cancelling this call
        // targets this particular preview.
        val previewRequestId = UUID.randomUUID().toString()
        val uri: Uri = suspendCancellableCoroutine<Uri?> { continuation ->
            var launcher: ActivityResultLauncher<Intent>? = null
            launcher = activity.activityResultRegistry.register(
                "support_video_preview_${UUID.randomUUID()}",
                ActivityResultContracts.StartActivityForResult(),
            ) { result ->
                launcher?.unregister()
                if (continuation.isActive) {
                    continuation.resume(
                        result.data?.data.takeIf { result.resultCode == Activity.RESULT_OK },
                    )
                }
            }
            continuation.invokeOnCancellation {
                PwVideoActivity.cancelPreview(previewRequestId)
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    launcher?.unregister()
                } else {
                    Handler(Looper.getMainLooper()).post { launcher?.unregister() }
                }
            }
            try {
                launcher.launch(PwVideoActivity.previewIntent(activity, sourceUri, previewRequestId))
            } catch (error: Exception) {
                launcher.unregister()
                if (continuation.isActive) {
                    continuation.resumeWithException(
                        IllegalStateException("暂时无法打开视频预览", error),
                    )
                }
            }
        } ?: return@withContext null
        onProgress(0f)
        // A reported 45 becomes 0.45.
        val prepared = PwVideoCompressor.prepare(activity, uri) { progress ->
            onProgress(progress?.div(100f) ?: -1f)
        }
        try {
            // Cancellation that arrives while the video is being prepared is caught here rather
            // than returning a result.
            currentCoroutineContext().ensureActive()
            CustomerSupportVideo(
                prepared.file.absolutePath,
                prepared.size,
                prepared.durationMillis,
                prepared.width,
                prepared.height,
            )
        } catch (error: Throwable) {
            // prepared is closed only on a failed path; on success it stays open, since the
            // returned video points at its file.
            prepared.close()
            throw error
        }
    }
