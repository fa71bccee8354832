package com.dranotia.compose

import android.content.ActivityNotFoundException
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.UriHandler
import java.util.Locale

private data class OpenPopupActionHandler(
    private val active: Boolean,
    private val viewModel: CustomerSupportViewModel,
    private val actionNotice: MutableState<String>,
    private val server: String,
    private val uriHandler: UriHandler
) : (SupportPayload) -> Unit {
    override fun invoke(payload: SupportPayload) {
        if (!active) return
        // Lowercased with Locale.US so matching ignores the device locale; a null action becomes
        // empty. The URL checks are not lowercased.
        val action = payload.action.orEmpty().lowercase(Locale.US)
        // Branches are checked in order and the first match wins, so a URL containing "battery",
        // "admin" or "amc" never reaches openUri.
        when {
            action.contains("always_on") ||
                action.contains("battery") ||
                payload.url.orEmpty().contains("always-on") ||
                payload.url.orEmpty().contains("battery") -> {
                viewModel.markAlwaysOn()
                actionNotice.value = payload.message.ifBlank { "Turn on Always-on for the most reliable background updates." }
            }
            action.contains("agent_login") || action.contains("agent_access") ||
                payload.url.orEmpty().contains("agent-dashboard") ||
                payload.url.orEmpty().contains("admin") -> {
                actionNotice.value = payload.message.ifBlank { "Ask your support admin to confirm this device has agent access." }
            }
            action.contains("amc") || action.contains("payment") ||
                payload.url.orEmpty().contains("amc") -> {
                actionNotice.value = payload.message.ifBlank { "This action needs AMC/payment access. Please contact support." }
            }
            payload.url.isNullOrBlank().not() -> {
                // A bad or unhandled link falls back to a notice instead of throwing. A non-blank
                // server message is shown in place of the default.
                try {
                    uriHandler.openUri(resolvePopupUrl(server, payload.url.orEmpty()))
                } catch (ignored: ActivityNotFoundException) {
                    actionNotice.value = payload.message.ifBlank { "This link cannot open on this device." }
                } catch (ignored: IllegalArgumentException) {
                    actionNotice.value = payload.message.ifBlank { "This link cannot open on this device." }
                }
            }
            payload.message.isNotBlank() -> actionNotice.value = payload.message
        }
    }
}
