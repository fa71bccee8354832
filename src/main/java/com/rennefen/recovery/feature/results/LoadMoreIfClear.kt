/*
 * Requests more results only while no load error is recorded.
 */
package com.rennefen.recovery.feature.results

internal suspend fun loadMoreIfClear(
    loadError: String?,
    onLoadMore: () -> Unit,
) {
    if (loadError == null) {
        onLoadMore()
    }
}
