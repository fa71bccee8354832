/*
 * Adapts an item-based grid span lambda to an index-based one, passing the span scope through
 * unchanged.
 */
package com.rennefen.recovery.feature.history

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

private class ItemSpanFunction(
    val span: (LazyGridItemSpanScope, Any) -> GridItemSpan,
    val items: List<Any>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int) = span(scope, items[index])
}
