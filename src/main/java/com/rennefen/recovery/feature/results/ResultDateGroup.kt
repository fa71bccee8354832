package com.rennefen.recovery.feature.results

import com.rennefen.recovery.core.recovery.LibraryItem

/** A labelled group of library items identified by [key]. */
internal data class ResultDateGroup(
    val key: String,
    val label: String,
    val items: List<LibraryItem>,
)
