/*
 * Sends GET and form POST requests to paths relative to a configured base URL through one lazily
 * built HttpClient, and turns every outcome into a NetworkResult. Both request methods check state
 * and path first, then create the client through engineFactory on first use and cache it in a
 * shared field. close tears the client down and blocks all later requests, while reset only drops
 * it so the next request builds a fresh one. createHttpClient builds a client whose engine closes
 * when the client's job completes, and isValidWebUrl accepts only http or https URLs with a host
 * and a valid port.
 */
package com.rennefen.recovery.core.network

import io.ktor.client.HttpClient
import io.ktor.client.request.forms.FormDataContent
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.Parameters
import io.ktor.http.isSuccess
import io.ktor.util.reflect.TypeInfo
import kotlin.coroutines.cancellation.CancellationException
import kotlin.reflect.typeOf
import kotlinx.coroutines.cancel
import kotlinx.serialization.json.JsonElement
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.http.URLProtocol
import io.ktor.http.Url
import io.ktor.serialization.kotlinx.json.json
import kotlinx.coroutines.Job
import kotlinx.serialization.json.Json

class NetworkClient(
    private val config: NetworkConfig,
    private val engineFactory: () -> HttpClient,
) {
    /**
     * Null until the first request, and null again after close or reset, so the next request calls
     * engineFactory.
     */
    private var client: HttpClient? = null
    /**
     * Once true, both request methods fail their check with IllegalStateException; reset does not
     * clear it.
     */
    private var closed: Boolean = false

    suspend fun getJson(relativePath: String): NetworkResult<JsonElement> {
        check(!closed) { "NetworkClient 已关闭" }
        // A missing base URL returns NotConfigured before the path is checked.
        val baseUrl: String = config.baseUrl ?: return NetworkResult.NotConfigured
        // Rejects blank or absolute paths, any colon, and any ".." segment. For example, "users/1"
        // passes but "a/../b" throws IllegalArgumentException, which is outside the try and so
        // propagates.
        require(relativePath.isNotBlank() && !relativePath.startsWith('/') &&
                !relativePath.contains(':') && relativePath.split('/').none { it == ".." }) { "请使用相对接口路径" }
        return try {
            val activeClient: HttpClient = client ?: engineFactory().also { client = it }
            val response = activeClient.get("${baseUrl.trimEnd('/')}/$relativePath")
            if (response.status.isSuccess()) {
                // A null or unreadable body throws here, and the generic catch turns that into
                // Failure.
                val body = response.call.bodyNullable(TypeInfo(JsonElement::class, typeOf<JsonElement>()))
                    as JsonElement
                NetworkResult.Success(body)
            } else {
                // A status outside 2xx keeps its code; for example, 404 gives HttpError(404).
                NetworkResult.HttpError(response.status.value)
            }
        } catch (error: CancellationException) {
            // Cancellation is rethrown so it does not become a Failure result.
            throw error
        } catch (_: Exception) {
            NetworkResult.Failure("请求未完成，请检查连接后重试")
        }
    }

    /**
     * Follows the same steps as getJson but posts the fields as a URL-encoded form body.
     */
    suspend fun postFormJson(relativePath: String, fields: Map<String, String>): NetworkResult<JsonElement> {
        check(!closed) { "NetworkClient 已关闭" }
        val baseUrl: String = config.baseUrl ?: return NetworkResult.NotConfigured
        require(relativePath.isNotBlank() && !relativePath.startsWith('/') &&
                !relativePath.contains(':') && relativePath.split('/').none { it == ".." })
        return try {
            val activeClient: HttpClient = client ?: engineFactory().also { client = it }
            val response = activeClient.post("${baseUrl.trimEnd('/')}/$relativePath") {
                setBody(FormDataContent(Parameters.build {
                    fields.forEach { (name, value) -> append(name, value) }
                }))
            }
            if (response.status.isSuccess()) {
                val body = response.call.bodyNullable(TypeInfo(JsonElement::class, typeOf<JsonElement>()))
                    as JsonElement
                NetworkResult.Success(body)
            } else {
                NetworkResult.HttpError(response.status.value)
            }
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            NetworkResult.Failure("请求未完成，请检查连接后重试")
        }
    }

    fun close() {
        // Repeated calls do nothing.
        if (closed) return
        closed = true
        // Cancelling the client's job stops requests still in flight.
        client?.coroutineContext?.cancel()
        client?.close()
        client = null
    }

    /**
     * Unlike close, this leaves the object usable.
     */
    fun reset() {
        client?.coroutineContext?.cancel()
        client?.close()
        client = null
    }
}

/** 根据平台引擎创建统一 HttpClient，并安装 JSON 内容协商与请求超时；客户端结束时关闭引擎。 */
fun createHttpClient(engine: HttpClientEngine): HttpClient = try {
    HttpClient(engine) {
        // Unknown JSON keys are skipped, not treated as errors.
        install(ContentNegotiation) { json(Json { ignoreUnknownKeys = true }) }
        install(HttpTimeout) {
            requestTimeoutMillis = 30_000
            connectTimeoutMillis = 15_000
        }
    }.also { client ->
        checkNotNull(client.coroutineContext[Job]).invokeOnCompletion { engine.close() }
    }
} catch (throwable: Throwable) {
    // Closes the engine when building the client fails, then rethrows.
    engine.close()
    throw throwable
}

internal fun isValidWebUrl(value: String): Boolean {
    if (!value.startsWith("http://", ignoreCase = true) && !value.startsWith("https://", ignoreCase = true)) return false
    if (value.any { it.isWhitespace() || it.code < 0x20 || it.code == 0x7F } || value.contains('\\')) return false
    val authority = value.substringAfter("://").substringBefore('/').substringBefore('?').substringBefore('#')
    if (authority.isEmpty()) return false
    val hostPort = authority.substringAfterLast('@')
    val port = when {
        // Bracketed IPv6 hosts: "[::1]:443" gives port "443", and "[::1]" gives null.
        hostPort.startsWith('[') -> {
            val end = hostPort.indexOf(']')
            if (end < 0) return false
            val suffix = hostPort.substring(end + 1)
            if (suffix.isNotEmpty() && !suffix.startsWith(':')) return false
            suffix.drop(1).takeIf { suffix.isNotEmpty() }
        }
        // Unbracketed hosts with more than one colon are rejected.
        hostPort.count { it == ':' } > 1 -> return false
        hostPort.contains(':') -> hostPort.substringAfter(':')
        else -> null
    }
    if (port != null) {
        // Only digits are allowed, so "+80" fails, and values too big for Int fail toIntOrNull.
        if (port.isEmpty() || port.any { it !in '0'..'9' }) return false
        val number = port.toIntOrNull() ?: return false
        if (number !in 1..65535) return false
    }
    // Ktor's parser makes the final decision, and any exception it throws counts as false.
    return runCatching {
        val url = Url(value)
        (url.protocol == URLProtocol.HTTP || url.protocol == URLProtocol.HTTPS) &&
            url.host.isNotBlank() && url.port in 1..65535
    }.getOrDefault(false)
}
