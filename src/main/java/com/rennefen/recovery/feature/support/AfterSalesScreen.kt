/*
 * Renders an after-sales support request form whose content and status come entirely from the
 * controller's state flow. The screen holds no form state of its own: each chip tap and text
 * change calls edit, and the footer button calls submit. The collected state then decides which
 * status notice, validation message, button label and enabled flags appear. Privacy state from the
 * container gates submission alongside the support status.
 */
package com.rennefen.recovery.feature.support

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.rennefen.recovery.app.AppContainer
import com.rennefen.recovery.core.support.AfterSalesType
import com.rennefen.recovery.design.components.FlowPage
import com.rennefen.recovery.design.components.InlineStatus
import com.rennefen.recovery.design.components.NoticeTone
import com.rennefen.recovery.design.components.PrimaryActionButton
import com.rennefen.recovery.resources.Res
import com.rennefen.recovery.resources.support_after_sales
import com.rennefen.recovery.resources.support_after_sales_contact
import com.rennefen.recovery.resources.support_after_sales_contact_hint
import com.rennefen.recovery.resources.support_after_sales_description
import com.rennefen.recovery.resources.support_after_sales_description_hint
import com.rennefen.recovery.resources.support_after_sales_description_limit
import com.rennefen.recovery.resources.support_after_sales_error
import com.rennefen.recovery.resources.support_after_sales_missing_description
import com.rennefen.recovery.resources.support_after_sales_missing_type
import com.rennefen.recovery.resources.support_after_sales_sending
import com.rennefen.recovery.resources.support_after_sales_sent
import com.rennefen.recovery.resources.support_after_sales_submit
import com.rennefen.recovery.resources.support_after_sales_type
import org.jetbrains.compose.resources.stringResource

/**
 * Takes its controller and privacy state from the container; onBack and modifier are handed
 * straight to FlowPage.
 */
@Composable
fun AfterSalesScreen(container: AppContainer, onBack: () -> Unit, modifier: Modifier) {
    val controller = container.afterSales
    // collectAsState recomposes the screen whenever the controller emits a new state, so every
    // edit shows up here as fresh support values.
    val support by controller.state.collectAsState()
    val privacy by container.privacy.state.collectAsState()
    // Sending locks the chips and both text fields, switches the button label to the sending text,
    // and is passed as the button's last argument.
    val sending = support.status == AfterSalesStatus.Sending
    val focusManager = LocalFocusManager.current
    // The footer button is enabled only when privacy is accepted, not withdrawn and not busy, and
    // the request is not already Sent. For example, accepted, not withdrawn, not busy with status
    // Sent gives a disabled button, so a sent request cannot be submitted again here.
    FlowPage(
        title = stringResource(Res.string.support_after_sales),
        onBack = onBack,
        modifier = modifier,
        footer = {
            PrimaryActionButton(
                stringResource(if (sending) Res.string.support_after_sales_sending else Res.string.support_after_sales_submit),
                {
                    // Focus is cleared before submit so that no text field still holds focus once
                    // the request goes out.
                    focusManager.clearFocus()
                    controller.submit()
                },
                Modifier.fillMaxWidth(),
                privacy.accepted && !privacy.withdrawn && !privacy.busy && support.status != AfterSalesStatus.Sent,
                sending
            )
        }
    ) {
        // Only Sent and SendFailed get a banner at the top; the missing-input statuses are shown
        // beside their own fields further down.
        when (support.status) {
            AfterSalesStatus.Sent -> InlineStatus(stringResource(Res.string.support_after_sales_sent), tone = NoticeTone.Success)
            AfterSalesStatus.SendFailed -> InlineStatus(stringResource(Res.string.support_after_sales_error), error = true)
            else -> Unit
        }
        Text(stringResource(Res.string.support_after_sales_type), style = MaterialTheme.typography.titleMedium)
        Row(
            Modifier.selectableGroup(),
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Shows one chip per enum entry, in declaration order; when support.type matches no
            // entry, no chip appears selected.
            AfterSalesType.entries.forEach { type ->
                FilterChip(
                    selected = support.type == type,
                    enabled = !sending,
                    onClick = { controller.edit(type = type) },
                    label = { Text(type.label) }
                )
            }
        }
        // The polite live region lets accessibility services announce this message when it
        // appears, without interrupting current speech.
        if (support.status == AfterSalesStatus.MissingType) {
            Text(
                stringResource(Res.string.support_after_sales_missing_type),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite }
            )
        }
        // Computed once so that the error styling and the supporting text always agree.
        val invalid = support.status == AfterSalesStatus.MissingDescription
        OutlinedTextField(
            support.description,
            { controller.edit(description = it) },
            Modifier.fillMaxWidth(),
            enabled = !sending,
            label = { Text(stringResource(Res.string.support_after_sales_description)) },
            placeholder = { Text(stringResource(Res.string.support_after_sales_description_hint)) },
            isError = invalid,
            supportingText = {
                if (invalid) {
                    Text(
                        stringResource(Res.string.support_after_sales_missing_description),
                        Modifier.semantics { liveRegion = LiveRegionMode.Polite }
                    )
                } else {
                    // The counter passes the current length and DESCRIPTION_LIMIT as format
                    // arguments; a 42-character description renders with 42. This field does not
                    // cap input itself.
                    Text(stringResource(Res.string.support_after_sales_description_limit, support.description.length, AfterSalesController.DESCRIPTION_LIMIT))
                }
            },
            maxLines = 8,
            minLines = 5
        )
        // Each edit call names only the field that changed, here contact, leaving the other fields
        // to the controller.
        OutlinedTextField(
            support.contact,
            { controller.edit(contact = it) },
            Modifier.fillMaxWidth(),
            enabled = !sending,
            label = { Text(stringResource(Res.string.support_after_sales_contact)) },
            supportingText = { Text(stringResource(Res.string.support_after_sales_contact_hint)) },
            singleLine = true
        )
    }
}
