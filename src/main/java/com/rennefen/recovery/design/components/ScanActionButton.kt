/*
 * Draws a full-width action button whose press shrinks it slightly, with an optional scan glyph
 * before the label and an arrow after it. One looping phase from 0 to 1 drives a pulsing outline,
 * a shimmer sweep and the glyph's scan line. Each of these effects checks motionAllowed, so the
 * button draws static when motion is off. The pressed state comes from the interaction source
 * handed to Button and sets both the scale and the fill colour. Modifier order matters: the rings
 * are drawn behind before the background and clip, so they can reach outside, while the shimmer
 * comes after the clip and stays inside the rounded shape.
 */
package com.rennefen.recovery.design.components

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.LinearEasing
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.rennefen.recovery.design.RecoveryColors

import kotlin.math.PI
import kotlin.math.sin

@Composable
fun ScanActionButton(
    label: String,
    onClick: () -> Unit,
    animate: Boolean,
    scanGlyph: Boolean = false,
    cycleMillis: Int = 3400
) {
    // Motion runs only when the caller passes animate and platformDecorativeMotionAllowed() also
    // returns true; every animated effect below reads this one value.
    val motionAllowed = animate && platformDecorativeMotionAllowed()
    // The same source is passed to Button, so pressed follows the button's own touch state.
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    // With motion off, snap() jumps straight to 0.98 or 1 instead of easing over 120 ms.
    val pressScale by animateFloatAsState(
        targetValue = if (pressed) 0.98f else 1f,
        animationSpec = if (motionAllowed) tween(120) else snap()
    )
    // Looping 0..1 phase driving the glow, shimmer and scan line; fixed at 0 without motion
    val glow by if (motionAllowed) {
        // One ramp from 0 to 1 takes cycleMillis, 3400 ms by default, with linear easing; sine
        // effects match at 0 and 1, so the pulse loops without a jump.
        val infinite = rememberInfiniteTransition()
        infinite.animateFloat(
            initialValue = 0f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(tween(cycleMillis, easing = LinearEasing))
        )
    } else {
        // A fixed state of 0 gives glow the same delegate shape in both branches without starting
        // a transition.
        remember { mutableStateOf(0f) }
    }
    val shape = RoundedCornerShape(if (scanGlyph) 16.dp else 14.dp)

    // The container is transparent so the background modifier paints the fill, including the
    // pressed colour.
    Button(
        onClick = onClick,
        shape = shape,
        colors = ButtonDefaults.buttonColors(
            containerColor = Color.Transparent,
            contentColor = Color.White
        ),
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 13.dp),
        interactionSource = interaction,
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = if (scanGlyph) 58.dp else 52.dp)
            .graphicsLayer {
                // Scaling in the graphics layer changes only drawing, not measured size, so
                // neighbouring layout does not shift on press.
                scaleX = pressScale
                scaleY = pressScale
            }
            .drawBehind {
                // These rings sit 2 and 4 dp outside the bounds; they still show because they are
                // drawn before clip.
                if (!motionAllowed) return@drawBehind
                // Pulsing outline rings drawn just outside the button bounds
                val pulse = (sin(glow * 2f * PI).toFloat() + 1f) / 2f * 0.10f + 0.12f
                drawRoundRect(
                    color = RecoveryColors.action.copy(alpha = pulse),
                    topLeft = Offset(-2.dp.toPx(), -2.dp.toPx()),
                    size = androidx.compose.ui.geometry.Size(
                        size.width + 4.dp.toPx(),
                        size.height + 4.dp.toPx()
                    ),
                    cornerRadius = androidx.compose.ui.geometry.CornerRadius(16.dp.toPx()),
                    style = Stroke(width = 3.dp.toPx())
                )
                // The outer ring uses 0.3 of the pulse, an alpha of about 0.036..0.066, and its 18
                // dp corner keeps it concentric with the 16 dp inner ring.
                drawRoundRect(
                    color = RecoveryColors.action.copy(alpha = pulse * 0.3f),
                    topLeft = Offset(-4.dp.toPx(), -4.dp.toPx()),
                    size = androidx.compose.ui.geometry.Size(
                        size.width + 8.dp.toPx(),
                        size.height + 8.dp.toPx()
                    ),
                    cornerRadius = androidx.compose.ui.geometry.CornerRadius(18.dp.toPx()),
                    style = Stroke(width = 3.dp.toPx())
                )
            }
            .background(
                if (pressed) {
                    // Two identical colours make this gradient a flat fill.
                    Brush.verticalGradient(
                        listOf(RecoveryColors.actionPressed, RecoveryColors.actionPressed)
                    )
                } else {
                    Brush.verticalGradient(
                        listOf(RecoveryColors.action, RecoveryColors.action)
                    )
                },
                shape
            )
            .border(
                if (scanGlyph) 1.dp else 0.dp,
                if (scanGlyph) Color.White.copy(alpha = 0.30f) else Color.Transparent,
                shape
            )
            .clip(shape)
            .drawWithContent {
                // Content is drawn first so the shimmer overlays the label, glyph and arrow.
                drawContent()
                if (motionAllowed) {
                    // Diagonal shimmer band sweeping across the content
                    val shimmerWidth = 40.dp.toPx()
                    // The band centre runs from -0.4 to 1.4 of the width, so it starts and ends
                    // fully off the button. For a 300 px width that is -120 to 420. Offsetting
                    // start and end by shimmerWidth in opposite directions slants the band.
                    val sweep = (glow * 1.8f - 0.4f) * size.width
                    // The rectangle covers the whole button, but the gradient is transparent at
                    // both ends, so only the band shows.
                    drawRect(
                        brush = Brush.linearGradient(
                            colors = listOf(
                                Color.Transparent,
                                Color.White.copy(alpha = 0.22f),
                                Color.Transparent
                            ),
                            start = Offset(sweep - shimmerWidth, 0f),
                            end = Offset(sweep + shimmerWidth, size.height)
                        )
                    )
                }
            }
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // The glyph goes with the taller 58 dp minimum height, the 16 dp corners and the faint
            // border set above.
            if (scanGlyph) {
                Canvas(modifier = Modifier.size(28.dp)) {
                    drawRoundRect(
                        color = Color.White.copy(alpha = 0.28f),
                        cornerRadius = androidx.compose.ui.geometry.CornerRadius(7.dp.toPx()),
                        style = Stroke(width = 1.dp.toPx())
                    )
                    // The local helper draws white, round-capped strokes of one width for the
                    // brackets.
                    val lineWidth = 1.5.dp.toPx()
                    fun line(x1: Float, y1: Float, x2: Float, y2: Float) {
                        drawLine(Color.White, Offset(x1, y1), Offset(x2, y2), lineWidth, StrokeCap.Round)
                    }
                    // c is the inset of each bracket corner and l its arm length. On the 28 dp
                    // canvas that is 7 dp and 4.2 dp.
                    val c = size.width * 0.25f
                    val l = size.width * 0.15f
                    // Corner brackets of the scan frame, each pointing inward
                    listOf(
                        Offset(c, c),
                        Offset(size.width - c, c),
                        Offset(c, size.height - c),
                        Offset(size.width - c, size.height - c)
                    ).forEach { o ->
                        val dx = if (o.x < size.width / 2f) l else -l
                        // Arms point toward the centre: a corner left of or above the middle gets
                        // +l, otherwise -l.
                        val dy = if (o.y < size.height / 2f) l else -l
                        line(o.x, o.y, o.x + dx, o.y)
                        line(o.x, o.y, o.x, o.y + dy)
                    }
                    // Scan line moving between the brackets, centred when motion is off
                    val y = c + ((size.height - c * 2f) * if (motionAllowed) {
                        (sin((glow * 4f * PI).toFloat()) + 1f) / 2f
                    } else 0.5f)
                    // y runs between c and height minus c. The 4π factor sweeps it down and back
                    // twice per cycle; with motion off it rests at 14 dp on the 28 dp canvas. The
                    // line stops 2 dp short of each bracket column.
                    drawLine(
                        Color.White.copy(alpha = 0.8f),
                        Offset(c + 2.dp.toPx(), y),
                        Offset(size.width - c - 2.dp.toPx(), y),
                        1.dp.toPx()
                    )
                }
            }
            // weight with fill=false lets the text take only the space it needs, up to what
            // remains, so a long label wraps instead of pushing the arrow out.
            Text(
                label,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 25.sp,
                modifier = Modifier.weight(1f, fill = false)
            )
            // The trailing arrow is tinted white to match the content colour.
            RecoveryIconView(
                icon = RecoveryIcon.Arrow,
                tint = Color.White,
                modifier = Modifier.size(23.dp)
            )
        }
    }
}
