/*
 * Handles a bound verify service by storing its Messenger in the shared holder and sending an
 * access probe for the tree with the token. The service's reply goes to the receiver. A send
 * failure completes the result exceptionally.
 */
package com.rennefen.recovery.recovery

import android.content.ComponentName
import android.content.ServiceConnection
import android.net.Uri
import android.os.Bundle
import android.os.IBinder
import android.os.Message
import android.os.Messenger

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CompletableDeferred

class VerifyServiceConnection(
    private val worker: Ref.ObjectRef<Messenger?>,
    private val receiver: Messenger,
    private val token: Long,
    private val tree: Uri,
    private val result: CompletableDeferred<Bundle>,
) : ServiceConnection {
    override fun onServiceConnected(name: ComponentName, binder: IBinder) {
        worker.element = Messenger(binder)
        runCatching {
            worker.element!!.send(Message.obtain(null, 1).apply {
                replyTo = receiver
                data = Bundle().apply {
                    putLong("token", token); putString("operation", "accessProbe"); putString("tree", tree.toString())
                }
            })
        }.onFailure(result::completeExceptionally)
    }
    override fun onServiceDisconnected(name: ComponentName) {
        // Reports WorkerDied only if neither a reply nor a send failure has already settled the
        // result.
        if (!result.isCompleted) result.complete(Bundle().apply { putString("reason", "WorkerDied") })
    }
}
