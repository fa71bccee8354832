/*
 * Immutable value for one media item: type, URL, name and byte size.
 */
package com.dranotia.compose

data class MediaPayload(val type: String, val url: String, val name: String, val size: Long)
