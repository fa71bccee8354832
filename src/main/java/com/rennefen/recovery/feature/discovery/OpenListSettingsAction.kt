/*
 * Packages the list-settings action as a () -> Unit, so code that only accepts a no-argument
 * callback can trigger it.
 */
package com.rennefen.recovery.feature.discovery

import androidx.compose.runtime.MutableState
import com.rennefen.recovery.core.product.QuotaMediaLibrary
import kotlinx.coroutines.CoroutineScope

internal class OpenListSettingsAction(
    private val scope: CoroutineScope,
    private val openingSettings: MutableState<Boolean>,
    private val library: QuotaMediaLibrary,
    private val settingsMessage: MutableState<String>,
    private val showAppHelp: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // The same scope, library and state holders are forwarded on every call, so any writes
        // openListSettings makes to them reach their owner.
        openListSettings(scope, openingSettings, library, settingsMessage, showAppHelp)
    }
}
