/*
 * Drives one media item's preview for as long as the calling coroutine runs. It first reports a
 * loading frame, then loads the preview input and re-checks the source every two seconds until
 * cancelled. Failures other than cancellation go through showUnavailable, which clears the shown
 * image, reports a failed frame with a message and marks the item failed in the media table. The
 * finally block clears the preview input and image on every exit.
 */
package com.rennefen.recovery.recovery

import android.content.Context
import android.widget.ImageView

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.bumptech.glide.Glide
import com.rennefen.recovery.core.recovery.LibraryItem
import com.rennefen.recovery.core.recovery.PreviewFrame

import java.io.FileNotFoundException
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

internal suspend fun CoroutineScope.loadMediaPreview(
    updateState: State<(PreviewFrame) -> Unit>,
    context: Context?,
    targetSize: Int,
    item: LibraryItem,
    previewInput: MutableState<PreviewInput?>,
    activeImage: MutableState<ImageView?>,
) {
    updateState.value(PreviewFrame(null, "Loading"))
    val db = AndroidScanTasks.get(context!!).engine.db
    val library = LibraryDatabase.shared(context!!)
    try {
        try {
            previewInput.value = withContext(PreviewGlide.checks) {
                loadPreviewInput(db, targetSize, context, library, item)
            }

            // The loop ends only by cancellation or by an exception thrown from checkMediaVersion.
            while (isActive) {
                delay(2_000)
                withContext(PreviewGlide.checks) {
                    checkMediaVersion(context, db, library, item)
                }
            }
        } catch (_: TimeoutCancellationException) {
            // Caught before the CancellationException branch because it is a subclass; reversed, a
            // timeout would be rethrown instead of shown.
            showUnavailable(updateState, previewInput, activeImage, library, item, "来源检查超时，请稍后重试")
        } catch (error: CancellationException) {
            // Plain cancellation is passed on so that it is neither shown nor stored as a failure.
            throw error
        } catch (error: Exception) {
            // Example: a message made only of ASCII letters has no character in 0x4E00..0x9FFF, so
            // the default text is used.
            val message = when (error) {
                is SecurityException -> "目录授权已失效，请重新授权"
                is FileNotFoundException -> "来源当前不可读，请检查文件或重新授权"
                // Only keep the exception message when it contains CJK text
                else -> error.message?.takeIf { it.any { ch -> ch.code in 0x4E00..0x9FFF } } ?: "来源无法读取，请重新授权或查找"
            }
            showUnavailable(updateState, previewInput, activeImage, library, item, message)
        }
    } finally {
        previewInput.value = null
        activeImage.value?.let { image ->
            image.contentDescription = null
            Glide.with(image).clear(image)
        }
    }
}

private suspend fun showUnavailable(
    updateState: State<(PreviewFrame) -> Unit>,
    previewInput: MutableState<PreviewInput?>,
    activeImage: MutableState<ImageView?>,
    library: LibraryDatabase,
    item: LibraryItem,
    message: String,
) {
    previewInput.value = null
    activeImage.value?.let { image ->
        image.contentDescription = null
        Glide.with(image).clear(image)
    }
    updateState.value(PreviewFrame(null, "Failed", message))
    // Sets preview to Failed in the media row whose id matches, on the IO dispatcher.
    withContext(Dispatchers.IO) {
        library.writableDatabase.update(
            "media", values("preview" to "Failed"), "id=?", arrayOf(item.id),
        )
    }
}
