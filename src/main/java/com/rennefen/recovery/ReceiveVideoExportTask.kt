/*
 * Validates a request to export media and publishes it as the container's externalExport value, or
 * shows a long toast asking the user to reselect. A recovered item always counts as one; otherwise
 * the count is the selected total from the scan task's library page. Any failure along the way,
 * including a missing library, task or resource, ends in the toast.
 */
package com.rennefen.recovery

import android.widget.Toast

import com.rennefen.recovery.app.AppContainer
import com.rennefen.recovery.core.recovery.MediaFilter
import com.rennefen.recovery.core.recovery.ScanTaskId

import java.util.concurrent.CancellationException

internal class ReceiveVideoExportTask(
    private val recovered: Boolean,
    private val activity: MainActivity,
    private val task: String?,
    private val resource: String?,
) {
    suspend operator fun invoke() {
        try {
            val count =
                if (recovered) {
                    1L
                } else {
                    // Needs both a media library and a task id, and a null for either throws into
                    // the toast branch; the default MediaFilter is passed and only the page's
                    // selected count is used.
                    val library =
                        checkNotNull(activity.container.mediaLibrary)
                    library
                        .page(
                            checkNotNull(task).let(::ScanTaskId),
                            MediaFilter(),
                        ).selected
                }
            // A zero count is treated as a failure, so an empty selection is never published.
            check(count > 0L)
            activity.container.externalExport.value =
                AppContainer.ExternalExport(
                    resource = checkNotNull(resource),
                    recovered = recovered,
                    task = task,
                    count = count,
                )
        } catch (cancelled: CancellationException) {
            // Cancellation is rethrown before the generic catch so the coroutine still cancels
            // instead of showing the toast.
            throw cancelled
        } catch (failed: Exception) {
            Toast
                .makeText(
                    activity,
                    "请回到扫描结果，重新选择要导出的内容",
                    Toast.LENGTH_LONG,
                ).show()
        }
    }
}
