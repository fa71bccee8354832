/*
 * Shows a three-page dialog that walks the user through granting directory access, each page
 * pairing a short instruction, a screenshot and a red click marker drawn over it.
 * HarmonyDirectoryTutorial keeps the page index in saved state; the action buttons move it between
 * 0 and 2 or dismiss, and the content picks the text, image and box aspect ratio from it.
 * TutorialClickMarker receives the same index and draws on a canvas sized to the screenshot box.
 * Both functions must agree on page numbering and on each screenshot's pixel height.
 */
package com.rennefen.recovery.feature.discovery

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.rennefen.recovery.design.components.PrimaryActionButton
import com.rennefen.recovery.design.components.RecoveryDialog
import com.rennefen.recovery.resources.Res
import com.rennefen.recovery.resources.harmony_directory_app
import com.rennefen.recovery.resources.harmony_directory_choose
import com.rennefen.recovery.resources.harmony_directory_confirm

import org.jetbrains.compose.resources.painterResource

@Composable
fun HarmonyDirectoryTutorial(onDismiss: () -> Unit) {
    // Page index stays within 0..2, and rememberSaveable keeps it across configuration changes.
    var stepState by rememberSaveable { mutableStateOf(0) }
    RecoveryDialog(
        title = "目录授权教程",
        onDismiss = onDismiss,
        actions = {
            val next = "下一步".takeIf { stepState < 2 } ?: "我知道了"
            PrimaryActionButton(next, { if (stepState < 2) stepState += 1 else onDismiss() }, Modifier.fillMaxWidth())
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                // The spacer keeps two children in the SpaceBetween row, so the skip button stays
                // at the right end on the first page instead of moving to the start.
                if (stepState > 0) TextButton({ stepState -= 1 }) { Text("上一步") } else Spacer(Modifier.width(1.dp))
                TextButton(onDismiss) { Text("跳过教程") }
            }
        }
    ) {
        // Any index other than 0 or 1 falls through to the third page, and the same holds for desc
        // and shot.
        val title = when (stepState) { 0 -> "点击授权按钮"; 1 -> "点击兼容应用数据"; else -> "点击右上角的勾" }
        val desc = when (stepState) { 0 -> "点击「授权目录并开始扫描」。"; 1 -> "点击「兼容应用数据」这一行。"; else -> "点击「✓」，完成目录授权。" }
        val shot = when (stepState) { 0 -> Res.drawable.harmony_directory_app; 1 -> Res.drawable.harmony_directory_choose; else -> Res.drawable.harmony_directory_confirm }
        Text("第 ${stepState + 1} 步 / 3", color = MaterialTheme.colorScheme.primary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        Text(desc, color = MaterialTheme.colorScheme.onSurface, fontSize = 15.sp, lineHeight = 24.sp)
        // The ratio equals the screenshot's pixel size, 1224x370 on page 0 and 1224x635 otherwise,
        // so ContentScale.Fit fills the box without bars and the marker's image coordinates land
        // on the picture.
        Box(Modifier.fillMaxWidth().aspectRatio(if (stepState == 0) 1224f / 370f else 1224f / 635f).clip(RoundedCornerShape(14.dp)).border(1.dp, MaterialTheme.colorScheme.outlineVariant, RoundedCornerShape(14.dp))) {
            Image(painterResource(shot), "真机截图：$title", Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
            // matchParentSize gives the canvas exactly the box's size, which the marker scaling
            // relies on.
            TutorialClickMarker(stepState, Modifier.matchParentSize())
        }
    }
}

@Composable
private fun TutorialClickMarker(page: Int, modifier: Modifier) = Canvas(modifier) {
    // Marker coordinates are given in the screenshot's pixel space and scaled to the canvas.
    val baseImageWidth = 1224f
    // These heights must match the aspect ratios in HarmonyDirectoryTutorial. Otherwise the two
    // scale factors differ and the marker drifts off the screenshot.
    val baseImageHeight = when (page) { 0 -> 370f; else -> 635f }
    // The axes are scaled separately, but because the box keeps the image ratio both factors come
    // out equal, for example 0.5 when the canvas is 612 px wide.
    scale(size.width / baseImageWidth, size.height / baseImageHeight, Offset.Zero) {
        val color = Color(0xFFE34D3A)
        // The stroke width is in image pixels, so it shrinks and grows with the screenshot.
        val stroke = Stroke(width = 12f)
        fun roundRect(left: Float, top: Float, width: Float, height: Float, radius: Float) {
            drawRoundRect(color, Offset(left, top), Size(width, height), CornerRadius(radius, radius), style = stroke)
        }
        // The hand path is built around its fingertip near the origin, with the palm extending
        // downward to about y 247. The transform scales the path, then rotates it about the
        // fingertip, then moves the fingertip to (x, y).
        fun pointer(x: Float, y: Float, factor: Float, rotation: Float) {
            val fill = Color(0xFFFFF1DA)
            val hand = Path().apply {
                moveTo(-35f, 218f)
                lineTo(-70f, 133f)
                cubicTo(-86f, 98f, -56f, 80f, -36f, 106f)
                lineTo(-17f, 128f)
                lineTo(-17f, 21f)
                cubicTo(-17f, -7f, 17f, -7f, 17f, 21f)
                lineTo(17f, 91f)
                cubicTo(30f, 78f, 52f, 85f, 53f, 104f)
                cubicTo(68f, 91f, 90f, 104f, 88f, 122f)
                cubicTo(107f, 116f, 114f, 130f, 110f, 151f)
                lineTo(92f, 220f)
                cubicTo(83f, 247f, -21f, 247f, -35f, 218f)
                close()
            }
            withTransform({ translate(x, y); rotate(rotation, Offset.Zero); scale(factor, factor, Offset.Zero) }) {
                // The fill is drawn before the outline so the outline stays visible on top.
                drawPath(hand, fill)
                drawPath(hand, color, style = Stroke(width = 9f, cap = StrokeCap.Round, join = StrokeJoin.Round))
            }
        }
        when (page) {
            0 -> {
                // The rectangle outlines the button. Its bottom edge is at 38 + 216 = 254, so the
                // shrunken pointer's fingertip at y 250 touches it.
                roundRect(48f, 38f, 1128f, 216f, 105f)
                pointer(900f, 250f, 0.46f, 0f)
            }
            1 -> {
                roundRect(48f, 438f, 1128f, 188f, 90f)
                // A rotation of 180 degrees flips the hand so it hangs above the fingertip at y
                // 430 and points down at the row, which starts at y 438.
                pointer(650f, 430f, 0.74f, 180f)
            }
            else -> {
                // The circle around the check mark reaches down to 127 + 90 = 217, so the
                // full-size pointer's fingertip at y 232 sits just below it.
                drawCircle(color, radius = 90f, center = Offset(1106f, 127f), style = stroke)
                pointer(1090f, 232f, 1f, 0f)
            }
        }
    }
}
