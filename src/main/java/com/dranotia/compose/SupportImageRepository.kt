/*
 * Downloads support images and keeps two bounded caches: one holds raw original bytes and one
 * holds decoded thumbnails. A thumbnail load first tries the server thumbnail URL for an image and
 * falls back to decoding the original. Full-size bitmaps are downloaded fresh by original(), while
 * nearbyOriginal() takes its bytes from the byte cache. Every download is capped at 10 MiB and
 * turns any failure into null. close() makes all public calls return null, stops work in flight
 * and releases both caches and the HTTP client.
 */
package com.dranotia.compose

import androidx.compose.ui.graphics.ImageBitmap
import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.utils.io.readAvailable
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

internal class SupportImageRepository(
    scope: CoroutineScope,
    private val server: String = "",
    private val downloader: (suspend (String) -> ByteArray?)? = null,
) {
    /**
     * A SupervisorJob that is a child of the caller's job, so cancelling the caller's scope also
     * stops this work. close() can cancel it without touching the parent.
     */
    private val job = SupervisorJob(scope.coroutineContext[Job])
    private val repositoryScope = CoroutineScope(scope.coroutineContext + job)
    /**
     * Lazy, so the client is built only on the first HTTP download. When a downloader is supplied,
     * download never reads client.value, so the client is never created.
     */
    private val client = lazy {
        HttpClient {
            install(HttpTimeout) {
                requestTimeoutMillis = 20_000
                connectTimeoutMillis = 10_000
            }
        }
    }

    /**
     * Weighed by raw byte count under a 10 MiB total and at most four entries.
     */
    private val originals = SupportMediaCache<ByteArray>(
        scope = repositoryScope,
        byteLimit = 10L * 1024 * 1024,
        countLimit = 4,
        weight = { bytes -> bytes.size.toLong() },
        fetch = { url -> download(url) },
    )
    /**
     * Weighed as four bytes per pixel. For example, a 1024×768 bitmap weighs 3,145,728 bytes, so
     * four of them reach the 12 MiB limit.
     */
    private val thumbnails = SupportMediaCache<ImageBitmap>(
        scope = repositoryScope,
        byteLimit = 12L * 1024 * 1024,
        countLimit = 24,
        parallelLoads = 1,
        weight = { bitmap -> bitmap.width.toLong() * bitmap.height * 4L },
        fetch = { originalUrl ->
            // Prefer the server-side thumbnail; fall back to decoding the original image.
            val thumbnailUrl = supportThumbnailUrl(server, originalUrl)
            val thumbnailBytes = thumbnailUrl?.let { download(it) }
            thumbnailBytes?.let { decodeSupportThumbnail(it) }
                ?: download(originalUrl)?.let { decodeSupportThumbnail(it) }
        },
    )

    /**
     * Checked by each public loader before any cache or network work.
     */
    private var closed = false

    fun peek(url: String): ImageBitmap? = if (closed) null else thumbnails.peek(url)

    suspend fun thumbnail(url: String): ImageBitmap? = if (closed) null else thumbnails.load(url)

    suspend fun encodedOriginal(url: String): ByteArray? =
        if (closed) null else originals.load(url)

    suspend fun original(url: String, maxDimension: Int = 2_048): ImageBitmap? {
        if (closed) return null
        // Runs in repositoryScope, so close() cancels the download too. The finally block cancels
        // it if the caller stops waiting, so the download does not keep running.
        val requestJob = repositoryScope.async {
            val bytes = download(url) ?: return@async null
            decodeSupportBitmap(bytes, maxDimension)
        }
        return try {
            requestJob.await()
        } finally {
            requestJob.cancel()
        }
    }

    /**
     * For pages next to the current one: the original bytes come from the bounded cache, so
     * swiping back and forth does not download them again.
     */
    suspend fun nearbyOriginal(url: String, maxDimension: Int = 2_048): ImageBitmap? {
        if (closed) return null
        // Goes through encodedOriginal, so a repeated URL reuses the cached bytes instead of
        // downloading again.
        val bytes = encodedOriginal(url) ?: return null
        return decodeSupportBitmap(bytes, maxDimension)
    }

    /**
     * The flag is set first, so later calls return null while the in-flight work and the caches
     * are torn down.
     */
    fun close() {
        if (closed) return
        closed = true
        job.cancel()
        thumbnails.clear()
        originals.clear()
        if (client.isInitialized()) client.value.close()
    }

    private suspend fun download(url: String): ByteArray? = try {
        // A supplied downloader's result counts only if it is non-empty and at most 10 MiB.
        // Otherwise the result is null, with no HTTP fallback.
        downloader?.invoke(url)?.takeIf { it.isNotEmpty() && it.size <= 10 * 1024 * 1024 }
            ?: if (downloader != null) null else HttpStatement(
                HttpRequestBuilder().apply {
                    url(url)
                    method = HttpMethod.Get
                },
                client.value,
            ).execute { response ->
                if (response.status.value !in 200..299) return@execute null
                // A missing or unparsable Content-Length counts as 0. The streaming total below
                // then enforces the limit.
                val declaredSize = response.headers[HttpHeaders.ContentLength]?.toLongOrNull() ?: 0L
                if (declaredSize > 10 * 1024 * 1024) return@execute null
                val channel = response.bodyAsChannel()
                val chunks = mutableListOf<ByteArray>()
                var total = 0
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    val read = channel.readAvailable(buffer, 0, buffer.size)
                    if (read < 0) break
                    // readAvailable returns -1 at the end of the body. A return of 0 means nothing
                    // has arrived yet.
                    if (read == 0) continue
                    total += read
                    if (total > 10 * 1024 * 1024) {
                        channel.cancel(null)
                        return@execute null
                    }
                    // The buffer is reused on every read, so each chunk needs its own copy.
                    chunks += buffer.copyOf(read)
                }
                // For example, chunks of 65,536 and 1,000 bytes give a total of 66,536, and the
                // second chunk is copied in at offset 65,536.
                val merged = ByteArray(total)
                var offset = 0
                chunks.forEach { chunk ->
                    chunk.copyInto(merged, offset)
                    offset += chunk.size
                }
                merged
            }
    } catch (error: CancellationException) {
        // This rethrows if the caller's own coroutine was cancelled. Any other cancellation
        // becomes null.
        currentCoroutineContext().ensureActive()
        null
    } catch (error: Exception) {
        // Timeouts, network errors and other failures all give null.
        null
    }
}
