package com.dranotia.compose

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.UriHandler

internal class OpenUrlAction(
    private val active: Boolean,
    private val server: String?,
    private val viewModel: CustomerSupportViewModel,
    private val uriHandler: UriHandler,
    private val actionNotice: MutableState<String?>,
) : (String) -> Unit {
    override fun invoke(rawUrl: String) {
        // active and server are fixed at construction; a reused instance passes those old values.
        // It serves both the message links and the image preview.
        openUrl(active, server, viewModel, uriHandler, actionNotice, rawUrl)
    }
}
