/*
 * Two Compose screens share one locally stored manual recovery draft through
 * container.manualRecoveryRequest. ManualRequestScreen loads the draft into saveable states and
 * merges in an optional initial item. It then hands those states to manualRequestFlowPage for
 * editing and to startManualRequestSave when the primary button is pressed. RequestSummaryScreen
 * loads the same draft read-only, shows its summary with copy, edit and clear actions, and sends
 * edits back to the ManualRequest route. Both screens load inside a LaunchedEffect keyed on a
 * reload counter, rethrow cancellation, and turn any other exception into an on-screen message
 * that offers another attempt.
 */
package com.rennefen.recovery.feature.service

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.rennefen.recovery.app.AppContainer
import com.rennefen.recovery.app.AppRoute
import com.rennefen.recovery.core.support.ManualRecoveryDraft
import com.rennefen.recovery.core.support.RecoveryItem
import com.rennefen.recovery.design.components.ActionRow
import com.rennefen.recovery.design.components.Caption
import com.rennefen.recovery.design.components.DialogSecondaryAction
import com.rennefen.recovery.design.components.FlowCard
import com.rennefen.recovery.design.components.FlowPage
import com.rennefen.recovery.design.components.InlineStatus
import com.rennefen.recovery.design.components.IosServiceIntro
import com.rennefen.recovery.design.components.PrimaryActionButton
import com.rennefen.recovery.design.components.RecoveryDialog
import com.rennefen.recovery.design.components.RecoveryIcon
import com.rennefen.recovery.design.components.SettingsGroup
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

// Manual request screen: its state, the load of a saved draft, and the
// helpers that read and write that state.
@Composable
fun ManualRequestScreen(initialItem: String?, container: AppContainer, onNavigate: (AppRoute) -> Unit, onBack: () -> Unit) {
    // User input and the loaded flag are saveable and survive recreation; the saving and error
    // flags reset, and a recreation after a finished load does not load the draft again.
    val selected = rememberSaveable { mutableStateOf<List<String>>(emptyList()) }
    // Both fields start with the same placeholder text, which the draft's stored values replace
    // once a load succeeds.
    val lostWhen = rememberSaveable { mutableStateOf("不确定") }
    val backup = rememberSaveable { mutableStateOf("不确定") }
    val description = rememberSaveable { mutableStateOf("") }
    val loaded = rememberSaveable { mutableStateOf(false) }
    val saving = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // The counter is handed to manualRequestFlowPage, and any new value restarts the load effect.
    // It is plain remember, so it is back at 0 after recreation.
    val reload = remember { mutableStateOf(0) }
    val scope = rememberCoroutineScope()
    // Changing the reload counter loads the draft again.
    LaunchedEffect(container, manualRequestReload(reload)) {
        // The effect skips only when a load has already finished and no reload was asked for. On
        // first entry loaded is false, so the draft is read; with reload at 1 or more it is read
        // again even after an earlier success.
        if (manualRequestLoaded(loaded) && manualRequestReload(reload) == 0) return@LaunchedEffect
        // Clears the previous failure text so that a retry in progress does not keep showing an
        // old error.
        ManualRequestScreenSetError(error, null)
        try {
            val draft: ManualRecoveryDraft = container.manualRecoveryRequest.load()
            // The initial item is added only if it names a known RecoveryItem.
            ManualRequestScreenSetSelected(selected, (draft.items + listOfNotNull(initialItem.takeIf { name -> RecoveryItem.entries.any { it.name == name } })).toList())
            ManualRequestScreenSetLostWhen(lostWhen, draft.lostWhen)
            ManualRequestScreenSetBackup(backup, draft.backup)
            ManualRequestScreenSetDescription(description, draft.description)
            // Set after all four fields, so the save button can only turn on once every field
            // holds the draft's values.
            setManualRequestLoaded(loaded, true)
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that leaving the screen or a key change stops the
            // coroutine, instead of being shown as a read failure.
            throw e
        } catch (e: Exception) {
            // loaded keeps its previous value here, so after a failed first load the save button
            // stays disabled until a reload succeeds.
            ManualRequestScreenSetError(error, "需求草稿读取失败，请重试；原草稿不会被覆盖。")
        }
    }
    FlowPage("恢复需求", onBack = onBack, footer = {
        manualRequestError(error)?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
        PrimaryActionButton(if (manualRequestSaving(saving)) "正在保存…" else "保存并继续", {
            // Saving, navigation and the saving flag are handled by startManualRequestSave, which
            // receives the same state holders the screen renders from.
            startManualRequestSave(
                scope,
                saving,
                loaded,
                selected,
                container,
                onNavigate,
                lostWhen,
                backup,
                description,
                error
            )
        }, Modifier.fillMaxWidth(), enabled = manualRequestLoaded(loaded) && manualRequestSelected(selected).isNotEmpty() && !manualRequestSaving(saving))
        Caption("仅保存本机草稿，此步不会下单或向客服发送内容。")
    }) {
        // The lostWhen, backup and description states are passed under the parameter names
        // casePlaytime, caseOrder and caseHistory.
        manualRequestFlowPage(loaded, error, reload, selected, saving, casePlaytime = lostWhen, caseOrder = backup, caseHistory = description)
    }
}

/**
 * Each accessor below only reads or assigns the given MutableState's value; writing through them
 * still triggers recomposition of readers.
 */
internal fun manualRequestSelected(state: MutableState<List<String>>): List<String> = state.value

internal fun manualRequestLostWhen(state: MutableState<String>): String = state.value

internal fun manualRequestBackup(state: MutableState<String>): String = state.value

internal fun manualRequestDescription(state: MutableState<String>): String = state.value

private fun manualRequestLoaded(state: MutableState<Boolean>): Boolean = state.value

private fun setManualRequestLoaded(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun manualRequestSaving(state: MutableState<Boolean>): Boolean = state.value

internal fun setManualRequestSaving(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun manualRequestError(state: MutableState<String?>): String? = state.value

private fun manualRequestReload(state: MutableState<Int>): Int = state.value

private fun setManualRequestReload(state: MutableState<Int>, value: Int) {
    state.value = value
}

@Composable
fun RequestSummaryScreen(container: AppContainer, openRoute: (AppRoute) -> Unit, onBack: () -> Unit) {
    // Read once per composition entry and again on each reload request, so edits made elsewhere
    // appear only when this screen is composed again.
    val draftState = remember { mutableStateOf<ManualRecoveryDraft?>(null) }
    val draft by draftState
    val clipboard = LocalClipboardManager.current
    val scope = rememberCoroutineScope()
    val copiedSummaryState = remember { mutableStateOf(false) }
    var copiedSummary by copiedSummaryState
    var showClearConfirm by remember { mutableStateOf(false) }
    val statusMessageState = remember { mutableStateOf<String?>(null) }
    var statusMessage by statusMessageState
    var reloadRequests by remember { mutableStateOf(0) }
    // A successful read replaces the draft and clears any message. A failed read leaves the
    // previously shown draft in place, which is null on first entry.
    LaunchedEffect(container, reloadRequests) {
        try {
            draftState.value = container.manualRecoveryRequest.load()
            statusMessage = null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            statusMessage = "需求草稿读取失败，请重试。"
        }
    }

    FlowPage("恢复需求摘要", onBack) {
        IosServiceIntro(
            title = "恢复需求摘要",
            description = "这是你的咨询草稿，尚未提交或生成订单。",
        )
        // The summary block appears only for a loaded draft that has at least one selected item.
        // While draft is null, neither this block nor the empty prompt is shown.
        draft?.takeIf { it.selected.isNotEmpty() }?.let { activeDraft ->
            FlowCard {
                Text("需求摘要", fontWeight = FontWeight.SemiBold)
                Text(
                    text = activeDraft.summary(),
                    fontSize = 14.sp,
                    lineHeight = 25.sp,
                )
            }
            SettingsGroup {
                // The click lambda is remembered per openRoute, so recompositions keep the same
                // instance.
                ActionRow("修改需求", onClick = remember(openRoute) { { openRoute(AppRoute.ManualRequest()) } }, icon = RecoveryIcon.Document)
            }
            OutlinedButton(
                onClick = remember(clipboard, activeDraft) {
                    {
                        clipboard.setText(AnnotatedString(activeDraft.summary()))
                        copiedSummary = true
                    }
                },
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text("复制需求摘要")
            }
            // copiedSummary is plain remember, so the notice lasts until the screen leaves
            // composition or the draft is cleared.
            if (copiedSummary) {
                InlineStatus("需求摘要已复制。进入客服后，可自行粘贴发送。")
            }
            TextButton(onClick = remember { { showClearConfirm = true } }) {
                Text("清空需求")
            }
        }

        // The comparison with true makes a null draft (not yet loaded or failed) fall through, so
        // only a loaded empty draft shows this prompt.
        if (draft?.selected?.isEmpty() == true) {
            FlowCard {
                Text("还没有保存的恢复需求", fontWeight = FontWeight.SemiBold)
                Caption("选好需要协助的内容，保存后可在这里继续查看。")
                PrimaryActionButton(
                    "选择需要恢复的内容",
                    onClick = remember(openRoute) { { openRoute(AppRoute.ManualRequest()) } },
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
        // A status message comes with a button that asks for another attempt.
        statusMessage?.let { message ->
            InlineStatus(
                text = message,
                error = true,
            )
            // Incrementing reloadRequests changes the effect key, so the load effect above runs
            // again.
            TextButton(onClick = remember { { reloadRequests += 1 } }, content = ComposableSingletonsManualRecoveryScreensKt.reloadDraftButtonText)
        }
        FlowCard {
            Text("需求状态", fontWeight = FontWeight.SemiBold)
            Caption("先复制摘要或确认本机记录，再决定是否交给客服继续处理。")
            // These status lines are fixed text and are not derived from the draft.
            Text("提交状态：未提交")
            Text("订单状态：未生成订单")
            Text("人工处理状态：未开始")
            Text("联系状态：仅内容联系可用；数据不会自动上传")
            Text("当前权益：可选择需要恢复的通讯和私聊内容")
        }
    }

    // The dialog lives outside FlowPage, so it is drawn over the page whenever showClearConfirm is
    // true.
    if (showClearConfirm) {
        RecoveryDialog("清空本机草稿？", { showClearConfirm = false }, actions = {
            DialogSecondaryAction("取消", remember { { showClearConfirm = false } })
            TextButton(
                onClick = remember(scope, container) {
                    {
                        // The dialog closes before the clear runs, so repeated confirms cannot
                        // start while the first is pending.
                        showClearConfirm = false
                        // The scope belongs to this screen's composition, so leaving the screen
                        // cancels a clear that has not finished. The old message is cleared first,
                        // so only the outcome of this clear can be shown.
                        scope.launch {
                            statusMessage = null
                            // Stores an empty draft, so the page switches to the empty-draft
                            // prompt, and resets the "copied" notice, which would refer to a
                            // summary that no longer exists.
                            clearRequestSummaryDraft(container, draftState, copiedSummaryState, statusMessageState)
                        }
                    }
                },
            ) {
                Text("确认清空")
            }
        }, content = ComposableSingletonsManualRecoveryScreensKt.recoveryDialogBody)
    }
}
