/*
 * Runs the startup restore: prepares consented registration, restores the account session, and
 * refreshes membership once a profile exists; any failure except cancellation is swallowed.
 */
package com.rennefen.recovery.app

import java.util.concurrent.CancellationException

internal suspend fun restoreSessionAtStart(container: AppContainer) {
    try {
        container.prepareConsentedRegistration()
        // Session restore runs only on iOS or when the wallet supplies membership results.
        if (
            container.platform.kind != com.rennefen.recovery.core.platform.PlatformKind.Ios &&
            !container.restoreConfiguration.membershipResultFromWallet
        ) return
        container.account.restoreSession()
        if (container.account.state.value.profile == null) return
        container.membership.refresh()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // Startup restore failures are ignored
    }
}
