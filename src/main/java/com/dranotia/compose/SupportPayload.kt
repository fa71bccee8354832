/*
 * An optional card-style attachment for a message, whose layout defaults to "card".
 */
package com.dranotia.compose

data class SupportPayload(
    val title: String = "",
    val imageUrl: String = "",
    val background: String = "",
    val buttonText: String = "",
    val actionType: String = "",
    val actionUrl: String = "",
    val expireTs: Long = 0L,
    val layout: String = "card"
) {
    /**
     * An expireTs of zero or less never expires; for example, expireTs 100 counts as expired at a
     * now of 100.
     */
    fun expired(nowEpochSeconds: Long): Boolean =
        expireTs > 0L && expireTs <= nowEpochSeconds
}
