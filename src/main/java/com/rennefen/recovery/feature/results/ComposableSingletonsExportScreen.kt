/*
 * Holds the fixed composable pieces of the export screen as lambdas, each created once when the
 * object is first used and then shared by every caller. The receiver types decide where each fits:
 * the empty state goes in a lazy list item, and the two labels go in Row-based slots such as
 * button content.
 */
package com.rennefen.recovery.feature.results

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.rennefen.recovery.design.components.EmptyState

internal object ComposableSingletonsExportScreen {
    val noExportsItem: @Composable (LazyItemScope.() -> Unit) = {
                        EmptyState(
                            title = "还没有导出记录",
                            message = "在扫描结果中选择内容后，按原文件导出。",
                        )
                        }
    val retryUnfinishedLabel: @Composable (RowScope.() -> Unit) = {
                            Text("只重试未完成项目")
                        }
    val cancelExportLabel: @Composable (RowScope.() -> Unit) = {
                        Text("取消导出")
                    }
}
