/*
 * Gates an export behind a confirmation dialog that also checks membership and the free export
 * quota. Callers keep an ExportGate, usually from rememberExportGate, and call request with an
 * item count and a suspend export action. ExportGateHost reads the gate's pending request and
 * shows the dialog while one exists. The dialog takes one of three paths: load the quota while it
 * is unknown, run the export when the member may export or the free quota covers the count, or
 * send the user to membership. The gate is cleared by dismiss, by a successful export, or by the
 * user closing the dialog while no export is running.
 */
package com.rennefen.recovery.feature.results

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import com.rennefen.recovery.core.product.FreeExportState
import com.rennefen.recovery.core.product.MemberEntitlement
import com.rennefen.recovery.core.product.MembershipService
import com.rennefen.recovery.core.product.allowsExport
import com.rennefen.recovery.design.components.Caption
import com.rennefen.recovery.design.components.DialogSecondaryAction
import com.rennefen.recovery.design.components.InlineStatus
import com.rennefen.recovery.design.components.LocalExportQuota
import com.rennefen.recovery.design.components.LocalReadExportQuota
import com.rennefen.recovery.design.components.PrimaryActionButton
import com.rennefen.recovery.design.components.RecoveryDialog
import com.rennefen.recovery.design.components.RecoveryIcon
import com.rennefen.recovery.design.components.SymbolTile
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/** Holds at most one pending export request; new requests are ignored while one is pending. */
class ExportGate {
    /**
     * Compose snapshot state, so hosts reading it recompose when a request is set or cleared; only
     * request and dismiss change it.
     */
    var pending: ExportRequest? by mutableStateOf(null)
        private set

    fun request(
        count: Long,
        outside: Long = 0,
        destination: String = "系统相册",
        export: suspend () -> String?,
    ) {
        // A count of zero or less is dropped, as is any call while a request is pending; for
        // example request(0, ...) leaves pending unchanged.
        if (count <= 0 || pending != null) return
        pending = ExportRequest(count, outside, destination, export)
    }

    fun dismiss() {
        // Clearing the request makes ExportGateHost emit nothing on its next composition.
        pending = null
    }
}

@Composable
fun rememberExportGate(): ExportGate {
    // Remembered so the same gate, and its pending request, survive recomposition.
    return remember { ExportGate() }
}

@Composable
fun ExportGateHost(
    gate: ExportGate,
    membership: MembershipService,
    onMembership: (() -> Unit)?,
    onExported: (String) -> Unit
) {
    // Returns before any state is read, so the dialog exists only while a request is pending.
    val pending = gate.pending ?: return

    val state by membership.state.collectAsState()
    val quota = LocalExportQuota.current
    // With no quota provider, falls back to a remembered flow holding a new FreeExportState, so
    // collectAsState still has a source.
    val freeState by (quota?.state ?: remember { MutableStateFlow(FreeExportState()) })
        .collectAsState()
    val readQuota = LocalReadExportQuota.current
    val canExport = state.entitlement.allowsExport()
    val remaining = freeState.remaining
    // The quota counts as known when the member may export anyway, when no quota provider exists,
    // or once remaining has been loaded.
    val quotaKnown = canExport || quota == null || remaining != null
    // Example: not a member, remaining 3, count 5 gives insufficient quota; a null remaining also
    // counts as insufficient.
    val insufficientQuota = !canExport && (remaining == null || remaining < pending.count)
    // So with no provider and a null remaining, quotaKnown is true but actionable is false, which
    // leads to the membership path.
    val actionable = canExport || quotaKnown && !insufficientQuota
    val scope = rememberCoroutineScope()
    // Keyed on the request so each new request starts not submitting and with no error.
    val submitting = remember(pending) { mutableStateOf(false) }
    val exportError = remember(pending) { mutableStateOf<String?>(null) }
    val trustedExportError =
        "\u5bfc\u51fa\u672a\u80fd\u5f00\u59cb\uff0c\u8bf7\u91cd\u8bd5\u3002"
    RecoveryDialog(
        onDismiss = { if (!submitting.value) gate.dismiss() },
        title = when {
            !quotaKnown -> "\u8bfb\u53d6\u514d\u8d39\u5bfc\u51fa\u989d\u5ea6"
            actionable -> "\u786e\u8ba4\u5bfc\u51fa ${pending.count} \u9879"
            else -> "\u514d\u8d39\u6b21\u6570\u4e0d\u8db3\uff0c\u5f00\u901a\u4f1a\u5458\u7ee7\u7eed"
        },
        icon = { SymbolTile(if (actionable) RecoveryIcon.Download else RecoveryIcon.Crown) },
        actions = {
            PrimaryActionButton(
                text = when {
                    submitting.value -> "\u6b63\u5728\u51c6\u5907\u5bfc\u51fa"
                    !quotaKnown -> "\u8bfb\u53d6\u514d\u8d39\u989d\u5ea6"
                    canExport -> "\u786e\u8ba4\u5bfc\u51fa"
                    actionable -> "\u514d\u8d39\u5bfc\u51fa ${pending.count} \u9879"
                    else -> "\u5f00\u901a\u4f1a\u5458\u540e\u5bfc\u51fa"
                },
                onClick = {
                    if (!quotaKnown) {
                        // Asks the provider to load the quota; when freeState updates, the dialog
                        // recomposes into one of the other paths.
                        readQuota()
                    } else if (!actionable) {
                        // Closes the dialog before handing off to membership; when onMembership is
                        // null this branch cannot run because the button is disabled.
                        gate.dismiss()
                        onMembership?.invoke()
                    } else if (!submitting.value) {
                        // The dialog stays open until the export finishes, so a
                        // failure stays visible and can be retried; success closes
                        // the gate and hands back the returned location.
                        scope.launch {
                            submitting.value = true
                            // Clears the previous attempt's error so a retry starts clean.
                            exportError.value = null
                            try {
                                val location = pending.export()
                                gate.dismiss()
                                // A null location still closes the dialog but skips onExported.
                                location?.let(onExported)
                            } catch (caught: CancellationException) {
                                // Cancellation, such as the scope ending when the host leaves
                                // composition, is passed on rather than shown as an export error.
                                throw caught
                            } catch (caught: Exception) {
                                val raw = caught.message.orEmpty()
                                // Shows the exception message only if it contains a character in
                                // the CJK Unified Ideographs block, 0x4E00 to 0x9FFF; a null,
                                // empty or other message gets the fixed fallback text.
                                exportError.value = if (raw.any { it.code in 0x4E00..0x9FFF }) {
                                    raw
                                } else {
                                    trustedExportError
                                }
                            } finally {
                                // Runs after success too, though by then the gate is already
                                // cleared.
                                submitting.value = false
                            }
                        }
                    }
                },
                enabled = !submitting.value && (actionable || !quotaKnown || onMembership != null),
                loading = submitting.value,
                modifier = Modifier.fillMaxWidth()
            )
            DialogSecondaryAction(
                if (actionable) "\u53d6\u6d88" else "\u7ee7\u7eed\u9884\u89c8",
                gate::dismiss,
                enabled = !submitting.value
            )
        }
    ) {
        Text(
            if (actionable) {
                "\u5c06\u6309\u539f\u6587\u4ef6\u4fdd\u5b58\u5230${pending.destination}\uff0c\u4fdd\u7559\u5df2\u6709\u753b\u8d28\u3002"
            } else if (!quotaKnown) {
                "\u786e\u8ba4\u672c\u8bbe\u5907\u7684\u514d\u8d39\u989d\u5ea6\u540e\u518d\u5bfc\u51fa\u3002" +
                    "\u9996\u6b21\u8bfb\u53d6\u9700\u8981\u8054\u7f51\uff0c\u5df2\u6709\u8bb0\u5f55\u4e0d\u4f1a\u56e0\u5237\u65b0\u800c\u91cd\u7f6e\u3002"
            } else {
                "\u5df2\u9009 ${pending.count} \u9879\uff0c\u5f53\u524d\u8fd8\u53ef\u514d\u8d39\u5bfc\u51fa ${remaining ?: 0} \u9879\u3002" +
                    "\u53ef\u8fd4\u56de\u51cf\u5c11\u9009\u62e9\uff0c\u6216\u5f00\u901a\u4f1a\u5458\u7ee7\u7eed\u5bfc\u51fa\u3002"
            }
        )
        // Shown only for a free-quota export whose remaining count has been read.
        if (!canExport && remaining != null && actionable) {
            Text(
                "\u672c\u6b21\u6700\u591a\u4f7f\u7528 ${pending.count} \u9879\u514d\u8d39\u989d\u5ea6\uff0c\u4ec5\u6210\u529f\u4fdd\u5b58\u7684\u6587\u4ef6\u6263\u51cf\u3002" +
                    "\u5931\u8d25\u6216\u53d6\u6d88\u4e0d\u4f1a\u6263\u9664\uff1b\u72b6\u6001\u5f85\u6838\u5b9e\u7684\u9879\u76ee\u4f1a\u6682\u65f6\u4fdd\u7559\u989d\u5ea6\u3002"
            )
        }
        // Appears when membership is not yet confirmed but the free quota still allows the export.
        if (!canExport && actionable && state.entitlement == MemberEntitlement.Unknown) {
            Caption("\u4f1a\u5458\u72b6\u6001\u5c1a\u672a\u786e\u8ba4\uff0c\u672c\u6b21\u514d\u8d39\u5bfc\u51fa\u5c06\u4f7f\u7528\u672c\u8bbe\u5907\u989d\u5ea6\u3002")
        }
        if (!canExport) {
            // Quota errors are shown only to users who cannot export through membership.
            freeState.error?.let { InlineStatus(it, error = true) }
        }
        // Shown only when some selected items lie outside the current filter.
        if (pending.outside > 0) {
            Text(
                "\u5305\u542b\u5f53\u524d\u7b5b\u9009\u5916\u5df2\u9009\u7684 ${pending.outside} \u9879\u3002",
                fontWeight = FontWeight.Medium
            )
        }
        Caption(
            if (actionable) {
                "\u4e0d\u4fee\u6539\u6e90\u6587\u4ef6\u3002\u8bf7\u786e\u8ba4\u9884\u89c8\u4e0e\u6240\u9009\u5185\u5bb9\u7b26\u5408\u9884\u671f\u3002"
            } else {
                "\u626b\u63cf\u7ed3\u679c\u548c\u5df2\u9009\u5185\u5bb9\u4f1a\u4fdd\u7559\uff0c\u8fd4\u56de\u540e\u53ef\u7ee7\u7eed\u5bfc\u51fa\u3002"
            }
        )
        // Holds the last failed attempt's message until the next attempt clears it or a new
        // request resets it.
        exportError.value?.let { InlineStatus(it, error = true) }
    }
}
