package com.dranotia.compose

fun chatDisplayedMessages(
    messages: List<SupportMessage>,
    historyCount: Int,
    historyStartSequence: Long,
    followingLatest: Boolean,
): List<SupportMessage> =
    if (followingLatest || historyStartSequence <= 0) messages.takeLast(historyCount)
    else messages.filter { it.sequence >= historyStartSequence }
