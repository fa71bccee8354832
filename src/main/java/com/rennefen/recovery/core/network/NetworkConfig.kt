/*
 * Holds an optional base URL that is validated once, at construction.
 */
package com.rennefen.recovery.core.network

/** 网络配置：接口基础地址，未配置时为空值。 */
data class NetworkConfig(val baseUrl: String? = null) {
    init {
        // A null value skips the checks, while a '?' or '#' throws IllegalArgumentException.
        require(baseUrl == null || (isValidWebUrl(baseUrl) && '?' !in baseUrl && '#' !in baseUrl)) {
            "接口基础地址必须是有效的 HTTP 或 HTTPS 地址，且不含查询或片段；未接入时请保留空值"
        }
    }
}
