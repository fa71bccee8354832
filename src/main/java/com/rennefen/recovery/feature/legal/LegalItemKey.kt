/*
 * Builds a lazy-list item key by passing each index and its LegalSection to the supplied key
 * function.
 */
package com.rennefen.recovery.feature.legal

import com.rennefen.recovery.core.support.LegalSection

class LegalItemKey(
    private val items: List<LegalSection>,
    private val key: (Int, LegalSection) -> Any
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
