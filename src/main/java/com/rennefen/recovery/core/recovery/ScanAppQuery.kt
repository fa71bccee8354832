package com.rennefen.recovery.core.recovery

/**
 * 扫描候选查询结果。
 * [listReadUnavailable] 为真时表示全部应用列表读取失败或为空。
 */
data class ScanAppQuery<T>(
    val apps: List<T>,
    val listReadUnavailable: Boolean,
)
