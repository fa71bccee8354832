/*
 * Models a network outcome as one of four cases, which callers can match exhaustively with when.
 */
package com.rennefen.recovery.core.network

/** 网络操作四态结果：成功、未配置、失败及 HTTP 错误。 */
sealed interface NetworkResult<out T> {
    data class Success<T>(val value: T) : NetworkResult<T>
    /**
     * Because its type is Nothing, this single object fits any NetworkResult<T>.
     */
    data object NotConfigured : NetworkResult<Nothing>
    data class Failure(val message: String) : NetworkResult<Nothing>
    data class HttpError(val status: Int) : NetworkResult<Nothing>
}
