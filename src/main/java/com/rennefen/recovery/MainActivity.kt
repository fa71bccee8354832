/*
 * Hosts the Compose UI of the recovery app and turns system pickers and permission dialogs into
 * suspend calls. Each request function stores a CompletableDeferred in a field for its kind,
 * launches a registered result launcher and awaits it; the launcher callback completes the
 * deferred and clears the field. onCreate builds the AppContainer and hands these functions to
 * AndroidMediaLibrary, restores navigation, handles any launch intent, then renders RecoveryApp.
 * Intents with the scan, export and membership actions are handled at creation and in onNewIntent.
 * A pending video-return bundle is kept in saved state and replayed once the user gets back to
 * DiscoveryEntry after a membership page.
 */
package com.rennefen.recovery

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.Settings
import android.util.Log
import android.view.MotionEvent
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.core.net.toUri
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.core.view.WindowCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import com.rennefen.recovery.app.AppContainer
import com.rennefen.recovery.app.AppRoute
import com.rennefen.recovery.app.Appearance
import com.rennefen.recovery.app.decodeNavigationSnapshot
import com.rennefen.recovery.app.encode
import com.rennefen.recovery.app.RecoveryApp
import com.rennefen.recovery.app.restoreSessionAtStart
import com.rennefen.recovery.commerce.AndroidCommerceBridge
import com.rennefen.recovery.core.helpdesk.AndroidHelpDeskOwner
import com.rennefen.recovery.core.helpdesk.SupportAndroidRuntime
import com.rennefen.recovery.core.history.impl.StoredHistoryRepository
import com.rennefen.recovery.core.maintenance.PrivacyAuthorization
import com.rennefen.recovery.core.network.createHttpClient
import com.rennefen.recovery.core.platform.NamespacedPrivateTextStore
import com.rennefen.recovery.core.platform.PlatformInfo
import com.rennefen.recovery.core.platform.PlatformKind
import com.rennefen.recovery.core.product.MemberOrigin
import com.rennefen.recovery.core.product.MembershipPaymentStatus
import com.rennefen.recovery.core.product.previewAccess
import com.rennefen.recovery.core.product.RecoveryAndroidConfiguration
import com.rennefen.recovery.core.recovery.MediaType
import com.rennefen.recovery.core.recovery.RecoveryCapability
import com.rennefen.recovery.core.recovery.RecoveryService
import com.rennefen.recovery.core.recovery.RecoveryStartResult
import com.rennefen.recovery.core.recovery.ScanAction
import com.rennefen.recovery.core.recovery.ScanMode
import com.rennefen.recovery.core.recovery.ScanRequest
import com.rennefen.recovery.core.recovery.ScanSourceId
import com.rennefen.recovery.core.recovery.ScanTaskId
import com.rennefen.recovery.core.recovery.mediaType
import com.rennefen.recovery.maintenance.AndroidCacheMaintenance
import com.rennefen.recovery.recovery.AndroidAppSourceAccess
import com.rennefen.recovery.recovery.AndroidExportHistory
import com.rennefen.recovery.recovery.AndroidMediaLibrary
import com.rennefen.recovery.recovery.AndroidScanTasks
import com.rennefen.recovery.recovery.AppListPermission
import com.rennefen.recovery.recovery.SelectionLatency
import io.ktor.client.engine.okhttp.OkHttp
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : FragmentActivity() {
    /**
     * Assigned in onCreate; onSaveInstanceState, onNewIntent and onDestroy check isInitialized
     * before using it.
     */
    internal lateinit var container: AppContainer
    /**
     * SupervisorJob keeps one failing child from cancelling the others, and the Main dispatcher
     * lets children show toasts and drive the controller directly; onDestroy cancels the scope.
     */
    private val pickerScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * One outstanding request per kind: the suspend function sets the field and the matching
     * launcher callback completes it and sets it back to null. permissionReply is shared by
     * writePermission and readPermission.
     */
    private var documentReply: CompletableDeferred<Uri?>? = null
    private var permissionReply: CompletableDeferred<Boolean>? = null
    private var appListReply: CompletableDeferred<Boolean>? = null
    private var folderReply: CompletableDeferred<ScanSourceId?>? = null
    private var allFilesReply: CompletableDeferred<Boolean>? = null
    private var appTreeReply: CompletableDeferred<Pair<Uri, Int>?>? = null
    /**
     * The launcher below completes this with Unit and discards the grant map, so the completion
     * only signals that the dialog has closed.
     */
    var mediaPermissionReply: CompletableDeferred<Unit>? = null
    /**
     * Holds "resource", "position" and, once a membership page has been on screen, "shown"; it is
     * saved under "recovery.videoReturn" and is cleared when it is consumed or when a scan or
     * export intent arrives.
     */
    var pendingVideoReturn: Bundle? = null

    /**
     * The field is copied and cleared before complete, so it is already free when the awaiting
     * caller resumes and may start another request.
     */
    private val documentPicker = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val reply = documentReply
        documentReply = null
        val uri = if (result.resultCode == RESULT_OK) result.data?.data else null
        // Read and write grants are made persistable inside runCatching; if that throws, the
        // failure is dropped and the Uri is still returned.
        uri?.let { runCatching { contentResolver.takePersistableUriPermission(it, Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION) } }
        reply?.complete(uri)
    }

    private val permissionPicker = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        permissionReply?.complete(granted)
        permissionReply = null
    }

    /**
     * recordResult runs before the waiter resumes, so the stored outcome is in place by the time
     * appListPermission returns.
     */
    private val appListPicker = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        AppListPermission.recordResult(applicationContext, granted)
        appListReply?.complete(granted)
        appListReply = null
    }

    /**
     * A cancelled picker or one with no Uri answers null at once; otherwise the work moves to
     * folderPickerCallback on pickerScope, because this callback cannot suspend.
     */
    private val folderPicker = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val reply = folderReply
        folderReply = null
        if (result.resultCode != RESULT_OK || result.data?.data == null) {
            reply?.complete(null)
            return@registerForActivityResult
        }
        pickerScope.launch { folderPickerCallback(result, reply, this@MainActivity) }
    }

    /**
     * The settings screen reports no grant, so the result code is ignored and
     * isExternalStorageManager is read on return; below Android 11 the answer is false.
     */
    private val allFilesPicker = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        val reply = allFilesReply
        reply?.complete(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && Environment.isExternalStorageManager())
        allFilesReply = null
    }

    /**
     * The result intent's flags go with the Uri so the caller sees which grant flags came back;
     * result.data!! cannot be null here because uri was read from it and is non-null.
     */
    private val appTreePicker = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val reply = appTreeReply
        appTreeReply = null
        val uri = result.data?.data
        reply?.complete(if (result.resultCode == RESULT_OK && uri != null) uri to result.data!!.flags else null)
    }

    val mediaPermissionPicker = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        mediaPermissionReply?.complete(Unit)
        mediaPermissionReply = null
    }

    private val commerce: AndroidCommerceBridge by lazy { AndroidCommerceBridge(this) }

    /**
     * Runs on Main so the field and the launcher are touched on one thread. check throws
     * IllegalStateException while an earlier document request is still open. The result is null
     * when the user backs out.
     */
    suspend fun createDocument(name: String): Uri? = withContext(Dispatchers.Main) {
        check(documentReply == null)
        CompletableDeferred<Uri?>().also {
            documentReply = it
            documentPicker.launch(Intent(Intent.ACTION_CREATE_DOCUMENT).setType("application/octet-stream")
                .addCategory(Intent.CATEGORY_OPENABLE).putExtra(Intent.EXTRA_TITLE, name)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION))
        }.await()
    }

    /**
     * Returns true with no dialog when the permission is already held; otherwise it awaits the
     * shared permission launcher.
     */
    suspend fun writePermission(): Boolean = withContext(Dispatchers.Main) {
        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            CompletableDeferred<Boolean>().also { permissionReply = it; permissionPicker.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE) }.await()
        } else true
    }

    /**
     * Has three outcomes: null when the device has no such permission, true when it is held, false
     * when AppListPermission says no further request may be made; only the remaining case shows a
     * dialog.
     */
    suspend fun appListPermission(): Boolean? = withContext(Dispatchers.Main) {
        if (!AppListPermission.supported(applicationContext)) return@withContext null
        if (AppListPermission.granted(applicationContext)) return@withContext true
        if (!AppListPermission.mayRequest(applicationContext)) return@withContext false
        check(appListReply == null) { "已有应用列表授权请求正在进行" }
        val reply = CompletableDeferred<Boolean>()
        appListReply = reply
        try {
            appListPicker.launch("com.android.permission.GET_INSTALLED_APPS")
            reply.await()
        } finally {
            // The field is cleared only while it still holds this request, so a cancelled wait
            // leaves no stale deferred to trip the check, and a newer request is left alone.
            if (appListReply === reply) appListReply = null
        }
    }

    /**
     * Resumes with the registered ScanSourceId, null on cancel, or the exception that
     * folderPickerCallback stored. chooseAppTree refuses to start while this is open.
     */
    suspend fun chooseFolder(): ScanSourceId? = withContext(Dispatchers.Main) {
        check(folderReply == null)
        CompletableDeferred<ScanSourceId?>().also {
            folderReply = it
            folderPicker.launch(Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                    or Intent.FLAG_GRANT_PREFIX_URI_PERMISSION))
        }.await()
    }

    suspend fun readPermission(): Boolean = withContext(Dispatchers.Main) {
        if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            CompletableDeferred<Boolean>().also { permissionReply = it; permissionPicker.launch(Manifest.permission.READ_EXTERNAL_STORAGE) }.await()
        } else true
    }

    /**
     * Main.immediate skips a redispatch when the caller is already on the main thread. Below
     * Android 11 this falls back to readPermission.
     */
    suspend fun allFilesPermission(): Boolean = withContext(Dispatchers.Main.immediate) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return@withContext readPermission()
        if (Environment.isExternalStorageManager()) return@withContext true
        check(allFilesReply == null) { "已有存储授权请求正在进行" }
        val reply = CompletableDeferred<Boolean>()
        allFilesReply = reply
        try {
            // The package: Uri opens this app's own all-files page; if that screen is missing or
            // refused, the general all-files list is launched instead.
            val intent = Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, "package:$packageName".toUri())
            try {
                allFilesPicker.launch(intent)
            } catch (e: ActivityNotFoundException) {
                allFilesPicker.launch(Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION))
            } catch (e: SecurityException) {
                allFilesPicker.launch(Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION))
            }
            reply.await()
        } catch (e: ActivityNotFoundException) {
            false
        } catch (e: SecurityException) {
            false
        } finally {
            allFilesReply = null
        }
    }

    /**
     * The caller supplies the intent. Both tree pickers are blocked while either is open. On any
     * exception, cancellation included, the field is cleared here and the exception is rethrown;
     * on success the launcher callback clears it.
     */
    suspend fun chooseAppTree(intent: Intent): Pair<Uri, Int>? = withContext(Dispatchers.Main.immediate) {
        check(appTreeReply == null && folderReply == null) { "已有目录选择正在进行" }
        val reply = CompletableDeferred<Pair<Uri, Int>?>()
        appTreeReply = reply
        try {
            appTreePicker.launch(intent)
            reply.await()
        } catch (failure: Exception) {
            appTreeReply = null
            throw failure
        }
    }

    /**
     * Switches to the main thread and invokes a PhonePermissionRequest built from the media type
     * and this activity.
     */
    suspend fun phonePermission(type: MediaType): Boolean =
        withContext(Dispatchers.Main.immediate) { PhonePermissionRequest(type, this@MainActivity)() }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The splash screen is installed before super.onCreate, which the splash screen library
        // requires.
        val splash = installSplashScreen()
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Restores a pending video return from before a recreation, so a membership visit still
        // ends back in the preview.
        pendingVideoReturn = savedInstanceState?.getBundle("recovery.videoReturn")
        // Selection latency instrumentation is attached only in debuggable builds;
        // dispatchTouchEvent feeds it touches under the same condition.
        if (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0) {
            SelectionLatency.attach(window.decorView)
        }
        // privateStore backs privacy, the commerce namespace and the registration identity;
        // history gets its own AndroidPrivateTextStore over the same context.
        val privateStore = AndroidPrivateTextStore(applicationContext)
        val privacy = PrivacyAuthorization(privateStore)
        val cacheMaintenance = AndroidCacheMaintenance(applicationContext)
        val membershipProduct = RecoveryAndroidConfiguration.commerce()
        val publicInfo = RecoveryAndroidConfiguration.publicInformation()
        val platform = platformInfo()
        // ViewModelProvider returns the same AndroidHelpDeskOwner when the activity is recreated,
        // while the container is rebuilt in every onCreate.
        val helpDeskRuntime = ViewModelProvider(this)[AndroidHelpDeskOwner::class.java]
            .attach(this, platformInfo())
        container = AppContainer(
            platform = platform,
            httpClientFactory = { createHttpClient(OkHttp.create()) },
            privateTextStore = privateStore,
            externalLinks = AndroidExternalLinkService(applicationContext),
            publicInformation = publicInfo,
            history = AndroidExportHistory(applicationContext, StoredHistoryRepository(AndroidPrivateTextStore(applicationContext))),
            cacheMaintenance = cacheMaintenance,
            mediaLibrary = AndroidMediaLibrary(
                context = applicationContext,
                writePermission = ::writePermission,
                storagePermission = ::readPermission,
                allFilesPermission = ::allFilesPermission,
                document = ::createDocument,
                phonePermission = ::phonePermission,
                appSources = AndroidAppSourceAccess(applicationContext, ::chooseAppTree, ::appListPermission),
                choose = ::chooseFolder,
                appListPermission = ::appListPermission,
                canReadInstalledApps = { privacy.permitsNetwork && !privacy.state.value.busy },
            ),
            recovery = RecoveryServiceImpl(),
            nativeCommerce = commerce,
            restoreConfiguration = membershipProduct,
            helpDesk = helpDeskRuntime,
            closeHelpDeskWithContainer = false,
            commerceTextStore = NamespacedPrivateTextStore(privateStore, "recovery-android-1001"),
            registrationDeviceIdentity = AndroidRegistrationDeviceIdentity(applicationContext, privateStore) {
                privacy.permitsNetwork && !privacy.state.value.busy
            },
            privacy = privacy,
        )
        // The splash screen stays up until the stored preferences have been read.
        splash.setKeepOnScreenCondition { !container.controller.state.value.preferencesReady }
        // Consent is read first: registration at start asks privacy.permitsNetwork.
        pickerScope.launch { container.privacy.load(); restoreSessionAtStart(container) }
        // Restores the saved route before setContent so the first frame already shows it; if the
        // saved string or its decoded snapshot is null, restore is skipped.
        savedInstanceState?.getString(NAVIGATION_KEY)?.let(::decodeNavigationSnapshot)?.let(container.controller::restore)
        // Launch intents are handled after restore, so the route an intent navigates to replaces
        // the restored one.
        if (intent.action == "com.rennefen.recovery.OPEN_MEMBERSHIP") receiveVideoMembership(intent)
        if (intent.action == "com.rennefen.recovery.OPEN_EXPORT") receiveVideoExport(intent)
        if (intent.action == "com.rennefen.recovery.OPEN_SCAN") receiveScan(intent)
        setContent {
            val state = container.controller.state.collectAsState()
            val membership = container.membership.state.collectAsState()
            // Runs only when this activity is not the task root, not in picture-in-picture
            // (checked on API 33 and up) and showing Membership; a terminal payment status then
            // returns from membership and finishes, handing control back to the task underneath.
            LaunchedEffect(state.value.route, membership.value.paymentStatus) {
                val membershipRoute = container.controller.state.value.route is AppRoute.Membership
                if (isTaskRoot || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && isInPictureInPictureMode) || !membershipRoute) return@LaunchedEffect
                // Only Success, Cancelled and Failed end the page; any other status leaves it
                // open.
                if (membership.value.paymentStatus in setOf(MembershipPaymentStatus.Success, MembershipPaymentStatus.Cancelled, MembershipPaymentStatus.Failed)) {
                    container.controller.returnFromMembership()
                    finish()
                }
            }
            // Keyed on the whole membership state, so an entitlement change reruns the effect as
            // well as a route change.
            LaunchedEffect(state.value.route, membership.value) {
                val bundle = this@MainActivity.pendingVideoReturn
                // The route is read from the controller's current state rather than the
                // captured state, so the check sees the latest route when the effect runs.
                val route = container.controller.state.value.route
                // 仅在可调试构建中输出
                if ((applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                    Log.i(
                        "RecoveryUiNav",
                        "effect task=$taskId route=$route " +
                            "pending=${bundle != null} shown=${bundle?.getBoolean("shown")}",
                    )
                }
                if (bundle == null) return@LaunchedEffect
                // 会员相关页面：仅标记"已被看见"，不消耗
                if (route is AppRoute.Membership ||
                    route is AppRoute.MemberCheckout ||
                    route is AppRoute.MemberSuccess
                ) {
                    bundle.putBoolean("shown", true)
                    return@LaunchedEffect
                }
                // 单次消耗条件：曾被标记 shown 且回到 DiscoveryEntry
                if (!bundle.getBoolean("shown")) return@LaunchedEffect
                // Example: receiveVideoMembership stores a bundle with no "shown" (read as false),
                // the Membership route sets it true, and a later move to DiscoveryEntry consumes
                // it; on any other route it stays pending.
                if (route !is AppRoute.DiscoveryEntry) return@LaunchedEffect
                // Cleared before resuming, so a rerun of this effect cannot replay the preview,
                // and a failed resume is not retried.
                this@MainActivity.pendingVideoReturn = null
                // Access comes from the current entitlement, so a membership just bought applies
                // to the resumed preview.
                val paywallAccess = previewAccess(membership.value.entitlement)
                try {
                    // A media library of another type, or a bundle with no resource, ends the
                    // effect quietly; the bundle is already gone.
                    val media = container.nativeMediaLibrary as? AndroidMediaLibrary ?: return@LaunchedEffect
                    val uri = bundle.getString("resource") ?: return@LaunchedEffect
                    val positionMs = bundle.getLong("position")
                    media.resumeVideoPreview(uri, paywallAccess, positionMs)
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    Toast.makeText(
                        this@MainActivity,
                        "播放器仍在释放，请在预览页重新播放",
                        Toast.LENGTH_LONG,
                    ).show()
                }
            }
            val dark = when (state.value.appearance) { Appearance.Dark -> true; Appearance.Light -> false; Appearance.System -> isSystemInDarkTheme() }
            SideEffect {
                // The window background and the system bar icon style follow the same dark flag as
                // the composed theme; bar icons are light only when the theme is not dark.
                window.setBackgroundDrawable(ColorDrawable(if (dark) 0xFF291E19.toInt() else 0xFFFAF6F1.toInt()))
                WindowCompat.getInsetsController(window, window.decorView).apply {
                    isAppearanceLightStatusBars = !dark; isAppearanceLightNavigationBars = !dark
                }
            }
            // Back is intercepted only when the controller reports it can handle it; otherwise the
            // system's default back handling applies.
            BackHandler(state.value.canHandleBack) { container.controller.handleBack() }
            val base = LocalDensity.current
            val debug = applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
            // Debug-only QA extras: qaWidthDp=320 places RecoveryApp in a 320 dp box at the top
            // start, while 0 or no extra leaves the width free; qaFontScale replaces the font
            // scale and keeps the density.
            val qaWidth = if (debug) intent.getIntExtra("qaWidthDp", 0) else 0
            val fontScale = if (debug) intent.getFloatExtra("qaFontScale", base.fontScale) else base.fontScale
            CompositionLocalProvider(LocalDensity provides Density(base.density, fontScale)) {
                Box(Modifier.then(if (qaWidth > 0) Modifier.width(qaWidth.dp) else Modifier), Alignment.TopStart) {
                    RecoveryApp(container)
                }
            }
        }
    }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        if (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0) SelectionLatency.touch(event)
        return super.dispatchTouchEvent(event)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // The navigation snapshot is saved only once the container exists; the key carries a
        // version suffix.
        if (::container.isInitialized) outState.putString(NAVIGATION_KEY, container.controller.snapshot().encode())
        // The bundle is stored as it is, so its "shown" flag survives recreation.
        pendingVideoReturn?.let { outState.putBundle("recovery.videoReturn", it) }
        super.onSaveInstanceState(outState)
    }

    @Suppress("DEPRECATION")
    private fun platformInfo(): PlatformInfo {
        // longVersionCode is used from API 28 on and the deprecated int code below that, hence the
        // suppression; a missing versionName gets a fixed placeholder.
        val info = packageManager.getPackageInfo(packageName, 0)
        val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else info.versionCode.toLong()
        return PlatformInfo("Android", "${Build.VERSION.RELEASE} · API ${Build.VERSION.SDK_INT}", PlatformKind.Android,
            info.versionName ?: "未提供", versionCode.toString())
    }

    override fun onNewIntent(intent: Intent) {
        // setIntent makes later reads of intent, such as the QA extras during composition, see the
        // new intent. The actions are handled only once the container exists.
        super.onNewIntent(intent); setIntent(intent)
        if (::container.isInitialized && intent.action == "com.rennefen.recovery.OPEN_SCAN") receiveScan(intent)
        if (::container.isInitialized && intent.action == "com.rennefen.recovery.OPEN_EXPORT") receiveVideoExport(intent)
        if (::container.isInitialized && intent.action == "com.rennefen.recovery.OPEN_MEMBERSHIP") receiveVideoMembership(intent)
    }

    private fun receiveScan(intent: Intent) {
        // Scan ids that are blank or longer than 200 characters are ignored.
        val rawTask = intent.getStringExtra("scan-task")
            ?.takeIf { it.isNotBlank() && it.length <= 200 } ?: return
        // The action and extra are removed so this intent is not handled a second time, and any
        // pending video return is dropped because the scan screen takes its place.
        intent.action = null; intent.removeExtra("scan-task"); pendingVideoReturn = null
        pickerScope.launch {
            try {
                // first() takes the task summary currently stored; a missing task or a
                // metadata-mode scan gets a toast instead of navigation.
                val summary = AndroidScanTasks.get(applicationContext).observeTask(ScanTaskId(rawTask)).first()
                if (summary == null || summary.mode == ScanMode.Metadata) {
                    Toast.makeText(this@MainActivity, "扫描记录暂不可用", Toast.LENGTH_SHORT).show()
                    return@launch
                }
                // scanSession may be null, in which case only the controller opens the scan.
                container.scanSession?.show(summary.id)
                container.controller.openScan(summary.id.value, summary.mediaType)
            } catch (failure: CancellationException) { throw failure } catch (e: Exception) {
                Toast.makeText(this@MainActivity, "暂时无法打开扫描结果，请从首页重试", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun receiveVideoExport(intent: Intent) {
        // The resource must be non-blank and at most 400 characters; the task id is optional and
        // is dropped if it is blank or longer than 200.
        val resource = intent.getStringExtra("export-resource")
            ?.takeIf { it.isNotBlank() && it.length <= 400 } ?: return
        val recovered = intent.getBooleanExtra("export-recovered", false)
        val rawTask = intent.getStringExtra("export-task")
            ?.takeIf { it.isNotBlank() && it.length <= 200 }
        intent.action = null; intent.removeExtra("export-resource")
        intent.removeExtra("export-recovered")
        intent.removeExtra("export-task"); pendingVideoReturn = null
        pickerScope.launch { ReceiveVideoExportTask(recovered, this@MainActivity, rawTask, resource)() }
    }

    private fun receiveVideoMembership(intent: Intent) {
        Log.i("RecoveryUiNav", "receive task=$taskId routeBefore=${container.controller.state.value.route}")
        // The return bundle is built only when a preview resource is present, with the position
        // defaulting to 0; without one, any earlier pending bundle is kept.
        intent.getStringExtra("preview-resource")?.let { value ->
            pendingVideoReturn = Bundle().apply {
                putString("resource", value)
                putLong("position", intent.getLongExtra("preview-position-ms", 0L))
            }
        }
        intent.action = null; intent.removeExtra("preview-resource"); intent.removeExtra("preview-position-ms")
        // Membership is opened with Preview as the origin whether or not a resource was given.
        container.controller.navigate(AppRoute.Membership(MemberOrigin.Preview))
        Log.i("RecoveryUiNav", "received routeAfter=${container.controller.state.value.route}")
    }

    /**
     * Commerce follows the host's resume and stop, and is told about stop before the activity
     * stops.
     */
    override fun onResume() { super.onResume(); commerce.onHostResume() }
    override fun onStop() { commerce.onHostStop(); super.onStop() }

    override fun onDestroy() {
        // Outstanding deferreds are cancelled so suspended callers get a CancellationException
        // instead of waiting forever; cancelling pickerScope last also stops any running folder
        // registration or intent handling.
        appListReply?.cancel(); appListReply = null
        commerce.close()
        SupportAndroidRuntime.detach(this)
        if (::container.isInitialized) container.close()
        folderReply?.cancel(); appTreeReply?.cancel(); allFilesReply?.cancel()
        mediaPermissionReply?.cancel()
        documentReply?.cancel(); permissionReply?.cancel(); pickerScope.cancel()
        super.onDestroy()
    }

    /**
     * Takes the persistable read grant before registering the tree, so the source keeps working
     * after the app restarts. Both calls run on IO because they touch the content resolver and
     * storage. A failure completes the reply with the error.
     */
    private suspend fun folderPickerCallback(result: ActivityResult, reply: CompletableDeferred<ScanSourceId?>?, activity: MainActivity) {
        try {
            // The launcher returned early when data or its Uri was null, so these assertions hold
            // for every call made from there.
            val intent = result.data!!
            val uri = intent.data!!
            val sourceId = withContext(Dispatchers.IO) {
                activity.applicationContext.contentResolver.takePersistableUriPermission(
                    uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION,
                )
                AndroidScanTasks.get(activity.applicationContext)
                    .registerGrantedTree(uri, intent.flags)
            }
            reply?.complete(sourceId)
        } catch (error: Exception) {
            reply?.completeExceptionally(error)
        }
    }

    /**
     * An inner class so it can reach chooseFolder and applicationContext; capability reports
     * Available for every media type.
     */
    private inner class RecoveryServiceImpl : RecoveryService {
        override fun capability(mediaType: MediaType): RecoveryCapability =
            RecoveryCapability.Available

        /**
         * Photo maps to ScanMode.Images and every other type to ScanMode.Videos, with a random
         * UUID as the request id and the chosen folder as the only source. The task is created
         * before the Start command, so it exists even when the command is not accepted.
         */
        override suspend fun start(mediaType: MediaType): RecoveryStartResult {
            val source = chooseFolder() ?: return RecoveryStartResult.NotStarted("已取消选择")
            val tasks = AndroidScanTasks.get(applicationContext)
            val taskId = tasks.create(
                ScanRequest(
                    UUID.randomUUID().toString(),
                    listOf(source),
                    if (mediaType == MediaType.Photo) ScanMode.Images else ScanMode.Videos,
                ),
            )
            val receipt = tasks.command(taskId, ScanAction.Start)
            return if (receipt.accepted) {
                RecoveryStartResult.Started(taskId.value)
            } else {
                RecoveryStartResult.NotStarted("当前任务尚未停止，请先暂停或取消")
            }
        }

        /**
         * The string id is wrapped as a ScanTaskId and the command's receipt is not checked.
         */
        override suspend fun cancel(taskId: String) {
            val tasks = AndroidScanTasks.get(applicationContext)
            tasks.command(ScanTaskId(taskId), ScanAction.Cancel)
        }
    }

    /**
     * Key for the encoded navigation snapshot in the saved instance state.
     */
    private companion object { const val NAVIGATION_KEY = "recovery.navigation.v1" }
}
