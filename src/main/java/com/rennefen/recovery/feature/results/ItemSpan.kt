/*
 * Adapts an item-based span function so the grid can call it by index.
 */
package com.rennefen.recovery.feature.results

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

internal class ItemSpan(
    private val span: (LazyGridItemSpanScope, Any?) -> GridItemSpan,
    private val items: List<Any?>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * Out-of-range indexes throw; there is no default span.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = span(scope, items[index])
}
