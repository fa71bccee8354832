package com.rennefen.recovery.feature.service

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.rennefen.recovery.app.AppRoute
import com.rennefen.recovery.core.support.RecoveryItem
import com.rennefen.recovery.design.components.IosRecoveryItemIcon
import com.rennefen.recovery.design.components.iosServiceTitle

// This part of the file holds the service item card: a tappable surface that shows one
// recovery item with its icon, its title and a short description line.
@Composable
private fun ServiceItemCard(item: RecoveryItem, modifier: Modifier, onNavigate: (AppRoute) -> Unit) {
    // The when has no else branch, so it must cover every RecoveryItem case; adding an entry fails
    // to compile until it gets a label here.
    val label = when (item) {
        RecoveryItem.Photos -> "相册图片与备份"
        RecoveryItem.Videos -> "拍摄与保存视频"
        RecoveryItem.WechatPhotos -> "聊天图片与原图"
        RecoveryItem.WechatVideos -> "聊天视频与附件"
        RecoveryItem.Chats -> "文字与聊天附件"
        RecoveryItem.Documents -> "PDF、Office 文档"
        RecoveryItem.Audio -> "录音与音频文件"
        RecoveryItem.Other -> "通讯录、备忘录等"
    }
    // The route carries item.name, not the item, so the ManualRequest screen must resolve that
    // same string.
    Surface(
        onClick = { onNavigate(AppRoute.ManualRequest(item.name)) },
        modifier = modifier,
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.surface,
    ) {
        // Padding comes after heightIn, so the 78dp minimum includes it and leaves 78 - 28 = 50dp
        // for the content.
        Row(
            modifier = Modifier
                .heightIn(min = 78.dp)
                .padding(horizontal = 12.dp, vertical = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IosRecoveryItemIcon(item)
            // Weight gives the text the width left after the icon and 10dp gap, so long lines wrap
            // instead of pushing the icon.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(3.dp),
            ) {
                Text(iosServiceTitle(item), fontSize = 13.sp, fontWeight = FontWeight.SemiBold, lineHeight = 20.sp)
                Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp, lineHeight = 18.sp)
            }
        }
    }
}
