/*
 * Lists and tries the ways this app can read another package's storage directories. strategies
 * builds the candidate access methods with their availability, and choose runs one of them and
 * turns its outcome into a SourceChoice. Direct paths are validated and registered with the scan
 * engine. Tree URIs, whether persisted or freshly picked in the system folder picker, are
 * registered and then checked by a listing in a bound probe service. Each outcome from choose is
 * recorded in AppAccessLearning, which is applied to the strategy list the next time it is built.
 */
package com.rennefen.recovery.recovery

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Messenger
import android.provider.DocumentsContract
import com.rennefen.recovery.core.recovery.AppSourceStrategy
import com.rennefen.recovery.core.recovery.SourceChoice
import com.rennefen.recovery.core.recovery.SourceChoiceState
import com.rennefen.recovery.core.recovery.recoveryPackageName
import java.io.File
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/**
 * Ways to reach one application's storage directories, and the attempt of one of them.
 *
 * Strategy ids: "persisted" (an existing tree grant), "legacy" (direct path below Android 11),
 * "file:<path>" and "media-direct:<path>" (directories already readable with all-files access),
 * "not-found", "<locator>:<volume>" (the folder picker opened at the app directory) and
 * "provider" (the folder picker without a starting place).
 */
class AndroidAppSourceAccess(
    context: Context,
    private val chooseAppTree: suspend (Intent) -> Pair<Uri, Int>?,
    private val appListPermission: suspend () -> Boolean?,
) {
    /**
     * Only the application context is kept, so an activity passed in is not retained.
     */
    private val app = context.applicationContext
    private val learning = AppAccessLearning(app)
    /**
     * A getter, so AndroidScanTasks.get(app) is called on every use instead of once.
     */
    private val scans get() = AndroidScanTasks.get(app)

    /**
     * Candidate directories for the package across the device's mounts, narrowed by
     * AppStorageDirectories.preferred.
     */
    private fun targets(packageName: String) =
        AppStorageDirectories.preferred(AppStorageDirectories.targets(packageName.recoveryPackageName(), AppStorageDirectories.mounts(app)))

    suspend fun strategies(packageName: String): List<AppSourceStrategy> = withContext(Dispatchers.IO) {
        val pkg = packageName.recoveryPackageName()
        val targets = targets(pkg)
        // Direct-path strategies are offered only when LegacyStorage reports that access has been
        // granted.
        val direct = LegacyStorage.granted(app)
        val grants = persisted(pkg)
        buildList {
            // Always listed, but marked available only when a matching persisted grant exists.
            add(AppSourceStrategy("persisted", "使用已授权的目录", "此前已允许访问该应用目录", available = grants.isNotEmpty(), interactive = false))
            // One direct strategy per existing, readable directory. Its id carries the path, which
            // attempt reads back from after the first colon.
            targets.filter { direct && it.state == AppStorageDirectories.State.Exists && AppStorageDirectories.readable(it.directory) }.forEach {
                val prefix = if (it.kind == "media") "media-direct:" else "file:"
                add(AppSourceStrategy(prefix + it.directory.path, "直接读取应用目录", it.directory.path, interactive = false))
            }
            // Available and recommended only up to Android 10 (API 29).
            add(AppSourceStrategy("legacy", "读取手机存储中的应用目录", "需要允许读取手机存储", available = Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q, recommended = Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q))
            // The volume is the part of the document id before its colon. Each distinct volume
            // gets one strategy per locator, recommended only on "primary"; targets on two volumes
            // with two locators give four entries.
            targets.map { it.documentId.substringBefore(':') }.distinct().forEach { volume ->
                AppDirectoryCompatibility.locators.forEach { locator ->
                    add(AppSourceStrategy("${locator.id}:$volume", locator.label, locator.documentId(volume, pkg), recommended = volume == "primary"))
                }
            }
            // The plain picker fallback is never recommended.
            add(AppSourceStrategy("provider", "手动选择应用目录", "在系统文件夹选择中找到该应用的目录", recommended = false))
            // Available only if at least one target exists and every target is Missing. The
            // isNotEmpty check matters because all() on an empty list is true.
            add(AppSourceStrategy("not-found", "确认应用目录不存在", "未在存储中找到该应用的目录", available = targets.isNotEmpty() && targets.all { it.state == AppStorageDirectories.State.Missing }, interactive = false, recommended = false))
        }.let { learning.apply(pkg, it) }
    }

    suspend fun resetLearning(packageName: String) = withContext(Dispatchers.IO) { learning.reset(packageName.recoveryPackageName()) }

    suspend fun choose(packageName: String, strategyId: String): SourceChoice {
        val pkg = packageName.recoveryPackageName()
        // The require in pick throws IllegalArgumentException, so a picked folder outside the
        // package ends up here as WrongFolder.
        val choice = try {
            attempt(pkg, strategyId)
        } catch (error: SecurityException) {
            SourceChoice(SourceChoiceState.Denied, null, "系统未允许访问这个目录", strategyId)
        } catch (error: IllegalArgumentException) {
            SourceChoice(SourceChoiceState.WrongFolder, null, "选择的不是该应用的目录", strategyId)
        }
        // Both returned and caught outcomes are recorded, including a cancelled pick; any other
        // exception leaves choose before this line and is not recorded.
        withContext(Dispatchers.IO) { learning.record(pkg, strategyId, choice.state) }
        return choice
    }

    private suspend fun attempt(pkg: String, id: String): SourceChoice {
        val targets = withContext(Dispatchers.IO) { targets(pkg) }
        return when {
            id == "persisted" -> {
                // Only the first matching grant is tried.
                val tree = withContext(Dispatchers.IO) { persisted(pkg).firstOrNull() }
                    ?: return SourceChoice(SourceChoiceState.Unavailable, null, "没有已授权的应用目录", id)
                verified(id, tree, scans.registerGrantedTree(tree, Intent.FLAG_GRANT_READ_URI_PERMISSION))
            }
            id.startsWith("file:") || id.startsWith("media-direct:") || id == "legacy" -> {
                // "legacy" takes the first existing target, while the path-based ids use the path
                // embedded in the id.
                val directory = if (id == "legacy") targets.firstOrNull { it.state == AppStorageDirectories.State.Exists }?.directory
                else File(id.substringAfter(':'))
                // The path must equal a current target's path, so an id whose path no longer
                // matches a target returns NotFound.
                if (directory == null || targets.none { it.directory.path == directory.path }) {
                    return SourceChoice(SourceChoiceState.NotFound, null, "未找到该应用的目录", id)
                }
                legacy(id, directory)
            }
            id == "not-found" -> {
                // A package that cannot be looked up, together with an explicitly refused app-list
                // permission (false, not null), gives Denied rather than NotFound.
                val visible = runCatching { app.packageManager.getApplicationInfo(pkg, 0) }.isSuccess
                if (!visible && appListPermission() == false) SourceChoice(SourceChoiceState.Denied, null, "需要允许读取应用列表", id)
                else SourceChoice(SourceChoiceState.NotFound, null, "手机存储中没有该应用的目录", id)
            }
            else -> pick(pkg, id, targets)
        }
    }

    private suspend fun legacy(id: String, directory: File): SourceChoice {
        // The scan engine must be ready before its database is used for registration.
        scans.engine.ready.await()
        val source = withContext(Dispatchers.IO) {
            LegacyStorage.validateRoot(app, directory.canonicalPath)
            scans.engine.db.registerLegacy(directory.canonicalPath)
        }
        scans.engine.changed()
        // A directory whose listing returns null is treated as empty, the same as one with no
        // entries.
        val empty = withContext(Dispatchers.IO) { directory.list()?.isEmpty() ?: true }
        return SourceChoice(if (empty) SourceChoiceState.Empty else SourceChoiceState.Ready, source, "已取得应用目录", id)
    }

    private suspend fun pick(pkg: String, id: String, targets: List<AppStorageDirectories.Target>): SourceChoice {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).addFlags(
            Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION or Intent.FLAG_GRANT_PREFIX_URI_PERMISSION,
        )
        val locator = AppDirectoryCompatibility.locators.firstOrNull { it.id == id.substringBefore(':') }
        // The starting folder is set only from Android 8 (API 26), where EXTRA_INITIAL_URI exists;
        // on older versions a locator id opens the picker with no starting place.
        if (locator != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, DocumentsContract.buildDocumentUri(SafScope.EXTERNAL, locator.documentId(id.substringAfter(':'), pkg)))
        } else if (locator == null && id != "provider") {
            return SourceChoice(SourceChoiceState.Unavailable, null, "不支持的访问方式", id)
        }
        // A null from chooseAppTree becomes Cancelled.
        val (tree, flags) = chooseAppTree(intent) ?: return SourceChoice(SourceChoiceState.Cancelled, null, "没有选择目录", id)
        // The picked tree must be one of this package's directories or lie inside one.
        val (root, _) = SafScope.identity(tree)
        // If this fails, the IllegalArgumentException reaches choose as WrongFolder before any
        // permission is persisted.
        require(tree.authority == SafScope.EXTERNAL && targets.any { AppDirectoryCompatibility.covers(it.documentId, root) })
        withContext(Dispatchers.IO) {
            // Only read access is persisted, even though the picker intent also asks for prefix
            // and persistable grants.
            app.contentResolver.takePersistableUriPermission(tree, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        return verified(id, tree, scans.registerGrantedTree(tree, flags))
    }

    /** Lists the tree once in the probe worker before the source is offered. */
    private suspend fun verified(id: String, tree: Uri, source: com.rennefen.recovery.core.recovery.ScanSourceId): SourceChoice {
        // The first reply completes the deferred; later completes have no effect. Each reply's
        // data is copied into a new Bundle first.
        val result = CompletableDeferred<Bundle>()
        // Replies are handled on the main looper, and messages with any other what value are
        // consumed without completing the result.
        val receiver = Messenger(Handler(Looper.getMainLooper()) { message ->
            if (message.what == 6 || message.what == 9) result.complete(Bundle(message.data))
            true
        })
        val connection = VerifyServiceConnection(Ref.ObjectRef(), receiver, System.nanoTime(), tree, result)
        return try {
            withContext(Dispatchers.Main) {
                // check turns a failed bind into IllegalStateException, which choose does not
                // catch; the finally block still runs the unbind.
                check(app.bindService(Intent(app, AppAccessProbeService::class.java), connection, Context.BIND_AUTO_CREATE))
            }
            // The wait for a reply is capped at 15 seconds, and hitting the cap gives TimedOut.
            val reply = withTimeout(15_000) { awaitVerifyResult(result) }
            when (val reason = reply.getString("reason")) {
                // A reply without a "reason" counts as success. A count of 0, which is also what a
                // missing count reads as, marks the tree Empty; any other count marks it Ready.
                null -> SourceChoice(if (reply.getInt("count") == 0) SourceChoiceState.Empty else SourceChoiceState.Ready, source, "已取得应用目录", id)
                "PermissionLost" -> SourceChoice(SourceChoiceState.Denied, null, "系统未允许读取这个目录", id)
                else -> SourceChoice(SourceChoiceState.Failed, null, "暂时无法读取这个目录（$reason）", id)
            }
        } catch (_: TimeoutCancellationException) {
            SourceChoice(SourceChoiceState.TimedOut, null, "读取目录超时，请重试", id)
        } finally {
            // Unbinding runs even if the caller was cancelled, on the main thread, and any error
            // it throws is discarded.
            withContext(NonCancellable + Dispatchers.Main) { runCatching { app.unbindService(connection) } }
        }
    }

    /** Persisted external-storage tree grants that cover one of the package's directories. */
    private fun persisted(pkg: String): List<Uri> {
        val targets = targets(pkg)
        // Keeps read grants on the external-storage provider whose tree id covers a target or lies
        // inside one, so both parent and subfolder grants count. URIs whose ids cannot be parsed
        // are dropped.
        return app.contentResolver.persistedUriPermissions
            .filter { it.isReadPermission && it.uri.authority == SafScope.EXTERNAL }
            .map { it.uri }
            .filter { uri ->
                runCatching {
                    val id = DocumentsContract.getTreeDocumentId(uri)
                    targets.any { AppDirectoryCompatibility.covers(id, it.documentId) || AppDirectoryCompatibility.covers(it.documentId, id) } &&
                        runCatching { SafScope.identity(uri) }.isSuccess
                }.getOrDefault(false)
            }
    }
}
