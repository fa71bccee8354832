/*
 * Renders the feedback editor and connects it to a FeedbackController taken from FeedbackSessions.
 * The controller's state flow drives the page: a loading line, a load error with retry, or the
 * draft form. Each keystroke goes to controller.edit, and the save button calls controller.save.
 * enterPage and leavePage bracket the screen's time in composition.
 */
package com.rennefen.recovery.feature.support

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics

import com.rennefen.recovery.app.AppContainer
import com.rennefen.recovery.resources.Res
import com.rennefen.recovery.resources.support_feedback
import com.rennefen.recovery.resources.support_feedback_autosave
import com.rennefen.recovery.resources.support_feedback_boundary
import com.rennefen.recovery.resources.support_feedback_contact
import com.rennefen.recovery.resources.support_feedback_error
import com.rennefen.recovery.resources.support_feedback_intro
import com.rennefen.recovery.resources.support_feedback_load_error
import com.rennefen.recovery.resources.support_feedback_message
import com.rennefen.recovery.resources.support_feedback_pending
import com.rennefen.recovery.resources.support_feedback_save
import com.rennefen.recovery.resources.support_feedback_saved
import com.rennefen.recovery.resources.support_feedback_saving
import com.rennefen.recovery.resources.support_feedback_server_boundary
import com.rennefen.recovery.resources.support_feedback_validation
import com.rennefen.recovery.resources.support_loading
import com.rennefen.recovery.resources.support_retry

import org.jetbrains.compose.resources.stringResource

/**
 * The container is only used here to fetch the controller, the draft repository and app scope, and
 * the support config that picks the boundary text.
 */
@Composable
fun FeedbackScreen(container: AppContainer, onBack: () -> Unit, modifier: Modifier) {
    // The controller is shared per app scope, so the draft survives leaving and re-entering the screen.
    val controller = remember(container) { FeedbackSessions.get(container.feedbackDrafts, container.appScope) }
    // Compose disposes the effect before running it again when the controller key changes, so
    // leavePage on the old controller runs before enterPage on the new one.
    DisposableEffect(controller) {
        controller.enterPage()
        onDispose { controller.leavePage() }
    }
    // The whole page recomposes whenever the controller's state flow emits.
    val state by controller.state.collectAsState()
    // imePadding keeps the fields and save button above the soft keyboard while typing.
    SupportPage(stringResource(Res.string.support_feedback), onBack, modifier.imePadding()) {
        SupportCard(
            stringResource(Res.string.support_feedback_intro),
            stringResource(
                if (container.supportConfig.feedbackEndpointConfigured) {
                    // Chosen when a feedback endpoint is configured, so the intro card describes
                    // server delivery instead of the local-only boundary.
                    Res.string.support_feedback_server_boundary
                } else {
                    Res.string.support_feedback_boundary
                },
            ),
        )
        // The branches are checked in order: a state with loading and loadFailed both true shows
        // only the loading text.
        when {
            state.loading -> Text(stringResource(Res.string.support_loading))
            state.loadFailed -> SupportCard(stringResource(Res.string.support_feedback_load_error)) {
                // Retry passes load by reference, so the controller decides how a fresh load
                // resets the state.
                SupportAction(stringResource(Res.string.support_retry), controller::load)
            }
            else -> {
                val draft = state.draft
                // isError outlines only the message field, which suggests validation is about the
                // message and not the contact.
                OutlinedTextField(
                    value = draft.message,
                    onValueChange = { controller.edit(message = it) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(stringResource(Res.string.support_feedback_message)) },
                    isError = state.validationFailed,
                    minLines = 5,
                    maxLines = 10,
                )
                OutlinedTextField(
                    value = draft.contact,
                    onValueChange = { controller.edit(contact = it) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(stringResource(Res.string.support_feedback_contact)) },
                    singleLine = true,
                )
                Text(
                    stringResource(Res.string.support_feedback_autosave),
                    style = MaterialTheme.typography.bodySmall,
                )
                // When several flags are set, the first match wins. For example, with
                // validationFailed and saving both true, the validation text is shown instead of
                // the saving text.
                val saveStatus = stringResource(
                    when {
                        state.validationFailed -> Res.string.support_feedback_validation
                        state.saving -> Res.string.support_feedback_saving
                        state.saveFailed -> Res.string.support_feedback_error
                        state.saved -> Res.string.support_feedback_saved
                        else -> Res.string.support_feedback_pending
                    },
                )
                // A polite live region lets screen readers announce each status change without
                // cutting off current speech.
                Text(
                    saveStatus,
                    modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                    color = if (state.saveFailed || state.validationFailed) {
                        MaterialTheme.colorScheme.error
                    } else {
                        MaterialTheme.colorScheme.onSurfaceVariant
                    },
                )
                // The button is disabled while saving, so a second save can't start from it until
                // the first one finishes.
                SupportAction(stringResource(Res.string.support_feedback_save), controller::save,
                    enabled = !state.saving)
            }
        }
    }
}
