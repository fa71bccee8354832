/*
 * Renders one entry in a lazy list of voice messages that the local user has recorded but that are
 * not yet confirmed as sent. For the given index it shows a right-aligned voice bubble, then a
 * status line with an optional spinner. Only when the item carries an error does it add the error
 * text and two action buttons. Playback state comes from the shared voice state, and the action
 * handlers are built from the view model, the controller and the pending item. Each handler is
 * remembered against the values it captures, so recomposition reuses it until one of those values
 * changes.
 */
package com.dranotia.compose

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class PendingVoiceItem(
    private val items: List<SupportPendingVoice>,
    private val active: Boolean,
    private val permissionPending: Boolean,
    private val voiceController: SupportVoiceController?,
    private val voiceState: State<SupportVoiceState>,
    private val resumed: MutableState<Boolean>,
    private val appearance: PwChatAppearance,
    private val busy: Boolean,
    private val viewModel: CustomerSupportViewModel,
    private val state: State<CustomerSupportUiState>,
) {
    /**
     * Reads voiceState and state through their value properties during composition, so the entry
     * recomposes whenever either one changes.
     */
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // The index must lie within items; an index outside the list throws here instead of
        // rendering anything.
        val pending = items[index]
        // The key is recomputed only when the recording object changes, so recompositions caused
        // by voice-state updates reuse the cached key.
        val playbackKey =
            remember(pending.recording) {
                supportVoiceRecordingPlaybackKey(pending.recording)
            }
        // The bubble counts as playing only when the controller's current playingUrl equals this
        // recording's key; any other value leaves it idle.
        val isPlaying = voiceState.value.playingUrl == playbackKey
        // Playback can be toggled only while the list is active, the screen is resumed, no
        // recording is in progress, no permission request is pending and a controller exists.
        // Failing any one of these disables the bubble's toggle.
        val canAdjustPlayback =
            active &&
                resumed.value &&
                !voiceState.value.recording &&
                !permissionPending &&
                voiceController != null
        Column(
            modifier = Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.End,
        ) {
            val recording = pending.recording
            // Bubble payload carries the duration in seconds.
            val message = "{\"duration\":${recording.durationMillis / 1000.0}}"
            SupportVoiceBubble(
                content = message,
                outgoing = true,
                playing = isPlaying,
                appearance = appearance,
                onClick =
                    remember(
                        isPlaying,
                        voiceController,
                        pending,
                    ) {
                        // Because isPlaying is a remember key, the action is rebuilt whenever
                        // playback starts or stops, so it never holds a stale playing flag.
                        PlaybackToggleAction(
                            isPlaying,
                            voiceController,
                            pending,
                        )
                    },
                enabled = canAdjustPlayback,
            )
            // Caps the status block at 280 dp so that long error text wraps and ellipsizes under
            // the bubble instead of stretching the entry.
            Column(
                modifier =
                    Modifier
                        .widthIn(max = 280.dp)
                        .padding(
                            top = 6.dp,
                        ),
                horizontalAlignment = Alignment.End,
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The spinner appears for both uploading and sending, matching the first two
                    // status labels below.
                    if (pending.uploading || pending.sending) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(12.dp),
                            color = appearance.secondaryText,
                            strokeWidth = 1.5.dp,
                        )
                    }
                    // The when picks the first matching case, so uploading outranks sending, which
                    // outranks deliveryUnknown, which outranks an error. An item with both an
                    // error and deliveryUnknown set therefore shows the unconfirmed label, not the
                    // failure label.
                    Text(
                        text =
                            when {
                                pending.uploading -> "正在上传…"
                                pending.sending -> "正在发送…"
                                pending.deliveryUnknown -> "发送待确认"
                                pending.error != null -> "发送失败"
                                else -> "等待发送"
                            },
                        color = appearance.secondaryText,
                        fontSize = 11.sp,
                    )
                }
                // Everything in this block, including both buttons, appears only when error is
                // non-null, so an item that is simply waiting offers no retry or discard.
                pending.error?.let { error ->
                    Text(
                        text =
                            if (pending.deliveryUnknown) {
                                "可重试确认，也可以继续录音"
                            } else {
                                // The raw error shows only for plain failures; when delivery is
                                // unknown, a fixed hint replaces it. Either text is cut at two
                                // lines.
                                error
                            },
                        modifier = Modifier.padding(top = 3.dp),
                        color = appearance.secondaryText,
                        fontSize = 11.sp,
                        lineHeight = 16.sp,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Row(
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Retry needs the list active, the UI state ready and the screen not busy.
                        // It is also blocked while this item is uploading or sending, so it cannot
                        // start while the item is still in flight.
                        TextButton(
                            onClick =
                                remember(
                                    viewModel,
                                    pending,
                                ) {
                                    // Keyed on the view model and the item, so the handler is
                                    // rebuilt whenever the pending item's state object changes.
                                    RetryVoiceAction(
                                        viewModel,
                                        pending,
                                    )
                                },
                            enabled =
                                active &&
                                    state.value.ready &&
                                    !busy &&
                                    !pending.uploading &&
                                    !pending.sending,
                            colors =
                                ButtonDefaults.textButtonColors(
                                    contentColor = appearance.actionText,
                                ),
                            contentPadding =
                                PaddingValues(
                                    horizontal = 10.dp,
                                ),
                        ) {
                            Text(
                                text = "重试",
                                fontSize = 11.sp,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                softWrap = false,
                            )
                        }
                        // This button has looser gating than retry: it ignores ready and busy, so
                        // it stays usable when those flags disable retry. It is still blocked
                        // during upload or send.
                        TextButton(
                            onClick =
                                remember(
                                    voiceController,
                                    playbackKey,
                                    viewModel,
                                    pending,
                                ) {
                                    // The handler is rebuilt when the controller, playback key,
                                    // view model or item changes, so it always targets the current
                                    // recording's key.
                                    RemovePendingVoiceAction(
                                        voiceController,
                                        playbackKey,
                                        viewModel,
                                        pending,
                                    )
                                },
                            enabled =
                                active &&
                                    !pending.uploading &&
                                    !pending.sending,
                            colors =
                                ButtonDefaults.textButtonColors(
                                    contentColor = appearance.secondaryText,
                                ),
                            contentPadding =
                                PaddingValues(
                                    horizontal = 10.dp,
                                ),
                        ) {
                            Text(
                                text = "丢弃",
                                fontSize = 11.sp,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                softWrap = false,
                            )
                        }
                    }
                }
            }
        }
    }
}
