/*
 * Packages a filter-dialog reset as a no-argument callback, holding the initial filter plus the
 * draft, field-text and error states for filterDialogReset.
 */
package com.rennefen.recovery.feature.results

import androidx.compose.runtime.MutableState
import com.rennefen.recovery.core.recovery.MediaFilter

internal class ResetFilterAction(
    private val initial: MediaFilter,
    private val draft: MutableState<MediaFilter>,
    private val format: MutableState<String>,
    private val min: MutableState<String>,
    private val max: MutableState<String>,
    private val width: MutableState<String>,
    private val error: MutableState<String>,
) : () -> Unit {
    /**
     * Each call passes the same held state objects, so repeated resets act on one dialog.
     */
    override fun invoke() = filterDialogReset(initial, draft, format, min, max, width, error)
}
