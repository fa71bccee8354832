/*
 * Immutable snapshot of the profile, busy flag, error text and registered user number.
 */
package com.rennefen.recovery.core.product

data class AccountState(
    val profile: AccountProfile? = null,
    val busy: Boolean = false,
    val error: String? = null,
    val registeredUserNo: String? = null,
)
