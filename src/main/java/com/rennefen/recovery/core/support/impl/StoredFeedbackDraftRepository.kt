/*
 * Stores one feedback draft as versioned JSON under a single key, with a mutex serialising loads
 * and saves and the same length limits checked on both paths.
 */
package com.rennefen.recovery.core.support.impl

import com.rennefen.recovery.core.platform.PrivateTextStore
import com.rennefen.recovery.core.support.FeedbackDraft
import com.rennefen.recovery.core.support.FeedbackDraftRepository
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class StoredFeedbackDraftRepository(private val store: PrivateTextStore) : FeedbackDraftRepository {
    private val mutex = Mutex(); private val json = Json { ignoreUnknownKeys = true }
    /**
     * No stored entry yields a default draft; bad JSON or a failed check throws.
     */
    override suspend fun load(): FeedbackDraft = mutex.withLock { store.read(KEY)?.let { json.decodeFromString<Document>(it).also { d ->
        check(d.version == 1) { "Unsupported feedback storage version" }
        check(d.draft.message.length <= 5_000 && d.draft.contact.length <= 200) { "Invalid feedback metadata" }
    }.draft } ?: FeedbackDraft() }
    /**
     * An over-limit draft throws before writing, leaving the stored entry unchanged.
     */
    override suspend fun save(draft: FeedbackDraft): Unit = mutex.withLock { require(draft.message.length <= 5_000 && draft.contact.length <= 200); store.write(KEY, json.encodeToString(Document(draft = draft))) }
    /**
     * With default Json settings, version 1 is left out on encode and filled back in on decode, so
     * saved documents pass load's version check.
     */
    @Serializable private data class Document(val version: Int = 1, val draft: FeedbackDraft)
    companion object { const val KEY = "feedback.draft.v1" }
}
