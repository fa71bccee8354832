package com.rennefen.recovery

import android.Manifest
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.getValue
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.lifecycleScope
import com.rennefen.recovery.app.AppContainer
import com.rennefen.recovery.app.AppRoute
import com.rennefen.recovery.core.product.previewAccess
import com.rennefen.recovery.core.recovery.MediaType
import com.rennefen.recovery.core.recovery.RecoveryCapability
import com.rennefen.recovery.core.recovery.RecoveryService
import com.rennefen.recovery.core.recovery.RecoveryStartResult
import com.rennefen.recovery.core.recovery.ScanAction
import com.rennefen.recovery.core.recovery.ScanMode
import com.rennefen.recovery.core.recovery.ScanRequest
import com.rennefen.recovery.core.recovery.ScanSourceId
import com.rennefen.recovery.core.recovery.ScanTaskId
import com.rennefen.recovery.recovery.AndroidMediaLibrary
import com.rennefen.recovery.recovery.AndroidScanTasks
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity() {

    private lateinit var container: AppContainer

    // 视频预览待恢复的状态（resource / position / shown）
    var pendingVideoReturn: Bundle? = null

    // 当前等待目录选择结果的调用方
    private var folderReply: CompletableDeferred<ScanSourceId>? = null

    private val folderPicker =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val reply = folderReply
            // The reply is detached before the coroutine starts, so a later chooseFolder call can
            // install its own deferred without this result completing it.
            folderReply = null
            lifecycleScope.launch {
                try {
                    // A cancelled picker returns no data, so these non-null assertions throw. The
                    // catch below turns that into a failed reply, which chooseFolder maps to null.
                    val intent = result.data!!
                    val uri = intent.data!!
                    val sourceId = withContext(Dispatchers.IO) {
                        // Taking the persistable read grant before registering the tree lets the
                        // source keep working after the app restarts. Both calls run on IO because
                        // they touch the content resolver and storage.
                        applicationContext.contentResolver.takePersistableUriPermission(
                            uri,
                            Intent.FLAG_GRANT_READ_URI_PERMISSION,
                        )
                        AndroidScanTasks.get(applicationContext)
                            .registerGrantedTree(uri, intent.flags)
                    }
                    reply?.complete(sourceId)
                } catch (error: Exception) {
                    reply?.completeExceptionally(error)
                }
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        val splash = installSplashScreen()
        super.onCreate(savedInstanceState)
        container = AppContainer(this)
        lifecycle.addObserver(object : DefaultLifecycleObserver {
            // Billing is resumed on every resume, not only on the first start.
            override fun onResume(owner: LifecycleOwner) {
                container.resumeBilling()
            }
        })
        setContent {
            // The splash screen stays up until the container reports that booting has finished.
            splash.setKeepOnScreenCondition { container.appBootState.isBooting }
            AnywhereEraserTheme {
                val appState by container.controller.state.collectAsStateWithLifecycle()
                val backendState by container.scanBackendState.collectAsStateWithLifecycle()
                val authState by container.authState.collectAsStateWithLifecycle()
                val member by container.membershipState.collectAsStateWithLifecycle()
                AnywhereEraserApp(
                    state = appState,
                    lifecycleEvents = container.lifecycleEvents,
                    productActions = ProductEntryActions(
                        onOpenAbout = {
                            container.setNotificationsEnabled(false)
                            container.controller.sendLifecycle(AppLifecycleEvent.AboutOpened)
                        },
                        onRequestLogout = {
                            container.controller.sendLifecycle(AppLifecycleEvent.LogoutRequested)
                        },
                        onOpenMembershipLog = {
                        },
                        onOpenMembership = { action ->
                            container.openMembership(
                                storedQuota = null,
                                quotaExposed = false,
                                currentQuota = { container.controller.state.value.quota },
                                scanLive = {
                                    appState.activeScanTaskId != null || appState.route is AppRoute.Scanning
                                },
                                action = action,
                            )
                        },
                        purchaseContext = membershipPurchasePayload(memberState(member)),
                    ),
                    purchaseBackend = container.billingBackend,
                    backendState = backendState,
                    onAuthAction = container::authAction,
                    onSetNotificationsEnabled = container::setNotificationsEnabled,
                    onRefreshQuota = container::refreshQuota,
                    authState = authState,
                )
                EventEffect("anywhere-eraser-lifecycle-events", container.lifecycleEvents) { event ->
                    val res = appState.nativeResource
                    when (event) {
                        AppLifecycleEvent.LifecycleEntered -> {
                            // The main menu commits the flow session, while any other route
                            // commits the aofind state. The route resource is bound only when one
                            // exists.
                            if (appState.route == AppRoute.MainMenu) {
                                container.sessionStore.commitFlowSession(appState)
                            } else {
                                container.sessionStore.commitAofindState(appState)
                            }
                            if (res != null) container.bindRouteResource(res)
                        }
                        AppLifecycleEvent.LifecycleLeft -> {
                            // Leaving always commits the aofind state, and it unbinds even when
                            // the resource is null.
                            container.sessionStore.commitAofindState(appState)
                            container.unbindRouteResource(res)
                        }
                        else -> Unit
                    }
                }
                EventEffect(
                    "anywhere-eraser-pending-video",
                    appState.route,
                    member,
                ) {
                    val bundle = this@MainActivity.pendingVideoReturn
                    // The route is read from the controller's current state rather than the
                    // captured appState, so the check sees the latest route when the effect runs.
                    val route = container.controller.state.value.route
                    // 仅在可调试构建中输出
                    if ((applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                        Log.i(
                            "RecoveryUiNav",
                            "effect task=$taskId route=$route " +
                                "pending=${bundle != null} shown=${bundle?.getBoolean("shown")}",
                        )
                    }
                    if (bundle == null) return@EventEffect
                    // 会员相关页面：仅标记"已被看见"，不消耗
                    if (route is AppRoute.Membership ||
                        route is AppRoute.MemberCheckout ||
                        route is AppRoute.MemberSuccess
                    ) {
                        bundle.putBoolean("shown", true)
                        return@EventEffect
                    }
                    // 单次消耗条件：曾被标记 shown 且回到 DiscoveryEntry
                    if (!bundle.getBoolean("shown")) return@EventEffect
                    if (route !is AppRoute.DiscoveryEntry) return@EventEffect
                    // This is cleared before playback is attempted, so a failed resume shows the
                    // toast once and is never retried on later route or member changes.
                    this@MainActivity.pendingVideoReturn = null
                    val paywallAccess = previewAccess(member.entitlement)
                    try {
                        val media = container.nativeMediaLibrary as? AndroidMediaLibrary ?: return@EventEffect
                        val uri = bundle.getString("resource") ?: return@EventEffect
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
            }
        }
    }

    override fun onDestroy() {
        // Route bindings and the keep-screen-on flag are released before the activity is torn
        // down.
        container.clearRouteBindings()
        container.keepScreenOn(false)
        super.onDestroy()
    }

    private suspend fun appListPermission(): Boolean = run {
        when (requestOrGetPermission(Manifest.permission.QUERY_ALL_PACKAGES, Manifest.permission.QUERY_ALL_PACKAGES)) {
            PermissionResult.Granted -> true
            // A simulated grant does not count as real access to the app list.
            PermissionResult.Simulated -> false
            PermissionResult.Denied -> false
        }
    }

    // 打开系统目录选择器；选择失败或取消时返回 null
    private suspend fun chooseFolder(): ScanSourceId? {
        val reply = CompletableDeferred<ScanSourceId>()
        folderReply = reply
        folderPicker.launch(
            Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).apply {
                putExtra("android.content.extra.SHOW_ADVANCED", true)
                addFlags(
                    Intent.FLAG_GRANT_READ_URI_PERMISSION or
                        Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION or
                        Intent.FLAG_GRANT_PREFIX_URI_PERMISSION,
                )
            },
        )
        // Cancellation of the caller is rethrown so the coroutine stops. Any other failure,
        // including a cancelled picker, yields null.
        return try {
            reply.await()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            null
        }
    }

    private inner class RecoveryServiceImpl : RecoveryService {
        override fun capability(mediaType: MediaType): RecoveryCapability =
            RecoveryCapability.Available

        override suspend fun start(mediaType: MediaType): RecoveryStartResult {
            // A null source means the picker was cancelled or failed, and no task is created.
            val source = chooseFolder() ?: return RecoveryStartResult.NotStarted("已取消选择")
            val tasks = AndroidScanTasks.get(applicationContext)
            // Every start creates a fresh task with a random request id, even for the same folder.
            val taskId = tasks.create(
                ScanRequest(
                    UUID.randomUUID().toString(),
                    listOf(source),
                    if (mediaType == MediaType.Photo) ScanMode.Images else ScanMode.Videos,
                ),
            )
            val receipt = tasks.command(taskId, ScanAction.Start)
            // A rejected Start means another task has not stopped yet. The created task is
            // returned to no one in that case.
            return if (receipt.accepted) {
                RecoveryStartResult.Started(taskId.value)
            } else {
                RecoveryStartResult.NotStarted("当前任务尚未停止，请先暂停或取消")
            }
        }

        override suspend fun cancel(taskId: String) {
            val tasks = AndroidScanTasks.get(applicationContext)
            // The command receipt is ignored, so a rejected cancel is silent.
            tasks.command(ScanTaskId(taskId), ScanAction.Cancel)
        }
    }
}
