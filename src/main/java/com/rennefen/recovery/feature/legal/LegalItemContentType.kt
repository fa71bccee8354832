/*
 * Gives each lazy-list item index a content type; an in-range index yields null.
 */
package com.rennefen.recovery.feature.legal

import com.rennefen.recovery.core.support.LegalSection

class LegalItemContentType(
    private val items: List<LegalSection>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
