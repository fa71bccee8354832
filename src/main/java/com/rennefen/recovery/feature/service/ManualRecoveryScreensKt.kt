@file:JvmName("ManualRecoveryScreensKt")

package com.rennefen.recovery.feature.service

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import com.rennefen.recovery.app.AppContainer
import com.rennefen.recovery.app.AppRoute
import com.rennefen.recovery.core.support.ManualRecoveryDraft
import com.rennefen.recovery.core.support.RecoveryItem
import com.rennefen.recovery.design.components.Caption
import com.rennefen.recovery.design.components.FlowPage
import com.rennefen.recovery.design.components.PrimaryActionButton
import kotlinx.coroutines.CancellationException

// Manual request screen: its state, the load of a saved draft, and the
// helpers that read and write that state.
@Composable
fun ManualRequestScreen(initialItem: String?, container: AppContainer, onNavigate: (AppRoute) -> Unit, onBack: () -> Unit) {
    // User input is saveable and survives recreation; the loaded, saving and error flags reset,
    // which runs the load again.
    val selected = rememberSaveable { mutableStateOf<List<String>>(emptyList()) }
    val lostWhen = rememberSaveable { mutableStateOf("不确定") }
    val backup = rememberSaveable { mutableStateOf("不确定") }
    val description = rememberSaveable { mutableStateOf("") }
    val loaded = remember { mutableStateOf(false) }
    val saving = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val reload = remember { mutableStateOf(0) }
    val scope = rememberCoroutineScope()
    // Changing the reload counter loads the draft again.
    LaunchedEffect(container, manualRequestScreenLambda22(reload)) {
        // Any earlier error is cleared before each attempt, so a retry does not keep showing an
        // old message.
        manualRequestScreenLambda20(error, null)
        try {
            val draft: ManualRecoveryDraft = container.manualRecoveryRequest.load()
            // The initial item is added only if it names a known RecoveryItem.
            manualRequestScreenLambda2(selected, (draft.items + listOfNotNull(initialItem.takeIf { name -> RecoveryItem.entries.any { it.name == name } })).toList())
            manualRequestScreenLambda5(lostWhen, draft.lostWhen)
            manualRequestScreenLambda8(backup, draft.backup)
            manualRequestScreenLambda11(description, draft.description)
            // Loaded is set only after every field holds the draft, so saving cannot start with
            // half-filled fields.
            manualRequestScreenLambda14(loaded, true)
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that leaving the screen or a reload restarting this
            // effect is not shown as a read failure.
            throw e
        } catch (e: Exception) {
            // Loaded is left as it was, so after a first failed read the save button stays
            // disabled and nothing can overwrite the stored draft.
            manualRequestScreenLambda20(error, "需求草稿读取失败，请重试；原草稿不会被覆盖。")
        }
    }
    // Saving needs a finished load, at least one selected item, and no save already running.
    FlowPage("恢复需求", onBack = onBack, footer = {
        manualRequestScreenLambda19(error)?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
        PrimaryActionButton(if (manualRequestScreenLambda16(saving)) "正在保存…" else "保存并继续", {
            manualRequestScreenLambda25And1(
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
        }, Modifier.fillMaxWidth(), enabled = manualRequestScreenLambda13(loaded) && manualRequestScreenLambda1(selected).isNotEmpty() && !manualRequestScreenLambda16(saving))
        Caption("仅保存本机草稿，此步不会下单或向客服发送内容。")
    }) {
        manualRequestScreenLambda26(loaded, error, reload, selected, saving, description, lostWhen, backup)
    }
}

internal fun manualRequestScreenLambda1(state: MutableState<List<String>>): List<String> = state.value

internal fun manualRequestScreenLambda4(state: MutableState<String>): String = state.value

internal fun manualRequestScreenLambda7(state: MutableState<String>): String = state.value

internal fun manualRequestScreenLambda10(state: MutableState<String>): String = state.value

private fun manualRequestScreenLambda13(state: MutableState<Boolean>): Boolean = state.value

private fun manualRequestScreenLambda14(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun manualRequestScreenLambda16(state: MutableState<Boolean>): Boolean = state.value

internal fun manualRequestScreenLambda17(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun manualRequestScreenLambda19(state: MutableState<String?>): String? = state.value

private fun manualRequestScreenLambda22(state: MutableState<Int>): Int = state.value

/**
 * Only a value different from the current one restarts the draft load.
 */
private fun manualRequestScreenLambda23(state: MutableState<Int>, value: Int) {
    state.value = value
}
