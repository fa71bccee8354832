/*
 * Packages the three flags and the event sink into a no-argument callback that, when invoked,
 * passes them unchanged to newScan.
 */
package com.rennefen.recovery.feature.home

import com.rennefen.recovery.app.HomeEvent

internal class HomeScreenNewScanAction(
    private val ios: Boolean,
    private val harmony: Boolean,
    private val phone: Boolean,
    private val onEvent: (HomeEvent) -> Unit,
) : () -> Unit {
    override fun invoke() {
        newScan(ios, harmony, phone, onEvent)
    }
}
