/*
 * A singleton draft repository whose load never touches storage and whose every save fails.
 */
package com.rennefen.recovery.core.support

/** 草稿存储尚未接入：读取返回空草稿，保存时直接抛出异常。 */
object UnavailableFeedbackDraftRepository : FeedbackDraftRepository {
    override suspend fun load(): FeedbackDraft = FeedbackDraft()
    override suspend fun save(draft: FeedbackDraft): Unit =
        throw IllegalStateException("本地草稿存储尚未接入")
}
