/*
 * Wraps another MediaLibrary and hands almost every call straight to it, but sends the export
 * calls that come without a permit through DeviceExportQuota.execute. Each such call works out how
 * many items it will export and passes that count to execute. It then calls the source's overload
 * that takes a permit, using the permit execute gives to the lambda. String-returning saves wrap
 * the nullable result of execute in checkNotNull, so a null result surfaces as an
 * IllegalStateException.
 */
package com.rennefen.recovery.core.product

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.rennefen.recovery.core.platform.PlatformResult
import com.rennefen.recovery.core.recovery.AppSourceStrategy
import com.rennefen.recovery.core.recovery.DeepSummary
import com.rennefen.recovery.core.recovery.ExportSummary
import com.rennefen.recovery.core.recovery.InstalledScanApp
import com.rennefen.recovery.core.recovery.LibraryItem
import com.rennefen.recovery.core.recovery.LibraryPage
import com.rennefen.recovery.core.recovery.MediaFilter
import com.rennefen.recovery.core.recovery.MediaLibrary
import com.rennefen.recovery.core.recovery.MediaType
import com.rennefen.recovery.core.recovery.PreviewFrame
import com.rennefen.recovery.core.recovery.RecoveredMedia
import com.rennefen.recovery.core.recovery.RecoveredPage
import com.rennefen.recovery.core.recovery.ScanAppCatalog
import com.rennefen.recovery.core.recovery.ScanMode
import com.rennefen.recovery.core.recovery.ScanSourceId
import com.rennefen.recovery.core.recovery.ScanTaskId
import com.rennefen.recovery.core.recovery.ScanTaskSummary
import com.rennefen.recovery.core.recovery.ScanTasks
import com.rennefen.recovery.core.recovery.SourceChoice
import com.rennefen.recovery.core.recovery.StorageScanProfile

/**
 * Holds no state of its own: source does all the media work and quota decides whether a permit is
 * issued for each charged export.
 */
class QuotaMediaLibrary(
    private val source: MediaLibrary,
    private val quota: DeviceExportQuota,
) : MediaLibrary, PolicyAwareVideoPreview {
    /**
     * From here through clearSelection every member only forwards to source, so scanning, paging
     * and selection never touch the quota.
     */
    override val scans: ScanTasks get() = source.scans
    override val phoneAvailable: Boolean get() = source.phoneAvailable
    override val legacyAvailable: Boolean get() = source.legacyAvailable
    override suspend fun items(ids: List<String>): List<LibraryItem> = source.items(ids)
    override suspend fun storageScanProfile(): StorageScanProfile = source.storageScanProfile()
    override suspend fun installedScanApps(): List<InstalledScanApp> = source.installedScanApps()
    override suspend fun installedScanAppCatalog(): ScanAppCatalog = source.installedScanAppCatalog()
    override suspend fun phoneSources(type: MediaType): List<ScanSourceId> = source.phoneSources(type)
    override suspend fun phoneSource(type: MediaType): ScanSourceId? = source.phoneSource(type)
    override suspend fun legacySource(): ScanSourceId = source.legacySource()
    override suspend fun readableRecommendedFolder(): ScanSourceId? = source.readableRecommendedFolder()
    override suspend fun chooseFolder(): ScanSourceId? = source.chooseFolder()
    override suspend fun chooseRecommendedFolder(): ScanSourceId? = source.chooseRecommendedFolder()
    override suspend fun activeTask(): ScanTaskSummary? = source.activeTask()
    override suspend fun recentTask(mode: ScanMode): ScanTaskSummary? = source.recentTask(mode)
    override suspend fun page(task: ScanTaskId, filter: MediaFilter, upper: Long?, offset: Int): LibraryPage = source.page(task, filter, upper, offset)
    override suspend fun selectAll(task: ScanTaskId, filter: MediaFilter, upper: Long) = source.selectAll(task, filter, upper)
    override suspend fun select(id: String, selected: Boolean) = source.select(id, selected)
    override fun selectionDisplayed(id: String, selected: Boolean) = source.selectionDisplayed(id, selected)
    override fun dayBound(raw: String, end: Boolean): Long = source.dayBound(raw, end)
    override suspend fun clearSelection(task: ScanTaskId) = source.clearSelection(task)
    // The quota is charged for every currently selected item of the task.
    override suspend fun saveSelected(task: ScanTaskId): String =
        checkNotNull(quota.execute(source.page(task, MediaFilter()).selected) { source.saveSelected(task, it) })
    /**
     * The permit overloads forward unchanged and charge nothing here, because the caller already
     * holds a permit, as the quota-checked paths do when they call source.
     */
    override suspend fun saveSelected(task: ScanTaskId, permit: ExportPermit) = source.saveSelected(task, permit)
    override suspend fun exports(): List<ExportSummary> = source.exports()
    override val timeZoneLabel: String get() = source.timeZoneLabel
    override fun calendarDay(epoch: Long): String = source.calendarDay(epoch)
    override suspend fun recoveredPage(kind: MediaType?, offset: Int): RecoveredPage = source.recoveredPage(kind, offset)
    /**
     * A single gallery save is charged as one item, and the permit from execute goes to the
     * source's permit overload.
     */
    override suspend fun saveItemToGallery(id: String): String = checkNotNull(quota.execute(1) { source.saveItemToGallery(id, it) })
    override suspend fun saveItemToGallery(id: String, permit: ExportPermit) = source.saveItemToGallery(id, permit)
    /**
     * Unlike the gallery save, no checkNotNull is applied here, so whatever execute returns,
     * including null, is passed back to the caller.
     */
    override suspend fun saveOriginal(id: String) = quota.execute(1) { source.saveOriginal(id, it) }
    override suspend fun saveOriginal(id: String, permit: ExportPermit) = source.saveOriginal(id, permit)
    override suspend fun resaveRecovered(ids: List<String>): String {
        // Duplicates are removed before counting and before calling source, so ["a", "b", "a"] is
        // charged as 2 items and source receives ["a", "b"].
        val unique = ids.distinct()
        return checkNotNull(quota.execute(unique.size.toLong()) { source.resaveRecovered(unique, it) })
    }
    /**
     * This overload does not deduplicate, so source receives ids exactly as given.
     */
    override suspend fun resaveRecovered(ids: List<String>, permit: ExportPermit) = source.resaveRecovered(ids, permit)
    override suspend fun exportStatus(id: String): ExportSummary? = source.exportStatus(id)
    // Only the items that have not been exported yet count against the quota.
    override suspend fun retryExport(id: String) {
        // The remaining work is read from the export record, so a retry of an unknown id throws
        // before any quota is consumed.
        val status = source.exportStatus(id) ?: throw IllegalStateException("导出记录不可用")
        // With total 10 and succeeded 7, the retry is charged for 3 items rather than the full 10.
        val unfinished = (status.total - status.succeeded).toLong()
        // A fully completed or over-counted export returns without calling execute or retrying at
        // all.
        if (unfinished <= 0L) return
        // The export id is passed as saveRequestId, and the lambda returns id as its result.
        // Whatever execute returns is then ignored.
        quota.execute(unfinished, saveRequestId = id) {
            source.retryExport(id, it)
            id
        }
    }
    override suspend fun retryExport(id: String, permit: ExportPermit) = source.retryExport(id, permit)
    override suspend fun cancelExport(id: String) = source.cancelExport(id)
    override suspend fun openExport(id: String) = source.openExport(id)
    override suspend fun openRecovered(id: String) = source.openRecovered(id)
    override suspend fun openDeviceGallery(batchId: String?) = source.openDeviceGallery(batchId)
    override suspend fun deep(parent: String, kind: String) = source.deep(parent, kind)
    override suspend fun deepStatus(task: ScanTaskId?): List<DeepSummary> = source.deepStatus(task)
    override suspend fun pauseDeep(parent: String) = source.pauseDeep(parent)
    /**
     * The access-free playVideo goes to source without any policy check.
     */
    override suspend fun playVideo(id: String) = source.playVideo(id)
    /**
     * The access-aware call depends on source also implementing PolicyAwareVideoPreview. Otherwise
     * error throws an IllegalStateException instead of falling back to the plain playVideo.
     */
    override suspend fun playVideo(id: String, access: PreviewAccess) {
        val preview = source as? PolicyAwareVideoPreview ?: error("视频预览尚未接入")
        preview.playVideo(id, access)
    }
    /**
     * Recovered-video playback with access is forwarded through the MediaLibrary interface itself,
     * so it needs no cast.
     */
    override suspend fun playRecoveredVideo(id: String, access: PreviewAccess) = source.playRecoveredVideo(id, access)
    override suspend fun preview(id: String, pixels: Int): PreviewFrame = source.preview(id, pixels)
    /**
     * Composable members only forward to source, so the source's UI for icons and previews is used
     * as is.
     */
    @Composable override fun AppScanIcon(packageName: String, modifier: Modifier) = source.AppScanIcon(packageName, modifier)
    @Composable override fun Preview(item: LibraryItem, modifier: Modifier, pixels: Int, crop: Boolean, onState: (PreviewFrame) -> Unit) =
        source.Preview(item, modifier, pixels, crop, onState)
    @Composable override fun RecoveredPreview(item: RecoveredMedia, modifier: Modifier, pixels: Int, crop: Boolean, onState: (PreviewFrame) -> Unit) =
        source.RecoveredPreview(item, modifier, pixels, crop, onState)
    /**
     * App source strategies, access learning and app-list permission calls are forwarded untouched
     * and never involve the export quota.
     */
    override suspend fun appScanLabel(packageName: String): String = source.appScanLabel(packageName)
    override suspend fun chooseAppSource(packageName: String, strategyId: String): SourceChoice = source.chooseAppSource(packageName, strategyId)
    override suspend fun reauthorize(task: ScanTaskId): Boolean = source.reauthorize(task)
    override suspend fun appStrategies(packageName: String): List<AppSourceStrategy> = source.appStrategies(packageName)
    override suspend fun resetAppAccessLearning(packageName: String) = source.resetAppAccessLearning(packageName)
    override suspend fun requestAppListAccess(): PlatformResult<Unit> = source.requestAppListAccess()
    override suspend fun openAppListSettings(): PlatformResult<Unit> = source.openAppListSettings()
    override suspend fun recordAppAccessRestriction(packageName: String) = source.recordAppAccessRestriction(packageName)
}
