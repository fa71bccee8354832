/*
 * Binds one installed app and one media type to AppScanFlow.use, so invoking the callback hands
 * that pair to the flow.
 */
package com.rennefen.recovery.feature.discovery

import com.rennefen.recovery.core.recovery.InstalledScanApp
import com.rennefen.recovery.core.recovery.MediaType

internal class UseAppAction(
    private val flow: AppScanFlow,
    private val app: InstalledScanApp,
    private val type: MediaType,
) : () -> Unit {
    override fun invoke() {
        flow.use(app, type)
    }
}
