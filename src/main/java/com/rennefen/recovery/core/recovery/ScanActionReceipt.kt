package com.rennefen.recovery.core.recovery

/**
 * 扫描指令（开始 / 暂停 / 恢复 / 取消）的执行回执。
 */
data class ScanActionReceipt(
    /** 指令是否被接受。 */
    val accepted: Boolean,
    /** 附带的原因，可为空。 */
    val reason: String? = null,
)
