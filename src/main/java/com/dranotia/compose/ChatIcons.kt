/*
 * Draws chat-support icons from Canvas lines, paths, circles and arcs, and wraps them in two
 * clickable controls. SupportIconButton is a circular icon-only tap target. SupportMoreAction is a
 * rounded icon tile over a one-line caption, coloured from a PwChatAppearance. Both pass their
 * enabled flag to the private SupportIconImage, which dims the colour and picks one drawing per
 * SupportIcon value. Every shape is placed in 24-unit grid coordinates and scaled to pixels by the
 * canvas width, either directly or through drawIconLine.
 */
package com.dranotia.compose

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Icon-only button, so label is exposed only as the accessibility description. The 44dp box leaves
 * 8dp on each side of the 28dp icon.
 */
@Composable
fun SupportIconButton(
    icon: SupportIcon,
    label: String,
    color: Color,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // Clipping before clickable keeps the press indication inside the circle.
    Box(
        modifier = modifier
            .size(44.dp)
            .clip(CircleShape)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .semantics { contentDescription = label },
        contentAlignment = Alignment.Center,
    ) {
        SupportIconImage(icon = icon, color = color, enabled = enabled, modifier = Modifier.size(28.dp))
    }
}

/**
 * Action tile: the icon sits in a 56dp rounded box above a single-line caption, all inside a
 * 76dp-wide column at least 96dp tall.
 */
@Composable
fun SupportMoreAction(
    icon: SupportIcon,
    label: String,
    appearance: PwChatAppearance,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // mergeDescendants folds the caption's text into this node, so accessibility services see one
    // button described by label. Because padding comes after clickable, the padded area is still
    // clickable.
    Column(
        modifier = Modifier
            .width(76.dp)
            .heightIn(min = 96.dp)
            .clip(RoundedCornerShape(8.dp))
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .semantics(mergeDescendants = true) { contentDescription = label }
            .padding(vertical = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier
                .size(56.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(appearance.surface),
            contentAlignment = Alignment.Center,
        ) {
            SupportIconImage(icon = icon, color = appearance.text, enabled = enabled, modifier = Modifier.size(28.dp))
        }
        Spacer(Modifier.height(8.dp))
        // Captions wider than the 76dp column are cut off rather than wrapped. Unlike the icon,
        // which scales its colour's alpha, this sets alpha outright: 1 when enabled and 0.4 when
        // disabled.
        Text(
            text = label,
            color = appearance.secondaryText.copy(alpha = if (enabled) 1f else 0.4f),
            fontSize = 12.sp,
            softWrap = false,
            maxLines = 1,
        )
    }
}

/**
 * Only the canvas width sets the scale, so callers pass a square size. Both callers use 28dp.
 */
@Composable
private fun SupportIconImage(
    icon: SupportIcon,
    color: Color,
    enabled: Boolean,
    modifier: Modifier,
) {
    Canvas(modifier = modifier) {
        // Icons are drawn on a 24x24 grid scaled to the canvas width
        val u = size.width / 24f
        // Stroke width is 1.7 grid units. On a 28dp canvas u is about 1.17dp, which gives a stroke
        // of about 2dp.
        val stroke = u * 1.7f
        // A disabled icon keeps 40% of the colour's own alpha, for example 0.8 becomes 0.32.
        val c = color.copy(alpha = if (enabled) color.alpha else color.alpha * 0.4f)
        when (icon) {
            // Camera body spans x 2–16 and y 5–19. The open lens path starts and ends on the
            // body's right edge at x 16, so the body's edge closes it.
            SupportIcon.Video -> {
                drawRoundRect(
                    color = c,
                    topLeft = Offset(u * 2f, u * 5f),
                    size = Size(u * 14f, u * 14f),
                    cornerRadius = CornerRadius(u * 2f, u * 2f),
                    style = Stroke(width = stroke),
                )
                val p = Path().apply {
                    moveTo(u * 16f, u * 9f)
                    lineTo(u * 22f, u * 6f)
                    lineTo(u * 22f, u * 18f)
                    lineTo(u * 16f, u * 15f)
                }
                drawPath(p, c, style = Stroke(width = stroke, cap = StrokeCap.Round))
            }

            // With no centre given, the circle sits at the canvas centre, which is grid point
            // (12,12) on a square canvas. The plus sign spans 7–17 on both axes.
            SupportIcon.More -> {
                drawCircle(c, radius = u * 9.5f, style = Stroke(width = stroke))
                drawIconLine(c, u, stroke, 7f, 12f, 17f, 12f)
                drawIconLine(c, u, stroke, 12f, 7f, 12f, 17f)
            }

            // A 20x14 frame holds two rows of four keys at x 6, 10, 14 and 18, plus a space bar at
            // y 16.
            SupportIcon.Keyboard -> {
                drawRoundRect(
                    color = c,
                    topLeft = Offset(u * 2f, u * 5f),
                    size = Size(u * 20f, u * 14f),
                    cornerRadius = CornerRadius(u * 2f, u * 2f),
                    style = Stroke(width = stroke),
                )
                for (row in listOf(9f, 12f)) {
                    for (column in listOf(6f, 10f, 14f, 18f)) {
                        drawCircle(c, radius = u * 0.7f, center = Offset(u * column, u * row))
                    }
                }
                drawIconLine(c, u, stroke, 7f, 16f, 17f, 16f)
            }

            // Three vertical bars inside a radius-10 circle: the middle bar is 10 units tall and
            // the side bars are 4.
            SupportIcon.Voice -> {
                drawCircle(c, radius = u * 10f, style = Stroke(width = stroke))
                drawIconLine(c, u, stroke, 8f, 10f, 8f, 14f)
                drawIconLine(c, u, stroke, 12f, 7f, 12f, 17f)
                drawIconLine(c, u, stroke, 16f, 10f, 16f, 14f)
            }

            // The sun dot is at (8,8). The ridge 4,18 → 10,12 → 14,16 → 17,13 → 21,17 is drawn as
            // four segments whose round caps hide the joints.
            SupportIcon.Photo -> {
                drawRoundRect(
                    color = c,
                    topLeft = Offset(u * 3f, u * 3f),
                    size = Size(u * 18f, u * 18f),
                    cornerRadius = CornerRadius(u * 3f, u * 3f),
                    style = Stroke(width = stroke),
                )
                drawCircle(c, radius = u * 1.4f, center = Offset(u * 8f, u * 8f))
                drawIconLine(c, u, stroke, 4f, 18f, 10f, 12f)
                drawIconLine(c, u, stroke, 10f, 12f, 14f, 16f)
                drawIconLine(c, u, stroke, 14f, 16f, 17f, 13f)
                drawIconLine(c, u, stroke, 17f, 13f, 21f, 17f)
            }

            // Speech bubble: each rounded corner is a quadratic curve whose control point is the
            // square corner, for example (21,3.5) for the top right. The tail drops to (5,21)
            // before the path closes back at (6,3.5). Two text lines follow, 10 and 7 units long.
            SupportIcon.Feedback -> {
                val p = Path().apply {
                    moveTo(u * 6f, u * 3.5f)
                    lineTo(u * 18f, u * 3.5f)
                    quadraticTo(u * 21f, u * 3.5f, u * 21f, u * 6.5f)
                    lineTo(u * 21f, u * 15.5f)
                    quadraticTo(u * 21f, u * 18.5f, u * 18f, u * 18.5f)
                    lineTo(u * 10f, u * 18.5f)
                    lineTo(u * 5f, u * 21f)
                    lineTo(u * 5f, u * 18.2f)
                    quadraticTo(u * 3f, u * 17.5f, u * 3f, u * 15.5f)
                    lineTo(u * 3f, u * 6.5f)
                    quadraticTo(u * 3f, u * 3.5f, u * 6f, u * 3.5f)
                    close()
                }
                drawPath(p, c, style = Stroke(width = stroke, cap = StrokeCap.Round))
                drawIconLine(c, u, stroke, 7f, 8.5f, 17f, 8.5f)
                drawIconLine(c, u, stroke, 7f, 13.5f, 14f, 13.5f)
            }

            // Eyes have a radius of one unit at y 9. The mouth's arc box spans x 7–17 and y 9–17.
            // With y pointing down, angles run clockwise from three o'clock, so sweeping from 15°
            // to 165° traces the lower curve of a smile.
            SupportIcon.Smile -> {
                drawCircle(c, radius = u * 9f, style = Stroke(width = stroke))
                drawCircle(c, radius = u, center = Offset(u * 9f, u * 9f))
                drawCircle(c, radius = u, center = Offset(u * 15f, u * 9f))
                drawArc(
                    color = c,
                    startAngle = 15f,
                    sweepAngle = 150f,
                    useCenter = false,
                    topLeft = Offset(u * 7f, u * 9f),
                    size = Size(u * 10f, u * 8f),
                    style = Stroke(width = stroke, cap = StrokeCap.Round),
                )
            }

            // Arrowhead outline with its tip at (21,12) and an inner notch at (7,12). The centre
            // line runs from the notch to x 20, stopping just short of the tip.
            SupportIcon.Send -> {
                val p = Path().apply {
                    moveTo(u * 3f, u * 4f)
                    lineTo(u * 21f, u * 12f)
                    lineTo(u * 3f, u * 20f)
                    lineTo(u * 7f, u * 12f)
                    close()
                }
                drawPath(p, c, style = Stroke(width = stroke, cap = StrokeCap.Round))
                drawIconLine(c, u, stroke, 7f, 12f, 20f, 12f)
            }

            // Two diagonals crossing at the centre, each spanning 6–18.
            SupportIcon.Close -> {
                drawIconLine(c, u, stroke, 6f, 6f, 18f, 18f)
                drawIconLine(c, u, stroke, 18f, 6f, 6f, 18f)
            }

            // Left-pointing chevron with its vertex at (8,12).
            SupportIcon.Back -> {
                drawIconLine(c, u, stroke, 15f, 5f, 8f, 12f)
                drawIconLine(c, u, stroke, 8f, 12f, 15f, 19f)
            }
        }
    }
}

/**
 * Multiplies grid coordinates by unit to get pixels, then draws with round caps. For example, with
 * unit 2px the point (7,12) becomes (14,24).
 */
private fun DrawScope.drawIconLine(
    color: Color,
    unit: Float,
    stroke: Float,
    x1: Float,
    y1: Float,
    x2: Float,
    y2: Float,
) {
    drawLine(
        color = color,
        start = Offset(x1 * unit, y1 * unit),
        end = Offset(x2 * unit, y2 * unit),
        strokeWidth = stroke,
        cap = StrokeCap.Round,
    )
}
