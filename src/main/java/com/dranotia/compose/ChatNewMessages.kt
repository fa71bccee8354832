package com.dranotia.compose

internal class ChatNewMessages {
    var count = 0
        private set

    var sessionReset = false
        private set

    private var initialized = false
    private var seenSequence = 0L
    private var receivedSequence = 0L

    fun update(messages: List<SupportMessage>): Boolean {
        sessionReset = false
        if (messages.isEmpty()) {
            initialized = false
            seenSequence = 0
            receivedSequence = 0
            count = 0
            sessionReset = true
            return false
        }
        val latestSequence = messages.maxOf(SupportMessage::sequence)
        if (!initialized || latestSequence < receivedSequence) {
            initialized = true
            seenSequence = latestSequence
            receivedSequence = latestSequence
            sessionReset = true
            count = 0
            return false
        }
        val newSelf = messages.any { it.outgoing && it.sequence > receivedSequence }
        receivedSequence = maxOf(receivedSequence, latestSequence)
        count = messages.asSequence()
            .filter { it.id > 0 && !it.outgoing && it.sequence > seenSequence }
            .distinctBy(SupportMessage::id)
            .count()
        return newSelf
    }

    fun latestVisible(messages: List<SupportMessage>) {
        seenSequence = maxOf(seenSequence, messages.maxOfOrNull(SupportMessage::sequence) ?: 0L)
        count = 0
    }
}
