/*
 * Groups optional colours and a corner radius for notice, popup and button styling.
 */
package com.dranotia.visitor

/**
 * Every field defaults to null, so callers set only the values they need.
 */
data class PwEngagementStyle(
    val noticeBackgroundColor: Int? = null,
    val noticeTextColor: Int? = null,
    val popupBackgroundColor: Int? = null,
    val popupTitleColor: Int? = null,
    val popupTextColor: Int? = null,
    val buttonColor: Int? = null,
    val buttonTextColor: Int? = null,
    val cornerRadiusDp: Float? = null
)
