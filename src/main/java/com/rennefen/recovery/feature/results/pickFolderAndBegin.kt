package com.rennefen.recovery.feature.results

import com.rennefen.recovery.core.recovery.MediaLibrary
import com.rennefen.recovery.core.recovery.ScanMode
import com.rennefen.recovery.core.recovery.ScanSessionController

private suspend fun pickFolderAndBegin(
    // 选完文件夹后直接开始扫描；没选则什么也不做。
    library: MediaLibrary,
    picking: androidx.compose.runtime.MutableState<Boolean>,
    session: ScanSessionController,
    mode: ScanMode,
    taskText: androidx.compose.runtime.MutableState<String>,
) {
    picking.value = true
    try {
        // The early return on null still runs the finally block, so picking is cleared when the
        // chooser yields nothing.
        val id = library.chooseFolder() ?: return
        begin(session, mode, taskText, id)
    } finally {
        picking.value = false
    }
}
