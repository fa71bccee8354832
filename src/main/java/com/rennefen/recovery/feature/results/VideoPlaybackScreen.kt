/*
 * Renders a dark video preview screen with a header, a notice banner, a player area and a details
 * panel with actions. Every value and every callback comes from the caller, so the screen holds no
 * state of its own. The caller decides which preview is shown and reacts to the taps this screen
 * reports. The player is passed in as a composable slot and placed in a box that is sized to the
 * video's aspect ratio. When fullscreen is true, everything except the player and one exit button
 * is hidden.
 */
package com.rennefen.recovery.feature.results

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.rennefen.recovery.design.components.PrimaryActionButton

/**
 * Each button only reports a tap through its callback: flags such as selected and fullscreen
 * change only when the caller recomposes with new values. The player slot receives a modifier that
 * fills the aspect-sized box.
 */
@Composable
fun VideoPlaybackScreen(
    name: String,
    status: String,
    selected: Boolean,
    fullscreen: Boolean,
    onBack: () -> Unit,
    onSelect: () -> Unit,
    onSave: () -> Unit,
    onFullscreen: () -> Unit,
    watermarked: Boolean = true,
    onMembership: (() -> Unit)? = null,
    videoAspect: Float? = null,
    player: @Composable (Modifier) -> Unit
) {
    Surface(Modifier.fillMaxSize(), color = Color(0xFF171717), contentColor = Color.White) {
        BoxWithConstraints(Modifier.fillMaxSize().safeDrawingPadding()) {
            // The compact layout applies on short windows under 500dp, or on large font scales of
            // at least 1.6. Under either condition the normal layout would not fit.
            val compactLayout = maxHeight < 500.dp || LocalDensity.current.fontScale >= 1.6f
            // Scrolling is added only in compact, non-fullscreen mode, because only then does the
            // content stack risk overflowing.
            Column(
                Modifier
                    .fillMaxSize()
                    .then(if (compactLayout && !fullscreen) Modifier.verticalScroll(rememberScrollState()) else Modifier),
                verticalArrangement = Arrangement.Top
            ) {
                // The header row and the notice banner are shown only outside fullscreen.
                if (!fullscreen) {
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .heightIn(min = 56.dp)
                            .padding(horizontal = 8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        IconButton(onBack, Modifier.semantics { contentDescription = "返回" }) {
                            BasicText("‹", style = TextStyle(color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.Bold))
                        }
                        Text("视频预览", Modifier.weight(1f), fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                        TextButton(onFullscreen) { BasicText("全屏", style = TextStyle(color = Color(0xFFFFD26B), fontSize = 11.sp)) }
                    }
                    // The banner text depends only on watermarked. It tells the user whether this
                    // is the limited plain preview or the full member preview.
                    Text(if (watermarked) "普通预览 · 最多前 5 秒" else "会员完整预览", Modifier.fillMaxWidth().background(Color(0xFF252525)).padding(horizontal = 20.dp, vertical = 12.dp), color = Color(0xFFCCCCCC), fontSize = 11.sp)
                }
                // Inside a scrolling column the height is unbounded, so weight(1f) would have
                // nothing to divide. Compact mode therefore uses a fixed 220dp instead, while
                // other modes let the player take all leftover height.
                BoxWithConstraints(
                    (if (compactLayout && !fullscreen) Modifier.height(220.dp) else Modifier.weight(1f)).fillMaxWidth(),
                    contentAlignment = Alignment.Center
                ) {
                    // A null, NaN, infinite, zero or negative aspect falls back to 16:9, which
                    // keeps the division below finite.
                    val aspect = videoAspect?.takeIf { it.isFinite() && it > 0f } ?: (16f / 9f)
                    // The preview fits inside the box. For example, with a 16:9 aspect and a
                    // 360×220dp box, min(360, 391) gives 360, so the height is about 202dp. In an
                    // 800×360dp box, min(800, 640) gives 640, so the height is 360dp.
                    val previewWidth = minOf(maxWidth, maxHeight * aspect)
                    ProtectedPreview {
                        Box(Modifier.size(previewWidth, previewWidth / aspect)) {
                            player(Modifier.fillMaxSize())
                            // The watermark is declared after the player, so the Box draws it on
                            // top.
                            if (watermarked) PreviewWatermark(Modifier.fillMaxSize())
                        }
                    }
                    // In fullscreen this is the only control. It calls onFullscreen, so the caller
                    // toggles the mode back.
                    if (fullscreen) TextButton(onFullscreen, Modifier.align(Alignment.TopStart)) { BasicText("返回", style = TextStyle(color = Color.White, fontSize = 11.sp)) }
                }
                if (!fullscreen) {
                    Column(
                        Modifier.fillMaxWidth().background(Color(0xFF202020)).padding(20.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        Text(name, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, lineHeight = 24.sp, maxLines = 2)
                        Text(status, color = Color(0xFFB0B0B0), fontSize = 12.sp, lineHeight = 19.sp)
                        // The membership offer appears only when the preview is watermarked and
                        // the caller has supplied a handler.
                        if (watermarked && onMembership != null) {
                            TextButton(onMembership) { BasicText("开通会员，无水印完整预览", style = TextStyle(color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold)) }
                        }
                        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                            // The label reflects the selected flag that the caller passed in.
                            TextButton(onSelect, Modifier.weight(1f)) { Text(if (selected) "已选择" else "选择", color = Color(0xFFE6AC88)) }
                            // The selected flag is also forwarded as the fourth argument of the
                            // export button.
                            PrimaryActionButton(
                                "导出所选",
                                onSave,
                                Modifier.weight(1.5f),
                                selected
                            )
                        }
                    }
                }
            }
        }
    }
}
