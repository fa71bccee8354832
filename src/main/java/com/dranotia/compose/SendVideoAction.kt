package com.dranotia.compose

/**
 * Callback that forwards to sendVideo; its only state is the view model.
 */
private class SendVideoAction(
    private val viewModel: CustomerSupportViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.sendVideo()
    }
}
