package com.dranotia.compose

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * One message of the conversation, laid out by its type: text (Markdown with cards), image,
 * voice, video, notice or popup card. Visitor messages sit on the right in the accent colour,
 * agent messages on the left.
 *
 * [onPlayVoice] plays a video message, [onCopy] runs a card action, [onRetry] runs a popup's
 * action and [onDismiss] opens a popup from the history again.
 */
@Composable
internal fun SupportMessageBubble(
    message: SupportMessage,
    server: String,
    appearance: PwChatAppearance,
    images: SupportImageRepository,
    onOpenImage: (SupportPreviewImage) -> Unit,
    onUri: (String) -> Unit,
    onPlayVoice: (SupportMessage) -> Unit,
    onCopy: (String) -> Unit,
    onRetry: (SupportPayload) -> Unit,
    onDismiss: (SupportMessage) -> Unit,
    autoLoadRemoteImages: Boolean,
    voiceController: SupportVoiceController?,
    playingVoiceUrl: String?,
    voicePlaybackEnabled: Boolean,
) {
    val outgoing = message.outgoing
    when (message.type) {
        "notice" -> {
            SupportNoticeLine(message, appearance, onRetry)
            return
        }
        "popup" -> {
            SupportPopupCard(message, server, appearance, images, autoLoadRemoteImages, onRetry, onDismiss)
            return
        }
    }
    Column(
        Modifier.fillMaxWidth().padding(vertical = 4.dp),
        horizontalAlignment = if (outgoing) Alignment.End else Alignment.Start,
    ) {
        when (message.type) {
            "image" -> {
                val payload = parseSupportImagePayload(message.content)
                val url = payload?.let { supportImageUrl(server, it.url) }
                if (payload == null || url == null) {
                    SupportTextBubble("[图片无法显示]", outgoing, appearance, onUri, onCopy)
                } else {
                    val preview = remember(message.id, url) { SupportPreviewImage(supportMessageImageKey(message), url) }
                    if (shouldAutoLoadSupportImage(server, url, appearance.trustedImageHosts, autoLoadRemoteImages)) {
                        SupportImage(
                            image = preview,
                            repository = images,
                            appearance = appearance,
                            width = payload.width,
                            height = payload.height,
                            modifier = Modifier.clip(RoundedCornerShape(8.dp)),
                            onPreview = { onOpenImage(preview) },
                        )
                    } else {
                        // Images from other hosts load only when the visitor asks for them.
                        Text(
                            "图片来自外部地址，点击查看",
                            Modifier
                                .clip(RoundedCornerShape(8.dp))
                                .background(appearance.surface)
                                .clickable { onOpenImage(preview) }
                                .padding(12.dp),
                            color = appearance.secondaryText,
                            fontSize = 13.sp,
                        )
                    }
                }
            }
            "voice", "audio" -> {
                val url = parseSupportVoicePayload(message.content)?.let { supportImageUrl(server, it.url) }
                SupportVoiceBubble(
                    content = message.content,
                    outgoing = outgoing,
                    playing = url != null && playingVoiceUrl == url,
                    appearance = appearance,
                    enabled = voicePlaybackEnabled && url != null && voiceController != null,
                    onClick = { if (url != null) voiceController?.play(url) },
                )
            }
            "video" -> {
                val media = parseMediaPayload(message.content)?.takeIf { it.type == "video" }
                if (media == null) {
                    SupportTextBubble("[视频无法显示]", outgoing, appearance, onUri, onCopy)
                } else {
                    SupportVideoBubble(
                        media = media,
                        outgoing = outgoing,
                        appearance = appearance,
                        enabled = supportImageUrl(server, media.url) != null,
                        onPlay = { onPlayVoice(message) },
                    )
                }
            }
            else -> SupportTextBubble(message.content, outgoing, appearance, onUri, onCopy)
        }
    }
}

@Composable
private fun SupportTextBubble(
    content: String,
    outgoing: Boolean,
    appearance: PwChatAppearance,
    onUri: (String) -> Unit,
    onAction: (String) -> Unit,
) {
    // Outgoing text is drawn in the outgoing text colour on the accent background.
    val bubbleAppearance = if (outgoing) appearance.copy(text = appearance.outgoingText) else appearance
    Box(
        Modifier
            .widthIn(max = 280.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(if (outgoing) appearance.accent else appearance.surface)
            .padding(horizontal = 12.dp, vertical = 9.dp),
    ) {
        SupportMarkdown(content, bubbleAppearance, onUri, onAction)
    }
}

@Composable
private fun SupportNoticeLine(
    message: SupportMessage,
    appearance: PwChatAppearance,
    onAction: (SupportPayload) -> Unit,
) {
    val payload = message.payload
    val text = payload?.title?.takeIf { it.isNotBlank() } ?: message.content
    val actionable = payload != null && payload.actionUrl.isNotBlank()
    Box(Modifier.fillMaxWidth().padding(vertical = 6.dp), contentAlignment = Alignment.Center) {
        Text(
            text,
            Modifier
                .widthIn(max = 300.dp)
                .clip(RoundedCornerShape(6.dp))
                .background(appearance.border.copy(alpha = 0.35f))
                .clickable(enabled = actionable) { payload?.let(onAction) }
                .padding(horizontal = 10.dp, vertical = 5.dp),
            color = if (actionable) appearance.actionText else appearance.secondaryText,
            fontSize = 12.sp,
            textAlign = TextAlign.Center,
        )
    }
}

@Composable
private fun SupportPopupCard(
    message: SupportMessage,
    server: String,
    appearance: PwChatAppearance,
    images: SupportImageRepository,
    autoLoadRemoteImages: Boolean,
    onAction: (SupportPayload) -> Unit,
    onReopen: (SupportMessage) -> Unit,
) {
    val payload = message.payload
    Column(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp)
            .widthIn(max = 280.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(appearance.surface)
            .clickable { onReopen(message) }
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(
            payload?.title?.takeIf { it.isNotBlank() } ?: message.content.ifBlank { "活动消息" },
            color = appearance.text,
            fontSize = 15.sp,
            fontWeight = FontWeight.Medium,
        )
        val imageUrl = payload?.imageUrl?.let { supportImageUrl(server, it) }
        if (imageUrl != null && shouldAutoLoadSupportImage(server, imageUrl, appearance.trustedImageHosts, autoLoadRemoteImages)) {
            val preview = remember(message.id, imageUrl) { SupportPreviewImage("popup-${message.id}", imageUrl) }
            SupportImage(preview, images, appearance, modifier = Modifier.clip(RoundedCornerShape(8.dp)), onPreview = { onReopen(message) })
        }
        if (payload != null && payload.actionUrl.isNotBlank()) {
            TextButton(onClick = { onAction(payload) }, modifier = Modifier.align(Alignment.End)) {
                Text(payload.buttonText.ifBlank { "查看活动" }, color = appearance.actionText, fontSize = 13.sp)
            }
        }
    }
}

