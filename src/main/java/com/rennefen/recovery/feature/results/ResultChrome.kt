package com.rennefen.recovery.feature.results

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.rennefen.recovery.core.recovery.LibraryItem
import com.rennefen.recovery.core.recovery.MediaType

/**
 * Tiled watermark drawn over a preview; it fills [modifier]'s box and lets touches through.
 */
@Composable
fun PreviewWatermark(modifier: Modifier = Modifier) {
    BoxWithConstraints(modifier) { ComposableSingletonsResultChrome.previewWatermark(this) }
}

/**
 * Shown in place of a preview when the window could not be protected from screenshots, so the
 * content is never drawn unprotected.
 */
@Composable
fun PreviewProtectionUnavailable() {
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("当前窗口无法开启防截屏保护，暂不显示预览。", color = Color.White, fontSize = 13.sp, lineHeight = 21.sp, textAlign = TextAlign.Center)
        Text("请返回后重新打开预览。", color = Color(0xFFB0B0B0), fontSize = 12.sp, lineHeight = 19.sp, textAlign = TextAlign.Center)
    }
}

/**
 * WeChat and QQ sources get their app badge; other sources have none.
 */
private fun sourceBadge(source: String): (@Composable (String) -> Unit)? {
    val key = source.lowercase()
    return when {
        "com.tencent.mm" in key || "wechat" in key -> ComposableSingletonsResultChrome.wechatIcon
        "com.tencent.mobileqq" in key || "tencent/qq" in key -> ComposableSingletonsResultChrome.qqIcon
        else -> null
    }
}

/**
 * Square result tile: tapping opens the preview, the checkbox in the corner selects. The preview
 * slot is drawn first, then the badges and the checkbox above it.
 */
@Composable
internal fun ResultMediaTile(
    item: LibraryItem,
    onPreview: () -> Unit,
    onSelectedChange: (Boolean) -> Unit,
    preview: @Composable (Modifier) -> Unit,
) {
    Box(
        Modifier
            .aspectRatio(1f)
            .clip(RoundedCornerShape(3.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .semantics(mergeDescendants = false) {
                contentDescription = "${if (item.kind == MediaType.Video) "视频" else "照片"} ${item.name}${if (item.selected) "，已选择" else ""}"
            }
            .clickable(onClick = onPreview),
    ) {
        preview(Modifier.fillMaxSize())
        sourceBadge(item.source)?.let { badge ->
            Box(Modifier.align(Alignment.BottomStart).padding(5.dp).size(18.dp)) { badge(item.source) }
        }
        if (item.kind == MediaType.Video) {
            Box(Modifier.align(Alignment.BottomEnd).padding(5.dp).background(Color(0x99202020), RoundedCornerShape(6.dp))) {
                ComposableSingletonsResultChrome.videoBadge()
            }
        }
        Checkbox(
            checked = item.selected,
            onCheckedChange = onSelectedChange,
            modifier = Modifier.align(Alignment.TopEnd).semantics { contentDescription = if (item.selected) "取消选择" else "选择" },
        )
    }
}
