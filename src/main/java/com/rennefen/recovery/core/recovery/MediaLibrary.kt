/*
 * Declares the contract the recovery screens use for media scanning: picking scan sources, paging
 * scan results, previews, selection, deep scans and exports. Many members have default bodies that
 * return empty or unavailable results, or throw through error() with a user-facing message, so a
 * platform implementation overrides only what it supports. Exports come in two overload families,
 * with and without an ExportPermit, and the permit variants throw unless overridden.
 * LegacyMediaPreview is the default composable preview; it fetches a frame through preview() and
 * draws its bitmap.
 */
package com.rennefen.recovery.core.recovery

import androidx.compose.foundation.Image
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import com.rennefen.recovery.core.platform.PlatformResult
import com.rennefen.recovery.core.product.ExportPermit
import com.rennefen.recovery.core.product.PolicyAwareVideoPreview
import com.rennefen.recovery.core.product.PreviewAccess

interface MediaLibrary {
    val scans: ScanTasks
    suspend fun readableRecommendedFolder(): ScanSourceId? = null
    suspend fun storageScanProfile(): StorageScanProfile = StorageScanProfile()
    suspend fun installedScanApps(): List<InstalledScanApp> = emptyList()
    /**
     * The default catalog is built from installedScanApps(), so overriding only that method also
     * changes what the catalog holds.
     */
    suspend fun installedScanAppCatalog(): ScanAppCatalog = ScanAppCatalog(installedScanApps())
    suspend fun appScanLabel(packageName: String): String = packageName
    suspend fun appStrategies(packageName: String): List<AppSourceStrategy> = emptyList()
    /**
     * The default answer is an Unavailable choice whose two nullable fields are null and which
     * carries a message for display.
     */
    suspend fun chooseAppSource(packageName: String, strategyId: String): SourceChoice = SourceChoice(
        SourceChoiceState.Unavailable,
        null,
        "当前系统没有可用的应用目录策略",
        null
    )
    suspend fun requestAppListAccess(): PlatformResult<Unit> = PlatformResult.Unavailable
    suspend fun openAppListSettings(): PlatformResult<Unit> = PlatformResult.Unavailable
    suspend fun recordAppAccessRestriction(packageName: String) = Unit
    suspend fun resetAppAccessLearning(packageName: String) = Unit
    suspend fun reauthorize(task: ScanTaskId): Boolean
    suspend fun chooseFolder(): ScanSourceId?
    suspend fun chooseRecommendedFolder(): ScanSourceId? = chooseFolder()
    suspend fun legacySource(): ScanSourceId
    /**
     * A null phoneSource (permission refused) yields no source. If neither method is overridden,
     * it throws through phoneSource.
     */
    suspend fun phoneSources(type: MediaType): List<ScanSourceId> = listOfNotNull(phoneSource(type))
    /**
     * error() throws IllegalStateException, so callers of the default must expect an exception
     * rather than null.
     */
    suspend fun phoneSource(type: MediaType): ScanSourceId? = error("暂时无法扫描手机里的照片和视频")
    suspend fun recentTask(mode: ScanMode): ScanTaskSummary?
    suspend fun activeTask(): ScanTaskSummary?
    suspend fun page(task: ScanTaskId, filter: MediaFilter, upper: Long? = null, offset: Int = 0): LibraryPage
    suspend fun recoveredPage(kind: MediaType? = null, offset: Int = 0): RecoveredPage =
        RecoveredPage(emptyList(), 0, false)
    suspend fun items(ids: List<String>): List<LibraryItem>
    suspend fun preview(id: String, pixels: Int = 1024): PreviewFrame
    @Composable
    fun Preview(
        item: LibraryItem,
        modifier: Modifier,
        pixels: Int,
        crop: Boolean,
        onState: (PreviewFrame) -> Unit
    ) {
        // Passes this library so the shared preview loads frames through this implementation's
        // preview().
        LegacyMediaPreview(this, item, modifier, pixels, crop, onState)
    }
    @Composable
    fun RecoveredPreview(
        item: RecoveredMedia,
        modifier: Modifier,
        pixels: Int = 256,
        crop: Boolean = true,
        onState: (PreviewFrame) -> Unit
    ) {
        Text("预览暂不可用", modifier = modifier)
    }
	    @Composable
	    fun AppScanIcon(packageName: String, modifier: Modifier) {
	        Text("应用", modifier = modifier)
	    }
    suspend fun playVideo(id: String)
    // Only implementations that also support policy-aware playback can play recovered videos.
    suspend fun playRecoveredVideo(id: String, access: PreviewAccess) {
        // check throws IllegalStateException when the interface is not implemented; when it
        // passes, the smart cast makes the two-argument playVideo from PolicyAwareVideoPreview
        // callable.
        check(this is PolicyAwareVideoPreview) { "视频预览尚未接入" }
        playVideo(id, access)
    }
    suspend fun select(id: String, selected: Boolean)
    fun selectionDisplayed(id: String, selected: Boolean) = Unit
    suspend fun selectAll(task: ScanTaskId, filter: MediaFilter, upper: Long)
    suspend fun clearSelection(task: ScanTaskId)
    suspend fun saveOriginal(id: String): String?
    suspend fun resaveRecovered(ids: List<String>): String? = error("当前无法再次保存")
    suspend fun openDeviceGallery(batchId: String? = null) {
        error("当前无法打开系统相册")
    }
    suspend fun openRecovered(id: String) {
        error("当前无法打开此副本")
    }
    suspend fun saveItemToGallery(id: String): String = error("当前无法保存到相册")
    suspend fun saveSelected(task: ScanTaskId): String
    suspend fun deep(parent: String, kind: String = "Embedded")
    suspend fun pauseDeep(parent: String)
    suspend fun retryExport(id: String)
    /**
     * These overloads are separate from the permit-free versions above, so overriding one version
     * leaves the other on its own default or abstract body.
     */
    suspend fun saveOriginal(id: String, permit: ExportPermit): String? = error("此平台暂未接入导出额度校验")
    suspend fun resaveRecovered(ids: List<String>, permit: ExportPermit): String? =
        error("此平台暂未接入导出额度校验")
    suspend fun saveItemToGallery(id: String, permit: ExportPermit): String =
        error("此平台暂未接入导出额度校验")
    suspend fun saveSelected(task: ScanTaskId, permit: ExportPermit): String =
        error("此平台暂未接入导出额度校验")
    suspend fun retryExport(id: String, permit: ExportPermit) {
        error("此平台暂未接入导出额度校验")
    }
    suspend fun deepStatus(task: ScanTaskId? = null): List<DeepSummary>
    suspend fun exports(): List<ExportSummary>
    /**
     * The default does a linear scan of the full exports() list and returns the first entry whose
     * id matches, or null when there is none.
     */
    suspend fun exportStatus(id: String): ExportSummary? = exports().firstOrNull { it.id == id }
    suspend fun cancelExport(id: String)
    suspend fun openExport(id: String)
    val legacyAvailable: Boolean
    val phoneAvailable: Boolean
        get() = false
    fun dayBound(raw: String, end: Boolean = false): Long
    fun calendarDay(epoch: Long): String
    val timeZoneLabel: String
}

@Composable
fun LegacyMediaPreview(
    library: MediaLibrary,
    item: LibraryItem,
    modifier: Modifier,
    pixels: Int,
    crop: Boolean,
    onState: (PreviewFrame) -> Unit
) {
    val id = item.id
    // Keying remember on id and pixels resets the state to null when either changes, so the
    // previous item's bitmap disappears until the new frame arrives.
    val frame = remember(id, pixels) { mutableStateOf<PreviewFrame?>(null) }
    // Lets the running effect call the latest onState without restarting the load when the caller
    // passes a new lambda.
    val onStateActual = rememberUpdatedState(onState)
    // Changing id or pixels cancels any load still running and starts a fresh one. A thrown
    // preview() error ends the effect without reporting any state.
    LaunchedEffect(id, pixels) {
        frame.value = library.preview(id, pixels)
        // preview() returns a non-null PreviewFrame, so the value assigned just above is present
        // when it is reported.
        onStateActual.value(frame.value!!)
    }
    // Nothing is drawn while no frame has arrived or the frame has no bitmap, yet onState has
    // still received that frame.
    frame.value?.bitmap?.let {
        Image(
            bitmap = it,
            contentDescription = item.name,
            modifier = modifier,
            contentScale = if (crop) ContentScale.Crop else ContentScale.Fit
        )
    }
}
