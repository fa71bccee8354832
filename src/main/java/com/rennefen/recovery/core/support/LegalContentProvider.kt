/*
 * Supplies legal content by type, wrapped in a ContentState rather than returned directly.
 */
package com.rennefen.recovery.core.support

interface LegalContentProvider {
    fun content(type: LegalType): ContentState<LegalContent>
}
