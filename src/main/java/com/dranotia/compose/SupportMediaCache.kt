/*
 * A bounded LRU cache: load returns a cached value through peek, or else joins or starts a single
 * shared lazy fetch for the key on scope, with the semaphore capping concurrent fetches.
 * Successful results are stored while the byte total and entry count are kept within limits by
 * evicting the eldest entries. clear cancels pending fetches and empties everything.
 */
package com.dranotia.compose

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * 支持媒体的有界 LRU 缓存。
 *
 * 相同资源的请求在 [scope] 上共享一份下载或解码任务，
 * 信号量限制同时运行的加载任务数量。
 */
class SupportMediaCache<T : Any>(
    private val scope: CoroutineScope,
    private val byteLimit: Long,
    private val countLimit: Int,
    parallelLoads: Int = 2,
    private val weight: (T) -> Long,
    private val fetch: suspend (String) -> T?
) {
    // 遍历顺序即 LRU 访问顺序。
    private val entries = linkedMapOf<String, T>()
    /**
     * Concurrent loads of one key await the same Deferred here, and each task removes its own
     * mapping when it finishes.
     */
    private val inFlight = linkedMapOf<String, Deferred<T?>>()
    private val permits = Semaphore(parallelLoads)
    private var bytes = 0L

    fun peek(key: String): T? {
        val cached = entries.remove(key) ?: return null
        // 删除后再写回，访问顺序才会真正改变。
        entries[key] = cached
        return cached
    }

    suspend fun load(key: String): T? {
        peek(key)?.let { return it }
        val shared = inFlight[key] ?: scope.async(start = CoroutineStart.LAZY) {
            try {
                permits.withPermit {
                    val loaded = fetch(key) ?: return@withPermit null
                    currentCoroutineContext().ensureActive()
                    val loadedBytes = weight(loaded)
                    // A value heavier than byteLimit, or with a negative weight, is returned to
                    // the caller but never cached.
                    if (loadedBytes > byteLimit || loadedBytes < 0) return@withPermit loaded
                    // Subtracting the replaced entry's weight first keeps bytes equal to the sum
                    // of the cached weights.
                    entries.remove(key)?.let { bytes -= weight(it) }
                    entries[key] = loaded
                    bytes += loadedBytes
                    // Eviction runs from the least recently used end; with byteLimit 100, entries
                    // of 60 and 30 plus a new 50 give 140, so the 60 is dropped, leaving 80.
                    while (bytes > byteLimit || entries.size > countLimit) {
                        val eldestKey = entries.keys.first()
                        val eldestValue = entries.remove(eldestKey)!!
                        bytes -= weight(eldestValue)
                    }
                    loaded
                }
            } finally {
                // The identity check stops a task that clear already replaced from removing a
                // newer task for the same key.
                if (inFlight[key] === currentCoroutineContext()[Job]) inFlight.remove(key)
            }
        }.also {
            inFlight[key] = it
            it.start()
        }
        return shared.await()
    }

    fun clear() {
        // The values are copied first, so inFlight is not iterated while the cancellations run.
        inFlight.values.toList().forEach { it.cancel() }
        inFlight.clear()
        entries.clear()
        bytes = 0L
    }
}
