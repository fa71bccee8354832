/*
 * Reports whether every matching item is selected; an empty result never counts.
 */
package com.rennefen.recovery.feature.results

import com.rennefen.recovery.core.recovery.LibraryPage

internal val LibraryPage.allMatchingSelected: Boolean
    get() = total > 0L && selected - selectedOutside >= total
