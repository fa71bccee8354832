package com.rennefen.recovery.core.recovery

/**
 * 已安装应用目录的读取结果。
 * [listReadUnavailable] 为真时表示应用列表读取不可用；
 * [canRequestListAccess] 为真时表示可以请求列表访问。
 */
data class ScanAppCatalog(
    val apps: List<InstalledScanApp>,
    val listReadUnavailable: Boolean = false,
    val canRequestListAccess: Boolean = false,
)
