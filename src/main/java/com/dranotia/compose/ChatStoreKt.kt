/*
 * Turns support-chat JSON from the server into SupportMessage and SupportPayload values, and maps
 * server error texts and HTTP statuses to short Chinese messages for the user.
 * parseSupportMessages hands each array element to parseSupportMessage, which passes the payload
 * field through supportPayloadElement to parseSupportPayload; elements that fail to parse become
 * null and are dropped. supportHttpStatus pulls a status code out of an error text, and that code
 * feeds supportDeliveryUnknown and the voice error mappers. In every mapper the first matching
 * branch wins, so branch order decides the result.
 */
package com.dranotia.compose

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

internal const val SUPPORT_VOICE_MAX_BASE64_BYTES = 2_796_206
internal const val SUPPORT_VOICE_OUTBOX_MAX_COUNT = 5
internal const val SUPPORT_VOICE_OUTBOX_MAX_BASE64_BYTES = 10 * 1024 * 1024

/**
 * Counts UTF-8 bytes rather than characters, so 30 CJK characters (3 bytes each, 90 bytes) are too
 * long while 64 ASCII characters are not.
 */
fun supportRequestIdTooLong(id: String): Boolean =
    id.encodeToByteArray().size > 64

/**
 * The payload may come as a nested object or as a string that holds JSON, and both reach
 * parseSupportPayload as text. A JSON null has null content and yields null, as do arrays and
 * absent fields.
 */
private fun supportPayloadElement(element: JsonElement?): SupportPayload? =
    when (element) {
        is JsonObject -> parseSupportPayload(element.toString())
        is JsonPrimitive -> parseSupportPayload(element.contentOrNull)
        else -> null
    }

fun parseSupportMessages(json: String): List<SupportMessage> {
    // jsonArray throws when the top level is not an array, and nothing here catches it, so the
    // caller gets the exception.
    val list = Json.parseToJsonElement(json).jsonArray
    val raw = list.mapNotNull { el -> parseSupportMessage(el.toString()) }
    // parseSupportMessage turns a missing or non-numeric id or msg_seq into 0, so those messages
    // are counted here.
    val invalid = raw.count { it.id <= 0 || it.sequence <= 0 }
    if (invalid > 0) {
        println("DranoTia: dropped $invalid message(s) with non-positive id/msg_seq")
    }
    // distinctBy keeps the first message for each id in input order, and the stable sort keeps
    // equal sequences in that order. For example, ids [3, 3, 5] with sequences [2, 1, 1] become id
    // 3 (seq 2) and id 5 (seq 1), which sort to [5, 3].
    return raw
        .filter { it.id > 0 && it.sequence > 0 }
        .distinctBy { it.id }
        .sortedBy { it.sequence }
}

fun parseSupportMessage(json: String): SupportMessage? =
    try {
        val obj = Json.parseToJsonElement(json).jsonObject
        // Missing fields fall back to defaults: id and sequence 0, content and source empty, type
        // "text". If a field is an object or array, jsonPrimitive throws and the whole message
        // becomes null.
        SupportMessage(
            id = obj["id"]?.jsonPrimitive?.longOrNull ?: 0L,
            sequence = obj["msg_seq"]?.jsonPrimitive?.longOrNull ?: 0L,
            content = obj["content"]?.jsonPrimitive?.contentOrNull.orEmpty(),
            outgoing = obj["direction"]?.jsonPrimitive?.contentOrNull == "inbound",
            source = obj["source"]?.jsonPrimitive?.contentOrNull.orEmpty(),
            type = obj["msg_type"]?.jsonPrimitive?.contentOrNull ?: "text",
            clientMessageId = obj["client_message_id"]?.jsonPrimitive?.contentOrNull,
            payload = supportPayloadElement(obj["payload"]),
        )
    } catch (_: Throwable) {
        null
    }

fun parseSupportPayload(raw: String?): SupportPayload? {
    // Null or blank input returns null without parsing.
    if (raw.isNullOrBlank()) return null
    return try {
        val obj = Json.parseToJsonElement(raw).jsonObject
        // If action is absent or not an object, actionType and actionUrl end up empty.
        val action = obj["action"] as? JsonObject
        SupportPayload(
            layout = obj["layout"].textField().ifBlank { "card" },
            title = obj["title"].textField(),
            imageUrl = obj["image_url"].textField(),
            background = obj["background"].textField(),
            buttonText = obj["button_text"].textField(),
            actionType = (action?.get("type") as? JsonPrimitive)?.contentOrNull.orEmpty(),
            actionUrl = (action?.get("url") as? JsonPrimitive)?.contentOrNull.orEmpty(),
            expireTs = (obj["expire_ts"] as? JsonPrimitive)?.contentOrNull?.toLongOrNull() ?: 0L,
        )
    } catch (_: Throwable) {
        null
    }
}

/**
 * Any non-primitive value or JSON null gives an empty string.
 */
private fun kotlinx.serialization.json.JsonElement?.textField(): String =
    (this as? JsonPrimitive)?.contentOrNull.orEmpty()

internal fun friendlySupportError(message: String): String =
    when {
        message.contains("站点密钥错误") -> "客服接入配置有误，请通过意见反馈联系我们"
        listOf("创建会话失败", "注册失败", "签发凭证失败", "会话不可用").any { message.contains(it) } ->
            "客服服务暂时异常，请稍后重试"
        message.contains("服务器未确认") -> "服务器暂未确认消息，请稍后重试"
        else -> "客服连接暂时不可用，请稍后重试"
    }

internal fun friendlyImageUploadError(message: String): String =
    when {
        message.contains("10 MB") || message.contains("请求体过大") -> "图片过大，请选择较小的图片"
        message.contains("图片格式") || message.contains("图片无效") -> "图片格式无效，请重新选择"
        message.contains("频繁") -> "图片上传较频繁，请稍后重试"
        message.contains("繁忙") -> "图片处理繁忙，请稍后重试或重新选择"
        message.contains("404") -> "客服图片功能暂未开放，请稍后再试"
        else -> "图片上传失败，请重试"
    }

internal fun friendlySendError(message: String): String =
    when {
        message.contains("频繁") || message.contains("429") -> "发送过于频繁，请稍后重新发送"
        message.contains("内容非法") || message.contains("过长") -> "消息内容不符合要求，请修改后重新发送"
        message.contains("请先上传") -> "图片凭证已失效，请移除后重新选择图片"
        message.contains("不支持") -> "此消息类型暂不支持，请修改后重新发送"
        else -> "发送未确认，可能已送达；可重试确认"
    }

/**
 * Matches "HTTP", whitespace and three digits, ignoring case. "http 503 busy" gives 503, and no
 * match gives 0.
 */
fun supportHttpStatus(message: String): Int =
    Regex("(?i)\\bHTTP\\s+(\\d{3})\\b").find(message)?.groupValues?.get(1)?.toIntOrNull() ?: 0

/**
 * The status decides before the text does: 408 or any status from 500 up means unknown, and other
 * 4xx mean not delivered. Only status 0 and codes below 400 reach the text markers, and text with
 * no marker counts as unknown.
 */
fun supportDeliveryUnknown(status: Int, message: String): Boolean =
    when {
        status == 408 || status >= 500 -> true
        status in 400..499 && status != 408 -> false
        listOf("不支持", "请先连接", "Please connect first", "请先上传", "超过", "过长", "无效", "不符合")
            .any { message.contains(it) } -> false
        else -> true
    }

internal fun friendlyVoiceUploadError(message: String, status: Int): String =
    when {
        // Status checks come between text checks, so a 401 wins even when the text mentions size.
        status == 404 || status == 405 -> "当前暂不支持语音，录音已保留"
        status == 401 || message.contains("凭证") -> "客服会话已失效，语音尚未发送；请重新连接后重试"
        status == 413 || message.contains("2 MB") || message.contains("请求体过大") ->
            "语音过大，尚未发送；请移除后重新录制"
        status == 415 || listOf("格式", "无效", "时长", "AAC", "M4A").any { message.contains(it) } ->
            "语音格式或时长无效，尚未发送；请重新录制"
        status == 429 || message.contains("频繁") -> "语音上传较频繁，尚未发送；请稍后重试"
        status == 403 -> "语音上传被拒绝，尚未发送；请联系应用客服"
        else -> "语音上传失败，尚未发送；请重试"
    }

internal fun friendlyVoiceSendError(message: String, status: Int): String =
    when {
        status == 408 || status >= 500 -> "语音发送未确认，可重试确认"
        status == 404 || status == 405 || message.contains("不支持的消息类型") -> "当前暂不支持语音，录音已保留"
        status == 401 -> "客服会话已失效，语音未发送；请重新连接后重试"
        message.contains("请先上传") -> "语音文件已失效，未发送；点击重试重新上传"
        status == 429 || message.contains("频繁") -> "发送过于频繁，语音未发送；请稍后重试"
        status == 409 -> "消息标识冲突，语音未发送；请联系应用客服"
        status == 403 -> "语音发送被拒绝，请联系应用客服"
        // Reached only by statuses not handled above. A 400 gives false here and shows "not sent".
        // Status 0 with unmatched text gives true and falls through to the else.
        !supportDeliveryUnknown(status, message) -> "语音未发送，请重试或重新录制"
        else -> "语音发送未确认，可重试确认"
    }
