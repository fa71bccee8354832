/*
 * Two screens for on-device photo and video tools: a list that opens one tool by route, and a tool
 * page that drives the shared LocalMediaTools service. The tool page collects the service's state
 * flow but shows it only when the flow's tool matches its own, otherwise falling back to the
 * service's stateFor value. On entry the page activates the service for its tool and renders a
 * debounced adjustment preview whenever the source or settings change. The bottom button moves
 * from running the tool, to saving the generated copy, to leaving the page. The selection, submit
 * and preview logic sit in plain functions that take the page's state holders as parameters.
 */
package com.rennefen.recovery.feature.service

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.rennefen.recovery.app.AppContainer
import com.rennefen.recovery.app.AppRoute
import com.rennefen.recovery.core.platform.LocalMediaFile
import com.rennefen.recovery.core.platform.LocalMediaTool
import com.rennefen.recovery.core.platform.LocalMediaTools
import com.rennefen.recovery.design.components.Caption
import com.rennefen.recovery.design.components.CompanyFoot
import com.rennefen.recovery.design.components.FlowCard
import com.rennefen.recovery.design.components.FlowPage
import com.rennefen.recovery.design.components.IosServiceIntro
import com.rennefen.recovery.design.components.IosServicePage
import com.rennefen.recovery.design.components.IosServiceRow
import com.rennefen.recovery.design.components.IosServiceSection
import com.rennefen.recovery.design.components.PrimaryActionButton
import com.rennefen.recovery.design.components.RecoveryIcon
import com.rennefen.recovery.design.components.SettingsGroup
import kotlinx.coroutines.delay

// Local photo and video tools (the iOS service tab): the tool list and one tool's page. Files are
// picked by the user and processed on the device by container.localMediaTools.

private fun mediaToolDesign(tool: LocalMediaTool): MediaToolDesign = when (tool) {
    // The when is an expression over the enum, so every LocalMediaTool entry needs a branch here
    // for the code to compile.
    LocalMediaTool.PhotoCompress -> MediaToolDesign("照片压缩", "调整质量和尺寸，生成更小的副本", "选择要压缩的照片", "从相册或文件中选择一张照片。", "从相册选择照片", RecoveryIcon.Photo, Color(0xFF377EE5))
    LocalMediaTool.PhotoConvert -> MediaToolDesign("格式转换", "把照片转为 JPEG、PNG 或 HEIC", "选择要转换的照片", "从相册或文件中选择一张照片。", "从相册选择照片", RecoveryIcon.Document, Color(0xFF397EDC))
    LocalMediaTool.VideoFrame -> MediaToolDesign("视频取帧", "从视频中截取一帧保存为照片", "选择视频", "从相册或文件中选择一段视频。", "从相册选择视频", RecoveryIcon.Video, Color(0xFFE87342))
    LocalMediaTool.OriginalCopy -> MediaToolDesign("原文件导出", "把所选照片或视频原样导出", "选择要导出的文件", "导出的副本与原文件内容相同。", "从相册选择", RecoveryIcon.Folder, Color(0xFF74849A))
}

@Composable
fun LocalMediaToolsHome(onNavigate: (AppRoute) -> Unit) {
    IosServicePage(title = "本机工具") {
        IosServiceIntro("本机照片与视频工具", "处理你主动选择的已有文件，均在本机完成，不上传文件。")
        IosServiceSection("工具") {
            SettingsGroup {
                // Rows follow the enum's declaration order, and the divider is drawn under every
                // row except the one at lastIndex.
                LocalMediaTool.entries.forEachIndexed { index, tool ->
                    val design = mediaToolDesign(tool)
                    IosServiceRow(
                        design.title,
                        { onNavigate(AppRoute.LocalTool(tool)) },
                        design.listDetail,
                        design.icon,
                        tint = design.tint,
                        showDivider = index < LocalMediaTool.entries.lastIndex,
                    )
                }
            }
        }
        Caption("本机工具免费使用，处理你主动选择的已有文件。")
        CompanyFoot()
    }
}

@Composable
fun LocalMediaToolScreen(tool: LocalMediaTool, container: AppContainer, onBack: () -> Unit) {
    val service = container.localMediaTools
    // Collecting the flow recomposes the page on every service update, including updates made
    // while another tool is active.
    val live by service.state.collectAsState()
    // Another tool's state is not shown here; until this tool is active it starts empty.
    val state = if (live.tool == tool) live else service.stateFor(tool)
    val design = mediaToolDesign(tool)
    val focus = LocalFocusManager.current
    // Settings survive recreation and are keyed by tool, so a different tool starts again at 80 %
    // quality, a 2048 px long edge, JPEG and time "0".
    val quality = rememberSaveable(tool) { mutableStateOf(80) }
    val longEdge = rememberSaveable(tool) { mutableStateOf(2048) }
    val format = rememberSaveable(tool) { mutableStateOf("JPEG") }
    var timeText by rememberSaveable(tool) { mutableStateOf("0") }
    // These dialog flags use remember rather than rememberSaveable, so an open dialog does not
    // survive activity recreation.
    val showSources = remember { mutableStateOf(false) }
    val replaceFromFiles = remember { mutableStateOf(false) }
    var showCleanup by remember { mutableStateOf(false) }
    val source = state.source
    val result = state.result
    // A copy counts as saved once the service reports a saved file id, which switches the bottom
    // button to finishing the flow.
    val saved = state.savedFileId != null
    val frameTool = tool == LocalMediaTool.VideoFrame
    val originalCopy = tool == LocalMediaTool.OriginalCopy
    // Unparsable frame-time text, such as an empty field or "1.2.3", becomes 0.0. For other tools
    // time stays null, so it never restarts the preview effect.
    val time = if (frameTool) timeText.toDoubleOrNull() ?: 0.0 else null
    // Only PhotoConvert previews in the chosen format; other tools preview as JPEG, so the format
    // state cannot restart their preview.
    val previewFormat = if (tool == LocalMediaTool.PhotoConvert) format.value else "JPEG"

    // Keyed on service and tool, so the service switches to this tool on first composition and
    // again if either key changes.
    LaunchedEffect(service, tool) { service.activate(tool) }
    // Leaving the page cancels this tool's running job.
    DisposableEffect(service, tool) { ToolDisposeEffect(service, tool) }
    // The adjustment preview follows the settings; a short pause lets a slider settle first.
    LaunchedEffect(source?.id, quality.value, longEdge.value, previewFormat, time) {
        // No preview is rendered without a source or for OriginalCopy, which has no adjustments.
        if (source == null || originalCopy) return@LaunchedEffect
        // Any key change during this pause cancels the running effect. Dragging quality from 50 to
        // 60 therefore renders once, after the last change, instead of once per step.
        delay(300)
        RefreshPreviewAction(service, previewFormat, tool, time, quality, longEdge)()
    }

    val selectFromAlbum = SelectToggleFirst(focus, result, saved, service, tool, showSources, replaceFromFiles)
    val selectFromFiles = SelectToggleSecond(focus, result, saved, service, tool, showSources, replaceFromFiles)
    // submit is rebuilt on each recomposition from the current result, saved flag and time, so it
    // always acts on the latest values.
    val submit = SubmitAction(focus, result != null, originalCopy, saved, onBack, service, tool, frameTool, time, quality, longEdge, format)

    // While busy, a spinner and a cancel button appear above the main button, and the main button
    // is disabled.
    FlowPage(design.title, onBack, footer = {
        if (state.busy) {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(Modifier.size(20.dp))
                TextButton(CancelAction(service), content = ComposableSingletonsLocalMediaToolsScreen.textButtonCancel)
            }
        }
        PrimaryActionButton(
            when {
                // The label order matches the branch order in localMediaToolScreenSubmit: saved
                // first, then an existing result, then the tool's own action.
                saved -> "完成"
                result != null -> "保存副本"
                originalCopy -> "导出原文件"
                frameTool -> "截取此帧"
                tool == LocalMediaTool.PhotoConvert -> "开始转换"
                else -> "开始压缩"
            },
            submit,
            Modifier.fillMaxWidth(),
            enabled = source != null && !state.busy,
        )
    }) {
        IosServiceIntro(design.title, design.listDetail)
        FlowCard {
            if (source == null) {
                Text(design.importTitle, fontWeight = FontWeight.SemiBold)
                Caption(design.importDetail)
            } else {
                LocalMediaFileSummary(source, state.sourcePreview)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Both pickers are disabled while busy, so the source cannot change during a
                // running job.
                PrimaryActionButton(design.albumAction, { selectFromAlbum(false) }, Modifier.weight(1f), enabled = !state.busy)
                OutlinedButton({ selectFromFiles(true) }, Modifier.weight(1f), enabled = !state.busy) { Text("从文件选择") }
            }
        }
        // The adjustment card needs a source and is never shown for OriginalCopy, which matches
        // the early return in the preview effect.
        if (source != null && !originalCopy) {
            FlowCard {
                Text("调整", fontWeight = FontWeight.SemiBold)
                when (tool) {
                    LocalMediaTool.PhotoCompress -> {
                        Caption("质量 ${quality.value}%")
                        // The slider runs from 10 to 100 and is truncated to an Int. Quality is
                        // later divided by 100, so 80 is sent as 0.8.
                        Slider(quality.value.toFloat(), { quality.value = it.toInt() }, valueRange = 10f..100f, enabled = !state.busy)
                        Caption("长边像素")
                        // Only three long-edge values are offered. The default 2048 is one of
                        // them, so a chip starts out selected.
                        LocalMediaChoices(listOf(1080, 2048, 4096), longEdge, !state.busy) { "$it" }
                    }
                    LocalMediaTool.PhotoConvert -> LocalMediaChoices(listOf("JPEG", "PNG", "HEIC"), format, !state.busy) { it }
                    LocalMediaTool.VideoFrame -> OutlinedTextField(
                        value = timeText,
                        onValueChange = { timeText = it.filter { c -> c.isDigit() || c == '.' }.take(8) },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !state.busy,
                        label = ComposableSingletonsLocalMediaToolsScreen.preciseTimeLabel,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                        singleLine = true,
                    )
                    LocalMediaTool.OriginalCopy -> Unit
                }
                val preview = state.adjustmentPreview
                // A running preview takes priority over an error, and an error over the last
                // preview image; when none applies, nothing is drawn.
                when {
                    state.previewBusy -> CircularProgressIndicator(Modifier.size(24.dp))
                    state.previewError != null -> {
                        Caption(state.previewError)
                        // Retry invokes the refresh action directly, so it skips the 300 ms pause
                        // used by the effect.
                        TextButton(RefreshPreviewAction(service, previewFormat, tool, time, quality, longEdge), content = ComposableSingletonsLocalMediaToolsScreen.textButtonRetryPreview)
                    }
                    preview != null -> Image(preview, "预览", Modifier.fillMaxWidth().heightIn(max = 260.dp), contentScale = ContentScale.Fit)
                }
            }
        }
        // The result card stays after saving; only its note changes to the saved text.
        if (result != null) {
            FlowCard {
                Text("已生成副本", fontWeight = FontWeight.SemiBold)
                LocalMediaFileSummary(result, state.resultPreview)
                if (saved) Caption("副本已保存。") else ComposableSingletonsLocalMediaToolsScreen.columnUnsavedCopyNote(this)
                TextButton({ service.preview(true) }, content = ComposableSingletonsLocalMediaToolsScreen.textButtonViewCopy)
            }
        }
        // One message line serves both errors and information; the error flag only changes its
        // color.
        state.message?.let { Text(it, color = if (state.error) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant) }
        // Cleanup is disabled while busy and asks for confirmation before service.reset() runs.
        TextButton({ showCleanup = true }, enabled = !state.busy) { Text("清理临时文件") }
    }

    // Replacing an unsaved copy asks first; confirming selects from the source chosen before.
    if (showSources.value) AlertDialog(
        onDismissRequest = { showSources.value = false },
        confirmButton = {
            TextButton({ localMediaToolScreenSelect(focus, result, saved, service, tool, showSources, replaceFromFiles, replaceFromFiles.value) }, content = ComposableSingletonsLocalMediaToolsScreen.textButtonChange)
        },
        dismissButton = { TextButton({ showSources.value = false }, content = ComposableSingletonsLocalMediaToolsScreen.textButtonContinueAdjust) },
        title = { Text("更换文件？") },
        text = { androidx.compose.foundation.layout.Column(content = ComposableSingletonsLocalMediaToolsScreen.columnUnsavedCopyNote) },
    )
    if (showCleanup) AlertDialog(
        onDismissRequest = { showCleanup = false },
        confirmButton = { TextButton({ showCleanup = false; service.reset() }) { Text("清理") } },
        dismissButton = { TextButton({ showCleanup = false }) { Text("取消") } },
        title = { Text("清理临时文件？") },
        text = {
            androidx.compose.foundation.layout.Column {
                ComposableSingletonsLocalMediaToolsScreen.columnCleanupNote(this)
                ComposableSingletonsLocalMediaToolsScreen.columnKeptCopiesNote(this)
            }
        },
    )
}

@Composable
private fun LocalMediaFileSummary(file: LocalMediaFile, preview: androidx.compose.ui.graphics.ImageBitmap?) {
    // The preview image is optional; the name and details are always shown.
    if (preview != null) Image(preview, file.name, Modifier.fillMaxWidth().heightIn(max = 220.dp), contentScale = ContentScale.Fit)
    Text(file.name, fontWeight = FontWeight.Medium)
    // Sizes of 1 MiB and up show one decimal in MB. Smaller sizes round up to whole KB, so 1 byte
    // shows as 1 KB and 1,048,575 bytes as 1024 KB.
    val size = if (file.bytes >= 1024L * 1024L) "%.1f MB".format(file.bytes / 1024.0 / 1024.0) else "${(file.bytes + 1023) / 1024} KB"
    // Dimensions of zero or less and missing video durations are left out instead of being shown
    // as 0. The duration is truncated to whole seconds, so 2,900 ms shows as 2.
    val details = listOfNotNull(
        size,
        if (file.width > 0 && file.height > 0) "${file.width}×${file.height}" else null,
        if (file.video && file.durationMillis > 0) "${file.durationMillis / 1000} 秒" else null,
    )
    Caption(details.joinToString(" · "))
}

@Composable
private fun <T> LocalMediaChoices(options: List<T>, state: MutableState<T>, enabled: Boolean, label: (T) -> String) {
    // A chip is selected by equality with the state's value, so a value that matches no option
    // leaves every chip unselected.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        options.forEach { option ->
            FilterChip(selected = state.value == option, onClick = { state.value = option }, label = { Text(label(option)) }, enabled = enabled)
        }
    }
}

// Picks a new source file. An unsaved copy is replaced only after the user confirms, so the first
// attempt opens the confirmation and remembers where the file should come from.
internal fun localMediaToolScreenSelect(
    focus: FocusManager,
    result: LocalMediaFile?,
    saved: Boolean,
    service: LocalMediaTools,
    tool: LocalMediaTool,
    showSources: MutableState<Boolean>,
    replaceFromFiles: MutableState<Boolean>,
    fromFiles: Boolean,
) {
    // Focus is cleared first so the frame-time keyboard closes before a picker or dialog appears.
    focus.clearFocus()
    // The showSources check lets the second call, made from the dialog's confirm button, go
    // through instead of reopening the dialog.
    if (result != null && !saved && !showSources.value) {
        // The remembered source is what the confirm button passes back in as fromFiles.
        replaceFromFiles.value = fromFiles
        showSources.value = true
        return
    }
    // This path is also taken when there is no result or the copy is already saved, so no
    // confirmation is asked in those cases.
    showSources.value = false
    service.select(tool, fromFiles)
}

// The bottom button: finish once saved, save a generated copy, or run the tool on the source.
internal fun localMediaToolScreenSubmit(
    focus: FocusManager,
    showResult: Boolean,
    originalCopy: Boolean,
    saved: Boolean,
    onBack: () -> Unit,
    service: LocalMediaTools,
    tool: LocalMediaTool,
    frameTool: Boolean,
    time: Double?,
    quality: MutableState<Int>,
    longEdge: MutableState<Int>,
    format: MutableState<String>,
) {
    focus.clearFocus()
    // Branches are checked in order. For example, a saved copy on the frame tool closes the page
    // instead of taking another frame. Compress gets quality as a fraction (75 becomes 0.75) and
    // the long edge in pixels.
    when {
        saved -> onBack()
        // showResult is true whenever a generated copy exists, so saving takes priority over
        // rerunning the tool with new settings.
        showResult -> service.export(result = true)
        originalCopy -> service.export(result = false)
        frameTool -> service.extractFrame(time ?: 0.0)
        tool == LocalMediaTool.PhotoConvert -> service.convert(format.value)
        else -> service.compress(quality.value / 100.0, longEdge.value)
    }
}

// Redraws the adjustment preview with the current settings, for the tool the service is on.
internal fun localMediaToolScreenRefreshPreview(
    service: LocalMediaTools,
    previewFormat: String,
    tool: LocalMediaTool,
    time: Double?,
    quality: MutableState<Int>,
    longEdge: MutableState<Int>,
) {
    // Nothing is rendered once the service is on another tool, so a late call from a page being
    // left cannot draw into the new tool's state.
    if (service.state.value.tool != tool) return
    // Quality becomes a fraction (80 becomes 0.8) and a null time becomes 0.0, matching the values
    // that submit sends.
    service.renderPreview(previewFormat, quality.value / 100.0, longEdge.value, time ?: 0.0)
}
