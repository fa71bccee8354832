package com.rennefen.recovery.recovery

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.os.Message
import android.os.Messenger

import java.io.IOException

import kotlinx.coroutines.CompletableDeferred

// Sends the preview request once the preview service is bound; the reply arrives via `reply`.
class AndroidMediaLibraryPreviewConnection(
    private val reply: Messenger,
    private val id: String,
    private val pixels: Int,
    private val deferred: CompletableDeferred<Bundle>
) : ServiceConnection {
    override fun onServiceConnected(name: ComponentName, binder: IBinder) {
        // Send failures fail the deferred instead of escaping the callback, so the awaiting caller
        // isn't left suspended.
        runCatching {
            Messenger(binder).send(Message.obtain(null, 1).apply {
                // The service answers through replyTo, which is where the result bundle arrives.
                replyTo = reply
                data = Bundle().apply { putString("id", id); putInt("pixels", pixels) }
            })
        }.onFailure { deferred.completeExceptionally(it) }
    }
    /**
     * If the service process dies before replying, the waiter fails. If a reply already completed
     * the deferred, this has no effect.
     */
    override fun onServiceDisconnected(name: ComponentName) {
        deferred.completeExceptionally(IOException("预览进程已退出"))
    }
}
