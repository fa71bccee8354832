package com.rennefen.recovery.feature.results

import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.listSaver
import com.rennefen.recovery.core.recovery.MediaDatePreset
import com.rennefen.recovery.core.recovery.MediaFilter
import com.rennefen.recovery.core.recovery.MediaOrder
import com.rennefen.recovery.core.recovery.ScanInterruption

/**
 * Values are stored by position, so the save list and the restore indices must stay in the same
 * order. Any missing or mistyped entry restores the default MediaFilter instead of throwing.
 */
private val mediaFilterSaver: Saver<MediaFilter, Any> = listSaver(
    save = {
        filter ->
        listOf(
            filter.order.name,
            filter.source,
            filter.format,
            filter.minBytes,
            filter.maxBytes,
            filter.includeUnknownSize,
            filter.fromDate,
            filter.toDate,
            filter.includeUnknownDate,
            filter.minWidth,
            filter.preview,
            filter.includeUnrecognized,
            filter.datePreset?.name,
        )
    },
    restore = {
        values ->
        val fallback = MediaFilter()
        runCatching {
            // Read through Number and toLong, so any boxed numeric type is accepted. A null or
            // non-number becomes null.
            val fromDateValue = (values[6] as? Number)?.toLong()
            val toDateValue = (values[7] as? Number)?.toLong()
            // An unknown preset name only drops the preset, not the whole filter.
            val datePreset = (values.getOrNull(12) as? String)
                ?.let { runCatching { MediaDatePreset.valueOf(it) }.getOrNull() }
            // MediaOrder.valueOf throws on an unknown name, and runCatching turns that into the
            // default filter. Entries 11 and 12 use getOrNull, so shorter saved lists still
            // restore, with includeUnrecognized set to false.
            MediaFilter(
                order = MediaOrder.valueOf(values[0] as String),
                source = values[1] as? String,
                format = values[2] as? String,
                minBytes = (values[3] as? Number)?.toLong(),
                maxBytes = (values[4] as? Number)?.toLong(),
                includeUnknownSize = values[5] as Boolean,
                fromDate = fromDateValue,
                toDate = toDateValue,
                includeUnknownDate = values[8] as Boolean,
                minWidth = (values[9] as? Number)?.toLong(),
                preview = values[10] as? String,
                includeUnrecognized = values.getOrNull(11) as? Boolean ?: false,
                datePreset = datePreset,
            )
        }.getOrDefault(fallback)
    },
)

/**
 * Sub-second milliseconds are dropped and minutes are not folded into hours. For example, 125000
 * gives "2:05" and 3720000 gives "62:00".
 */
private fun durationLabel(ms: Long?): String {
    if (ms == null) return "时长未知"
    val total = ms / 1000L
    return "${total / 60L}:${(total % 60L).toString().padStart(2, '0')}"
}

private fun videoEvidenceLabel(value: String?): String = when (value) {
    "VideoTrack" -> "已发现视频轨"
    "NoVideo" -> "无视频轨"
    "EncryptedVideo" -> "加密视频轨"
    else -> "容器待验证"
}

/**
 * "Running" and "CheckingAccess" share a label. Unknown values read the same as null.
 */
private fun stateLabel(value: String?): String = when (value) {
    null -> "等待检查"
    "NotAttempted" -> "尚未预览"
    "Queued" -> "等待开始"
    "CheckingAccess" -> "检查中"
    "Ready" -> "可预览"
    "Partial" -> "部分完成"
    "Completed" -> "已完成"
    "Running" -> "检查中"
    "Paused" -> "已暂停"
    "Interrupted" -> "已中断，可继续"
    "PauseRequested" -> "正在停止读取"
    "CancelRequested" -> "正在取消"
    "Cancelled" -> "已取消"
    "WaitingPermission" -> "需要重新授权"
    "Failed" -> "读取或解码失败"
    "Unsupported" -> "暂不支持"
    "BudgetLimited" -> "预算不足"
    else -> "等待检查"
}

private fun structureLabel(value: String): String = when (value) {
    "SignatureOnly" -> "仅格式候选"
    "BasicStructure" -> "基础结构通过"
    "Damaged" -> "结构异常"
    "Unsupported" -> "结构暂未支持"
    "BudgetLimited" -> "检查预算不足"
    else -> "待验证"
}

/**
 * Null yields an empty string. IO_FAILURE and PROVIDER_FAILURE share one message, and any other
 * value gets the generic text.
 */
private fun problemLabel(reason: ScanInterruption?): String = when (reason) {
    null -> ""
    ScanInterruption.PERMISSION_REVOKED -> "部分目录的读取授权已失效或受限，可以重新允许访问。"
    ScanInterruption.SOURCE_CHANGED -> "部分文件在扫描期间发生了变化，可重新扫描以更新结果。"
    ScanInterruption.IO_FAILURE, ScanInterruption.PROVIDER_FAILURE -> "部分文件暂时无法读取，可能已移动、被清理，或受到系统访问限制。"
    ScanInterruption.TIMEOUT -> "部分文件读取超时，已停止读取这些文件。"
    ScanInterruption.STORAGE_IO_FAILURE -> "部分目录尚未检查完，可以缩小范围或分批扫描。"
    ScanInterruption.DEVICE_BUSY -> "系统目录服务暂时没有响应，可以稍后重试。"
    ScanInterruption.USER_PAUSED -> "你已暂停扫描。"
    ScanInterruption.USER_CANCELLED -> "你已结束本次扫描。"
    ScanInterruption.BACKGROUND_MAX_RUNTIME -> "扫描达到系统后台时限，可以继续扫描。"
    ScanInterruption.BACKGROUND_LIMITED -> "进入后台后扫描已暂停，可以继续扫描。"
    ScanInterruption.DATABASE_FAILURE -> "保存扫描记录时遇到问题，请检查可用存储空间。"
    ScanInterruption.FOREGROUND_SERVICE_DENIED -> "系统暂时不允许开始扫描，请在前台重试。"
    else -> "部分内容暂时无法读取，可以继续查看已有结果，或稍后重试。"
}
