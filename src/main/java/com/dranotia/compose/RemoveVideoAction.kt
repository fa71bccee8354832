/*
 * Adapts the view model's removeVideo call to a no-argument callback.
 */
package com.dranotia.compose

internal class RemoveVideoAction(
    private val viewModel: CustomerSupportViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.removeVideo()
    }
}
