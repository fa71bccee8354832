/*
 * Draws one of several fixed illustrations, chosen by a RecoveryArtwork value, on a Compose
 * Canvas. Every shape is placed on a 160x150 design grid, and one scale transform maps that grid
 * onto the canvas. The composable paints a shared ground shadow and then a per-artwork sequence of
 * shapes. That sequence leans on three private DrawScope helpers for folder, photo and phone
 * shapes. Paint order is the only layering: later calls cover earlier ones.
 */
package com.rennefen.recovery.design.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.unit.dp

@Composable
fun RecoveryIllustration(artwork: RecoveryArtwork, modifier: Modifier = Modifier) {
    // The size modifier is chained after the caller's modifier, so a size the caller already set
    // takes precedence over 136x128 dp.
    Canvas(modifier = modifier.size(width = 136.dp, height = 128.dp)) {
        // The artwork is laid out on a 160x150 grid and scaled to the canvas.
        val scaleX = size.width / 160f
        val scaleY = size.height / 150f
        withTransform({
            // Pivoting at the origin keeps grid point (0,0) at the canvas's top-left corner; the
            // default centre pivot would shift the drawing.
            scale(scaleX, scaleY, pivot = androidx.compose.ui.geometry.Offset.Zero)
        }) {
            val deepIcon = Color(0xFFAE6142)
            val accent = Color(0xFFE6BB98)
            val accentLight = Color(0xFFF8E9DE)

            // The ground shadow covers x 13..153 and y 125..138, and it is drawn before any scene
            // so the scene sits on top of it.
            drawOval(
                color = deepIcon.copy(alpha = 0.08f),
                topLeft = androidx.compose.ui.geometry.Offset(13f, 125f),
                size = Size(140f, 13f),
            )

            when (artwork) {
                RecoveryArtwork.FolderPhotos -> {
                    // The folder back spans 38..142 by 27..118. Both photos are drawn after it, so
                    // they overlap it, and the one at (65,87) comes last and lies on top.
                    drawFolder(accent, deepIcon, 38f, 27f, 104f, 91f)
                    drawPhoto(deepIcon, accent, 93f, 78f, 48f, 4f)
                    drawPhoto(deepIcon, accent, 65f, 87f, 48f, 10f)
                }

                RecoveryArtwork.DesktopPhone -> {
                    // This is the same colour value as deepIcon. The screen drawn next is inset 4
                    // on each side, covering 13..117 by 31..101.
                    drawRoundRect(
                        color = Color(0xFFAE6142),
                        topLeft = androidx.compose.ui.geometry.Offset(9f, 27f),
                        size = Size(112f, 79f),
                        cornerRadius = CornerRadius(5f, 5f),
                    )
                    drawRoundRect(
                        brush = Brush.linearGradient(listOf(accentLight, accent)),
                        topLeft = androidx.compose.ui.geometry.Offset(13f, 31f),
                        size = Size(104f, 70f),
                        cornerRadius = CornerRadius(2f, 2f),
                    )
                    // No rotation is passed, so the photo stays upright as a 40 by 43.2 card.
                    drawPhoto(deepIcon, accent, 46f, 48f, 40f)
                    // This trapezoid runs from y 107 to 114 and widens from 8..122 to 0..132.
                    val keyboard = Path().apply {
                        moveTo(8f, 107f)
                        lineTo(122f, 107f)
                        lineTo(132f, 114f)
                        lineTo(0f, 114f)
                        close()
                    }
                    drawPath(keyboard, Color(0xFFAE6142))
                    drawLine(Color(0xFFAE6142), androidx.compose.ui.geometry.Offset(3f, 116f), androidx.compose.ui.geometry.Offset(130f, 116f), 3f, StrokeCap.Round)
                    val trackpad = Path().apply {
                        moveTo(85f, 116f)
                        // The curve is open and only stroked; its lowest point, at t=0.5, is y =
                        // 116 + 0.75*31 ≈ 139.3.
                        cubicTo(85f, 147f, 137f, 147f, 137f, 116f)
                    }
                    drawPath(trackpad, deepIcon, style = Stroke(2.5f))
                    drawPhone(123f, 58f, 34f, 70f)
                    // This circle is drawn last, so it covers part of the phone's screen (phone
                    // spans 123..157 by 58..128).
                    drawCircle(accentLight, 9f, androidx.compose.ui.geometry.Offset(140f, 92f))
                }

                RecoveryArtwork.PhoneFolder -> {
                    // Only the phone is turned, 4 degrees clockwise about (52,75); the folder and
                    // photo after it are drawn unrotated and over it.
                    withTransform({ rotate(4f, androidx.compose.ui.geometry.Offset(52f, 75f)) }) {
                        drawPhone(19f, 10f, 60f, 119f)
                    }
                    drawFolder(accent, deepIcon, 91f, 53f, 62f, 73f)
                    drawPhoto(deepIcon, accent, 65f, 88f, 48f, 7f)
                }

                RecoveryArtwork.Support -> {
                    drawCircle(accent.copy(alpha = 0.30f), 13f, androidx.compose.ui.geometry.Offset(19f, 29f))
                    drawCircle(accent.copy(alpha = 0.20f), 19f, androidx.compose.ui.geometry.Offset(20f, 118f))
                    drawRoundRect(
                        brush = Brush.linearGradient(listOf(Color.White, accentLight)),
                        topLeft = androidx.compose.ui.geometry.Offset(56f, 66f),
                        size = Size(65f, 49f),
                        cornerRadius = CornerRadius(15f, 15f),
                    )
                    drawPath(
                        Path().apply {
                            moveTo(60f, 103f)
                            lineTo(54f, 121f)
                            lineTo(78f, 111f)
                            close()
                        },
                        accentLight,
                    )
                    // The dots are 13 apart, and the middle one at 89 sits near the bubble's
                    // centre x of 56 + 65/2 = 88.5.
                    listOf(76f, 89f, 102f).forEach { x ->
                        drawCircle(deepIcon, 3.5f, androidx.compose.ui.geometry.Offset(x, 88f))
                    }
                    // Angles count clockwise from 3 o'clock, so 190..350 traces the top of the
                    // oval; with centre (92.5,77) the ends land near (49.7,68.7) and (135.3,68.7),
                    // just above the side pieces that start at y 73..74.
                    drawArc(
                        Color(0xFFAE6142),
                        startAngle = 190f,
                        sweepAngle = 160f,
                        useCenter = false,
                        topLeft = androidx.compose.ui.geometry.Offset(49f, 29f),
                        size = Size(87f, 96f),
                        style = Stroke(10f, cap = StrokeCap.Round),
                    )
                    // This arc matches the previous one but sits 4 higher with a thinner stroke,
                    // so a strip of the wider stroke shows beneath it.
                    drawArc(
                        brush = Brush.linearGradient(listOf(accent, deepIcon)),
                        startAngle = 190f,
                        sweepAngle = 160f,
                        useCenter = false,
                        topLeft = androidx.compose.ui.geometry.Offset(49f, 25f),
                        size = Size(87f, 96f),
                        style = Stroke(7f, cap = StrokeCap.Round),
                    )
                    drawRoundRect(
                        brush = Brush.horizontalGradient(listOf(accent, deepIcon)),
                        topLeft = androidx.compose.ui.geometry.Offset(43f, 74f),
                        size = Size(20f, 37f),
                        cornerRadius = CornerRadius(10f, 10f),
                    )
                    drawRoundRect(
                        brush = Brush.horizontalGradient(listOf(deepIcon, Color(0xFFD3946D))),
                        topLeft = androidx.compose.ui.geometry.Offset(125f, 73f),
                        size = Size(21f, 39f),
                        cornerRadius = CornerRadius(10f, 10f),
                    )
                    // A sweep of 0..88 degrees draws the lower-right quarter of an oval centred at
                    // (110.5,108.5), running from (133,108.5) to about (111.3,128), beside the bar
                    // at 91..109 by 124..131.
                    drawArc(
                        deepIcon,
                        startAngle = 0f,
                        sweepAngle = 88f,
                        useCenter = false,
                        topLeft = androidx.compose.ui.geometry.Offset(88f, 89f),
                        size = Size(45f, 39f),
                        style = Stroke(3f),
                    )
                    drawRoundRect(
                        deepIcon,
                        androidx.compose.ui.geometry.Offset(91f, 124f),
                        Size(18f, 7f),
                        CornerRadius(4f, 4f),
                    )
                }
            }
        }
    }
}

/**
 * Callers pass deepIcon as the second colour; it is the middle stop of the back's gradient and the
 * last stop of the front panel's gradient. For example, (38,27,104,91) puts the tab's end at x
 * 81.68 and its slope's foot at 92.08.
 */
private fun DrawScope.drawFolder(
    accent: Color,
    accentLight: Color,
    x: Float,
    y: Float,
    width: Float,
    height: Float,
) {
    val path = Path().apply {
        moveTo(x + 5f, y)
        lineTo(x + width * 0.42f, y)
        lineTo(x + width * 0.52f, y + 10f)
        lineTo(x + width - 4f, y + 10f)
        // Both control points sit at the corner (x+width, y+10), which gives a tight rounded turn
        // down to y+16.
        cubicTo(x + width, y + 10f, x + width, y + 10f, x + width, y + 16f)
        lineTo(x + width - 4f, y + height)
        lineTo(x + 3f, y + height)
        close()
    }
    drawPath(
        path,
        brush = Brush.linearGradient(
            listOf(accent, accentLight, Color(0xFFAE6142)),
            start = androidx.compose.ui.geometry.Offset(x, y),
            end = androidx.compose.ui.geometry.Offset(x + width, y + height),
        ),
    )
    // The front panel is shifted 6 left and starts 27 down; a height of height-23 makes it end 4
    // below the back's bottom edge.
    drawRoundRect(
        brush = Brush.verticalGradient(listOf(Color(0xFFE6BB98), Color(0xFFD3946D), accentLight)),
        topLeft = androidx.compose.ui.geometry.Offset(x - 6f, y + 27f),
        size = Size(width, height - 23f),
        cornerRadius = CornerRadius(7f, 7f),
    )
    // This line sits 2 below the front panel's top edge and spans from 6 in from its left edge to
    // 7 short of its right edge.
    drawLine(Color.White.copy(alpha = 0.5f), androidx.compose.ui.geometry.Offset(x, y + 29f), androidx.compose.ui.geometry.Offset(x + width - 13f, y + 29f), 1.5f)
}

/**
 * The card is size wide and size*1.08 tall, with every offset proportional to size. The first
 * colour only tints the shadow.
 */
private fun DrawScope.drawPhoto(
    accentLight: Color,
    accent: Color,
    x: Float,
    y: Float,
    size: Float,
    rotation: Float = 0f,
) {
    // The pivot is the centre of a size-by-size square, so it sits 0.04*size above the card's
    // centre (1.92 for size 48).
    val center = androidx.compose.ui.geometry.Offset(x + size / 2f, y + size / 2f)
    withTransform({ rotate(rotation, pivot = center) }) {
        // The shadow is drawn inside the rotation, so it turns with the card, offset 2 right and 4
        // down.
        drawRoundRect(accentLight.copy(alpha = 0.12f), androidx.compose.ui.geometry.Offset(x + 2f, y + 4f), Size(size, size * 1.08f), CornerRadius(5f, 5f))
        drawRoundRect(Color.White, androidx.compose.ui.geometry.Offset(x, y), Size(size, size * 1.08f), CornerRadius(5f, 5f))
        drawRoundRect(
            brush = Brush.linearGradient(listOf(accent, Color(0xFFD3946D))),
            topLeft = androidx.compose.ui.geometry.Offset(x + 4f, y + 4f),
            size = Size(size - 8f, size * 1.08f - 8f),
            cornerRadius = CornerRadius(2f, 2f),
        )
        drawCircle(Color.White, 3.5f, androidx.compose.ui.geometry.Offset(x + size * 0.72f, y + size * 0.25f))
        drawPath(
            Path().apply {
                // The silhouette's base at 0.98*size stays inside the picture, whose bottom is at
                // size*1.08-4; for size 48 that is 47.04 against 47.84.
                moveTo(x + 5f, y + size * 0.86f)
                lineTo(x + size * 0.38f, y + size * 0.40f)
                lineTo(x + size * 0.64f, y + size * 0.72f)
                lineTo(x + size * 0.80f, y + size * 0.56f)
                lineTo(x + size - 4f, y + size * 0.98f)
                lineTo(x + 5f, y + size * 0.98f)
                close()
            },
            Color.White.copy(alpha = 0.95f),
        )
    }
}

/**
 * Colours are fixed here, so callers choose only placement. The screen is inset 3 to leave a
 * bezel.
 */
private fun DrawScope.drawPhone(x: Float, y: Float, width: Float, height: Float) {
    drawRoundRect(Color(0xFFAE6142), androidx.compose.ui.geometry.Offset(x, y), Size(width, height), CornerRadius(8f, 8f))
    drawRoundRect(
        brush = Brush.linearGradient(listOf(Color.White, Color(0xFFF8E9DE))),
        topLeft = androidx.compose.ui.geometry.Offset(x + 3f, y + 3f),
        size = Size(width - 6f, height - 6f),
        cornerRadius = CornerRadius(6f, 6f),
    )
    // Starting at 32% with a width of 36% centres the bar, since 32+36+32 = 100; at y+2 it
    // straddles the bezel and the screen.
    drawRoundRect(Color(0xFFAE6142), androidx.compose.ui.geometry.Offset(x + width * 0.32f, y + 2f), Size(width * 0.36f, 4f), CornerRadius(2f, 2f))
}
