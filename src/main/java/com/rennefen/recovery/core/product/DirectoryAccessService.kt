/*
 * Directory access: an observable state plus a suspending pick.
 */
package com.rennefen.recovery.core.product

import kotlinx.coroutines.flow.StateFlow

interface DirectoryAccessService {
    val state: StateFlow<DirectoryAccessState>

    suspend fun chooseDirectory()
}
