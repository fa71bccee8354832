/*
 * Holds support settings; each unset field defaults to NotConfigured with a message, and the
 * feedback flag defaults to false.
 */
package com.rennefen.recovery.core.support

data class SupportConfig(
    val contact: ContentState<ContactInfo> = ContentState.NotConfigured("客服联系方式尚未提供"),
    val desktopTool: ContentState<DesktopToolInfo> = ContentState.NotConfigured("电脑工具下载地址尚未提供"),
    val feedbackEndpointConfigured: Boolean = false
)
