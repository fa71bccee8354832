/*
 * Holds fixed composable lambdas for the Android scan access screen, made once and shared by every
 * caller. Plain lambdas fill search-field slots, RowScope lambdas act as button labels,
 * ColumnScope lambdas stack notice blocks, and LazyItemScope lambdas serve as single items of a
 * lazy list. Only presetAppsNote reads the theme, and it does so when it is composed.
 */
package com.rennefen.recovery.feature.discovery

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.rennefen.recovery.design.components.Caption
import com.rennefen.recovery.design.components.EmptyState
import com.rennefen.recovery.design.components.RecoveryIcon
import com.rennefen.recovery.design.components.RecoveryIconView
import com.rennefen.recovery.design.components.ScanRulesNotice
import com.rennefen.recovery.design.components.SymbolTile

// Shared composable content used by the Android scan access screen.
object ComposableSingletonsAndroidScanAccessScreen {

    /**
     * This hint mentions the package name because the preset note and the no-match message both
     * send users to search by full package name.
     */
    internal val appSearchHint: @Composable () -> Unit = {
        Text(text = "搜索应用名称或包名")

    }


    internal val searchIcon: @Composable () -> Unit = {
        RecoveryIconView(
            icon = RecoveryIcon.Search,
            modifier = Modifier.size(20.dp),
        )

    }


    internal val appNotFoundLabel: @Composable RowScope.() -> Unit = {
        Text(text = "找不到应用？")

    }


    /**
     * This wraps ScanRulesNotice so that it can be given directly as one lazy-list item.
     */
    internal val scanRulesItem: @Composable LazyItemScope.() -> Unit = {
        ScanRulesNotice()

    }


    internal val allowAppListLabel: @Composable RowScope.() -> Unit = {
        Text(text = "允许读取应用列表")

    }


    internal val openSettingsLabel: @Composable RowScope.() -> Unit = {
        Text(text = "去系统设置")

    }


    /**
     * The onSurfaceVariant color is looked up each time this composes, so it follows theme
     * changes. The text is 12.sp with a 20.sp line height.
     */
    internal val presetAppsNote: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "以下是常用扫描选项，尚未确认是否安装。请选择手机上实际使用的应用；其他应用也可以输入完整包名查找。",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp,
            lineHeight = 20.sp,
        )

    }


    /**
     * The message quotes the label in appNotFoundLabel, so rewording either one means updating
     * the other.
     */
    internal val noMatchingApp: @Composable LazyItemScope.() -> Unit = {
        EmptyState(
            title = "没有找到这个应用",
            message = "换个名称试试，也可以输入完整应用包名，或点击“找不到应用？”继续。",
        )

    }


    /**
     * Each label from here on is a bare Text, so a button decides its own styling.
     */
    internal val cancelLabel: @Composable RowScope.() -> Unit = {
        Text(text = "取消")

    }


    internal val tryMoreLabel: @Composable RowScope.() -> Unit = {
        Text(text = "尝试更多兼容方式")

    }


    internal val recheckLabel: @Composable RowScope.() -> Unit = {
        Text(text = "重新检测")

    }


    internal val chooseFolderLabel: @Composable RowScope.() -> Unit = {
        Text(text = "手动选择文件夹")

    }


    internal val scanPhoneLabel: @Composable RowScope.() -> Unit = {
        Text(text = "扫描手机照片和视频")

    }


    internal val stopLabel: @Composable RowScope.() -> Unit = {
        Text(text = "停止")

    }


    /**
     * The 18.sp heading with a 26.sp line height is a little smaller than the 19.sp headings in
     * ComposableSingletonsAccessScreens.
     */
    internal val phoneStorageIntro: @Composable ColumnScope.() -> Unit = {
        SymbolTile(icon = RecoveryIcon.Phone)
        Text(
            text = "手机存储中的照片和视频",
            fontSize = 18.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 26.sp,
        )
        Caption(
            text = "允许“所有文件访问”后，会扫描手机、存储卡中能读取的文件，也会检查已授权的应用文件夹。未开启时，只扫描你允许访问的照片或视频。",
        )

    }


    /**
     * The 16.sp heading marks this as a follow-up hint below the main intro.
     */
    internal val searchByAppHint: @Composable ColumnScope.() -> Unit = {
        Text(
            text = "没找到？还可以按应用查找",
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Caption(
            text = "手机扫描完成后，可以选择微信、QQ 等应用，继续扫描其中的照片和视频。",
        )

    }
}
