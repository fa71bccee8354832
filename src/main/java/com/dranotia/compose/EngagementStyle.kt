package com.dranotia.compose

import androidx.compose.ui.graphics.Color

/**
 * Colours and corner radius of the engagement notice and popup; every field defaults to null, so
 * the chat appearance fills in whatever is not set.
 */
data class EngagementStyle(
    val noticeBackgroundColor: Color? = null,
    val noticeTextColor: Color? = null,
    val popupBackgroundColor: Color? = null,
    val popupTitleColor: Color? = null,
    val popupTextColor: Color? = null,
    val buttonColor: Color? = null,
    val buttonTextColor: Color? = null,
    val cornerRadiusDp: Float? = null,
)
