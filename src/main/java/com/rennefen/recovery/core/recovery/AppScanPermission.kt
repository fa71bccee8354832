package com.rennefen.recovery.core.recovery

/** User-facing permission declaration required before a scan starts. */
enum class AppScanPermission {
    /**
     * None means the scan starts without any upfront permission request.
     */
    None,
    SharedStorage,
    AppFolder,
}
