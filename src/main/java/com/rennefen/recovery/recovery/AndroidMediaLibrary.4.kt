package com.rennefen.recovery.recovery

import android.content.Context
import android.content.pm.ApplicationInfo
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.rennefen.recovery.core.product.PolicyAwareVideoPreview
import com.rennefen.recovery.core.recovery.LegacyMediaPreview
import com.rennefen.recovery.core.recovery.LibraryItem
import com.rennefen.recovery.core.recovery.MediaFilter
import com.rennefen.recovery.core.recovery.MediaLibrary
import com.rennefen.recovery.core.recovery.MediaType
import com.rennefen.recovery.core.recovery.PreviewFrame
import com.rennefen.recovery.core.recovery.ScanTaskId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AndroidMediaLibrary(private val context: Context) : MediaLibrary, PolicyAwareVideoPreview {
    // Selection latency is only recorded in debuggable builds.
    private val debugMetrics: Boolean get() = context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
    private val db = LibraryDatabase(context.applicationContext)

    /**
     * Database access runs on Dispatchers.IO, so these suspend calls can be made from the main
     * thread.
     */
    override suspend fun items(ids: List<String>): List<LibraryItem> = withContext(Dispatchers.IO) { db.items(ids) }
    override fun selectionDisplayed(id: String, selected: Boolean) = if (debugMetrics) SelectionLatency.displayed(id, selected) else Unit
    override suspend fun select(id: String, selected: Boolean) {
        // Recorded before the switch to the IO dispatcher, so the measured latency includes the
        // dispatch and the database write.
        if (debugMetrics) SelectionLatency.requested(id, selected)
        withContext(Dispatchers.IO) { db.select(id, selected) }
    }

    override suspend fun clearSelection(task: ScanTaskId) {
        withContext(Dispatchers.IO) { db.clearSelection(task.value) }
    }
    override suspend fun selectAll(task: ScanTaskId, filter: MediaFilter, upper: Long) {
        withContext(Dispatchers.IO) { db.all(task.value, filter, upper) }
    }
    @Composable
    override fun Preview(item: LibraryItem, modifier: Modifier, pixels: Int, crop: Boolean, onState: (PreviewFrame) -> Unit) {
        if (item.kind == MediaType.Video) {
            // Videos go through LegacyMediaPreview with this library as the
            // PolicyAwareVideoPreview. Every other media type is loaded by Glide.
            LegacyMediaPreview(this, item, modifier, pixels, crop, onState)
        } else {
            GlideMediaPreview(item, modifier, pixels, crop, onState)
        }
    }
}
