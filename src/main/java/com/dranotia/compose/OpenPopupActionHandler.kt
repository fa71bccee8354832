package com.dranotia.compose

import android.content.ActivityNotFoundException
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.UriHandler
import java.util.Locale

internal data class OpenPopupActionHandler(
    private val active: Boolean,
    private val viewModel: CustomerSupportViewModel,
    private val actionNotice: MutableState<String?>,
    private val server: String,
    private val uriHandler: UriHandler
) : (SupportPayload) -> Unit {
    override fun invoke(payload: SupportPayload) {
        if (!active) return
        // Lowercased with Locale.US so matching ignores the device locale. The URL is not
        // lowercased.
        val action = payload.actionType.lowercase(Locale.US)
        val target = payload.actionUrl.trim()
        // A host that handles popup actions itself gets every action, whatever its type.
        viewModel.configurationOrNull?.onPopupAction?.let { handler ->
            handler(action, target)
            return
        }
        when {
            target.isNotBlank() && (action == "url" || action.isEmpty()) -> {
                // A bad or unhandled link falls back to a notice instead of throwing.
                try {
                    if (!openSupportUrl(server, target, viewModel.configurationOrNull) { uriHandler.openUri(it) }) {
                        actionNotice.value = "链接无法打开"
                    }
                } catch (ignored: ActivityNotFoundException) {
                    actionNotice.value = "此链接无法在本设备打开"
                } catch (ignored: IllegalArgumentException) {
                    actionNotice.value = "此链接无法在本设备打开"
                }
            }
            payload.title.isNotBlank() -> actionNotice.value = payload.title
        }
    }
}
