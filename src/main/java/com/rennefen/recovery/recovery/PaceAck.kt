package com.rennefen.recovery.recovery

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal suspend fun CoroutineScope.paceAck(
    pacing: Long,
    coordinator: ScanCoordinator,
    run: Long,
) {
    delay(pacing)
    // After the delay, the acknowledgement is queued as a coordinator event.
    coordinator.events.send { coordinator.ack(run, true) }
}
