/*
 * Exposes observable account state plus suspending session actions; device setup, registration and
 * deletion return Unavailable unless overridden.
 */
package com.rennefen.recovery.core.product

import com.rennefen.recovery.core.platform.PlatformResult
import kotlinx.coroutines.flow.StateFlow

interface AccountService {
    val state: StateFlow<AccountState>

    suspend fun restoreSession()
    suspend fun loginWithWechat(): PlatformResult<Unit>
    /**
     * Implementations that do not override this inherit the Unavailable result.
     */
    suspend fun prepareDeviceAccount(): PlatformResult<Unit> = PlatformResult.Unavailable
    suspend fun prepareRegistration(): PlatformResult<Unit> = PlatformResult.Unavailable
    suspend fun signOut()
    suspend fun deleteAccount(): PlatformResult<Unit> = PlatformResult.Unavailable
}
