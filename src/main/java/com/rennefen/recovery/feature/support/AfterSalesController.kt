/*
 * Keeps an after-sales form in a StateFlow and sends it through the injected submit function. edit
 * swaps field values unless a send is running or the text is too long. submit checks the type,
 * then the description, sets Sending and launches the send in the given scope. The result is Sent
 * with a cleared form, SendFailed with the fields kept, or Editing if the job is cancelled.
 */
package com.rennefen.recovery.feature.support

import com.rennefen.recovery.core.support.AfterSalesType
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class AfterSalesController(
    private val scope: CoroutineScope,
    private val submit: suspend (AfterSalesType, String, String) -> Unit,
) {
    private val mutableState = MutableStateFlow(AfterSalesState())
    val state: StateFlow<AfterSalesState> = mutableState.asStateFlow()

    /**
     * Omitted arguments keep their current values, and any accepted edit resets the status to
     * Editing, even after Sent or a failure.
     */
    fun edit(type: AfterSalesType? = state.value.type, description: String = state.value.description, contact: String = state.value.contact) {
        // Over-long input is dropped whole, so a 281-character description leaves the state
        // unchanged.
        if (state.value.status == AfterSalesStatus.Sending || description.length > DESCRIPTION_LIMIT || contact.length > CONTACT_LIMIT) return
        mutableState.value = AfterSalesState(type, description, contact)
    }

    fun submit() {
        val snapshot = state.value
        // Sent blocks resubmission until an edit moves the status back to Editing.
        if (snapshot.status == AfterSalesStatus.Sending || snapshot.status == AfterSalesStatus.Sent) return
        val type = snapshot.type
        if (type == null) {
            mutableState.value = snapshot.copy(status = AfterSalesStatus.MissingType)
            return
        }
        if (snapshot.description.isBlank()) {
            mutableState.value = snapshot.copy(status = AfterSalesStatus.MissingDescription)
            return
        }
        mutableState.value = snapshot.copy(status = AfterSalesStatus.Sending)
        scope.launch {
            try {
                submit(type, snapshot.description, snapshot.contact)
                mutableState.value = AfterSalesState(status = AfterSalesStatus.Sent)
            } catch (error: CancellationException) {
                mutableState.value = snapshot.copy(status = AfterSalesStatus.Editing)
                // Rethrown so that cancellation still stops the coroutine.
                throw error
            } catch (_: Exception) {
                mutableState.value = snapshot.copy(status = AfterSalesStatus.SendFailed)
            }
        }
    }

    companion object {
        const val DESCRIPTION_LIMIT = 280
        const val CONTACT_LIMIT = 80
    }
}
