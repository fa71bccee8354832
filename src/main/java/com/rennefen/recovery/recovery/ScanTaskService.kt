/*
 * Runs a directory scan as a foreground service and keeps its ongoing notification in step with
 * the scan engine's current summary. Start intents carry a task id and an optional action, which
 * are passed to the engine's serviceCommand together with the start id and this instance's random
 * id. The notification's Pause and Cancel buttons send intents back to this same service. A single
 * static owner reference lets stopOwner stop the live instance, but only when the caller presents
 * that instance's id.
 */
package com.rennefen.recovery.recovery

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import com.rennefen.recovery.MainActivity
import com.rennefen.recovery.core.recovery.ScanAction
import com.rennefen.recovery.core.recovery.ScanInterruption
import com.rennefen.recovery.core.recovery.ScanMode
import com.rennefen.recovery.core.recovery.ScanTaskSummary
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.collectLatest

class ScanTaskService : Service() {
    /**
     * Main-dispatcher scope with a SupervisorJob, so a failing child does not cancel the
     * notification collector; onDestroy cancels it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private lateinit var tasks: AndroidScanTasks
    /**
     * Random per-instance id handed to the engine, so calls tied to an older service instance can
     * be told apart from the live one.
     */
    private val instance = UUID.randomUUID().toString()
    override fun onCreate() {
        super.onCreate()
        owner = this
        tasks = AndroidScanTasks.get(this)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) getSystemService(NotificationManager::class.java)?.createNotificationChannel(
            NotificationChannel(CHANNEL, "目录枚举任务", NotificationManager.IMPORTANCE_LOW),
        )
        scope.launch {
            // collectLatest cancels the pending 250 ms delay whenever a newer summary arrives, so
            // a burst of updates posts only the last one; a null summary posts nothing.
            tasks.engine.current.collectLatest { summary ->
                summary ?: return@collectLatest
                delay(250)
                try {
                    // Failure to post is ignored, for example when notification permission is
                    // missing; the scan keeps running.
                    getSystemService(NotificationManager::class.java)?.notify(NOTIFICATION, notification(summary.id.value, summary))
                } catch (_: SecurityException) {
                }
            }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // An intent with no task id stops the service at once and returns without starting
        // foreground.
        val task = intent?.getStringExtra("task") ?: return stopSelf().let { START_NOT_STICKY }
        // A missing or unrecognised action name falls back to Start.
        val action = intent.getStringExtra("action")?.let { runCatching { ScanAction.valueOf(it) }.getOrNull() } ?: ScanAction.Start
        try {
            // The first notification has no summary yet, so it shows the authorisation-check text
            // until the collector replaces it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) startForeground(NOTIFICATION, notification(task, null), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
            else startForeground(NOTIFICATION, notification(task, null))
            tasks.engine.serviceCommand(task, action, startId, instance)
        } catch (_: Exception) {
            // Foreground start was refused: report the denial once the engine is ready, then stop.
            scope.launch {
                // The denial is reported only after the engine is ready, then the service stops
                // itself.
                tasks.engine.ready.await()
                tasks.engine.startDenied(task)
                stopSelf()
            }
        }
        return START_NOT_STICKY
    }

    /**
     * Called when the foreground-service time limit runs out; the engine is told why the scan ends
     * before the service stops.
     */
    override fun onTimeout(startId: Int, fgsType: Int) {
        tasks.engine.interrupt(ScanInterruption.ForegroundTimeLimit, instance)
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    override fun onDestroy() {
        // Only this instance clears owner, so a newer instance that has already registered stays
        // reachable.
        if (owner === this) owner = null
        scope.cancel(); tasks.engine.interrupt(ScanInterruption.ServiceDestroyed, instance); stopForeground(STOP_FOREGROUND_REMOVE); super.onDestroy()
    }

    private fun notification(task: String, s: ScanTaskSummary?): Notification {
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Notification.Builder(this, CHANNEL) else @Suppress("DEPRECATION") Notification.Builder(this)
        val noun = when(s?.mode){ScanMode.Images -> "正在检查图片"; ScanMode.Videos -> "正在检查视频"; else -> "正在检查文件"}
        // Images and Videos modes show content-check counts and candidates; any other mode shows
        // the enumerated-file count.
        val text = s?.let { if(it.mode==ScanMode.Images)"已检查 ${it.stats.contentChecked} 个文件 · 图片候选 ${it.stats.imageCandidates}" else if(it.mode==ScanMode.Videos)"已检查 ${it.stats.contentChecked} 个文件 · 视频候选 ${it.stats.videoCandidates} · 含视频轨 ${it.stats.videoTracks}" else "已列出 ${it.stats.enumeratedFiles} 个文件"} ?: "正在验证目录授权"
        builder.setSmallIcon(android.R.drawable.stat_notify_sync).setContentTitle(noun).setContentText(text).setOngoing(true).setOnlyAlertOnce(true).setContentIntent(scanContentIntent(this, task))
        // Each action uses its ordinal as the request code, so the Pause and Cancel PendingIntents
        // stay distinct; FLAG_UPDATE_CURRENT swaps in the current task id.
        listOf(ScanAction.Pause, ScanAction.Cancel).forEach { action ->
            val intent = PendingIntent.getService(this, action.ordinal, Intent(this, ScanTaskService::class.java).putExtra("task", task).putExtra("action", action.name), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            builder.addAction(Notification.Action.Builder(null, if(action==ScanAction.Pause)"暂停" else "取消", intent).build())
        }
        return builder.build()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        const val EXTRA_SCAN_TASK = "scan-task"
        const val ACTION_OPEN_SCAN = "com.rennefen.recovery.OPEN_SCAN"
        private const val NOTIFICATION = 7101
        private const val CHANNEL = "directory-enumeration"
        @Volatile private var owner: ScanTaskService? = null

        /**
         * Opens MainActivity on the scan screen for a task, reusing an existing instance through
         * CLEAR_TOP and SINGLE_TOP.
         */
        internal fun scanContentIntent(context: Context, task: String): PendingIntent {
            val intent = Intent(context, MainActivity::class.java)
                .setAction(ACTION_OPEN_SCAN)
                .putExtra(EXTRA_SCAN_TASK, task)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            // Request code NOTIFICATION + 1 (7102) keeps this activity intent apart from the
            // service action intents.
            return PendingIntent.getActivity(
                context,
                NOTIFICATION + 1,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        }

        // No-op unless the live service has the given instance id.
        internal fun stopOwner(expectedStartId: Int, instance: String?) {
            // stopSelfResult stops only if expectedStartId is still the latest start id, so a
            // newer command keeps the service alive.
            owner?.takeIf { it.instance == instance }?.stopSelfResult(expectedStartId)
        }
    }
}
