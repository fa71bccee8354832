package com.dranotia.compose

data class ChatViewport(
    val scrolling: Boolean,
    val index: Int,
    val offset: Int,
    val latestVisible: Boolean,
    val resumed: Boolean,
    val revision: Int = 0,
) {
    val atLatest: Boolean
        get() = index == 0 && offset == 0
}
