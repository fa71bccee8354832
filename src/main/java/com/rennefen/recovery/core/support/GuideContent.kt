/*
 * Holds one guide: its kind, title, introduction and ordered steps.
 */
package com.rennefen.recovery.core.support

data class GuideContent(val kind: GuideKind, val title: String, val introduction: String, val steps: List<GuideStep>)
