/*
 * Keeps a paged result list in a StateFlow, loading pages through `load` by a snapshot bound
 * (`upper`) and an offset. A mutex serializes refresh, paging and selection changes so that
 * `nextOffset` and the published state change together. Refresh reloads the first page and then
 * either patches the loaded items in place or refetches as many items as were shown before.
 * Selection operations persist first, update items right away, then refresh while still holding
 * the lock.
 */
package com.rennefen.recovery.feature.results

import com.rennefen.recovery.core.recovery.LibraryPage
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.math.max

internal class ResultFeed(
    private val load: suspend (upper: Long?, offset: Int) -> LibraryPage,
) {
    private val mutex = Mutex()
    private val mutable = MutableStateFlow(ResultFeedState())
    /**
     * Offset of the next item that loadMore requests; refresh sets it to the deduplicated item
     * count and each loaded page advances it by its size.
     */
    private var nextOffset = 0
    val state: StateFlow<ResultFeedState> = mutable.asStateFlow()

    suspend fun refresh() = mutex.withLock { refreshLocked() }

    /**
     * Must run with the mutex held; the locked callers call it directly because a kotlinx Mutex is
     * not reentrant.
     */
    private suspend fun refreshLocked() {
        val old = mutable.value
        mutable.value = old.copy(loading = true)
        try {
            val head = load(null, 0)
            val oldPage = old.page
            // Same snapshot with the same leading items: update the loaded items in place.
            val similar = oldPage != null &&
                oldPage.upper == head.upper &&
                oldPage.total == head.total &&
                old.items.take(head.items.size).map { it.id } == head.items.map { it.id }
            if (similar) {
                val latest = head.items.associateBy { it.id }
                mutable.value = old.copy(
                    items = old.items.map { latest[it.id] ?: it },
                    page = head,
                    loading = false,
                )
                return
            }
            // Reload as many items as were shown before, plus any newly added ones.
            val added = (head.total - (oldPage?.total ?: head.total)).coerceAtLeast(0)
            val limit = (old.items.size + added).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
            val items = head.items.toMutableList()
            var page = head
            var offset = head.items.size
            while (page.more && offset < limit) {
                page = load(head.upper, offset)
                // Keeps every page in the head's snapshot; an empty page that still reports more
                // would loop forever.
                if (page.upper != head.upper || (page.items.isEmpty() && page.more)) {
                    throw IllegalStateException("结果暂时无法载入，请重试")
                }
                items += page.items
                offset += page.items.size
            }
            val next = items.take(max(head.items.size, limit)).distinctBy { it.id }
            nextOffset = next.size
            // more stays true when take or distinctBy dropped items, since offset then exceeds
            // next.size.
            mutable.value = ResultFeedState(next, head, page.more || offset > next.size)
        } finally {
            // Runs even when load throws, so loading is cleared and the exception still
            // propagates.
            mutable.value = mutable.value.copy(loading = false)
        }
    }

    suspend fun loadMore() {
        mutex.withLock {
            val old = mutable.value
            val prev = old.page
            // Nothing to page without a first page or when the last page reported no more.
            if (!old.more || prev == null) return
            mutable.value = old.copy(loading = true)
            try {
                val page = load(prev.upper, nextOffset)
                if (page.upper != prev.upper) throw IllegalStateException("结果已更新，请重新载入")
                if (page.items.isEmpty() && page.more) throw IllegalStateException("结果暂时无法继续载入，请重试")
                nextOffset += page.items.size
                mutable.value = ResultFeedState((old.items + page.items).distinctBy { it.id }, page, page.more)
            } finally {
                mutable.value = mutable.value.copy(loading = false)
            }
        }
    }

    suspend fun select(id: String, selected: Boolean, persist: suspend () -> Unit) = mutex.withLock {
        persist()
        mutable.value = mutable.value.copy(items = mutable.value.items.map { if (it.id == id) it.copy(selected = selected) else it })
        refreshLocked()
    }

    suspend fun toggleAll(selectAll: suspend (Long) -> Unit, persist: suspend () -> Unit): Unit = mutex.withLock {
        val page = mutable.value.page ?: return
        // Flips the snapshot-wide flag: calls selectAll with the bound when not everything is
        // selected, otherwise calls persist.
        val target = !page.allMatchingSelected
        if (target) selectAll(page.upper) else persist()
        mutable.value = mutable.value.copy(items = mutable.value.items.map { it.copy(selected = target) })
        refreshLocked()
    }

    suspend fun clear(persist: suspend () -> Unit) = mutex.withLock {
        persist()
        mutable.value = mutable.value.copy(items = mutable.value.items.map { it.copy(selected = false) })
        refreshLocked()
    }
}
