package com.rennefen.recovery.recovery

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Process
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.rennefen.recovery.core.product.ExportPermit
import com.rennefen.recovery.core.product.PolicyAwareVideoPreview
import com.rennefen.recovery.core.recovery.MediaLibrary
import com.rennefen.recovery.core.recovery.MediaType
import com.rennefen.recovery.core.recovery.PreviewFrame
import com.rennefen.recovery.core.recovery.RecoveredMedia
import com.rennefen.recovery.core.recovery.RecoveredPage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class AndroidMediaLibrary(
    private val context: Context,
    private val writePermission: suspend () -> Boolean,
) : MediaLibrary, PolicyAwareVideoPreview {
    private val db = LibraryDatabase(context)
    private val saveMutex = kotlinx.coroutines.sync.Mutex()

    // Whether this app's process with the given name suffix is running; null if the process list is unavailable.
    private fun workerPresent(suffix: String): Boolean? {
        val activities = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val processes = activities.runningAppProcesses ?: return null
        return processes.any { it.uid == Process.myUid() && it.processName == "${context.packageName}$suffix" }
    }

    override suspend fun recoveredPage(kind: MediaType, offset: Int): RecoveredPage =
        withContext(Dispatchers.IO) { RecoveredMediaStore(context, db).page(kind, offset) }

    @Composable
    override fun RecoveredPreview(
        item: RecoveredMedia,
        modifier: Modifier,
        pixels: Int,
        crop: Boolean,
        onState: (PreviewFrame) -> Unit,
    ) {
        PublishedMediaPreview(context, item, modifier, pixels, crop, onState)
    }

    override suspend fun resaveRecovered(ids: List<String>): String? = resaveInternal(ids, null)

    override suspend fun resaveRecovered(ids: List<String>, permit: ExportPermit?): String? =
        resaveInternal(ids, permit)

    private suspend fun resaveInternal(ids: List<String>, permit: ExportPermit?): String? {
        // Holding the lock across the checks, batch creation and service start keeps two calls
        // from both passing the worker check before either service starts.
        saveMutex.withLock {
            // The short-circuit means writePermission() is only requested on API 28 and below; API
            // 29 and above save without it.
            check(Build.VERSION.SDK_INT > 28 || writePermission()) { "保存到相册需要写权限" }
            // Only a confirmed running export worker blocks; when the process list is unavailable
            // (null), the export goes ahead.
            check(workerPresent(":exportworker") != true) { "请等待当前导出完成" }
            val batch = withContext(Dispatchers.IO) {
                RecoveredMediaStore(context, db).createExport(ids, permit)
            }
            withContext(Dispatchers.Main) {
                val intent = Intent(context, ImageExportService::class.java).putExtra("batch", batch)
                if (Build.VERSION.SDK_INT >= 26) {
                    context.startForegroundService(intent)
                } else {
                    context.startService(intent)
                }
            }
            return batch
        }
    }

    override suspend fun openRecovered(id: String) {
        val (uri, type) = withContext(Dispatchers.IO) {
            val target = RecoveredMediaStore(context, db).target(id)
            // Opening and at once closing a descriptor checks that the copy is still readable; a
            // null result fails with an error.
            context.contentResolver.openAssetFileDescriptor(target, "r")?.use { }
                ?: error("此副本已不可用")
            // single() throws unless the id matches exactly one stored item.
            target to if (db.items(listOf(id)).single().kind == MediaType.Video) "video/*" else "image/*"
        }
        withContext(Dispatchers.Main) {
            // NEW_TASK is needed because context need not be an Activity; the grant lets the
            // viewer read the URI.
            context.startActivity(
                Intent(Intent.ACTION_VIEW).setDataAndType(uri, type)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION),
            )
        }
    }
}
