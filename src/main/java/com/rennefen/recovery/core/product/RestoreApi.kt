package com.rennefen.recovery.core.product

import com.rennefen.recovery.core.network.NetworkClient
import com.rennefen.recovery.core.network.NetworkResult
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject

/**
 * Calls the product backend at the configured base URL. Every call is a form POST; the answer is
 * an envelope `{code, message, data}` where code "0" (or "200") means success and data is the
 * object handed back. Nothing is sent without network consent, and an answer that arrives after
 * consent was withdrawn is dropped.
 */
class RestoreApi(
    private val network: NetworkClient,
    val configuration: RestoreConfiguration,
    private val authorized: () -> Boolean,
    private val withdrawalRevision: () -> Int,
) {
    /** Throws unless network consent currently holds. */
    fun checkAuthorization() {
        check(authorized()) { "请先同意隐私政策后再使用联网服务" }
    }

    /**
     * Posts [fields] (null values are left out) to [path]. With [emptyDataAllowed] an answer
     * without data gives an empty object; otherwise it is an error.
     */
    suspend fun call(
        path: String,
        fields: Map<String, String?> = emptyMap(),
        emptyDataAllowed: Boolean = false,
    ): JsonObject {
        checkAuthorization()
        val revision = withdrawalRevision()
        val form = buildMap {
            configuration.appId.takeIf(String::isNotBlank)?.let { put("appId", it) }
            fields.forEach { (name, value) -> if (value != null) put(name, value) }
        }
        val result = network.postFormJson(path, form)
        // Consent withdrawn while the request ran: the answer must not be used.
        check(authorized() && withdrawalRevision() == revision) { "隐私授权已变更，请重新同意后再试" }
        val body = when (result) {
            is NetworkResult.Success -> result.value
            NetworkResult.NotConfigured -> throw IllegalStateException("服务地址尚未配置")
            is NetworkResult.Failure -> throw IllegalStateException(result.message)
            is NetworkResult.HttpError -> throw IllegalStateException("服务暂时不可用（${result.status}），请稍后重试")
        }
        val envelope = body as? JsonObject ?: throw IllegalStateException("服务返回格式异常")
        val code = envelope.string("code") ?: throw IllegalStateException("服务返回格式异常")
        if (code != "0" && code != "200") {
            throw IllegalStateException(
                (envelope.string("message") ?: envelope.string("msg"))?.takeIf(String::isNotBlank)
                    ?: "服务处理未完成（$code），请稍后重试"
            )
        }
        return when (val data = envelope["data"]) {
            is JsonObject -> data
            null, JsonNull -> if (emptyDataAllowed) JsonObject(emptyMap())
                else throw IllegalStateException("服务返回数据为空，请稍后重试")
            else -> throw IllegalStateException("服务返回格式异常")
        }
    }
}
