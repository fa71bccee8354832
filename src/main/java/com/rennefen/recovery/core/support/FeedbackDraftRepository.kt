/*
 * Suspending contract to load and save a single feedback draft.
 */
package com.rennefen.recovery.core.support

public interface FeedbackDraftRepository {
    public suspend fun load(): FeedbackDraft
    public suspend fun save(draft: FeedbackDraft)
}
