/*
 * Delayed timeout for one pending operation identified by id. After the wait, it clears any
 * in-flight flags still tied to that id and sets an error that asks for a retry. Text sends,
 * actions, images, video and voice messages are each checked on their own, so one id could match
 * several. On every path that isn't stale, it then removes the id from the view model's watchdogs.
 */
package com.dranotia.compose

import kotlinx.coroutines.delay

internal suspend fun Watchdog(
    viewModel: CustomerSupportViewModel,
    upload: Boolean,
    id: String,
    expected: Int
) {
    delay(
        when {
            // Video uploads wait 330 s, other uploads 150 s and non-upload work 35 s.
            upload && id == viewModel.videoId -> 330_000L
            upload -> 150_000L
            else -> 35_000L
        }
    )
    // If the model was disposed or the generation has changed since this started, the timeout is
    // stale. It then changes nothing, and the id is not removed from watchdogs.
    if (
        viewModel.disposed ||
        viewModel.generation != expected
    ) return
    // This fires only if the id is still the pending send and sending is still true, so a send
    // that has already finished is left alone.
    if (
        id == viewModel.pendingId &&
        viewModel.state.value.sending
    ) {
        viewModel.update {
            it.copy(
                sending = false,
                sendError = "发送未确认，消息已保留；可重新发送"
            )
        }
    }
    if (
        id == viewModel.actionId &&
        viewModel.state.value.sendingAction
    ) {
        viewModel.update {
            it.copy(
                sendingAction = false,
                actionError = "请求未确认，请点击重试"
            )
        }
    }
    if (
        id == viewModel.imageId &&
        (viewModel.state.value.uploadingImage ||
            viewModel.state.value.sendingImage)
    ) {
        viewModel.update {
            it.copy(
                uploadingImage = false,
                sendingImage = false,
                imageError = "图片发送未确认，请重试"
            )
        }
    }
    if (
        id == viewModel.videoId &&
        (viewModel.state.value.uploadingVideo ||
            viewModel.state.value.sendingVideo)
    ) {
        viewModel.update {
            // Read this before the copy clears it; videoDeliveryUnknown is set only if the send, not
            // the upload, was pending.
            val sending = it.sendingVideo
            it.copy(
                sendingVideo = false,
                uploadingVideo = false,
                videoError = if (it.uploadingVideo) {
                    "视频上传超时，尚未发送，请重试"
                } else {
                    "视频发送未确认，可重试确认"
                },
                videoDeliveryUnknown = sending
            )
        }
    }
    // Voice uses the same split: the error and deliveryUnknown depend on the pending phase.
    val voice = viewModel.state.value.voiceMessages
        .firstOrNull {
            // Only a voice entry for this id that is still uploading or sending counts.
            it.clientMessageId == id &&
                (it.uploading || it.sending)
        }
    if (voice != null) {
        viewModel.changeVoice(id) {
            it.copy(
                uploading = false,
                sending = false,
                error = if (voice.uploading) {
                    "语音上传超时，尚未发送，请重试"
                } else {
                    "语音发送未确认，可重试确认"
                },
                deliveryUnknown = voice.sending
            )
        }
    }
    // This runs even when no branch above matched anything.
    viewModel.watchdogs.remove(id)
}
