package com.rennefen.recovery.design.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Small 12sp row label.
 */
internal val `lambda-919492896`: @Composable (RowScope.() -> Unit) = {
            Text(
                "查看扫描规则",
                fontSize = 12.sp
            )
        }
/**
 * Column-scoped body text. Only the last line sets a color and weight, which sets the repeated
 * scan-then-pay instruction apart from the two paragraphs above.
 */
internal val `lambda-1229045233`: @Composable (ColumnScope.() -> Unit) = {
            Text("本机恢复以扫描结果为准。请先扫描并预览，确认有需要的文件再付款；扫描不到的文件，付款后也无法找回。")
            Text("扫描结果可能包含已有文件、缩略图或缓存副本。导出保留文件原有内容和清晰度，不会把缩略图变成原图，也不会修复损坏文件。")
            Text(
                "先扫描、预览，确认需要的文件后再付款。",
                color = MaterialTheme.colorScheme.onSurface,
                fontWeight = FontWeight.Medium,
            )
        }
