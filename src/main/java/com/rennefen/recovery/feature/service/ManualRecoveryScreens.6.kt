/*
 * Collects a manual-recovery summary from two single-choice chip rows (when the loss happened and
 * what backup exists) and a free-text field, then submits it as one text through
 * app.createRecordedManualRequest. Both the scaffold action and the footer button build the same
 * text and launch the same call in the screen's coroutine scope. While the call runs, busy
 * disables every input and relabels both triggers. On success the returned referenceId goes to
 * onReference; on failure a banner shows the error message or a fallback.
 */
package com.rennefen.recovery.feature.service

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

@Composable
fun ManualRequestScreen(app: RecoveryApp, intakeId: String, onReference: (String) -> Unit, onBack: () -> Unit) {
    val input = remember { mutableStateOf("") }
    val timeChoice = remember { mutableStateOf("最近 7 天") }
    val backupChoice = remember { mutableStateOf("不确定") }
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }
    // Delegated state, so setting it from the coroutine recomposes the banner; each submission
    // clears it first.
    var error by remember { mutableStateOf<String?>(null) }
    ServiceScaffold(
        title = "信息摘要",
        onBack = onBack,
        actionText = if (busy.value) "处理中" else "生成编号",
        onAction = action@{
            // The scaffold action is given no enabled flag here, so this check is what stops a
            // second submission while one is still running.
            if (busy.value) return@action
            error = null
            busy.value = true
            // Blank entries are dropped, so an empty description adds no line: with intakeId A1,
            // the default choices and input "  x ", the lines are 流水：A1, 丢失时间：最近 7 天, 备份情况：不确定 and
            // x, joined by newlines.
            val text =
                listOf("流水：$intakeId", "丢失时间：${timeChoice.value}", "备份情况：${backupChoice.value}", input.value.trim()).filter { it.isNotBlank() }.joinToString("\n")
            // The scope comes from rememberCoroutineScope, so leaving the screen cancels a pending
            // submission.
            scope.launch {
                app.createRecordedManualRequest(text)
                    .onSuccess { onReference(it.referenceId) }
                    .onFailure { error = it.message ?: "提交失败，请稍后再试。" }
                // Runs after either outcome, so the controls are re-enabled whether the request
                // succeeded or failed.
                busy.value = false
            }
        }
    ) {
        FlowCard(
            title = "摘要信息 $intakeId",
            progress = 0.80f,
            step = "第 4 步 · 表单确认",
            background = Color(0xFFD5DDD1),
            paper = Color(0xFFFFFBF1),
            cardTitle = "补充时间、备份情况和特征描述",
            footer = {
                error?.let { MessageBanner(it, error = true) }
                Button(
                    onClick = {
                        error = null
                        busy.value = true
                        val text =
                            listOf("流水：$intakeId", "丢失时间：${timeChoice.value}", "备份情况：${backupChoice.value}", input.value.trim()).filter { value -> value.isNotBlank() }.joinToString("\n")
                        scope.launch {
                            // Same request as the scaffold action, so a change to the summary
                            // format must be made in both places.
                            app.createRecordedManualRequest(text)
                                .onSuccess { onReference(it.referenceId) }
                                .onFailure { error = it.message ?: "提交失败，请稍后再试。" }
                            busy.value = false
                        }
                    },
                    enabled = !busy.value,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text(if (busy.value) "处理中" else "拍照生成编号")
                }
            }
        ) {
            Text("丢失时间", fontWeight = FontWeight.SemiBold)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each chip writes its own label into timeChoice, so exactly one is selected; the
                // default must match one of these labels to start highlighted.
                listOf("最近 7 天", "一个月内", "更早", "不确定").forEach { label ->
                    FilterChip(selected = timeChoice.value == label, onClick = { timeChoice.value = label }, label = { Text(label) }, enabled = !busy.value)
                }
            }
            Text("备份情况", fontWeight = FontWeight.SemiBold)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                listOf("有电脑备份", "有云端副本", "没有备份", "不确定").forEach { label ->
                    FilterChip(selected = backupChoice.value == label, onClick = { backupChoice.value = label }, label = { Text(label) }, enabled = !busy.value)
                }
            }
            // The supporting text shows the current length against the same 600 limit.
            OutlinedTextField(
                value = input.value,
                // Input is capped at 600 characters.
                onValueChange = { input.value = it.take(600) },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy.value,
                label = { Text("服务商、邮箱、手机号、最后使用日期、标题或关键词") },
                placeholder = { Text("例如：Apple ID 邮箱，最近一次用 iPhone 登录，相册里有备份") },
                supportingText = { Text("${input.value.length} / 600 · 请勿填写密码或验证码") },
                minLines = 3
            )
        }
    }
}
