/*
 * Glide request listener for one library item's preview: it turns the load outcome into a
 * PreviewFrame for the Compose callback and stores the resulting status in the media table's
 * preview column on the IO dispatcher. Failures are sorted by their root causes into a status and
 * a user message. Success reports the drawable's intrinsic size and logs the load time.
 */
package com.rennefen.recovery.recovery

import android.content.Context
import android.content.pm.ApplicationInfo
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.SystemClock
import android.util.Log
import android.widget.ImageView

import androidx.compose.runtime.State

import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.rennefen.recovery.core.recovery.LibraryItem
import com.rennefen.recovery.core.recovery.PreviewFrame

import java.io.FileNotFoundException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * callback is read through State at call time, so the newest lambda gets the frame; started must
 * be an elapsedRealtime timestamp, and width and height only feed the log line.
 */
internal class MediaPreviewListener(
    private val imageView: ImageView,
    private val callback: State<(PreviewFrame) -> Unit>,
    private val scope: CoroutineScope,
    private val context: Context,
    private val item: LibraryItem,
    private val width: Int,
    private val height: Int,
    private val started: Long
) : RequestListener<Drawable> {
    override fun onLoadFailed(
        error: GlideException?,
        model: Any?,
        t: Target<Drawable>,
        firstResource: Boolean
    ): Boolean {
        imageView.contentDescription = null
        val causes = error?.rootCauses.orEmpty()
        // The budget check only sets the status, so a SecurityException whose message also
        // mentions the budget gives BudgetLimited with the re-authorization message.
        val budget = causes.any { it.message?.contains("预算") == true }
        val status = if (budget) "BudgetLimited" else "Failed"
        // The first matching branch wins, so security and missing-file causes take priority over
        // the message-text matches below.
        val message = when {
            causes.any { it is SecurityException } -> "目录授权已失效，请重新授权"
            causes.any { it is FileNotFoundException } ->
                "来源当前不可读，请检查文件或重新授权"
            // Matches the IOException message thrown by checkMediaVersion and loadPreviewInput
            // when the recorded version no longer matches.
            causes.any { it.message?.contains("源文件已变化") == true } ->
                "源文件已变化，请重新查找"
            budget -> "超过预览读取预算，可保存原文件"
            causes.any { it.message?.contains("超时") == true } ->
                "预览读取超时，可稍后重试或保存原文件"
            else -> "此设备无法解码候选图片，可尝试保存原文件"
        }
        callback.value(PreviewFrame(null, status, message))
        // The database write runs after the UI callback and off the main thread; a failed write
        // does not change the frame already delivered.
        scope.launch(Dispatchers.IO) {
            LibraryDatabase.shared(context).writableDatabase.update(
                "media",
                values("preview" to status),
                "id=?",
                arrayOf(item.id)
            )
        }
        // Returning false leaves Glide's own failure handling on the target in place.
        return false
    }

    override fun onResourceReady(
        resource: Drawable,
        model: Any,
        t: Target<Drawable>?,
        source: DataSource,
        firstResource: Boolean
    ): Boolean {
        imageView.contentDescription = item.name
        // In debuggable builds, log when the loaded drawable is first drawn on screen.
        if (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
            context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
        ) {
            // Frame commit callbacks exist only from API 29, hence the Q check above.
            imageView.viewTreeObserver.registerFrameCommitCallback {
                val uptime = SystemClock.uptimeMillis()
                imageView.post {
                    // The view may have been reused for another request by now, so the log only
                    // fires if it still shows this exact drawable and is visible.
                    if (
                        imageView.isAttachedToWindow &&
                        imageView.drawable === resource &&
                        imageView.isShown &&
                        imageView.getGlobalVisibleRect(Rect())
                    ) {
                        Log.i("RecoveryPreview", "frame id=${item.id} uptime=$uptime")
                    }
                }
            }
        }
        callback.value(
            PreviewFrame(
                null,
                "Ready",
                displayWidth = resource.intrinsicWidth.takeIf { it > 0 },
                displayHeight = resource.intrinsicHeight.takeIf { it > 0 }
            )
        )
        Log.i(
            "RecoveryPreview",
            "ready id=${item.id} pixels=${width}x$height cache=$source " +
                "loadMs=${SystemClock.elapsedRealtime() - started}"
        )
        scope.launch(Dispatchers.IO) {
            LibraryDatabase.shared(context).writableDatabase.update(
                "media",
                values("preview" to "Ready"),
                "id=?",
                arrayOf(item.id)
            )
        }
        // Returning false lets Glide set the resource on the target itself.
        return false
    }
}
