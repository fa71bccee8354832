/*
 * Declares what a customer support connection offers: connect, close, refresh, read marking, and
 * text, image, voice and video messaging. Voice and video default to unsupported, with flags false
 * and upload or send throwing, so implementations override them together.
 */
package com.dranotia.compose

interface CustomerSupportClient {
    val supportsVoice: Boolean get() = false
    val supportsVideo: Boolean get() = false
    fun uploadImage(image: CustomerSupportImage, requestId: String)
    fun sendImage(content: String, clientMessageId: String)
    fun send(content: String, clientMessageId: String)
    fun uploadVoice(voice: CustomerSupportVoice, requestId: String) {
        throw UnsupportedOperationException("请升级客服语音桥接")
    }
    fun sendVoice(content: String, clientMessageId: String) {
        throw UnsupportedOperationException("请升级客服语音桥接")
    }
    fun uploadVideo(video: CustomerSupportVideo, requestId: String) {
        throw UnsupportedOperationException("请升级客服视频桥接")
    }
    fun sendVideo(content: String, clientMessageId: String) {
        throw UnsupportedOperationException("请升级客服视频桥接")
    }
    /**
     * Returns false unless an implementation handles playback.
     */
    fun playVideo(content: String, outgoing: Boolean): Boolean = false
    fun releaseVideo(video: CustomerSupportVideo) {}
    fun connect()
    fun close()
    fun markRead()
    fun refresh() {}
}
