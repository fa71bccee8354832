/*
 * Pluggable video source: pick reports to a listener, while cancel and release default to doing
 * nothing.
 */
package com.dranotia.compose

interface CustomerSupportVideoPicker {
    fun pick(listener: CustomerSupportVideoListener)
    fun cancel(listener: CustomerSupportVideoListener) {}
    fun release(video: CustomerSupportVideo) {}
}
