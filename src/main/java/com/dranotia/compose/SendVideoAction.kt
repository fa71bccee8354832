/*
 * Adapts the view model's sendVideo call to a no-argument callback.
 */
package com.dranotia.compose

internal class SendVideoAction(
    private val viewModel: CustomerSupportViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.sendVideo()
    }
}
