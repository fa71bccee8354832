package com.rennefen.recovery.feature.results

/** A pending export request. */
data class ExportRequest(
    val count: Long,
    val outside: Long = 0,
    val destination: String = "系统相册",
    val export: suspend () -> String?,
)
