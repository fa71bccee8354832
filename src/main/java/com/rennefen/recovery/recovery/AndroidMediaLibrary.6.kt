package com.rennefen.recovery.recovery

import android.content.Context
import android.content.Intent
import android.os.Build
import com.rennefen.recovery.core.product.ExportPermit
import com.rennefen.recovery.core.product.PolicyAwareVideoPreview
import com.rennefen.recovery.core.product.PreviewAccess
import com.rennefen.recovery.core.recovery.MediaLibrary
import com.rennefen.recovery.core.recovery.ScanTaskId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class AndroidMediaLibrary(
    private val context: Context,
    private val writePermission: suspend () -> Boolean
) : MediaLibrary, PolicyAwareVideoPreview {

    private val saveMutex = Mutex()

    // Waits up to 40 x 50 ms for a previous player process to go away before launching a new one.
    internal suspend fun resumeVideoPreview(id: String, access: PreviewAccess, position: Long) {
        repeat(40) {
            when (workerPresent(":videoplayer")) {
                true -> delay(50)
                else -> return launchVideoPreview(id, access, position)
            }
        }
        // Reached after about 2 seconds of polling.
        error("播放器仍在释放，请在预览页重新播放")
    }

    private suspend fun launchVideoPreview(id: String, access: PreviewAccess, position: Long) {
        // A null result from workerPresent counts as no player running, both here and in the
        // polling loop.
        check(workerPresent(":videoplayer") != true) { "请先关闭当前视频播放窗口" }
        // Pause running deep scans while the player is in the foreground.
        withContext(Dispatchers.IO) {
            getScans().engine.db.writableDatabase.execSQL("UPDATE deep_jobs SET state='PauseRequested' WHERE state='Running'")
        }
        // Watermarked previews are limited to at most 5 seconds.
        val cap = if (access.watermarked) minOf(access.maximumVideoMillis ?: 5_000L, 5_000L).coerceAtLeast(1L) else null
        withContext(Dispatchers.Main) {
            // FLAG_ACTIVITY_NEW_TASK is needed because this context may not be an Activity.
            context.startActivity(
                Intent(context, VideoPlayerActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra("resource", id)
                    .putExtra("preview-start-ms", position.coerceAtLeast(0L))
                    .putExtra("preview-end-ms", cap ?: -1L)
                    .putExtra("preview-watermarked", access.watermarked)
            )
        }
    }

    override suspend fun saveSelected(task: ScanTaskId): String =
        saveSelectedInternal(task, null)

    override suspend fun saveSelected(task: ScanTaskId, permit: ExportPermit): String =
        saveSelectedInternal(task, permit)

    /**
     * Saves run one at a time, so the permission prompt and the export are serialized.
     */
    private suspend fun saveSelectedInternal(task: ScanTaskId, permit: ExportPermit?): String = saveMutex.withLock {
        // Write permission is only requested on API 28 and below.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            check(writePermission()) { "需要保存到相册的写权限，也可保存原文件到所选目录" }
        }
        ExportStarter.selected(context, task.value, true, permit)
    }

    override suspend fun saveItemToGallery(id: String): String = saveItemInternal(id, null)

    override suspend fun saveItemToGallery(id: String, permit: ExportPermit): String =
        saveItemInternal(id, permit)

}
