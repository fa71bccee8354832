/*
 * Draws a fixed 160x160 vector illustration on a Compose Canvas, scaled uniformly and centered to
 * fit, and picks one of two scenes from the support flag. Each scene is built from rectangles,
 * ovals, circles and SVG-style path strings in the artwork's own coordinates. drawPathShape parses
 * a path string and either fills or strokes it, and drawPhoto places a small framed picture at an
 * offset with a rotation. Both helpers rely on the scaling transform set up in SourceIllustration
 * already being active, and shapes drawn later paint over earlier ones.
 */
package com.rennefen.recovery.design.components

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.vector.PathParser
import kotlin.math.min

@Composable
fun SourceIllustration(support: Boolean, modifier: Modifier = Modifier) {
    Canvas(modifier = modifier) {
        // Fit the 160x160 artwork into the canvas, centered.
        val scale = min(size.width, size.height) / 160f
        // The translate runs before the scale, so its offsets are in canvas pixels. For example, a
        // 320x200 canvas gives scale 1.25, so the artwork is 200x200 at left 60 and top 0.
        withTransform({
            translate(
                left = (size.width - 160f * scale) / 2f,
                top = (size.height - 160f * scale) / 2f,
            )
            scale(scaleX = scale, scaleY = scale, pivot = Offset.Zero)
        }) {
            if (support) {
                // The arc and both side pads share this brush, so they shade as one gradient
                // across the artwork's coordinates.
                val brush = Brush.linearGradient(
                    colors = listOf(Color(0xFFE6BB98), Color(0xFFAE6142)),
                    start = Offset(30f, 30f),
                    end = Offset(125f, 120f),
                )
                // The faint shadow goes first so every later shape covers it.
                drawOval(Color(0xFFAE6142).copy(alpha = 0.08f), Offset(38f, 124f), Size(88f, 16f))
                // This calls drawPath directly because drawPathShape takes only a solid colour,
                // not a brush, so this stroke keeps the default butt caps.
                drawPath(PathParser().parsePathString("M34 80V67a45 45 0 0 1 90 0v17").toPath(), brush, style = Stroke(width = 13f))
                drawPathShape("M37 63a43 43 0 0 1 80-6", Color(0xFFE6BB98), 3f)
                drawRoundRect(
                    Brush.linearGradient(listOf(Color.White, Color(0xFFF8E9DE))),
                    Offset(39f, 61f),
                    Size(79f, 58f),
                    CornerRadius(24f, 24f),
                )
                // The path is filled, so its three open points close into a triangle just below
                // the rounded body.
                drawPathShape("m61 112-7 14 21-10", Color(0xFFF8E9DE))
                drawRoundRect(brush, Offset(24f, 76f), Size(21f, 38f), CornerRadius(10f, 10f))
                drawRoundRect(brush, Offset(115f, 76f), Size(21f, 38f), CornerRadius(10f, 10f))
                drawPathShape("M125 112v5c0 11-13 16-28 16", Color(0xFFAE6142), 6f)
                drawRoundRect(Color(0xFFAE6142), Offset(81f, 127f), Size(20f, 10f), CornerRadius(5f, 5f))
                // Three dots spaced 16 units apart on one row.
                listOf(62f, 78f, 94f).forEach { x -> drawCircle(Color(0xFFD3946D), 3.5f, Offset(x, 89f)) }
                drawCircle(Color(0xFFE6BB98), 6f, Offset(141f, 46f))
                drawCircle(Color(0xFFE6BB98), 8f, Offset(23f, 33f))
            } else {
                drawOval(Color(0xFFAE6142).copy(alpha = 0.08f), Offset(29f, 129f), Size(104f, 16f))
                // The back panel with its tab is drawn before the front panel so the front
                // overlaps it.
                drawPath(
                    PathParser().parsePathString("M35 29q0-7 8-7h26l11 13h50q7 0 7 8v73q0 9-9 9H40q-8 0-8-8z").toPath(),
                    Brush.linearGradient(
                        listOf(Color(0xFFE6BB98), Color(0xFFD3946D), Color(0xFFAE6142)),
                        Offset(32f, 22f),
                        Offset(137f, 125f),
                    ),
                )
                drawPath(
                    PathParser().parsePathString("M25 60q-1-8 7-8h89q9 0 8 9l-6 63q-1 8-10 8H35q-8 0-9-8z").toPath(),
                    Brush.linearGradient(listOf(Color(0xFFE6BB98), Color(0xFFAE6142)), Offset(25f, 52f), Offset(129f, 132f)),
                )
                drawPathShape("M30 56h90", Color(0xFFF8E9DE).copy(alpha = 0.8f), 1f)
                // Both photos come after the front panel, so they sit on top of it; mirrored only
                // swaps the inner landscape shape.
                drawPhoto(85f, 78f, 8f, mirrored = true)
                drawPhoto(63f, 89f, -11f, mirrored = false)
                drawPathShape("M44 76h20", Color(0xFFF8E9DE).copy(alpha = 0.5f), 3f)
            }
        }
    }
}

/**
 * The rotation is in degrees about the translated point, so the card's top-left corner is the
 * pivot and a negative value turns it counterclockwise.
 */
private fun DrawScope.drawPhoto(x: Float, y: Float, rotation: Float, mirrored: Boolean) {
    withTransform({
        translate(x, y)
        rotate(rotation, Offset.Zero)
    }) {
        drawRoundRect(Brush.linearGradient(listOf(Color.White, Color(0xFFF8E9DE))), Offset.Zero, Size(54f, 55f), CornerRadius(7f, 7f))
        drawRoundRect(Color(0xFFD3946D), Offset(6f, 7f), Size(42f, 40f), CornerRadius(3f, 3f))
        drawPathShape(
            if (mirrored) "m6 39 13-15 10 11 7-8 12 16v4H6z" else "m6 39 14-17 13 15 6-7 9 12v5H6z",
            Color(0xFFF8E9DE),
        )
        drawCircle(Color(0xFFFAF6F1), 4f, Offset(35f, 17f))
    }
}

/**
 * A null strokeWidth fills the path, and any number strokes it at that width with round caps. The
 * string is parsed again on every call.
 */
private fun DrawScope.drawPathShape(
    pathData: String,
    color: Color,
    strokeWidth: Float? = null,
) {
    drawPath(
        path = PathParser().parsePathString(pathData).toPath(),
        color = color,
        style = strokeWidth?.let { Stroke(width = it, cap = StrokeCap.Round) } ?: Fill,
    )
}
