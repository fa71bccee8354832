/*
 * Holds the settings for a customer support session as one immutable value: server and widget key,
 * optional visitor and device details, host callbacks and feature switches.
 */
package com.dranotia.compose

/**
 * Only server and widgetKey are required; notices, popups and message notifications default on,
 * while remote image loading and external connection management default off. Lambda fields make
 * equals compare by reference.
 */
public data class CustomerSupportConfiguration(
    val server: String,
    val widgetKey: String,
    val visitorToken: String? = null,
    val userNo: String? = null,
    val nickname: String? = null,
    val deviceId: String? = null,
    val appId: String? = null,
    val appName: String? = null,
    val appVersion: String? = null,
    val packageName: String? = null,
    val platform: String? = null,
    val osVersion: String? = null,
    val deviceModel: String? = null,
    val onAuthExpired: (() -> Unit)? = null,
    val manageConnectionExternally: Boolean = false,
    val onNewMessage: ((String) -> Unit)? = null,
    val engagementStyle: EngagementStyle? = null,
    val noticeEnabled: Boolean = true,
    val popupEnabled: Boolean = true,
    val onPopupAction: ((actionType: String, actionTarget: String) -> Unit)? = null,
    val messageNotificationsEnabled: Boolean = true,
    val autoLoadRemoteImages: Boolean = false,
    val imageDownloader: (suspend (url: String) -> ByteArray?)? = null,
    val onOpenUrl: ((String) -> Unit)? = null,
    val voiceController: SupportVoiceController? = null,
)
