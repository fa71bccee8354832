/*
 * Keeps separate state per media tool: the active tool's state is published through a flow, while
 * the others wait in a map until activate swaps them in. Update mirrors each change into the map,
 * and thumbnail attaches a preview bitmap to every session holding that file.
 */
package com.rennefen.recovery.core.platform

import androidx.compose.ui.graphics.ImageBitmap

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Per-tool workspace state. Switching tools must not discard a completed/in-progress file. */
class LocalMediaWorkspace {
    private val sessions = mutableMapOf<LocalMediaTool, LocalMediaToolState>()
    private val current = MutableStateFlow(LocalMediaToolState())
    val state: StateFlow<LocalMediaToolState> = current

    fun snapshot(tool: LocalMediaTool): LocalMediaToolState =
        if (current.value.tool == tool) {
            current.value
        } else {
            sessions[tool] ?: LocalMediaToolState(tool = tool)
        }

    fun activate(tool: LocalMediaTool) {
        if (tool == current.value.tool) return
        // Stash the outgoing state so switching back restores its files.
        sessions[current.value.tool] = current.value
        current.value = sessions[tool] ?: LocalMediaToolState(tool = tool)
    }

    fun update(transform: (LocalMediaToolState) -> LocalMediaToolState) {
        current.value = transform(current.value)
        sessions[current.value.tool] = current.value
    }

    fun thumbnail(fileId: String, bitmap: ImageBitmap) {
        // Save the live state first so the loop below also patches the active tool.
        sessions[current.value.tool] = current.value
        sessions.keys.toList().forEach { tool ->
            val session = sessions.getValue(tool)
            // If the ID matches the source, only sourcePreview is set; sessions matching neither
            // stay unchanged.
            sessions[tool] = when (fileId) {
                session.source?.id -> session.copy(sourcePreview = bitmap)
                session.result?.id -> session.copy(resultPreview = bitmap)
                else -> session
            }
        }
        // Republish the active tool's patched state.
        current.value = sessions.getValue(current.value.tool)
    }

    fun resetActive() {
        update { LocalMediaToolState(tool = it.tool) }
    }

    fun clear() {
        sessions.clear()
        // The fresh default state belongs to PhotoCompress, whatever tool was active.
        current.value = LocalMediaToolState()
    }
}
