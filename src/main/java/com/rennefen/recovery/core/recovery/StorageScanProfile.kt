/*
 * Storage access flags for a scan; defaults assume authorization is still needed.
 */
package com.rennefen.recovery.core.recovery

data class StorageScanProfile(
    val broadGranted: Boolean = false,
    val appDirectoriesIncluded: Boolean = false,
    val needsAppAuthorization: Boolean = true,
)
