package com.rennefen.recovery.feature.results

import com.rennefen.recovery.core.recovery.MediaFilter
import com.rennefen.recovery.core.recovery.MediaLibrary
import com.rennefen.recovery.core.recovery.ScanTaskId

/**
 * Keeps the feeds of the three most recently used task/filter pairs,
 * evicting the least recently used one beyond that.
 */
class ResultFeedStore(
    private val library: MediaLibrary,
) {
    private val feeds = LinkedHashMap<Pair<ScanTaskId, MediaFilter>, ResultFeed>()

    internal fun get(task: ScanTaskId, filter: MediaFilter): ResultFeed {
        val key = task to filter
        // Removing and reinserting moves the key to the end, marking it most recently used.
        val feed = feeds.remove(key) ?: ResultFeed { limit, offset ->
            library.page(task, filter, limit, offset)
        }
        feeds[key] = feed
        // The first key in insertion order is the least recently used.
        while (feeds.size > 3) feeds.remove(feeds.keys.first())
        return feed
    }
}
