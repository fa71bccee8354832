package com.dranotia.compose

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.UriHandler

private class PreviewActionRunner(
    private val active: Boolean,
    private val clipboard: ClipboardManager,
    private val viewModel: CustomerSupportViewModel,
    private val server: String?,
    private val uriHandler: UriHandler,
    private val actionNotice: MutableState<String?>,
) : (String) -> Unit {
    override fun invoke(rawUrl: String) {
        // Identical to ActionRunner: forwards rawUrl and the captured values to runAction in the
        // same parameter order.
        runAction(active, clipboard, viewModel, server, uriHandler, actionNotice, rawUrl)
    }
}
