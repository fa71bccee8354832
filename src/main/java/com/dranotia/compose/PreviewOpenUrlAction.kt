package com.dranotia.compose

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.UriHandler

private class PreviewOpenUrlAction(
    private val active: Boolean,
    private val server: String?,
    private val viewModel: CustomerSupportViewModel,
    private val uriHandler: UriHandler,
    private val actionNotice: MutableState<String?>,
) : (String) -> Unit {
    override fun invoke(rawUrl: String) {
        // Behaves exactly like OpenUrlAction; a change to one is not picked up by the other.
        openUrl(active, server, viewModel, uriHandler, actionNotice, rawUrl)
    }
}
