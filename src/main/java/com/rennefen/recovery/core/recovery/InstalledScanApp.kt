/*
 * Holds one installed app's package, label and directory access, with isGallery false by default.
 */
package com.rennefen.recovery.core.recovery

data class InstalledScanApp(
    val packageName: String,
    val label: String,
    val access: AppDirectoryAccess,
    val isGallery: Boolean = false,
)
