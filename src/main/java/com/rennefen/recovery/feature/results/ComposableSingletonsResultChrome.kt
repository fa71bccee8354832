/*
 * Provides shared visual pieces for result items: two brand images that fill their slot, a small
 * video badge, and a tiled text watermark drawn over previews. Each is a lambda created once with
 * the object. The watermark lays out five rows of rotated text, and its column count comes from
 * the width offered by its BoxWithConstraints parent, so it adapts to that width without holding
 * any state.
 */
package com.rennefen.recovery.feature.results

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.jetbrains.compose.resources.painterResource
import com.rennefen.recovery.resources.Res
import com.rennefen.recovery.resources.qq_official
import com.rennefen.recovery.resources.wechat_official

internal object ComposableSingletonsResultChrome {
    /**
     * Its type takes a String so it matches a slot of that shape. ContentScale.Crop keeps the
     * image's proportions by cutting off any overflow, and the 3.dp rounded clip comes after
     * fillMaxSize, so it trims the filled area.
     */
    val wechatIcon: @Composable ((String) -> Unit) = {
                            Image(
                                painter = painterResource(Res.drawable.wechat_official),
                                contentDescription = null,
                                contentScale = ContentScale.Crop,
                                modifier = Modifier.fillMaxSize().clip(RoundedCornerShape(3.dp)),
                            )
                        }
    /**
     * Same layout as wechatIcon with a different drawable, so keep the two in step when changing
     * the crop or corners.
     */
    val qqIcon: @Composable ((String) -> Unit) = {
                        Image(
                            painter = painterResource(Res.drawable.qq_official),
                            contentDescription = null,
                            contentScale = ContentScale.Crop,
                            modifier = Modifier.fillMaxSize().clip(RoundedCornerShape(3.dp)),
                        )
                    }
    /**
     * It has no background of its own; the 6.dp by 3.dp padding leaves room around the white text
     * inside whatever container the caller draws.
     */
    val videoBadge: @Composable (() -> Unit) = {
                    Text(
                        text = "视频",
                        color = Color.White,
                        fontSize = 10.sp,
                        modifier = Modifier.padding(horizontal = 6.dp, vertical = 3.dp),
                    )
                    }
    val previewWatermark: @Composable (BoxWithConstraintsScope.() -> Unit) = {
            val columns = when {
                // maxWidth comes from the BoxWithConstraintsScope receiver. The test is strict, so
                // exactly 600.dp gives 2 columns and 601.dp gives 3.
                maxWidth > 600.dp -> 3
                else -> 2
            }
            Column(
                Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.SpaceEvenly,
            ) {
                // Five rows are spread evenly over the full height, which gives 10 copies of the
                // text with 2 columns and 15 with 3.
                repeat(5) {
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceEvenly,
                        verticalAlignment = Alignment.Top,
                    ) {
                        repeat(columns) {
                            // rotationZ in graphicsLayer turns only the drawn text by 24 degrees.
                            // Measurement and the even spacing still use the unrotated box, so
                            // tilted text can reach past its cell. Alpha 0.65 lets the preview
                            // show through.
                            Text(
                                text = "照片视频恢复 · 预览",
                                modifier = Modifier.graphicsLayer { rotationZ = -24f },
                                color = Color.White.copy(alpha = 0.65f),
                                fontSize = 15.sp,
                                fontWeight = FontWeight.Medium,
                                lineHeight = 22.sp,
                            )
                        }
                    }
                }
            }
        }
}
