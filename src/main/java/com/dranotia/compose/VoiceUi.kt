/*
 * Compose UI for support-chat voice messages: a hold-to-talk button, a microphone permission
 * dialog, a recording overlay with a live waveform and countdown, and a voice bubble that can be
 * tapped to play. The button turns one press gesture into start, cancel-toggle and finish
 * callbacks. The caller owns SupportVoiceState and the cancelling flag and passes them back in, so
 * the button and overlay only draw what the caller decided. The overlay's waveform is fed from
 * state.level through supportSmoothedVoiceLevel. The bubble's width grows with the duration taken
 * from its content, and its arcs animate while playing.
 */
package com.dranotia.compose

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.MotionDurationScale
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay

/**
 * Hold-to-talk button. A press starts recording, dragging far enough above the button toggles
 * cancel, and release finishes; accessibility users get a tap-to-toggle action and a cancel action
 * instead.
 */
@Composable
fun SupportHoldToTalk(
    enabled: Boolean,
    state: SupportVoiceState,
    cancelling: Boolean,
    appearance: PwChatAppearance,
    modifier: Modifier = Modifier,
    onStart: () -> Unit,
    onCancelChanged: (Boolean) -> Unit,
    onFinish: (Boolean) -> Unit,
) {
    // pointerInput is keyed on Unit, so its gesture loop is never restarted; it must read the
    // latest callbacks and enabled flag through these holders, or it would keep calling the first
    // composition's lambdas.
    val currentOnStart by rememberUpdatedState(onStart)
    val currentOnCancelChanged by rememberUpdatedState(onCancelChanged)
    val currentOnFinish by rememberUpdatedState(onFinish)
    val currentEnabled by rememberUpdatedState(enabled)
    Box(
        modifier
            .heightIn(min = 44.dp)
            .clip(RoundedCornerShape(6.dp))
            .background(if (state.recording) appearance.border else appearance.background)
            .border(0.5.dp, appearance.border, RoundedCornerShape(6.dp))
            .semantics {
                contentDescription = "按住说话，松开发送，上滑取消"
                role = Role.Button
                // This only marks the node for accessibility services; the click handler below
                // still checks currentEnabled itself.
                if (!enabled) disabled()
                // Toggles by state: when not recording it starts, when recording it finishes with
                // cancel=false, which sends the recording.
                onClick(
                    label = if (state.recording) "结束并发送语音" else "开始录音",
                ) {
                    if (!currentEnabled) return@onClick false
                    if (state.recording) currentOnFinish(false) else currentOnStart()
                    true
                }
                // The cancel action exists only while recording and finishes with cancel=true, so
                // the recording is discarded rather than sent.
                if (state.recording) {
                    customActions = listOf(
                        CustomAccessibilityAction("取消录音") {
                            currentOnFinish(true)
                            true
                        },
                    )
                }
            }
            .pointerInput(Unit) {
                // Each loop handles one press from first down until every pointer is up.
                awaitEachGesture {
                    val down = awaitFirstDown()
                    // While disabled the down is not consumed and no callback fires; the loop just
                    // waits for the next gesture.
                    if (!currentEnabled) return@awaitEachGesture
                    var cancel = false
                    currentOnStart()
                    // Consuming the down and later moves keeps parent gesture handlers, such as
                    // scrolling, from claiming the press.
                    down.consume()
                    while (true) {
                        val event = awaitPointerEvent()
                        // The gesture ends only when no pointer is pressed, not when the first
                        // finger lifts.
                        if (event.changes.none { it.pressed }) break
                        val change = event.changes.firstOrNull { it.id == down.id }
                        change?.consume()
                        // Position is relative to the button in pixels, so cancel means more than
                        // 96 px above its top edge: y = -120 gives true, and moving back to y =
                        // -50 gives false again. If the tracked pointer is absent from an event,
                        // the previous value is kept.
                        cancel = change?.position?.y?.let { it < -96f } ?: cancel
                        // Called on every pointer event even when the value has not changed, so
                        // the callback must tolerate repeats.
                        currentOnCancelChanged(cancel)
                    }
                    // Finishes with whatever the cancel flag was at the last event before release.
                    currentOnFinish(cancel)
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        Text(
            when {
                // Permission states take priority over the recording labels.
                state.requestingPermission || state.permissionExplanation -> "请开启麦克风"
                state.recording && cancelling -> "松开 取消"
                state.recording -> "松开 发送"
                else -> "按住 说话"
            },
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 12.dp),
            color = appearance.text.copy(alpha = if (enabled) 1f else 0.4f),
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}

/**
 * Permission rationale dialog; denied switches the message and confirm label between the settings
 * path and the request path, while both cases call the same onConfirm.
 */
@Composable
fun SupportMicrophoneExplanation(
    denied: Boolean,
    appearance: PwChatAppearance,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Tapping outside or pressing back calls onDismiss, the same as the cancel button.
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = appearance.surface,
        titleContentColor = appearance.text,
        textContentColor = appearance.secondaryText,
        title = { Text("开启麦克风") },
        text = {
            Text(
                "用于在客服会话中录制并发送语音消息。仅在你主动录音时使用麦克风，不会后台录音；取消录音不会发送，拒绝授权仍可使用文字和图片。\n\n" +
                    if (denied) "麦克风权限尚未开启，可前往系统设置开启。" else "点击继续后，系统将申请麦克风权限。",
                fontSize = 15.sp,
                lineHeight = 23.sp,
            )
        },
        confirmButton = {
            TextButton(
                onClick = onConfirm,
                colors = ButtonDefaults.textButtonColors(contentColor = appearance.actionText),
            ) {
                Text(if (denied) "前往设置" else "继续", fontSize = 16.sp)
            }
        },
        dismissButton = {
            TextButton(
                onClick = onDismiss,
                colors = ButtonDefaults.textButtonColors(contentColor = appearance.secondaryText),
            ) {
                Text("取消")
            }
        },
    )
}

// Follows a rising level quickly and a falling level slowly.
fun supportSmoothedVoiceLevel(previous: Float, sample: Float): Float {
    // NaN or infinite inputs become 0, and others are clamped to 0..1, so the result always stays
    // within 0..1.
    val clean = sample.takeIf { it.isFinite() }?.coerceIn(0f, 1f) ?: 0f
    val old = previous.takeIf { it.isFinite() }?.coerceIn(0f, 1f) ?: 0f
    val attack = 0.6f
    val release = 0.28f
    // Example: old 0.2 and sample 1.0 gives 0.2 + 0.8 × 0.6 = 0.68; then sample 0 gives 0.68 −
    // 0.68 × 0.28 ≈ 0.49.
    val factor = if (clean > old) attack else release
    return old + (clean - old) * factor
}

/**
 * Nine-bar waveform that scrolls left, adding one smoothed level sample every 50 ms, so it shows
 * roughly the last 450 ms.
 */
@Composable
private fun SupportRecordingWaveform(
    level: Float,
    color: Color,
) {
    val currentLevel by rememberUpdatedState(level)
    // Starts as nine zero samples, which draw as minimum-height bars.
    val samples = remember { mutableStateOf(List(9) { 0f }) }
    // Keyed on Unit and reading currentLevel, so level changes don't restart the loop; it runs
    // until the waveform leaves composition, and its smoothed history resets if it enters again.
    LaunchedEffect(Unit) {
        var smoothedLevel = 0f
        while (true) {
            smoothedLevel = supportSmoothedVoiceLevel(smoothedLevel, currentLevel)
            // A new list replaces the old one; the Canvas reads samples.value while drawing, so
            // each update redraws the bars.
            samples.value = (samples.value.drop(1) + smoothedLevel)
            delay(50)
        }
    }
    Canvas(
        Modifier
            .size(width = 96.dp, height = 36.dp)
            .clearAndSetSemantics {},
    ) {
        // The width is split into equal slots with one bar centred in each.
        val barWidth = size.width / samples.value.size
        samples.value.forEachIndexed { index, sample ->
            val height = 4.dp.toPx() + (size.height - 4.dp.toPx()) * sample
            val x = (index + 0.5f) * barWidth
            drawLine(
                color = color,
                start = Offset(x, (size.height - height) / 2f),
                end = Offset(x, (size.height + height) / 2f),
                strokeWidth = 3.dp.toPx(),
                cap = StrokeCap.Round,
            )
        }
    }
}

/**
 * Full-screen recording overlay shown while recording: a cross or waveform, the elapsed seconds,
 * and a hint line.
 */
@Composable
fun SupportRecordingOverlay(
    state: SupportVoiceState,
    cancelling: Boolean,
    appearance: PwChatAppearance,
) {
    // Also colours the cancel cross and hint text, so the whole cancel state reads in one colour.
    val waveColor = if (cancelling) Color(0xFFFF7777) else Color.White
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.16f)),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            Modifier
                .width(176.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(Color(0xFF242424))
                .padding(horizontal = 16.dp, vertical = 20.dp)
                .semantics(mergeDescendants = true) {
                    // As a polite live region, screen readers announce the description when
                    // cancelling toggles, without interrupting other speech.
                    liveRegion = LiveRegionMode.Polite
                    contentDescription = if (cancelling) "松开取消录音" else "正在录音，上滑取消"
                },
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Box(Modifier.height(40.dp), contentAlignment = Alignment.Center) {
                // Swapping in the cross removes the waveform from composition, so its samples
                // restart from zero when cancelling ends.
                if (cancelling) {
                    Canvas(
                        Modifier
                            .size(32.dp),
                    ) {
                        // An 8 dp inset on each side leaves a 16 dp square for the two diagonals
                        // of the cross.
                        val inset = 8.dp.toPx()
                        drawLine(
                            waveColor,
                            Offset(inset, inset),
                            Offset(size.width - inset, size.height - inset),
                            strokeWidth = 2.5.dp.toPx(),
                            cap = StrokeCap.Round,
                        )
                        drawLine(
                            waveColor,
                            Offset(size.width - inset, inset),
                            Offset(inset, size.height - inset),
                            strokeWidth = 2.5.dp.toPx(),
                            cap = StrokeCap.Round,
                        )
                    }
                } else {
                    SupportRecordingWaveform(state.level, waveColor)
                }
            }
            Spacer(Modifier.height(12.dp))
            // Whole seconds, floored and capped at 60: for example, 59,999 ms shows 59.
            Text(
                "${(state.elapsedMillis / 1000L).coerceAtMost(60L)}″",
                color = Color.White,
                fontSize = 20.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
            )
            Spacer(Modifier.height(12.dp))
            Text(
                when {
                    cancelling -> "松开取消"
                    // From 50 s on, shows the remaining time: 52,300 ms gives 7,700 / 1,000 = 7 s;
                    // past 60 s it clamps to 0. The cancel hint takes priority.
                    state.elapsedMillis >= 50_000L -> "还可录 ${((60_000L - state.elapsedMillis) / 1_000L).coerceAtLeast(0L)} 秒"
                    else -> "上滑取消发送"
                },
                color = if (cancelling) waveColor else Color.White.copy(alpha = 0.72f),
                fontSize = 12.sp,
                maxLines = 1,
            )
        }
    }
}

/**
 * Linear in duration clamped to 0..60 s: 0 s gives 128, 10 s gives 144, 60 s gives 224, which
 * matches the bubble's widthIn bounds.
 */
fun supportVoiceBubbleWidthDp(durationSeconds: Int): Float =
    durationSeconds.coerceIn(0, 60) * 1.6f + 128f

@Composable
fun SupportVoiceBubble(
    content: String,
    outgoing: Boolean,
    playing: Boolean,
    appearance: PwChatAppearance,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // Number of arcs drawn, 0 to 2; kept at 2 when idle so the full icon shows.
    val wave = remember { mutableIntStateOf(2) }
    // Cycles the wave arcs while playing, unless animations are turned off.
    LaunchedEffect(playing) {
        // Resetting on every change of playing leaves the full icon after playback stops. While
        // playing, the count cycles 0, 1, 2 every 280 ms.
        wave.intValue = 2
        // If no MotionDurationScale is in the context, the comparison is true and the animation
        // still runs.
        while (playing && currentCoroutineContext()[MotionDurationScale]?.scaleFactor != 0f) {
            wave.intValue = (wave.intValue + 1) % 3
            delay(280)
        }
    }
    // A value of zero or less is treated as unknown and shown with generic labels instead of a
    // number.
    val seconds = voiceDurationSeconds(content)
    val textColor = if (outgoing) appearance.outgoingText else appearance.text
    Row(
        modifier
            .widthIn(min = 128.dp, max = 224.dp)
            .width(supportVoiceBubbleWidthDp(seconds).dp)
            .heightIn(min = 48.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(if (outgoing) appearance.accent else appearance.surface)
            .then(
                if (enabled) {
                    Modifier.clickable(
                        onClickLabel = if (playing) "停止播放语音" else "播放语音",
                        role = Role.Button,
                        onClick = onClick,
                    )
                } else {
                    Modifier
                },
            )
            .semantics(mergeDescendants = true) {
                contentDescription = if (seconds > 0) "${seconds}秒语音消息" else "语音消息"
                stateDescription = when {
                    !enabled -> "暂不可播放"
                    playing -> "播放中"
                    else -> "点击播放"
                }
            }
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = if (outgoing) Arrangement.End else Arrangement.Start,
    ) {
        // Outgoing bubbles put the duration before the icon and mirror the arcs; incoming bubbles
        // reverse that order.
        if (outgoing) {
            Text(
                if (seconds > 0) "${seconds}″" else "语音",
                color = textColor, fontSize = 16.sp, maxLines = 1,
            )
            Spacer(Modifier.width(12.dp))
        }
        Canvas(Modifier.size(width = 20.dp, height = 24.dp).clearAndSetSemantics {}) {
            // sign mirrors the geometry: outgoing arcs open leftward around 180° (138° plus 84°),
            // and incoming arcs open rightward around 0°.
            val sign = if (outgoing) -1f else 1f
            val origin = Offset(if (outgoing) size.width - 3.dp.toPx() else 3.dp.toPx(), size.height / 2f)
            drawCircle(textColor, radius = 1.5.dp.toPx(), center = origin)
            repeat(wave.intValue) { index ->
                val radius = (6 + index * 4).dp.toPx()
                // Radii are 6, 10 and 14 dp, centred 1.5 dp behind the dot so the arcs fan out
                // from it.
                drawArc(
                    color = textColor,
                    startAngle = if (outgoing) 138f else -42f,
                    sweepAngle = 84f,
                    useCenter = false,
                    topLeft = Offset(origin.x - sign * 1.5.dp.toPx() - radius, origin.y - radius),
                    size = Size(radius * 2, radius * 2), style = Stroke(width = 1.7.dp.toPx(), cap = StrokeCap.Round),
                )
            }
        }
        // Incoming bubbles put the duration after the icon.
        if (!outgoing) {
            Spacer(Modifier.width(12.dp))
            Text(
                if (seconds > 0) "${seconds}″" else "语音",
                color = textColor, fontSize = 16.sp, maxLines = 1,
            )
        }
    }
}
