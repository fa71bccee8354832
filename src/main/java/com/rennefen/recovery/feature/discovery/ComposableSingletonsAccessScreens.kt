/*
 * Holds fixed composable lambdas that the access screens pass into content slots: a search
 * placeholder and leading icon, notice blocks for folder-access states, and button labels. Each
 * lambda is a val, built once when the object is first used, so every caller shares the same
 * instance instead of making a new lambda on each recomposition. None of the lambdas takes
 * parameters, so what they draw never changes.
 */
package com.rennefen.recovery.feature.discovery

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.rennefen.recovery.design.components.Caption
import com.rennefen.recovery.design.components.RecoveryIcon
import com.rennefen.recovery.design.components.RecoveryIconView
import com.rennefen.recovery.design.components.SymbolTile

// Shared composable content used by the access screens.
object ComposableSingletonsAccessScreens {

    /**
     * Unlike the scoped blocks below, this has a plain () -> Unit type, so it fits slots that take
     * an unscoped composable.
     */
    internal val appNameSearchHint: @Composable () -> Unit = {
        Text(text = "搜索应用名称")

    }


    /**
     * The 20.dp size matches the search icon in ComposableSingletonsAndroidScanAccessScreen, so
     * change both if the two search fields should still look the same.
     */
    internal val searchIcon: @Composable () -> Unit = {
        RecoveryIconView(
            icon = RecoveryIcon.Search,
            modifier = Modifier.size(20.dp),
        )

    }


    /**
     * The ColumnScope receiver means this block only runs inside a Column, which stacks the tile,
     * the 19.sp heading and the caption in that order.
     */
    internal val phoneScanUnavailable: @Composable ColumnScope.() -> Unit = {
        SymbolTile(icon = RecoveryIcon.Phone)
        Text(
            text = "暂时无法扫描手机里的照片和视频",
            fontSize = 19.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Caption(
            text = "可以先选择存放照片或视频的文件夹，允许访问后再扫描。",
        )

    }


    /**
     * The caption states that the system folder picker may not open Android/data, and that this
     * entry falls back to the ordinary directory scan.
     */
    internal val appDirectoryNotWired: @Composable ColumnScope.() -> Unit = {
        SymbolTile(icon = RecoveryIcon.Privacy)
        Text(
            text = "应用目录访问尚未接入",
            fontSize = 19.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Caption(
            text = "系统目录选择不保证开放 Android/data 或其他应用私有缓存。当前入口使用已接入的普通目录扫描。",
        )

    }


    /**
     * This block has no tile and keeps the default font size, so it reads as a sub-note rather
     * than a main notice.
     */
    internal val readableRangeNote: @Composable ColumnScope.() -> Unit = {
        Text(
            text = "允许访问后，先检查可读范围",
            fontWeight = FontWeight.SemiBold,
        )
        Caption(
            text = "取消可以返回；权限失效可以重新选择；不会因选错目录而显示扫描成功。",
        )

    }


    internal val chooseFolderIntro: @Composable ColumnScope.() -> Unit = {
        SymbolTile(icon = RecoveryIcon.Document)
        Text(
            text = "在系统中选择文件夹",
            fontSize = 19.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Caption(
            text = "请选择保存照片、视频的目录。其他原生 App 的私有缓存不会因目录选择自动可读。",
        )

    }


    /**
     * The RowScope labels must be placed inside a Row, such as a button's content slot.
     */
    internal val contactSupportLabel: @Composable RowScope.() -> Unit = {
        Text(text = "联系人工客服")

    }


    /**
     * The 8.dp spacer keeps the 18.dp icon apart from the text, and Row lays them out in the order
     * written.
     */
    internal val authorizationGuideLabel: @Composable RowScope.() -> Unit = {
        RecoveryIconView(
            icon = RecoveryIcon.Book,
            modifier = Modifier.size(18.dp),
        )
        Spacer(modifier = Modifier.width(8.dp))
        Text(text = "查看授权教程")

    }


    internal val lastResultsLabel: @Composable RowScope.() -> Unit = {
        Text(text = "查看上次结果")

    }
}
