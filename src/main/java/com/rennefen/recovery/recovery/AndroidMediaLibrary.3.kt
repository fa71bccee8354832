package com.rennefen.recovery.recovery

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.rennefen.recovery.core.product.PolicyAwareVideoPreview
import com.rennefen.recovery.core.recovery.LibraryPage
import com.rennefen.recovery.core.recovery.MediaFilter
import com.rennefen.recovery.core.recovery.MediaLibrary
import com.rennefen.recovery.core.recovery.MediaType
import com.rennefen.recovery.core.recovery.ScanSourceId
import com.rennefen.recovery.core.recovery.ScanTaskId
import com.rennefen.recovery.core.recovery.SourceChoice
import com.rennefen.recovery.core.recovery.SourceChoiceState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class AndroidMediaLibrary(
    private val choose: suspend () -> ScanSourceId?,
    private val storagePermission: suspend () -> Boolean,
    private val phonePermission: suspend (MediaType) -> Boolean,
    private val appSources: AndroidAppSourceAccess?,
    private val allFilesPermission: suspend () -> Boolean,
    private val db: LibraryDatabase,
    private val appCatalog: InstalledAppCatalog,
) : MediaLibrary, PolicyAwareVideoPreview {
    @Composable
    override fun AppScanIcon(packageName: String, modifier: Modifier) {
        appCatalog.Icon(packageName, modifier)
    }

    override suspend fun appStrategies(packageName: String) =
        appSources?.strategies(packageName).orEmpty()

    override suspend fun resetAppAccessLearning(packageName: String) {
        appSources?.resetLearning(packageName)
    }

    /**
     * Without app-source access, every choice reports Unavailable.
     */
    override suspend fun chooseAppSource(packageName: String, strategyId: String) =
        appSources?.choose(packageName, strategyId)
            ?: SourceChoice(
                SourceChoiceState.Unavailable,
                reason = "应用目录服务未连接",
            )

    override suspend fun chooseFolder(): ScanSourceId? = choose()

    /** 重新取得任务原来目录的访问权限；手动选择的目录必须已登记在该任务的 task_sources 中。 */
    override suspend fun reauthorize(task: ScanTaskId): Boolean {
        // Picks one source tree for the task, with blocked sources ordered first, so a blocked one
        // decides the permission path. Null when the task has no sources.
        val expected = withContext(Dispatchers.IO) {
            scans.engine.db.readableDatabase.rawQuery(
                "SELECT s.tree FROM sources s JOIN task_sources t ON t.source=s.id " +
                    "WHERE t.task=? ORDER BY CASE WHEN t.blocked IS NOT NULL THEN 0 ELSE 1 END LIMIT 1",
                arrayOf(task.value),
            ).use { if (it.moveToFirst()) android.net.Uri.parse(it.getString(0)) else null }
        }
        // Sources backed by MediaStore are regained through the media-type permission, not the
        // folder picker.
        if (expected != null && MediaStoreAccess.isSource(expected)) {
            return phonePermission(MediaStoreAccess.type(expected))
        }
        // Plain file paths need all-files access instead of a tree grant.
        if (expected?.scheme == "file") return allFilesPermission()
        // Cancelling the picker returns false; a wrong folder throws instead.
        val selected = choose() ?: return false
        val allowed = withContext(Dispatchers.IO) {
            scans.engine.db.readableDatabase.rawQuery(
                "SELECT 1 FROM task_sources WHERE task=? AND source=?", arrayOf(task.value, selected.value),
            ).use { it.moveToFirst() }
        }
        // Throws IllegalArgumentException when the picked folder is not registered for this task.
        require(allowed) { "请选择本任务原来授权的目录" }
        return true
    }

    override suspend fun legacySource(): ScanSourceId? {
        // Throws IllegalStateException when storage permission is refused.
        check(storagePermission()) { "还未允许读取手机里的文件，请允许访问后重试" }
        return scans.registerLegacyPrimary()
    }

    override suspend fun page(
        task: ScanTaskId,
        filter: MediaFilter,
        upper: Long?,
        offset: Int,
    ): LibraryPage = withContext(Dispatchers.IO) {
        // The engine must be ready and the task indexed before syncing, so the page reflects the
        // latest scan.
        scans.engine.ready.await()
        scans.engine.index(task.value)
        db.sync(scans.engine.db, task.value)
        db.page(task.value, filter, upper, offset)
    }

}
