/*
 * Packages a filter-dialog submit as a no-argument callback, holding the media library, an apply
 * callback taking a MediaFilter, and the draft, field-text and error states for
 * filterDialogSubmit.
 */
package com.rennefen.recovery.feature.results

import androidx.compose.runtime.MutableState
import com.rennefen.recovery.core.recovery.MediaFilter
import com.rennefen.recovery.core.recovery.MediaLibrary

internal class SubmitFilterAction(
    private val library: MediaLibrary,
    private val apply: (MediaFilter) -> Unit,
    private val draft: MutableState<MediaFilter>,
    private val min: MutableState<String>,
    private val max: MutableState<String>,
    private val format: MutableState<String>,
    private val width: MutableState<String>,
    private val error: MutableState<String>,
) : () -> Unit {
    /**
     * Here min and max precede format, unlike ResetFilterAction's argument order.
     */
    override fun invoke() = filterDialogSubmit(
        library,
        apply,
        draft,
        min,
        max,
        format,
        width,
        error,
    )
}
