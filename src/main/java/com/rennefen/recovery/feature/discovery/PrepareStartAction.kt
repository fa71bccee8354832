/*
 * Bundles what prepareStart needs into a no-argument callback: the library, scope, media type and
 * app container, plus Compose state for the busy flag, message, scan profile, permission-purpose
 * dialog and the current Job.
 */
package com.rennefen.recovery.feature.discovery

import androidx.compose.runtime.MutableState
import com.rennefen.recovery.app.AppContainer
import com.rennefen.recovery.core.product.QuotaMediaLibrary
import com.rennefen.recovery.core.recovery.MediaType
import com.rennefen.recovery.core.recovery.StorageScanProfile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal class PrepareStartAction(
    private val library: QuotaMediaLibrary,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val message: MutableState<String>,
    private val profile: MutableState<StorageScanProfile>,
    private val showPermissionPurpose: MutableState<Boolean>,
    private val type: MediaType,
    private val container: AppContainer,
    private val operation: MutableState<Job?>,
) : () -> Unit {
    override fun invoke() {
        // Arguments go in constructor order, and operation is passed as its state holder, so any
        // Job prepareStart stores there is shared with the owner.
        prepareStart(library, scope, busy, message, profile, showPermissionPurpose, type, container, operation)
    }
}
