/*
 * Returns NotConfigured for every LegalType, so callers must handle the missing-content state.
 */
package com.rennefen.recovery.core.support

/** 正式法律内容未配置时的安全默认实现。 */
object UnconfiguredLegalContentProvider : LegalContentProvider {
    override fun content(type: LegalType): ContentState<LegalContent> =
        ContentState.NotConfigured("正式内容尚未提供")
}
