package com.dranotia.compose

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance

/**
 * 聊天页的外观模型。
 *
 * 未指定时，文字颜色根据背景亮度计算。
 */
data class PwChatAppearance(
    val title: String = "联系客服",
    val welcome: String = "你好，有什么可以帮你？",
    val accent: Color = Color(0xFF07C160),
    val background: Color = Color(0xFFEDEDED),
    val surface: Color = Color(0xFFF7F7F7),
    val border: Color = Color(0xFFD8D8D8),
    val text: Color = if (background.luminance() > .5f) Color(0xFF191919) else Color.White,
    val secondaryText: Color = Color(if (background.luminance() > .5f) 0xFF6F6F6F else 0xFFB8BCC4),
    val outgoingText: Color = Color(0xFF102318),
    @Deprecated(message = "快捷栏已移除；转人工由右上角入口提供")
    val quickReplies: List<String> = emptyList(),
    val capabilities: PwChatCapabilities = PwChatCapabilities(),
    val trustedImageHosts: List<String> = emptyList(),
)
