/*
 * Renders the chat's video attachments in two forms: a pending card for a video about to be sent,
 * and a bubble for a video message already in the conversation. SupportPendingVideo reads the
 * compression, upload, send, delivery and error flags from CustomerSupportUiState and picks the
 * status line, spinner or progress bar, and buttons for that phase. Its retry, remove and cancel
 * actions go back to the caller through callbacks. SupportVideoBubble draws a card from a
 * MediaPayload that calls onPlay only when enabled. Both use a 200dp card, PwChatAppearance colors
 * and supportVideoSizeText for the size label.
 */
package com.dranotia.compose

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The card is right-aligned like an outgoing message. Every button is gated by active, and retry
 * also needs state.ready.
 */
@Composable
fun SupportPendingVideo(
    state: CustomerSupportUiState,
    appearance: PwChatAppearance,
    active: Boolean,
    onRetry: () -> Unit,
    onRemove: () -> Unit,
    onCancel: () -> Unit,
) {
    // Nothing to show unless a video is being compressed, confirmed for sending, or failed.
    if (!state.compressingVideo && (!state.videoConfirmed || state.video == null) && state.videoError == null) return
    // While busy, no buttons are shown at all, so the user cannot remove or retry a video
    // mid-upload or mid-send.
    val busy = state.uploadingVideo || state.sendingVideo
    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.End) {
        Column(
            Modifier.width(200.dp).clip(RoundedCornerShape(12.dp)).background(appearance.accent).padding(14.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Box(
                Modifier.fillMaxWidth().height(100.dp).clip(RoundedCornerShape(8.dp))
                    .background(appearance.outgoingText.copy(alpha = 0.08f)),
                contentAlignment = Alignment.Center,
            ) {
                // Compression also shows the spinner, so the static video icon appears only when
                // the video is confirmed and waiting, or has failed.
                if (state.compressingVideo || busy) {
                    CircularProgressIndicator(Modifier.size(26.dp), color = appearance.outgoingText, strokeWidth = 2.dp)
                } else {
                    SupportIconButton(
                        SupportIcon.Video, "待发送视频", appearance.outgoingText, false,
                        onClick = {},
                    )
                }
            }
            Row(
                Modifier.fillMaxWidth().padding(top = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("视频", Modifier.weight(1f), color = appearance.outgoingText, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                // The guard above lets an error through with no video, and in that case the row
                // shows only the title, without a size.
                state.video?.let { video ->
                    Text(supportVideoSizeText(video.byteCount), color = appearance.outgoingText.copy(alpha = 0.7f), fontSize = 11.sp)
                }
            }
        }
        Column(Modifier.widthIn(max = 240.dp).padding(top = 6.dp), horizontalAlignment = Alignment.End) {
            Text(
                when {
                    // The first matching branch wins, so compression outranks upload and send, and
                    // unknown delivery is checked before videoError. toInt truncates: a progress
                    // of 0.374 shows 37%, not a rounded value.
                    state.compressingVideo && state.videoProgress > 0f -> "正在压缩 ${(state.videoProgress * 100).toInt()}%"
                    state.compressingVideo -> "正在压缩视频…"
                    state.uploadingVideo -> "正在上传视频…"
                    state.sendingVideo -> "正在发送视频…"
                    state.videoDeliveryUnknown -> "视频发送待确认"
                    state.videoError != null -> "视频发送失败"
                    else -> "等待连接后发送…"
                },
                color = appearance.secondaryText,
                fontSize = 11.sp,
            )
            // The bar appears only once progress is above zero. Until then the text shows the
            // message without a percentage.
            if (state.compressingVideo && state.videoProgress > 0f) {
                LinearProgressIndicator(
                    progress = { state.videoProgress },
                    modifier = Modifier.width(200.dp).padding(top = 6.dp),
                    color = appearance.accent,
                    trackColor = appearance.border.copy(alpha = 0.45f),
                )
            }
            state.videoError?.let {
                Text(it, Modifier.padding(top = 4.dp), color = appearance.secondaryText, fontSize = 12.sp, lineHeight = 17.sp)
            }
            // Compression offers only cancel. When idle, remove is always offered, and retry is
            // added only when both a video and an error exist.
            if (state.compressingVideo) {
                TextButton(onCancel, enabled = active) { Text("取消发送", color = appearance.secondaryText, fontSize = 12.sp) }
            } else if (!busy) {
                Row(verticalAlignment = Alignment.Top) {
                    if (state.video != null && state.videoError != null) {
                        TextButton(onRetry, enabled = active && state.ready) {
                            // Retry keeps the same callback, but its label changes when delivery
                            // is unknown, since the send may already have arrived.
                            Text(if (state.videoDeliveryUnknown) "重试确认" else "重试发送", color = appearance.actionText, fontSize = 12.sp)
                        }
                    }
                    TextButton(onClick = onRemove, enabled = active) {
                        // With no video, the button dismisses the error card instead of removing
                        // an attachment, so its label differs.
                        Text(if (state.video == null) "关闭" else "移除", color = appearance.secondaryText, fontSize = 12.sp)
                    }
                }
            }
        }
    }
}

/**
 * The whole card is the tap target. When disabled, clicks are ignored and the footer text below
 * changes to say the video address is unavailable.
 */
@Composable
fun SupportVideoBubble(
    media: MediaPayload,
    outgoing: Boolean,
    appearance: PwChatAppearance,
    enabled: Boolean,
    onPlay: () -> Unit,
) {
    // The text color also tints the thumbnail box at 8% alpha, so contrast follows the outgoing or
    // incoming background.
    val textColor = if (outgoing) appearance.outgoingText else appearance.text
    Column(
        Modifier
            .width(200.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(if (outgoing) appearance.accent else appearance.surface)
            .clickable(enabled = enabled, onClick = onPlay)
            .padding(14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Box(
            Modifier
                .fillMaxWidth()
                .height(84.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(textColor.copy(alpha = 0.08f)),
            contentAlignment = Alignment.Center,
        ) {
            Text("▶", color = textColor, fontSize = 28.sp)
        }
        Row(
            Modifier.fillMaxWidth().padding(top = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("视频", Modifier.weight(1f), color = textColor, fontSize = 14.sp, fontWeight = FontWeight.Medium)
            // A size of zero or less is treated as unknown, so a payload with size 0 shows no size
            // label.
            if (media.size > 0L) {
                Text(supportVideoSizeText(media.size), color = textColor.copy(alpha = 0.7f), fontSize = 11.sp)
            }
        }
        Text(
            if (enabled) "点击播放" else "视频地址不可用",
            Modifier.padding(top = 4.dp),
            color = textColor.copy(alpha = 0.7f),
            fontSize = 11.sp,
        )
    }
}
