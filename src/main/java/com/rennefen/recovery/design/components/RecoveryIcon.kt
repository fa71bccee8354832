/*
 * Draws a fixed set of line icons on a Compose `Canvas`. The enum names the icons, and
 * `RecoveryIconView` draws the chosen one on a 24-unit grid scaled to the canvas size. Shapes come
 * from basic primitives, point lists drawn through two private helpers, or SVG path data parsed
 * with `PathParser`. Each stroke uses width 1.8 with round caps, and the tint defaults to the
 * theme's primary color.
 */
package com.rennefen.recovery.design.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.unit.dp
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * Each constant has a branch in `RecoveryIconView`'s `when`, so a new constant needs its own
 * drawing branch there too.
 */
enum class RecoveryIcon {
    Home, History, Person,
    Photo, Video,
    Headset, Help,
    Book, Computer, Phone,
    Settings, Feedback, Privacy,
    Document, Info, Chevron,
    Back, Arrow, Check, Crown, Lock,
    Folder, Download,
    Filter, Sort, Close,
    Zoom, Play, Search, Refresh, Scan,
}

@Composable
fun RecoveryIconView(icon: RecoveryIcon, modifier: Modifier = Modifier, tint: Color = MaterialTheme.colorScheme.primary) {
    // `size(24.dp)` follows the caller's modifier, so a size the caller sets earlier in the chain
    // constrains it and wins.
    Canvas(modifier = modifier.size(24.dp)) {
        // Maps the 24-unit grid onto the real canvas: a 48 px square gives a scale of 2, so point
        // (12, 12) lands at (24, 24) px.
        val scaleX = size.width / 24f
        val scaleY = size.height / 24f
        // Scaling about the origin keeps grid (0, 0) at the canvas's top-left corner; stroke
        // widths inside the transform scale too, so 1.8 becomes 3.6 px at scale 2.
        withTransform({ scale(scaleX, scaleY, Offset.Zero) }) {
            val stroke = Stroke(width = 1.8f, cap = StrokeCap.Round)
            when (icon) {
                // Passing `true` closes the outline from (3, 21) back to the starting point (3,
                // 10).
                RecoveryIcon.Home -> drawIconPath(tint, stroke, arrayOf(3f to 10f, 12f to 3f, 21f to 10f, 21f to 21f, 15f to 21f, 15f to 15f, 9f to 15f, 9f to 21f, 3f to 21f), true)
                RecoveryIcon.History -> { drawCircle(tint, 9f, Offset(12f, 12f), style = stroke); drawIconLine(tint, 12f, 7f, 12f, 12f); drawIconLine(tint, 12f, 12f, 15f, 14f) }
                RecoveryIcon.Refresh -> drawPath(PathParser().parsePathString("M20 9a8 8 0 1 0 .2 5M20 3v6h-6").toPath(), tint, style = stroke)
                RecoveryIcon.Person -> { drawPath(PathParser().parsePathString("M4 21v-2a8 8 0 0 1 16 0v2").toPath(), tint, style = stroke); drawCircle(tint, 4f, Offset(12f, 7f), style = stroke) }
                // The small circle has no `style`, so it is filled rather than outlined.
                RecoveryIcon.Photo -> { drawRoundRect(tint, Offset(3f, 3f), Size(18f, 18f), CornerRadius(3f), style = stroke); drawCircle(tint, 1.6f, Offset(8f, 8f)); drawIconPath(tint, stroke, arrayOf(4f to 17f, 10f to 11f, 14f to 15f, 17f to 12f, 21f to 16f)) }
                // The play triangle inside the frame is filled, since `drawPath` gets no stroke
                // style.
                RecoveryIcon.Video -> { drawRoundRect(tint, Offset(3f, 3f), Size(18f, 18f), CornerRadius(3f), style = stroke); val path = Path().apply { moveTo(10f, 8f); lineTo(16f, 12f); lineTo(10f, 16f); close() }; drawPath(path, tint) }
                RecoveryIcon.Headset -> drawPath(PathParser().parsePathString("M4 13v-2a8 8 0 0 1 16 0v2M5 12H4a2 2 0 0 0-2 2v3a2 2 0 0 0 2 2h2v-7zM19 12h1a2 2 0 0 1 2 2v3a2 2 0 0 1-2 2h-2v-7zM19 19a4 4 0 0 1-4 3h-2").toPath(), tint, style = stroke)
                RecoveryIcon.Computer -> { drawRoundRect(tint, Offset(4f, 3f), Size(16f, 14f), CornerRadius(1.5f), style = stroke); drawIconPath(tint, stroke, arrayOf(4f to 17f, 2f to 21f, 22f to 21f, 20f to 17f)) }
                RecoveryIcon.Phone -> { drawRoundRect(tint, Offset(6f, 2f), Size(12f, 20f), CornerRadius(2f), style = stroke); drawIconLine(tint, 10f, 18f, 14f, 18f) }
                RecoveryIcon.Book -> drawIconPath(tint, stroke, arrayOf(12f to 5f, 8f to 3f, 2f to 4f, 2f to 21f, 8f to 20f, 12f to 22f, 16f to 20f, 22f to 21f, 22f to 4f, 16f to 3f, 12f to 5f, 12f to 22f))
                RecoveryIcon.Privacy -> { drawIconPath(tint, stroke, arrayOf(12f to 2f, 21f to 6f, 20f to 15f, 17f to 20f, 12f to 23f, 7f to 20f, 4f to 15f, 3f to 6f), true); drawIconPath(tint, stroke, arrayOf(8f to 12f, 11f to 15f, 16f to 9f)) }
                RecoveryIcon.Feedback -> { drawIconPath(tint, stroke, arrayOf(4f to 3f, 20f to 3f, 22f to 5f, 22f to 16f, 20f to 18f, 10f to 18f, 5f to 22f, 5f to 18f, 2f to 18f, 2f to 5f), true); listOf(7f, 12f, 17f).forEach { x -> drawCircle(tint, 0.9f, Offset(x, 10f)) } }
                RecoveryIcon.Document -> { drawRoundRect(tint, Offset(4f, 2f), Size(16f, 20f), CornerRadius(2f), style = stroke); drawIconLine(tint, 8f, 7f, 16f, 7f); drawIconLine(tint, 8f, 11f, 16f, 11f); drawIconLine(tint, 8f, 15f, 13f, 15f) }
                // Places 24 points around (12, 12); every third point sits at radius 10.5 and the
                // rest at 8.5, giving 8 teeth. For example, i = 0 gives (22.5, 12), and i = 1
                // (15°, r 8.5) gives about (20.21, 14.20). Since y grows downward, the points run
                // clockwise on screen.
                RecoveryIcon.Settings -> { val path = Path().apply { for (i in 0 until 24) { val a = i * PI * 2 / 24; val r = if (i % 3 == 0) 10.5f else 8.5f; val x = cos(a).toFloat() * r + 12f; val y = sin(a).toFloat() * r + 12f; if (i == 0) moveTo(x, y) else lineTo(x, y) }; close() }; drawPath(path, tint, style = stroke); drawCircle(tint, 3.5f, Offset(12f, 12f), style = stroke) }
                // Both icons share the ring and the lower dot; Info adds a vertical bar, while
                // Help adds a 230° arc from the left side of a 6×6 box plus a short stem.
                RecoveryIcon.Help, RecoveryIcon.Info -> { drawCircle(tint, 9.5f, Offset(12f, 12f), style = stroke); drawCircle(tint, 0.9f, Offset(12f, 17f)); if (icon == RecoveryIcon.Info) drawIconLine(tint, 12f, 7f, 12f, 13f) else { drawArc(tint, 180f, 230f, false, Offset(9f, 6f), Size(6f, 6f), style = stroke); drawIconLine(tint, 12f, 12f, 12f, 14f) } }
                RecoveryIcon.Check -> drawIconPath(tint, stroke, arrayOf(5f to 12f, 10f to 17f, 20f to 6f))
                RecoveryIcon.Crown -> { drawIconPath(tint, stroke, arrayOf(3f to 6f, 8f to 10f, 12f to 4f, 16f to 10f, 21f to 6f, 18.6f to 18f, 5.4f to 18f), true); drawIconLine(tint, 6f, 21f, 18f, 21f) }
                // The 180° arc starting at 180° draws the upper half of an 8×15 oval, whose center
                // at y 9.5 sits just above the body's top at y 10.
                RecoveryIcon.Lock -> { drawRoundRect(tint, Offset(5f, 10f), Size(14f, 12f), CornerRadius(2f), style = stroke); drawArc(tint, 180f, 180f, false, Offset(8f, 2f), Size(8f, 15f), style = stroke) }
                RecoveryIcon.Folder -> drawIconPath(tint, stroke, arrayOf(3f to 6f, 9f to 6f, 11f to 9f, 21f to 9f, 21f to 21f, 3f to 21f), true)
                RecoveryIcon.Download -> { drawIconLine(tint, 12f, 2f, 12f, 16f); drawIconPath(tint, stroke, arrayOf(6f to 10f, 12f to 16f, 18f to 10f)); drawIconPath(tint, stroke, arrayOf(3f to 16f, 3f to 22f, 21f to 22f, 21f to 16f)) }
                RecoveryIcon.Filter -> { drawIconLine(tint, 3f, 5f, 21f, 5f); drawIconLine(tint, 6f, 12f, 18f, 12f); drawIconLine(tint, 9f, 19f, 15f, 19f); drawCircle(tint, 2f, Offset(8f, 5f)); drawCircle(tint, 2f, Offset(15f, 12f)) }
                RecoveryIcon.Sort -> { drawIconLine(tint, 5f, 3f, 5f, 21f); drawIconPath(tint, stroke, arrayOf(2f to 18f, 5f to 21f, 8f to 18f)); drawIconLine(tint, 11f, 5f, 22f, 5f); drawIconLine(tint, 11f, 11f, 19f, 11f); drawIconLine(tint, 11f, 17f, 16f, 17f) }
                RecoveryIcon.Close -> { drawIconLine(tint, 5f, 5f, 19f, 19f); drawIconLine(tint, 19f, 5f, 5f, 19f) }
                RecoveryIcon.Zoom -> { drawCircle(tint, 7f, Offset(10f, 10f), style = stroke); drawIconLine(tint, 15f, 15f, 22f, 22f); drawIconLine(tint, 7f, 10f, 13f, 10f); drawIconLine(tint, 10f, 7f, 10f, 13f) }
                RecoveryIcon.Search -> { drawCircle(tint, 6.5f, Offset(10.5f, 10.5f), style = stroke); drawIconLine(tint, 16f, 16f, 21f, 21f) }
                RecoveryIcon.Scan -> drawPath(PathParser().parsePathString("M8 3H5a2 2 0 0 0-2 2v3m13-5h3a2 2 0 0 1 2 2v3M3 16v3a2 2 0 0 0 2 2h3m8 0h3a2 2 0 0 0 2-2v-3M3 12h18M8 7h8M8 17h8").toPath(), tint, style = stroke)
                // A filled triangle, unlike the stroked outlines used elsewhere.
                RecoveryIcon.Play -> { val path = Path().apply { moveTo(8f, 4f); lineTo(21f, 12f); lineTo(8f, 20f); close() }; drawPath(path, tint) }
                RecoveryIcon.Chevron -> drawIconPath(tint, stroke, arrayOf(9f to 6f, 15f to 12f, 9f to 18f))
                RecoveryIcon.Back -> drawIconPath(tint, stroke, arrayOf(15f to 4f, 7f to 12f, 15f to 20f))
                RecoveryIcon.Arrow -> { drawIconLine(tint, 3f, 12f, 21f, 12f); drawIconPath(tint, stroke, arrayOf(15f to 6f, 21f to 12f, 15f to 18f)) }
            }
        }
    }
}

/**
 * Uses its own fixed width of 1.8 rather than the caller's `Stroke`, so changing the stroke in
 * `RecoveryIconView` does not change lines drawn here; it is only called inside the scale
 * transform, so the width scales with it.
 */
private fun DrawScope.drawIconLine(color: Color, x1: Float, y1: Float, x2: Float, y2: Float) {
    drawLine(color, Offset(x1, y1), Offset(x2, y2), strokeWidth = 1.8f, cap = StrokeCap.Round)
}

/**
 * Needs at least one point, since `points[0]` throws on an empty array; with `close` true the path
 * joins the last point back to the first.
 */
private fun DrawScope.drawIconPath(color: Color, stroke: Stroke, points: Array<Pair<Float, Float>>, close: Boolean = false) {
    val path = Path().apply {
        moveTo(points[0].first, points[0].second)
        points.drop(1).forEach { lineTo(it.first, it.second) }
        if (close) close()
    }
    drawPath(path, color, style = stroke)
}
