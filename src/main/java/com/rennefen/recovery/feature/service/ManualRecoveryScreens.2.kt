package com.rennefen.recovery.feature.service

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.rennefen.recovery.app.AppRoute
import com.rennefen.recovery.design.components.IosServicePage

// Photo and video recovery home page, with a link to customer support.
@Composable
fun ManualServiceHome(onNavigate: (AppRoute) -> Unit) {
    // The support click lambda is remembered per onNavigate, so recompositions reuse it until that
    // callback changes.
    IosServicePage(
        title = "照片视频恢复",
        rightLabel = "客服",
        onRightClick = remember(onNavigate) { { onNavigate(AppRoute.CustomerSupport) } },
    ) {
        ManualServiceHomeContent(onNavigate)
    }
}
