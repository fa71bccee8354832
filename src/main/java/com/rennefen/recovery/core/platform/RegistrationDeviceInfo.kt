/*
 * Device details sent with a registration, rendered as one labelled line.
 */
package com.rennefen.recovery.core.platform

data class RegistrationDeviceInfo(
    val manufacturer: String,
    val model: String,
    val system: String,
    val appVersion: String
) {
    /**
     * Each value has its line-break runs turned into spaces and is trimmed, and a blank value
     * becomes the fallback text. For example, "A", newline, "B " gives the model label followed by
     * "A B". The parts are joined by commas without spaces.
     */
    fun description(): String =
        listOf(
            "厂商" to manufacturer,
            "设备机型" to model,
            "系统版本" to system,
            "APP版本" to appVersion
        ).joinToString(",") { (label, value) ->
            label + value.replace(Regex("[\\r\\n]+"), " ").trim().ifBlank { "未提供" }
        }
}
