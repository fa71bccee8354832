/*
 * Wraps runAction as a callback that takes only the raw URL, binding the activity flag, clipboard,
 * view model, server, URI handler and notice state when constructed.
 */
package com.dranotia.compose

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.UriHandler

internal class ActionRunner(
    private val active: Boolean,
    private val clipboard: ClipboardManager,
    private val viewModel: CustomerSupportViewModel,
    private val server: String?,
    private val uriHandler: UriHandler,
    private val actionNotice: MutableState<String?>,
) : (String) -> Unit {
    override fun invoke(rawUrl: String) {
        runAction(active, clipboard, viewModel, server, uriHandler, actionNotice, rawUrl)
    }
}
