/*
 * Wraps a LocalMediaTools instance as a no-argument function whose invocation calls its cancel
 * method.
 */
package com.rennefen.recovery.feature.service

import com.rennefen.recovery.core.platform.LocalMediaTools

/** 绑定到 [LocalMediaTools.cancel] 的回调。 */
internal class CancelAction(private val receiver: LocalMediaTools) : () -> Unit {

    override fun invoke() {
        receiver.cancel()
    }
}
