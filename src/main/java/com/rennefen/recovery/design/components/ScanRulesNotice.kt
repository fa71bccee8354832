/*
 * Shows a tinted notice card saying recovery scope depends on scan results, with a text button
 * that opens a dialog of scan rules. One saveable boolean links the two: the button sets it true,
 * and the dialog's dismiss callback and its action button both set it false. The dialog is
 * composed after the card, outside the Surface, and only while that flag is true.
 */
package com.rennefen.recovery.design.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// 扫描规则提示卡片, 点击按钮后通过对话框显示扫描规则
@Composable
fun ScanRulesNotice(
    modifier: Modifier = Modifier,
) {
    // rememberSaveable stores the flag in saved instance state, so an open rules dialog is still
    // open after rotation or process recreation; plain remember would reset it to false.
    var rulesVisible by rememberSaveable { mutableStateOf(value = false) }

    // The caller's modifier goes only on this card, so callers size and place the card but not the
    // dialog; the 0.5 alpha lets the background show through the surfaceVariant tint.
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f),
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = "恢复范围以扫描结果为准",
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
                lineHeight = 21.sp,
            )
            Text(
                text = "先扫描、预览，确认需要的文件后再付款。",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp,
                lineHeight = 20.sp,
            )
            // Zero horizontal content padding keeps the button label flush with the left edge of
            // the two texts above, which TextButton's default padding would indent.
            TextButton(
                onClick = { rulesVisible = true },
                contentPadding = PaddingValues(horizontal = 0.dp, vertical = 4.dp)
            ) {
                Text(
                    "查看扫描规则",
                    fontSize = 12.sp
                )
            }
        }
    }

    // Setting the flag false removes the dialog from composition entirely rather than hiding it.
    if (rulesVisible) {
        // onDismiss and the secondary action clear the same flag, so either path closes the dialog
        // the same way.
        RecoveryDialog(
            title = "扫描规则",
            onDismiss = { rulesVisible = false },
            actions = {
                DialogSecondaryAction(
                    "我知道了",
                    { rulesVisible = false }
                )
            },
        ) {
            // Only the last line sets a color and weight, which sets the repeated scan-then-pay
            // instruction apart from the two paragraphs above.
            Text("本机恢复以扫描结果为准。请先扫描并预览，确认有需要的文件再付款；扫描不到的文件，付款后也无法找回。")
            Text("扫描结果可能包含已有文件、缩略图或缓存副本。导出保留文件原有内容和清晰度，不会把缩略图变成原图，也不会修复损坏文件。")
            Text(
                "先扫描、预览，确认需要的文件后再付款。",
                color = MaterialTheme.colorScheme.onSurface,
                fontWeight = FontWeight.Medium,
            )
        }
    }
}
