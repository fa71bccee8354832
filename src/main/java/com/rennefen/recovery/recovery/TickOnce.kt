package com.rennefen.recovery.recovery

/**
 * Runs a single coordinator tick and keeps no state of its own.
 */
internal suspend fun tickOnce(
    coordinator: ScanCoordinator,
) {
    coordinator.tick()
}
