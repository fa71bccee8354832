/*
 * Holds the filter and sort dialogs for the results list. FilterDialog keeps an editable draft
 * MediaFilter, plus raw text for the dates, format and minimum width and an error line, in states
 * remembered against the applied filter. The source, date-preset and unknown-date controls write
 * straight into the draft, while the text fields change only their strings until submit.
 * filterDialogSubmit checks the text, merges it into the draft and passes the result on;
 * filterDialogReset restores defaults without applying anything. The submit and reset actions are
 * built from these same states, in the parameter order of those two functions. SortDialog lists
 * every MediaOrder and reports the tapped one through onSelect.
 */
package com.rennefen.recovery.feature.results

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.rennefen.recovery.core.recovery.MediaDatePreset
import com.rennefen.recovery.core.recovery.MediaFilter
import com.rennefen.recovery.core.recovery.MediaLibrary
import com.rennefen.recovery.core.recovery.MediaOrder
import com.rennefen.recovery.core.recovery.MediaType
import com.rennefen.recovery.core.recovery.ScanSource
import com.rennefen.recovery.core.recovery.selectDatePreset

/**
 * Names offered as format chips; the chosen name is stored as shown and compared ignoring case.
 */
private val photoFormats = listOf("JPEG", "PNG", "HEIF", "WEBP", "GIF")
private val videoFormats = listOf("MP4", "MOV", "3GP", "MKV", "WEBM")

@Composable
private fun closeFilterIcon() = ComposableSingletonsResultFilters.closeIcon()

@Composable
private fun allSourcesLabel() = ComposableSingletonsResultFilters.allSourcesLabel()

@Composable
private fun androidx.compose.foundation.layout.RowScope.resetFilterLabel() = ComposableSingletonsResultFilters.resetLabel(this)

/**
 * Reads the typed dates and width into the draft and applies it. A bad value sets [error] and
 * applies nothing. Dates are yyyy-MM-dd days, turned into bounds by the library, so the end day is
 * included.
 */
internal fun filterDialogSubmit(
    library: MediaLibrary,
    apply: (MediaFilter) -> Unit,
    draft: MutableState<MediaFilter>,
    min: MutableState<String>,
    max: MutableState<String>,
    format: MutableState<String>,
    width: MutableState<String>,
    error: MutableState<String>,
) {
    // Cleared first so a submit that passes every check also removes an earlier message.
    error.value = ""
    // Blank or whitespace-only text means no bound on that side.
    val from = min.value.trim().takeIf { it.isNotEmpty() }
    val to = max.value.trim().takeIf { it.isNotEmpty() }
    // A parse failure from dayBound stops the submit at once, so a bad start date hides any
    // problem in the end date.
    val fromDate = try {
        from?.let { library.dayBound(it) }
    } catch (e: Exception) {
        error.value = "开始日期请按 2024-01-31 的格式填写"
        return
    }
    val toDate = try {
        // end = true asks for the bound at the end of that day, which keeps items from the end day
        // inside the range.
        to?.let { library.dayBound(it, end = true) }
    } catch (e: Exception) {
        error.value = "结束日期请按 2024-01-31 的格式填写"
        return
    }
    // The two bounds are compared only when both are typed: 2024-03-01 to 2024-02-01 is rejected,
    // while a single open-ended bound always passes.
    if (fromDate != null && toDate != null && fromDate > toDate) {
        error.value = "开始日期不能晚于结束日期"
        return
    }
    val widthText = width.value.trim()
    // Empty text means no minimum; "640" gives 640, while "0", "-5", "abc" or a number too large
    // for Long all become null and raise the error below.
    val minWidth = if (widthText.isEmpty()) null else widthText.toLongOrNull()?.takeIf { it > 0L }
    if (widthText.isNotEmpty() && minWidth == null) {
        error.value = "最小宽度请填写正整数"
        return
    }
    // Everything is validated before the draft is read, so a rejected submit leaves the draft and
    // the applied filter untouched.
    val base = draft.value
    // A typed range replaces the date preset; without one the preset chosen in the dialog stays.
    val dated = if (fromDate != null || toDate != null) {
        // A typed bound on either side drops the preset, and the missing side stays open.
        base.copy(fromDate = fromDate, toDate = toDate, datePreset = null)
    } else {
        // Without typed dates, the preset chosen in the dialog decides the range alone.
        base.copy(fromDate = null, toDate = null)
    }
    // Blank format text becomes null, which leaves the format unrestricted.
    val result = dated.copy(
        format = format.value.trim().takeIf { it.isNotEmpty() },
        minWidth = minWidth,
    )
    // The draft takes the merged filter before it is handed on, so the dialog shows exactly what
    // was applied.
    draft.value = result
    apply(result)
}

/**
 * Puts the draft and every text field back to [initial]; nothing is applied until submit.
 */
internal fun filterDialogReset(
    initial: MediaFilter,
    draft: MutableState<MediaFilter>,
    format: MutableState<String>,
    min: MutableState<String>,
    max: MutableState<String>,
    width: MutableState<String>,
    error: MutableState<String>,
) {
    // The date fields are always emptied rather than derived from initial; this matches
    // FilterDialog, whose reset filter carries only the sort order.
    draft.value = initial
    format.value = initial.format.orEmpty()
    min.value = ""
    max.value = ""
    width.value = initial.minWidth?.toString().orEmpty()
    error.value = ""
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FilterDialog(
    library: MediaLibrary,
    current: MediaFilter,
    sources: List<ScanSource>,
    onApply: (MediaFilter) -> Unit,
    onDismiss: () -> Unit,
    mediaType: MediaType,
) {
    // Every state here is keyed on current, so when the caller passes a different applied filter,
    // all unsubmitted edits and any error are discarded.
    val draft = remember(current) { mutableStateOf(current) }
    val format = remember(current) { mutableStateOf(current.format.orEmpty()) }
    // calendarDay turns a stored bound back into day text, so reopening the dialog shows the
    // applied range.
    val min = remember(current) { mutableStateOf(current.fromDate?.let(library::calendarDay).orEmpty()) }
    val max = remember(current) { mutableStateOf(current.toDate?.let(library::calendarDay).orEmpty()) }
    val width = remember(current) { mutableStateOf(current.minWidth?.toString().orEmpty()) }
    val error = remember(current) { mutableStateOf("") }
    // Built on every recomposition rather than remembered; it reads the states only when pressed.
    val submit = SubmitFilterAction(library, onApply, draft, min, max, format, width, error)
    // Reset keeps the sort order, which belongs to the sort dialog.
    val reset = ResetFilterAction(MediaFilter(order = current.order), draft, format, min, max, width, error)
    Dialog(onDismissRequest = onDismiss) {
        Surface(shape = RoundedCornerShape(20.dp), color = MaterialTheme.colorScheme.surface) {
            Column(
                Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("筛选结果", Modifier.weight(1f), fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                    IconButton(onClick = onDismiss, modifier = Modifier.semantics { contentDescription = "关闭筛选" }) { closeFilterIcon() }
                }
                Text("来源", fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // A null source means all sources; each source chip stores its id value, not
                    // its label.
                    FilterChip(draft.value.source == null, { draft.value = draft.value.copy(source = null) }, { allSourcesLabel() })
                    sources.forEach { source ->
                        FilterChip(
                            draft.value.source == source.id.value,
                            { draft.value = draft.value.copy(source = source.id.value) },
                            { Text(source.label, maxLines = 1) },
                        )
                    }
                }
                Text("格式", fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Format chips change only the text state; the draft's format is replaced on
                    // submit.
                    FilterChip(format.value.isEmpty(), { format.value = "" }, { Text("全部格式") })
                    (if (mediaType == MediaType.Video) videoFormats else photoFormats).forEach { name ->
                        FilterChip(format.value.equals(name, ignoreCase = true), { format.value = name }, { Text(name) })
                    }
                }
                Text("日期", fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                // Shown as selected only when the preset is All and both date fields are empty;
                // tapping it also clears the typed dates, because typed dates would override the
                // preset on submit.
                FilterChip(
                    draft.value.datePreset == MediaDatePreset.All && min.value.isEmpty() && max.value.isEmpty(),
                    {
                        draft.value = draft.value.selectDatePreset(MediaDatePreset.All)
                        min.value = ""
                        max.value = ""
                    },
                    { Text("全部日期") },
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(min.value, { min.value = it }, Modifier.weight(1f), label = { Text("开始日期") }, placeholder = { Text("2024-01-01") }, singleLine = true)
                    OutlinedTextField(max.value, { max.value = it }, Modifier.weight(1f), label = { Text("结束日期") }, placeholder = { Text("2024-12-31") }, singleLine = true)
                }
                // The whole row toggles the flag; the checkbox has no handler of its own, so a tap
                // on it reaches the row.
                Row(
                    Modifier.fillMaxWidth().heightIn(min = 44.dp).selectable(
                        selected = draft.value.includeUnknownDate,
                        role = Role.Checkbox,
                        onClick = { draft.value = draft.value.copy(includeUnknownDate = !draft.value.includeUnknownDate) },
                    ),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Checkbox(draft.value.includeUnknownDate, null)
                    Text("包含日期未知的内容", fontSize = 13.sp)
                }
                OutlinedTextField(
                    width.value,
                    { width.value = it },
                    Modifier.fillMaxWidth(),
                    label = { Text("最小宽度（像素）") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                )
                // Holds at most one message, the first check that failed on the last submit.
                if (error.value.isNotEmpty()) Text(error.value, color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End)) {
                    TextButton(onClick = reset) { resetFilterLabel() }
                    TextButton(onClick = submit) { Text("应用筛选") }
                }
            }
        }
    }
}

/**
 * The when must cover every MediaOrder, so adding an order fails to compile until it gets a label
 * here.
 */
private fun orderLabel(order: MediaOrder): String = when (order) {
    MediaOrder.DateNewest -> "日期从新到旧"
    MediaOrder.DateOldest -> "日期从旧到新"
    MediaOrder.SizeLargest -> "文件从大到小"
    MediaOrder.SizeSmallest -> "文件从小到大"
    MediaOrder.Source -> "按来源分组"
}

@Composable
internal fun SortDialog(
    current: MediaOrder,
    onSelect: (MediaOrder) -> Unit,
    onDismiss: () -> Unit,
) {
    Dialog(onDismissRequest = onDismiss) {
        Surface(shape = RoundedCornerShape(20.dp), color = MaterialTheme.colorScheme.surface) {
            Column(Modifier.fillMaxWidth().padding(20.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("排序方式", Modifier.weight(1f), fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                    IconButton(onClick = onDismiss, modifier = Modifier.semantics { contentDescription = "关闭排序" }) { closeFilterIcon() }
                }
                // Orders appear in declaration order; choosing one only calls onSelect, and
                // closing the dialog is left to the caller.
                MediaOrder.entries.forEach { order ->
                    Row(
                        Modifier.fillMaxWidth().heightIn(min = 48.dp).selectable(
                            selected = order == current,
                            role = Role.RadioButton,
                            onClick = { onSelect(order) },
                        ),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // No handler of its own; the selectable row above takes the tap and
                        // reports the radio-button role.
                        RadioButton(order == current, null)
                        Text(orderLabel(order), fontSize = 14.sp)
                    }
                }
            }
        }
    }
}
