/*
 * Adapts the view model's cancelVideoSelection call to a no-argument callback.
 */
package com.dranotia.compose

internal class CancelVideoSelectionAction(
    private val viewModel: CustomerSupportViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.cancelVideoSelection()
    }
}
