package com.rennefen.recovery.feature.results

import com.rennefen.recovery.core.recovery.MediaLibrary
import com.rennefen.recovery.core.recovery.ScanMode
import com.rennefen.recovery.core.recovery.ScanSessionController

private suspend fun legacySourceAndBegin(
    // 取旧版扫描来源后直接开始扫描。
    library: MediaLibrary,
    session: ScanSessionController,
    mode: ScanMode,
    taskText: androidx.compose.runtime.MutableState<String>,
) {
    // Unlike pickFolderAndBegin, this sets no picking flag and has no null check before begin.
    val id = library.legacySource()
    begin(session, mode, taskText, id)
}
