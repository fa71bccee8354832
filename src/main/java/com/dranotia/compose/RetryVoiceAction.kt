/*
 * Retries one pending voice message by its client message id through the view model.
 */
package com.dranotia.compose

internal class RetryVoiceAction(
    private val viewModel: CustomerSupportViewModel,
    private val pending: SupportPendingVoice,
) : () -> Unit {
    override fun invoke() {
        viewModel.retryVoice(pending.clientMessageId)
    }
}
