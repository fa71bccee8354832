package com.rennefen.recovery.recovery

import android.content.Context
import android.content.Intent
import android.os.Build
import com.rennefen.recovery.core.product.PolicyAwareVideoPreview
import com.rennefen.recovery.core.recovery.DeepSummary
import com.rennefen.recovery.core.recovery.MediaLibrary
import com.rennefen.recovery.core.recovery.ScanTaskId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AndroidMediaLibrary(private val context: Context) : MediaLibrary, PolicyAwareVideoPreview {
    override suspend fun deep(parent: String, kind: String) {
        // A null from workerPresent lets the start go ahead, so only a confirmed running worker
        // blocks it, with IllegalStateException.
        check(workerPresent(":deepworker") != true) { "请等待当前深入检查停止后继续" }
        withContext(Dispatchers.Main) {
            val intent = Intent(context, DeepCacheService::class.java)
                .putExtra("parent", parent).putExtra("kind", kind)
            // Android 8.0 and later restrict background service starts, so the foreground variant
            // is required there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(intent) else context.startService(intent)
        }
    }

    override suspend fun pauseDeep(parent: String): Unit = withContext(Dispatchers.IO) {
        // Only jobs that are still running or checking access are asked to pause.
        scans.engine.db.writableDatabase.update("deep_jobs", values("state" to "PauseRequested"),
            "parent=? AND state IN ('Running','CheckingAccess')", arrayOf(parent))
    }
    override suspend fun deepStatus(task: ScanTaskId?): List<DeepSummary> = withContext(Dispatchers.IO) {
        // Without a worker process, running jobs are marked interrupted and pending pauses become paused.
        if (workerPresent(":deepworker") == false) {
            scans.engine.db.writableDatabase.execSQL("UPDATE deep_jobs SET state='Interrupted',error='工作进程已结束，请显式继续' WHERE state IN ('Running','CheckingAccess')")
            scans.engine.db.writableDatabase.execSQL("UPDATE deep_jobs SET state='Paused' WHERE state='PauseRequested'")
        }
        val filter = if (task != null) "WHERE e.task=?" else ""
        // LEFT JOIN keeps jobs with no derived rows, giving a count of 0. Only the 20 newest
        // parents by entry sequence are returned.
        val sql = "SELECT j.parent,j.state,j.offset,j.bytes,COUNT(d.id),j.error FROM deep_jobs j JOIN entries e ON e.id=j.parent LEFT JOIN derived d ON d.parent=j.parent $filter GROUP BY j.parent ORDER BY e.sequence DESC LIMIT 20"
        // The argument array is null when there is no task filter, matching the empty WHERE
        // clause.
        scans.engine.db.readableDatabase.rawQuery(sql, task?.let { arrayOf(it.value) }).use { c -> buildList { while (c.moveToNext()) add(DeepSummary(c.getString(0), c.getString(1), c.getLong(2), c.getLong(3), c.getLong(4), c.getString(5))) } }
    }
}
