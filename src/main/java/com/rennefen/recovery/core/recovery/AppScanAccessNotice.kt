/*
 * Title and message pair that the scan screens show about folder access.
 */
package com.rennefen.recovery.core.recovery

data class AppScanAccessNotice(val title: String, val message: String)
