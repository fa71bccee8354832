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

class NetworkClient(
    private val config: NetworkConfig,
    private val factory: () -> HttpClient,
) {
    private var client: HttpClient? = null
    private var closed: Boolean = false

    suspend fun getJson(relativePath: String): NetworkResult<JsonElement> {
        check(!closed) { "NetworkClient 已关闭" }
        val baseUrl: String = config.baseUrl ?: return NetworkResult.NotConfigured
        require(relativePath.isNotBlank() && !relativePath.startsWith('/') &&
                !relativePath.contains(':') && relativePath.split('/').none { it == ".." }) { "请使用相对接口路径" }
        return try {
            val activeClient: HttpClient = client ?: factory().also { client = it }
            val response = activeClient.get("${baseUrl.trimEnd('/')}/$relativePath")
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

    suspend fun postFormJson(relativePath: String, fields: Map<String, String>): NetworkResult<JsonElement> {
        check(!closed) { "NetworkClient 已关闭" }
        val baseUrl: String = config.baseUrl ?: return NetworkResult.NotConfigured
        require(relativePath.isNotBlank() && !relativePath.startsWith('/') &&
                !relativePath.contains(':') && relativePath.split('/').none { it == ".." })
        return try {
            val activeClient: HttpClient = client ?: factory().also { client = it }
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
        if (closed) return
        closed = true
        client?.coroutineContext?.cancel()
        client?.close()
        client = null
    }

    fun reset() {
        client?.coroutineContext?.cancel()
        client?.close()
        client = null
    }
}
