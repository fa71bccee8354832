/*
 * Draws the app brand icon as a square image of the given size, 32dp by default, scaling the
 * drawable to fit without cropping. It has no content description, so accessibility services treat
 * it as decorative.
 */
package com.rennefen.recovery.design.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.rennefen.recovery.resources.Res
import com.rennefen.recovery.resources.app_brand_icon
import org.jetbrains.compose.resources.painterResource

@Composable
fun AppBrandMark(
    modifier: Modifier = Modifier,
    size: Dp = 32.dp,
) {
    Image(
        painter = painterResource(Res.drawable.app_brand_icon),
        contentDescription = null,
        modifier = modifier.size(size),
        contentScale = ContentScale.Fit,
    )
}
