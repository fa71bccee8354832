/*
 * Clears a batch's in-flight mark and settles the journal under the shared lock, matching
 * `execute`'s finally block. The write is unconditional.
 */
package com.rennefen.recovery.core.product

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.withLock

internal class DeviceExportQuotaExecuteBlock(
    private val id: String,
    private val quota: DeviceExportQuota,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        DeviceExportQuota.ledgerMutex.withLock {
            DeviceExportQuota.inFlight.remove(id)
            try {
                // No stored journal means nothing to settle.
                val journal = quota.read() ?: return
                quota.write(quota.reconcile(journal))
            } catch (e: Exception) {
                // On failure only the error text changes; other state fields are kept.
                quota.current.value = quota.current.value.copy(error = "导出额度待核实，请稍后刷新")
            }
        }
    }
}
