package com.dranotia.visitor

/** Which popup messages may be shown. */
internal object PwPopupPicker {
    /** An agent's popup whose payload has not expired. */
    fun isShowable(message: PwVisitorMessage, nowSec: Long): Boolean =
        message.msgType == "popup" &&
            message.direction == "outbound" &&
            message.id > 0 &&
            message.payload?.isExpired(nowSec) != true

    /** The newest showable popup of a sync batch that was never shown, or null. */
    fun pickFromSync(batch: List<PwVisitorMessage>, shown: Set<Long>, nowSec: Long): PwVisitorMessage? =
        batch.filter { isShowable(it, nowSec) && it.id !in shown }.maxByOrNull { it.seq }
}
