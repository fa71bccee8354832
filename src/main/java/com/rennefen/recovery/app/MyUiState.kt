/*
 * Bundles appearance, account, membership entitlement and free-export state into one immutable
 * value, defaulting to dark appearance and an unknown entitlement.
 */
package com.rennefen.recovery.app

import com.rennefen.recovery.core.product.AccountState
import com.rennefen.recovery.core.product.FreeExportState
import com.rennefen.recovery.core.product.MemberEntitlement

internal data class MyUiState(
    val appearance: Appearance = Appearance.Dark,
    val account: AccountState = AccountState(),
    val entitlement: MemberEntitlement = MemberEntitlement.Unknown,
    val freeExports: FreeExportState = FreeExportState(),
)
