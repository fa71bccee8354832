package com.rennefen.recovery.feature.results

import com.rennefen.recovery.core.recovery.LibraryItem
import com.rennefen.recovery.core.recovery.LibraryPage

/**
 * UI-facing snapshot of the loaded items and latest page, with flags for whether
 * more can be loaded and whether a load is in flight.
 */
internal data class ResultFeedState(
    val items: List<LibraryItem> = emptyList(),
    val page: LibraryPage? = null,
    val more: Boolean = false,
    val loading: Boolean = false,
)
