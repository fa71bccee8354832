/*
 * Stores a serializable manual recovery request and formats it as a plain-text consultation
 * message.
 */
package com.rennefen.recovery.core.support

import kotlinx.serialization.Serializable

@Serializable
data class ManualRecoveryDraft(
    val version: Int = 1,
    val items: Set<String> = emptySet(),
    val lostWhen: String = "不确定",
    val backup: String = "不确定",
    val description: String = ""
) {
    /**
     * Follows RecoveryItem declaration order, and drops any stored name that matches no entry.
     */
    val selected get() = RecoveryItem.entries.filter { it.name in items }
    fun summary() = buildString {
        append("人工恢复咨询\n设备：iPhone / iPad\n")
        // With nothing selected the joined text is blank, so the placeholder is shown instead.
        append("需要协助：${selected.joinToString("、") { it.title }.ifBlank { "尚未选择" }}\n")
        append("丢失时间：$lostWhen\n备份情况：$backup\n")
        if (description.isNotBlank()) append("情况说明：$description\n")
        append("请先帮我确认可尝试的方式和处理条件。")
    }
}
