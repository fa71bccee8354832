/*
 * Builds the Compose body of a permission prompt for scanning an installed app's media. The prompt
 * shows the media type, a reason and an instruction, each picked by whether the app is the gallery
 * and then by the permission kind. For the AppFolder permission it can add a screenshot tutorial.
 * On that screenshot, FolderButtonMarker draws a red outline and a pointing finger to mark where
 * to tap. Every path ends with a read-only caption.
 */
package com.rennefen.recovery.feature.discovery

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.rennefen.recovery.core.recovery.AppScanPermission
import com.rennefen.recovery.core.recovery.InstalledScanApp
import com.rennefen.recovery.core.recovery.MediaType
import com.rennefen.recovery.design.components.Caption
import com.rennefen.recovery.resources.Res
import com.rennefen.recovery.resources.android_app_scan_folder
import org.jetbrains.compose.resources.painterResource

@Composable
internal fun AppScanPermissionContent(
    app: InstalledScanApp,
    type: MediaType,
    permission: AppScanPermission,
    showTutorial: Boolean = true,
) {
    // Any MediaType other than Photo falls through to the video label.
    val typeLabel = if (type == MediaType.Photo) "照片" else "视频"
    Text("本次扫描：$typeLabel", color = MaterialTheme.colorScheme.primary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, lineHeight = 19.sp)
    // The gallery check is tested before the permission, so a gallery app gets the gallery wording
    // whatever permission is passed; other apps split on SharedStorage versus anything else.
    Text(
        if (app.isGallery) {
            "扫描相册里的照片和视频，需要你允许读取手机里的照片和视频。"
        } else if (permission == AppScanPermission.SharedStorage) {
            "扫描${app.label}里的照片和视频，需要你允许读取手机里的文件。"
        } else {
            "扫描${app.label}里的照片和视频，需要你允许访问${app.label}的文件夹。"
        },
        color = MaterialTheme.colorScheme.onSurface,
        fontSize = 15.sp,
        lineHeight = 25.sp,
    )
    // Uses the same precedence as the reason text above, so the two messages always describe the
    // same case.
    Text(
        when {
            app.isGallery -> "请在接下来的系统页面允许访问，然后返回继续扫描。"
            permission == AppScanPermission.SharedStorage -> "请在接下来的系统提示中点击“允许”。"
            else -> "请在接下来的页面点击下方“使用此文件夹”，再点“允许”。"
        },
        color = MaterialTheme.colorScheme.onSurface,
        fontSize = 14.sp,
        lineHeight = 23.sp,
    )
    // Only AppFolder shows the tutorial; callers can pass showTutorial = false to hide it.
    if (permission == AppScanPermission.AppFolder && showTutorial) {
        // The 2:1 aspect ratio matches the 1080x540 frame FolderButtonMarker draws in, so its x
        // and y scale factors come out equal, e.g. 360 wide gives 180 high and a factor of 1/3 on
        // both axes.
        Box(
            modifier = Modifier.fillMaxWidth().aspectRatio(2f).clip(RoundedCornerShape(14.dp))
                .border(1.dp, MaterialTheme.colorScheme.outlineVariant, RoundedCornerShape(14.dp)),
            contentAlignment = Alignment.TopStart,
        ) {
            // Crop fills the box, and BottomCenter keeps the bottom of the screenshot in view
            // while trimming from the top and sides.
            Image(
                painterResource(Res.drawable.android_app_scan_folder),
                "真机示例：点击底部的使用此文件夹",
                Modifier.fillMaxSize(),
                alignment = Alignment.BottomCenter,
                contentScale = ContentScale.Crop,
            )
            // Drawn after the Image, so the marker sits on top of the screenshot at the same size.
            FolderButtonMarker(Modifier.matchParentSize())
        }
        Caption("如果没有打开所选应用的文件夹，请返回后尝试下一种方式。")
    }
    Caption("只读取文件，不会修改或删除原文件。")
}

@Composable
private fun FolderButtonMarker(modifier: Modifier) {
    Canvas(modifier) {
        val red = Color(0xFFD92D20)
        // Coordinates are laid out on a 1080x540 reference frame scaled to the canvas
        withTransform({
            // Scaling about the origin maps reference coordinates from the top-left, so the
            // rectangle's x of 28 lands near 9.3 on a 360-wide canvas.
            scale(size.width / 1080f, size.height / 540f, Offset.Zero)
        }) {
            // Spans x 28 to 1052 and y 370 to 500 of the reference frame, a band along the bottom
            // of the image.
            drawRoundRect(
                red,
                topLeft = Offset(28f, 370f),
                size = Size(1024f, 130f),
                cornerRadius = CornerRadius(22f),
                style = Stroke(10f),
            )
            // Operations apply to the path in reverse order: scale, then rotate, then translate.
            // The local point (0, -7) becomes (0, -4.55), then (0, 4.55), then (780, 352.55). This
            // leaves the fingertip pointing down just above the rectangle's top edge at 370.
            withTransform({
                translate(780f, 348f)
                rotate(180f, Offset.Zero)
                scale(0.65f, 0.65f, Offset.Zero)
            }) {
                // In local coordinates the fingertip is the rounded top near y -7 and the hand
                // closes at the bottom near y 247, before rotation flips it.
                val finger = Path().apply {
                    moveTo(-35f, 218f); lineTo(-70f, 133f); cubicTo(-86f, 98f, -56f, 80f, -36f, 106f)
                    lineTo(-17f, 128f); lineTo(-17f, 21f); cubicTo(-17f, -7f, 17f, -7f, 17f, 21f)
                    lineTo(17f, 91f); cubicTo(30f, 78f, 52f, 85f, 53f, 104f)
                    cubicTo(68f, 91f, 90f, 104f, 88f, 122f); cubicTo(107f, 116f, 114f, 130f, 110f, 151f)
                    lineTo(92f, 220f); cubicTo(83f, 247f, -21f, 247f, -35f, 218f); close()
                }
                // The fill is drawn first so the outline stroke lands over its edges; the 0.65
                // scale also thins the stroke to 5.2 reference units.
                drawPath(finger, Color(0xFFFFF1DA))
                drawPath(finger, red, style = Stroke(8f, cap = StrokeCap.Round, join = StrokeJoin.Round))
            }
        }
    }
}
