/*
 * Defines two ColumnScope composable lambdas, each rendering one fixed Chinese notice as a single
 * Text.
 */
package com.rennefen.recovery.feature.about

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

val clearNoticeText: @Composable ColumnScope.() -> Unit =
	{
		Text("清理后，部分预览需要重新加载。最近使用和正在写入的缓存会保留。扫描记录、账号信息和已导出的照片、视频不会删除。")
	}

/**
 * The blank line splits off what withdrawal does not delete.
 */
val undoNoticeText: @Composable ColumnScope.() -> Unit =
	{
		Text(
			"撤回后将退出当前账号，停止账号同步和客服连接。再次使用登录、会员或客服时，需要重新同意隐私政策。\n\n这不会注销账号，也不会删除扫描记录或已保存的照片、视频。",
		)
	}
