/*
 * Sends an after-sales request: it checks authorization, restores the account session, then posts
 * the user number, device id, labelled description and trimmed contact to the leave-message
 * endpoint.
 */
package com.rennefen.recovery.core.support

import com.rennefen.recovery.core.product.AccountService
import com.rennefen.recovery.core.product.RestoreAccountService
import com.rennefen.recovery.core.product.RestoreApi

suspend fun RestoreApi.submitAfterSalesRequest(
    account: AccountService,
    type: AfterSalesType,
    description: String,
    contact: String,
) {
    checkAuthorization()
    account.restoreSession()
    // Account services other than RestoreAccountService send an empty device id instead of
    // failing.
    val deviceId = (account as? RestoreAccountService)?.deviceId().orEmpty()
    // The profile user number comes first, then the registered number; if both are null, an empty
    // string is sent.
    val userNo = account.state.value.let { it.profile?.userNo ?: it.registeredUserNo }
    // The request type is prepended to the message body as a bracketed label.
    call(
        "common/leaveMessage",
        mapOf(
            "userNo" to userNo.orEmpty(),
            "deviceId" to deviceId,
            "questionType" to "0",
            "content" to "【${type.label}】\n${description.trim()}",
            "phone" to contact.trim(),
        ),
        true,
    )
}
