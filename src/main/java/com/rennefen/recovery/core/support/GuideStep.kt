package com.rennefen.recovery.core.support

/**
 * One numbered step of a GuideContent: a short title and the text shown under it.
 */
data class GuideStep(val title: String, val body: String)
