package com.rennefen.recovery.design.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal val `lambda-680064196`: @Composable (RowScope.() -> Unit) = { Text("我的") }
internal val `lambda-702647501`: @Composable (RowScope.() -> Unit) = { Text("帮助") }
/**
 * Padding comes before verticalScroll, so the 24dp inset stays fixed while content taller than the
 * viewport scrolls inside it.
 */
internal val `lambda-542128177`: @Composable (() -> Unit) = {
            Column(
            modifier = Modifier
                .padding(all = 24.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(18.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            SymbolTile(RecoveryIcon.Privacy)
            Text(
                "看清照片，完整播放视频",
                fontSize = 21.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 31.sp,
            )
            Caption("照片无水印，视频不受前 5 秒时长限制。")
            // Uses outlineVariant from the theme, so the divider follows the active color scheme.
            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
            // These two 14sp SemiBold lines repeat the headline's two points below the divider.
            Text("照片无水印", fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            Text("视频完整预览", fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            Caption("会员不会增加扫描结果，也不会改变系统权限。")
            // This is the last child, so it scrolls with the items above and keeps the same 18dp
            // spacing.
            CompanyFoot()
        }
        }
