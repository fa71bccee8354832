/*
 * Builds the list of installed apps that a recovery scan can target, and decides for each app how
 * its storage directory can be reached; it also resolves app labels and icons and records apps
 * marked as restricted. Every entry point checks canReadInstalledApps first, and list() checks it
 * again after slow steps, so a revoked permission gives an empty catalog flagged as unavailable.
 * list() combines persisted tree grants, legacy storage access, storage mounts and package
 * queries, then ranks and sorts the result. The flag written by restricted() only matters in
 * list() when no stronger access applies.
 */
package com.rennefen.recovery.recovery

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.Settings
import android.util.Log
import androidx.compose.foundation.Image
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.rennefen.recovery.core.platform.PlatformResult
import com.rennefen.recovery.core.recovery.AppDirectoryAccess
import com.rennefen.recovery.core.recovery.InstalledScanApp
import com.rennefen.recovery.core.recovery.ScanAppCatalog
import com.rennefen.recovery.core.recovery.commonScanAppRank
import com.rennefen.recovery.core.recovery.queryScanApps
import com.rennefen.recovery.core.recovery.recoveryPackageName
import com.rennefen.recovery.core.recovery.scanAppQueryPackages
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.text.Collator
import java.util.Locale

/**
 * canReadInstalledApps is called many times per operation, including on the IO dispatcher, so it
 * should be cheap and thread-agnostic.
 */
internal class InstalledAppCatalog(
    context: Context,
    private val canReadInstalledApps: () -> Boolean
) {
    private val app = context.applicationContext
    /**
     * Keys are package names mapped to true; restricted() writes them and list() reads them.
     */
    private val prefs = app.getSharedPreferences("app-directory-access", Context.MODE_PRIVATE)

    /**
     * The lookup uses the recoveryPackageName() form, but on denial or any lookup failure (for
     * example an uninstalled package) the caller's original string is returned unchanged.
     */
    suspend fun label(packageName: String): String = withContext(Dispatchers.IO) {
        if (!canReadInstalledApps()) return@withContext packageName
        runCatching {
            app.packageManager.getApplicationInfo(packageName.recoveryPackageName(), 0)
                .loadLabel(app.packageManager).toString()
        }.getOrDefault(packageName)
    }

    suspend fun restricted(packageName: String) {
        withContext<Unit>(Dispatchers.IO) {
            // commit() writes synchronously, which is why this runs on the IO dispatcher.
            prefs.edit().putBoolean(packageName.recoveryPackageName(), true).commit()
        }
    }

    /**
     * Opens this app's own details screen; FLAG_ACTIVITY_NEW_TASK is required because app is an
     * application context, not an Activity.
     */
    suspend fun openSettings(): PlatformResult<Unit> = withContext(Dispatchers.Main) {
        try {
            app.startActivity(
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${app.packageName}"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
            PlatformResult.Success(Unit)
        } catch (_: Exception) {
            PlatformResult.Failure("暂时无法打开设置，请在系统设置中找到照片视频恢复，再查看应用权限。")
        }
    }

    @SuppressLint("QueryPermissionsNeeded")
    suspend fun list(): ScanAppCatalog = withContext(Dispatchers.IO) {
        // An empty catalog with the unavailable flag set means the UI shows no apps rather than a
        // partial list.
        if (!canReadInstalledApps()) return@withContext ScanAppCatalog(emptyList(), true)
        // Document ids of persisted tree grants on external storage roots.
        val restricted = app.contentResolver.persistedUriPermissions
            .asSequence()
            .filter { it.isReadPermission && it.uri.authority == "com.android.externalstorage.documents" }
            .mapNotNull { permission ->
                runCatching {
                    // Only URIs with exactly two path segments and no query or fragment are
                    // accepted; anything else throws inside runCatching and is dropped.
                    require(
                        permission.uri.pathSegments.size == 2 &&
                            permission.uri.query == null &&
                            permission.uri.fragment == null
                    )
                    // Ids that fail validId become null and are filtered out by mapNotNull.
                    DocumentsContract.getTreeDocumentId(permission.uri)
                        .takeIf(AppDirectoryCompatibility::validId)
                }.getOrNull()
            }
            .toSet()
        val direct = LegacyStorage.granted(app)
        // Direct filesystem listing of Android/data is only attempted on Android 10 and below, and
        // only with legacy access granted.
        val legacy = Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q && direct
        val mounts = AppStorageDirectories.mounts(app)
        val pm = app.packageManager
        // Checked again because storage probing above may take long enough for permission to
        // change.
        if (!canReadInstalledApps()) return@withContext ScanAppCatalog(emptyList(), true)
        // A failing gallery query degrades to an empty list instead of aborting the whole catalog.
        val gallery = runCatching {
            pm.queryIntentActivities(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_APP_GALLERY), 0)
                .mapNotNull { it.activityInfo?.applicationInfo }
        }.getOrDefault(emptyList())
        val galleryPackages = gallery.map { it.packageName }.toSet()
        // When the device has a separate app-list permission that is not granted, full enumeration
        // is skipped and only the scoped queries contribute.
        val deniedList = AppListPermission.supported(app) && !AppListPermission.granted(app)
        val queriedApps = queryScanApps(
            all = {
                if (deniedList || !canReadInstalledApps()) emptyList()
                else pm.getInstalledApplications(0)
                    .filter { it.packageName != app.packageName && it.enabled }
            },
            scoped = listOf({ gallery }) + scanAppQueryPackages.map { packageName ->
                {
                    // Each scoped lookup rechecks permission because these lambdas run later,
                    // inside queryScanApps.
                    if (!canReadInstalledApps()) emptyList()
                    else listOf(pm.getApplicationInfo(packageName, 0))
                }
            },
            key = { it.packageName }
        )
        val collator = Collator.getInstance(Locale.getDefault())
        // System apps survive only if they are galleries or have a launcher intent; user apps are
        // always kept if enabled.
        val apps = queriedApps.apps
            .asSequence()
            .filter { it.packageName != app.packageName && it.enabled }
            .filter {
                (it.flags and ApplicationInfo.FLAG_SYSTEM) == 0 ||
                    it.packageName in galleryPackages ||
                    runCatching { pm.getLaunchIntentForPackage(it.packageName) != null }.getOrDefault(false)
            }
            .map { info ->
                // On legacy storage, checks whether Android/data of the package can be listed directly.
                val android = legacy && runCatching {
                    val packageDirectory = File(Environment.getExternalStorageDirectory(), "Android/data/${info.packageName}")
                    packageDirectory.isDirectory && runCatching {
                        // Opens the directory natively and tries to read one entry; success means
                        // the directory can really be listed, not just that it exists.
                        val handle = NativeDirectory.open(packageDirectory.path.toByteArray())
                        runCatching { NativeDirectory.next(handle); true }.getOrDefault(false).also {
                            // The handle is closed whether or not next() threw.
                            NativeDirectory.close(handle)
                        }
                    }.getOrDefault(false)
                }.getOrDefault(false)
                val gallery = info.packageName in galleryPackages
                val targets = AppStorageDirectories.targets(info.packageName, mounts)
                    .let(AppStorageDirectories::preferred)
                // Media access counts only if an existing media target can actually be read while
                // legacy access is held.
                val mediaReadable = direct && targets
                    .any { it.kind == "media" && it.state == AppStorageDirectories.State.Exists && AppStorageDirectories.readable(it.directory) }
                // True if any persisted tree grant covers any preferred target's document id.
                val compatibility = targets.any { target ->
                    restricted.any { AppDirectoryCompatibility.covers(it, target.documentId) }
                }
                // Order decides precedence: a gallery app without direct access gets
                // NeedsAuthorization even if a grant covers it or it was marked restricted.
                val access = when {
                    gallery -> if (direct) AppDirectoryAccess.Direct else AppDirectoryAccess.NeedsAuthorization
                    android || mediaReadable -> AppDirectoryAccess.Direct
                    compatibility -> AppDirectoryAccess.Authorized
                    prefs.getBoolean(info.packageName, false) -> AppDirectoryAccess.Restricted
                    else -> AppDirectoryAccess.NeedsAuthorization
                }
                InstalledScanApp(
                    packageName = info.packageName,
                    label = runCatching { info.loadLabel(pm).toString() }.getOrDefault(info.packageName),
                    access = access,
                    isGallery = gallery
                )
            }
            .toList()
            .sortedWith(compareBy<InstalledScanApp> { commonScanAppRank(it.packageName, it.isGallery) }
                .thenComparator { left, right -> collator.compare(left.label, right.label) })
        // The final check discards results if permission was lost during the scan; an empty list
        // is also reported as unavailable.
        if (!canReadInstalledApps()) ScanAppCatalog(emptyList(), true)
        else ScanAppCatalog(apps, queriedApps.listReadUnavailable || apps.isEmpty(), AppListPermission.mayRequest(app))
    }

    @Composable
    fun Icon(packageName: String, modifier: Modifier) {
        // Keyed on packageName, so the load restarts when the package changes; null is shown until
        // loading finishes.
        val icon = produceState<ImageBitmap?>(null, packageName) {
            value = withContext(Dispatchers.IO) {
                if (!canReadInstalledApps()) return@withContext null
                runCatching {
                    val drawable = app.packageManager.getApplicationIcon(packageName.recoveryPackageName())
                    // Always renders at 96×96 pixels regardless of the modifier's size.
                    val size = 96
                    val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
                    drawable.setBounds(0, 0, size, size)
                    drawable.draw(Canvas(bitmap))
                    bitmap.asImageBitmap()
                }.getOrElse {
                    // Failures are logged and turned into null so the text placeholder is shown
                    // instead of crashing.
                    Log.w("RecoveryAppIcon", "Unable to load application icon", it)
                    null
                }
            }
        }.value
        // Null covers loading, denied permission and load failure alike.
        if (icon == null) {
            Text("应用", modifier = modifier)
        } else {
            Image(bitmap = icon, contentDescription = null, modifier = modifier)
        }
    }
}
