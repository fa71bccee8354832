package com.dranotia.compose

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.text.AnnotatedString

/** Closes the keyboard and both input panels. */
internal fun dismissInput(
    focus: FocusManager,
    keyboard: SoftwareKeyboardController?,
    emojiPanel: MutableState<Boolean>,
    morePanel: MutableState<Boolean>,
) {
    focus.clearFocus(force = true)
    keyboard?.hide()
    emojiPanel.value = false
    morePanel.value = false
}

/** Opens a link from a message; a link that cannot be opened leaves a notice instead. */
internal fun openUrl(
    active: Boolean,
    server: String?,
    viewModel: CustomerSupportViewModel,
    uriHandler: UriHandler,
    actionNotice: MutableState<String?>,
    rawUrl: String,
) {
    if (!active) return
    val opened = runCatching {
        openSupportUrl(server.orEmpty(), rawUrl.trim(), viewModel.configurationOrNull) { uriHandler.openUri(it) }
    }.getOrDefault(false)
    if (!opened) actionNotice.value = "链接无法打开"
}

/**
 * Runs a card action: "copy:<text>" copies the text, "reply:<text>" or "send:<text>" sends it as
 * a quick reply, and anything else is opened as a link.
 */
internal fun runAction(
    active: Boolean,
    clipboard: ClipboardManager,
    viewModel: CustomerSupportViewModel,
    server: String?,
    uriHandler: UriHandler,
    actionNotice: MutableState<String?>,
    rawUrl: String,
) {
    if (!active) return
    val value = rawUrl.trim()
    val scheme = value.substringBefore(':', "").lowercase()
    when (scheme) {
        "copy" -> {
            clipboard.setText(AnnotatedString(value.substringAfter(':')))
            actionNotice.value = "已复制"
        }
        "reply", "send" -> viewModel.sendQuickReply(value.substringAfter(':').trim())
        else -> openUrl(active, server, viewModel, uriHandler, actionNotice, value)
    }
}

/** Plays a video message; voice playback stops first so the two never overlap. */
internal fun playVideo(
    active: Boolean,
    voiceController: SupportVoiceController?,
    viewModel: CustomerSupportViewModel,
    resumed: MutableState<Boolean>,
    focus: FocusManager,
    keyboard: SoftwareKeyboardController?,
    emojiPanel: MutableState<Boolean>,
    morePanel: MutableState<Boolean>,
    actionNotice: MutableState<String?>,
    message: SupportMessage,
) {
    if (!active || !resumed.value) return
    dismissInput(focus, keyboard, emojiPanel, morePanel)
    voiceController?.stopPlayback()
    if (!viewModel.playVideo(message)) actionNotice.value = "视频暂时无法播放"
}

/**
 * Opens the image viewer on [image], paging through the conversation's other images that may be
 * loaded without asking (same server, a trusted host, or https when remote loading is on).
 */
internal fun previewImage(
    active: Boolean,
    focus: FocusManager,
    keyboard: SoftwareKeyboardController?,
    emojiPanel: MutableState<Boolean>,
    morePanel: MutableState<Boolean>,
    uiState: State<CustomerSupportUiState>,
    server: String?,
    appearance: PwChatAppearance,
    viewModel: CustomerSupportViewModel,
    imagePreview: MutableState<SupportImagePreview?>,
    image: SupportPreviewImage,
) {
    if (!active) return
    dismissInput(focus, keyboard, emojiPanel, morePanel)
    val base = server.orEmpty()
    val autoLoad = viewModel.configurationOrNull?.autoLoadRemoteImages == true
    val images = uiState.value.messages
        .filter { it.type == "image" }
        .mapNotNull { message ->
            val url = parseSupportImagePayload(message.content)?.let { supportImageUrl(base, it.url) } ?: return@mapNotNull null
            val preview = SupportPreviewImage(supportMessageImageKey(message), url)
            preview.takeIf { it.key == image.key || shouldAutoLoadSupportImage(base, url, appearance.trustedImageHosts, autoLoad) }
        }
    val index = images.indexOfFirst { it.key == image.key }
    imagePreview.value = if (index >= 0) SupportImagePreview(images, index) else SupportImagePreview(listOf(image), 0)
}

/** Preview key of an image message; the bubble and the viewer both use it. */
internal fun supportMessageImageKey(message: SupportMessage): String = "message-${message.id}"
