/*
 * Decides when membership visuals may animate and draws their decorative motion.
 * memberMotionAllowed combines a platform switch, the page-active composition local, the lifecycle
 * resumed state and a caller-supplied visibility flag. rememberMemberMotion turns that decision
 * into a MemberMotion holding a looping 7.2-second phase. The draw modifiers and emblems read that
 * phase at draw time to place a sheen, a circling arc and a crown tilt. MemberActivationEmblem
 * instead runs a one-shot burst when it turns active and remembers that the burst has finished.
 */
package com.rennefen.recovery.feature.membership

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import com.rennefen.recovery.app.LocalPageActive
import com.rennefen.recovery.design.RecoveryColors
import com.rennefen.recovery.design.components.RecoveryIcon
import com.rennefen.recovery.design.components.RecoveryIconView
import com.rennefen.recovery.design.components.platformMembershipMotionAllowed
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

@Composable
internal fun memberMotionAllowed(visible: Boolean = true): Boolean {
    // Starts false and becomes true only on resume; onPauseOrDispose clears it, so motion stops
    // while paused or after leaving composition.
    val resumed = remember { mutableStateOf(false) }
    LifecycleResumeEffect(Unit) {
        resumed.value = true
        onPauseOrDispose { resumed.value = false }
    }
    // Every condition must hold, so any single false value turns motion off.
    val active =
        platformMembershipMotionAllowed() &&
            LocalPageActive.current &&
            resumed.value &&
            visible
    return active
}

@Composable
internal fun rememberMemberMotion(visible: Boolean = true): MemberMotion {
    val enabled = memberMotionAllowed(visible)
    // The infinite transition exists only inside this branch, so disabling motion discards it and
    // re-enabling restarts the phase from 0; while disabled the phase is a fixed 0f.
    val phase = if (enabled) {
        rememberInfiniteTransition(label = "会员流光").animateFloat(
            initialValue = 0f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(tween(7_200, easing = LinearEasing)),
            label = "光泽周期",
        )
    } else {
        remember { mutableStateOf(0f) }
    }
    // Keyed on both values so a new MemberMotion is built when the phase state object is swapped;
    // phase is passed as a State, and drawers read .value at draw time.
    return remember(enabled, phase) { MemberMotion(enabled, phase) }
}

internal fun Modifier.memberVisibility(onVisible: (Boolean) -> Unit): Modifier =
    onGloballyPositioned { coordinates ->
        val bounds = coordinates.boundsInWindow()
        // boundsInWindow is clipped to the window, so a node scrolled fully out of view has zero
        // width or height and reports false; the callback fires on every global positioning pass,
        // even with an unchanged value.
        val visible = (bounds.right - bounds.left) > 0f &&
            (bounds.bottom - bounds.top) > 0f
        onVisible(visible)
    }

internal fun Modifier.memberLight(
    motion: MemberMotion,
    ornament: Boolean = false,
    foreground: Boolean = false,
): Modifier = this.drawWithContent {
    // With foreground true, content is drawn first so the rings and sheen overlay it; otherwise
    // content is drawn last at the end.
    if (foreground) drawContent()
    if (ornament) {
        // The rings are centred at 94% of the width, and their radii of 0.66, 1.03 and 1.40 times
        // the height spill past the right edge.
        val center = Offset(size.width * 0.94f, size.height * 0.5f)
        listOf(0.66f, 1.03f, 1.40f).forEach { scale ->
            drawCircle(
                color = Color.White.copy(alpha = 0.055f),
                radius = size.height * scale,
                center = center,
                style = Stroke(width = 1.dp.toPx()),
            )
        }
    }
    if (motion.enabled) {
        // The sheen sweeps across only during the first part of each cycle.
        val progress = (motion.phase.value / 0.24f).coerceIn(0f, 1f)
        if (progress > 0f && progress < 1f) {
            // The band centre runs from -0.5w to 1.5w, so it starts and ends fully outside the
            // bounds; at progress 0.5, x is 0.5w.
            val x = size.width * (-0.5f + progress * 2f)
            val width = size.width * 0.16f
            // Without a size, the rect covers the whole area; the transparent end colours keep
            // everything outside the diagonal band invisible.
            drawRect(
                brush = Brush.linearGradient(
                    colors = listOf(
                        Color.Transparent,
                        Color.White.copy(alpha = 0.17f),
                        Color.Transparent,
                    ),
                    start = Offset(x - width, 0f),
                    end = Offset(x + width, size.height),
                ),
            )
        }
    }
    if (!foreground) drawContent()
}

@Composable
internal fun memberPressModifier(
    interaction: MutableInteractionSource,
    enabled: Boolean,
): Modifier {
    val pressed by interaction.collectIsPressedAsState()
    // When disabled, the target is always 1 and snap() applies it at once, so a disabled control
    // never shrinks.
    val scale by animateFloatAsState(
        targetValue = if (pressed && enabled) 0.982f else 1f,
        animationSpec = if (enabled) tween(120, easing = FastOutSlowInEasing) else snap(),
        label = "会员按压反馈",
    )
    // Scale is read inside the layer block, so pressing changes only the drawn layer and leaves
    // layout untouched.
    return Modifier.graphicsLayer {
        scaleX = scale
        scaleY = scale
    }
}

@Composable
internal fun MemberEmblem(
    motion: MemberMotion,
    modifier: Modifier = Modifier,
    large: Boolean = false,
) {
    Box(
        modifier = modifier
            .background(Color.White.copy(alpha = 0.12f), RoundedCornerShape(if (large) 18.dp else 12.dp)),
        contentAlignment = Alignment.Center,
    ) {
        Canvas(Modifier.fillMaxSize()) {
            val min = size.minDimension
            // The inset square has side min * 0.82, giving the arc a radius of 0.41 * min, which
            // matches the faint circle.
            val inset = min * 0.09f
            drawCircle(
                color = Color.White.copy(alpha = 0.12f),
                radius = min * 0.41f,
                style = Stroke(0.7.dp.toPx()),
            )
            if (motion.enabled) {
                // One full turn per cycle; the arc covers angle-70 to angle-15, and the dot at
                // angle-10 sits just ahead of its end.
                val angle = motion.phase.value * 360f
                drawArc(
                    color = Color.White.copy(alpha = 0.65f),
                    startAngle = angle - 70f,
                    sweepAngle = 55f,
                    useCenter = false,
                    topLeft = Offset(inset, inset),
                    size = Size(min - inset * 2f, min - inset * 2f),
                    style = Stroke(1.dp.toPx(), cap = StrokeCap.Round),
                )
                // drawArc angles run clockwise from 3 o'clock, and with the y-down canvas, cos and
                // sin of the same angle place the dot on that circle.
                val radians = (angle - 10f) * PI.toFloat() / 180f
                drawCircle(
                    color = Color.White.copy(alpha = 0.9f),
                    radius = 1.3.dp.toPx(),
                    center = center + Offset(cos(radians) * min * 0.41f, sin(radians) * min * 0.41f),
                )
            }
        }
        RecoveryIconView(
            RecoveryIcon.Crown,
            Modifier
                .size(if (large) 30.dp else 23.dp)
                .graphicsLayer {
                    if (motion.enabled) {
                        // The crown tilts ±3 degrees along a sine once per cycle; when motion is
                        // off, rotationZ stays at its default of 0.
                        rotationZ = kotlin.math.sin(motion.phase.value * 2f * PI.toFloat()) * 3f
                    }
                },
            Color.White,
        )
    }
}

@Composable
internal fun MemberActivationEmblem(
    active: Boolean,
    modifier: Modifier = Modifier,
) {
    val motionEnabled = memberMotionAllowed()
    val progress = remember(active) { Animatable(0f) }
    // Saveable and keyed on active, so after recreation a finished burst is not replayed; started
    // is plain remember and resets.
    var completed by rememberSaveable(active) { mutableStateOf(false) }
    var started by remember(active) { mutableStateOf(false) }
    // The effect restarts when either key changes, and a restart cancels any in-flight animateTo.
    LaunchedEffect(active, motionEnabled) {
        // Snapping to 1 makes the canvas condition false, so nothing is drawn.
        if (!active || completed) {
            progress.snapTo(1f)
            return@LaunchedEffect
        }
        if (!motionEnabled) {
            // An animation that was interrupted counts as finished.
            if (started) completed = true
            progress.snapTo(1f)
            return@LaunchedEffect
        }
        // Marks that a burst began, so a later loss of motion permission counts it as done instead
        // of replaying it.
        started = true
        progress.snapTo(0f)
        progress.animateTo(1f, tween(850, easing = FastOutSlowInEasing))
        // This is reached only if animateTo ran to the end without cancellation.
        completed = true
    }

    Box(modifier, contentAlignment = Alignment.Center) {
        Canvas(Modifier.fillMaxSize()) {
            if (active && motionEnabled && progress.value < 1f) {
                val value = progress.value
                // At value 0 the ring has radius 0.25 * min, alpha 0.35 and a 3.5dp stroke; at
                // value 0.5 it has radius 0.37 * min, alpha 0.175 and a 2dp stroke.
                val radius = size.minDimension * (0.25f + value * 0.24f)
                val color = RecoveryColors.action
                drawCircle(
                    color = color.copy(alpha = (1f - value) * 0.35f),
                    radius = radius,
                    style = Stroke(3.dp.toPx() * (1f - value) + 0.5.dp.toPx()),
                )
                // Eight 5dp ticks at 45-degree steps point outward from the ring edge and fade out
                // with it.
                repeat(8) { index ->
                    val radians = (index * PI / 4.0).toFloat()
                    val direction = Offset(cos(radians), sin(radians))
                    drawLine(
                        color = color.copy(alpha = (1f - value) * 0.65f),
                        start = center + direction * radius,
                        end = center + direction * (radius + 5.dp.toPx()),
                        strokeWidth = 1.5.dp.toPx(),
                        cap = StrokeCap.Round,
                    )
                }
            }
        }
        Box(
            modifier = Modifier
                .size(64.dp)
                .background(RecoveryColors.action, RoundedCornerShape(20.dp)),
            contentAlignment = Alignment.Center,
        ) {
            RecoveryIconView(
                icon = if (active) RecoveryIcon.Crown else RecoveryIcon.History,
                modifier = Modifier.size(34.dp),
                tint = Color.White,
            )
        }
    }
}
