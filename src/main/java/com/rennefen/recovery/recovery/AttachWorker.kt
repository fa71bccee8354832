package com.rennefen.recovery.recovery

import android.os.Bundle
import android.os.IBinder
import android.os.Message
import android.os.Messenger
import com.rennefen.recovery.core.recovery.ScanMode

internal suspend fun attachWorker(
    connection: ScanCoordinator.WorkerConnection,
    coordinator: ScanCoordinator,
    binder: IBinder,
) {
    // A connection from an older run, or one arriving with no active task, is unbound so stale
    // binds never receive work.
    if (connection.run != coordinator.token || coordinator.active == null) {
        connection.unbind()
        return
    }
    // Stored before sending so later messages reuse this worker.
    coordinator.messenger = Messenger(binder)
    val directory = coordinator.job
    // Content jobs are only sent once the database has marked them as started.
    if (directory != null || (coordinator.content != null && coordinator.db.contentStarted(coordinator.content!!))) {
        // A directory job wins; the content batch is sent only when no directory job exists.
        val start = directory?.let {
            Bundle().apply {
                val scanMode = coordinator.db.mode(it.task)
                putLong("token", connection.run)
                putString("tree", it.source.tree)
                putString("root", it.source.root)
                putString("document", it.document)
                putBoolean("synthetic", it.source.synthetic)
                putInt("flags", it.source.flags)
                putBoolean("takeRead", it.source.takeRead)
                putBoolean("videoMode", scanMode == ScanMode.Videos)
                putBoolean(
                    "inlineImages",
                    scanMode in listOf(ScanMode.Images, ScanMode.Videos),
                )
                putString("task", it.task)
                putString("source", it.source.id)
            }
        } ?: run {
            // If the content job is gone by now, nothing is sent.
            val content = coordinator.content ?: return
            Bundle().apply {
                putLong("token", connection.run)
                putString("operation", "images")
                putBoolean("videoMode", coordinator.db.mode(content.task) == ScanMode.Videos)
                putString("tree", content.source.tree)
                putString("root", content.source.root)
                putBoolean("synthetic", content.source.synthetic)
                putParcelableArrayList(
                    "items",
                    ArrayList(
                        content.items.map { image ->
                            Bundle().apply {
                                putString("id", image.id)
                                putString("document", image.document)
                                // Unknown size or modified time is left out, not written as a
                                // placeholder.
                                image.size?.let { putLong("size", it) }
                                image.modified?.let { putLong("modified", it) }
                            }
                        },
                    ),
                )
            }
        }
        // The worker answers through replyTo, which is the coordinator's response messenger.
        coordinator.messenger!!.send(
            Message.obtain(null, 1).apply {
                data = start
                replyTo = coordinator.response
            },
        )
    }
}
