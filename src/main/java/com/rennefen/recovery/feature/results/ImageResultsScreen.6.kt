package com.rennefen.recovery.feature.results

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.rennefen.recovery.core.recovery.LibraryItem
import com.rennefen.recovery.core.recovery.MediaFilter
import com.rennefen.recovery.core.recovery.MediaLibrary
import com.rennefen.recovery.core.recovery.MediaType
import com.rennefen.recovery.core.recovery.PreviewDisplaySize
import com.rennefen.recovery.core.recovery.PreviewFrame
import com.rennefen.recovery.core.recovery.ScanSource
import com.rennefen.recovery.core.recovery.ScanTaskSummary
import kotlinx.coroutines.CoroutineScope

private fun readFeedState(state: State<ResultFeedState>): ResultFeedState = state.value

private fun setFilterState(state: MutableState<MediaFilter>, value: MediaFilter) { state.value = value }

private fun setTextState(state: MutableState<String>, value: String) { state.value = value }

private fun setSummaryState(state: MutableState<ScanTaskSummary>, value: ScanTaskSummary) { state.value = value }

private fun setStringListState(state: MutableState<List<String>>, value: List<String>) { state.value = value }

private fun setItemListState(state: MutableState<List<LibraryItem>>, value: List<LibraryItem>) { state.value = value }

private fun setSourceListState(state: MutableState<List<ScanSource>>, value: List<ScanSource>) { state.value = value }

private fun setFrameState(state: MutableState<PreviewFrame?>, value: PreviewFrame?) { state.value = value }

/**
 * Takes only a non-null size, so this helper cannot reset the state to null.
 */
private fun setDisplaySize(state: MutableState<PreviewDisplaySize?>, value: PreviewDisplaySize) { state.value = value }

// Detail block for the selected item: labels, evidence, date source and export/inspection actions.
@Composable
private fun ColumnScope.ResultDetails(
    item: LibraryItem,
    library: MediaLibrary,
    gate: ExportGate,
    scope: CoroutineScope,
    selected: MutableState<String?>,
    screenHint: MutableState<String>,
    preview: MutableState<PreviewFrame?>,
    previewKey: MutableState<String>,
    progress: MutableState<String>,
) {
    Text(item.name)
    // The frame may be null. The status label then gets a null status, and no message line is
    // shown.
    val frame = previewFrameOf(preview)
    Text("${item.format} · ${structureLabel(item.structure)} · ${stateLabel(frame?.status)}")
    frame?.message?.let { Text(it) }
    Text(
        if (item.kind == MediaType.Video) {
            "${durationLabel(item.durationMillis)} · ${videoEvidenceLabel(item.videoEvidence)} · " +
                "${item.codec ?: "编码未知"} · ${if (item.seekable) "可定位来源" else "不可定位来源"}；" +
                "实际播放由设备确认"
        } else {
            "设备支持的动画可播放；预览不代表原片完整。"
        },
    )
    // A null or unrecognised date source falls through to "未知". A missing timestamp shows "日期未知"
    // instead of a calendar day.
    Text(
        "日期来源：${
            when (item.dateSource) {
                "ContainerUTC" -> "容器声明的UTC时间"
                "CaptureOffset" -> "拍摄时间（已知偏移）"
                "Modified" -> "文件修改时间"
                "CaptureZoneUnknown" -> "拍摄时区未知，使用修改时间"
                "CaptureUnusable" -> "拍摄时间或偏移无效，使用修改时间"
                else -> "未知"
            }
        } · ${item.dateEpochMillis?.let(library::calendarDay) ?: "日期未知"} · ${library.timeZoneLabel}",
    )
    // A null width or height is shown as "?".
    Text(
        "文件分辨率 ${item.width ?: "?"}×${item.height ?: "?"}；" +
            "预览最长边最多1536，缩放不代表原像素查看。",
    )
    // Export is passed to the gate as a callback rather than called directly from the click.
    TextButton(onClick = { gate.request(id = 1L, summary = "所选位置") { library.export(item) } }) {
        Text("导出")
    }
    // Deep inspection is only offered for top-level photos in an unknown or generic container.
    if (
        item.kind == MediaType.Photo &&
            !item.embedded &&
            item.format in listOf("Unknown", "OtherContainer")
    ) {
        Text("深入检查会额外读取现存文件，不保证存在可提取图片。")
        TextButton(onClick = {
            runInScope(scope, progress) {
                // The returned text becomes the screen hint. The selection and preview key are
                // cleared only after the call returns, so this block stays up until the inspection
                // ends.
                screenHint.value = library.deepInspect(item)
                selected.value = null
                previewKey.value = ""
            }
        }) {
            Text("深入检查")
        }
        TextButton(onClick = {
            runInScope(scope, progress) {
                // Same order as deep inspection: set the hint, then clear the selection and
                // preview key.
                screenHint.value = library.extractEmbedded(item)
                selected.value = null
                previewKey.value = ""
            }
        }) {
            Text("提取内嵌图片")
        }
    }
}
