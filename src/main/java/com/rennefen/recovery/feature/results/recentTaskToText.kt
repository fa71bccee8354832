package com.rennefen.recovery.feature.results

import com.rennefen.recovery.core.recovery.MediaLibrary
import com.rennefen.recovery.core.recovery.ScanMode
import kotlinx.coroutines.CoroutineScope

private suspend fun recentTaskToText(
    // 取该模式最近一次扫描任务；没有则显示错误提示。
    library: MediaLibrary,
    mode: ScanMode,
    taskText: androidx.compose.runtime.MutableState<String>,
    error: androidx.compose.runtime.MutableState<String>,
    scope: CoroutineScope,
) {
    val summary = library.recentTask(mode)
    // Only a found task replaces taskText; otherwise the old text stays and only error is set
    // through scope.
    if (summary != null) taskText.value = summary.id.value
    else run(scope, error) { error.value = "还没有这类媒体扫描结果" }
}
