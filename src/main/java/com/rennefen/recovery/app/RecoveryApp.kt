/*
 * Builds the app's root screen from the container's controllers and holds the screen state that
 * only lives in the UI. It collects several state flows (navigation, account, membership, export
 * quota, privacy, scan session) and runs effects that react to privacy consent, app resume, route
 * changes and the recent-scans dialog. Navigation is encoded into saveable state after each
 * back-stack change and restored once per controller. Once preferences are ready, it lays out the
 * route stack, with a bottom bar or a wide shell depending on the platform. It also draws the
 * help-desk host, the recent-scans dialog and the privacy consent host on top.
 */
package com.rennefen.recovery.app

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.platform.LocalDensity
import androidx.lifecycle.compose.LifecycleResumeEffect

import com.rennefen.recovery.core.helpdesk.RecoveryHelpDesk
import com.rennefen.recovery.core.helpdesk.RecoveryHelpDeskAppHost
import com.rennefen.recovery.core.history.HistoryKind
import com.rennefen.recovery.core.platform.PlatformKind
import com.rennefen.recovery.core.recovery.MediaType
import com.rennefen.recovery.core.recovery.ScanMode
import com.rennefen.recovery.core.recovery.ScanSessionState
import com.rennefen.recovery.core.recovery.ScanTaskState
import com.rennefen.recovery.core.recovery.ScanTaskSummary
import com.rennefen.recovery.core.recovery.StorageScanProfile
import com.rennefen.recovery.core.recovery.mediaType
import com.rennefen.recovery.design.RecoveryTheme
import com.rennefen.recovery.design.components.ActionRow
import com.rennefen.recovery.design.components.Caption
import com.rennefen.recovery.design.components.DialogSecondaryAction
import com.rennefen.recovery.design.components.ExportAccessHost
import com.rennefen.recovery.design.components.NativeWideShell
import com.rennefen.recovery.design.components.PrivacyConsentHost
import com.rennefen.recovery.design.components.RecoveryBottomBar
import com.rennefen.recovery.design.components.RecoveryDialog
import com.rennefen.recovery.design.components.RecoveryIcon
import com.rennefen.recovery.feature.home.HomeScreen
import com.rennefen.recovery.feature.my.MyScreen
import com.rennefen.recovery.feature.support.SupportScreen

import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * A non-null appearanceOverride replaces the controller's appearance in the theme. Passing
 * restoreSavedNavigation as false skips restoring the saved snapshot but still keeps saving it.
 */
@Composable
fun RecoveryApp(
    container: AppContainer,
    appearanceOverride: Appearance? = null,
    restoreSavedNavigation: Boolean = true
) {
    val controller = container.controller
    // Each collectAsState subscription recomposes this function whenever that flow emits a new
    // value.
    val state by controller.state.collectAsState()
    val account by container.account.state.collectAsState()
    val membership by container.membership.state.collectAsState()
    val exportQuota by container.exportQuota.state.collectAsState()
    val privacy by container.privacy.state.collectAsState()
    // Loads the privacy state once per container. The effect below waits for its ready flag.
    LaunchedEffect(container) { container.privacy.load() }
    // Reruns whenever ready, accepted or withdrawn changes, and cancels the previous run when it
    // does.
    LaunchedEffect(container, privacy.ready, privacy.accepted, privacy.withdrawn) {
        try {
            if (!privacy.ready) return@LaunchedEffect
            // On withdrawal the network is reset first, then the help-desk session is cleared
            // (only when the help desk is a RecoveryHelpDesk), then the account is signed out.
            if (privacy.withdrawn) {
                container.network.reset()
                (container.helpDesk as? RecoveryHelpDesk)?.clearSession()
                container.account.signOut()
            } else if (privacy.accepted && container.platform.kind != PlatformKind.Ios) {
                container.account.restoreSession()
            }
        } catch (cause: CancellationException) {
            // Cancellation is rethrown so a restart caused by a key change is not swallowed. Any
            // other exception is dropped.
            throw cause
        } catch (_: Exception) {
            // Errors are ignored.
        }
    }
    val sessionController = container.scanSession
    // When there is no scan session controller, a remembered empty flow supplies a default
    // ScanSessionState. Remembering it keeps the same flow across recompositions, so
    // collectAsState does not resubscribe.
    val session by (sessionController?.state ?: remember {
        MutableStateFlow(ScanSessionState())
    }).collectAsState()
    // Survives configuration changes. The list and error below are plain remembered values, so
    // they are reloaded when the dialog reopens.
    var recentScansExpanded by rememberSaveable { mutableStateOf(false) }
    var recentScans by remember { mutableStateOf<List<ScanTaskSummary>?>(null) }
    var recentError by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // On each resume the privacy state is reloaded, but only when consent is settled, not
    // withdrawn and no privacy operation is busy.
    LifecycleResumeEffect(container, privacy.ready, privacy.accepted to privacy.busy) {
        if (
            privacy.ready &&
            privacy.accepted &&
            !privacy.withdrawn &&
            !privacy.busy
        ) {
            scope.launch { container.privacy.load() }
        }
        onPauseOrDispose { }
    }
    // Keyed on container, so a new container starts again from a default profile.
    var storageProfile by remember(container) {
        mutableStateOf(StorageScanProfile())
    }
    // A counter bumped on every resume. Its only job is to be a key that restarts the profile
    // effect below.
    val profileResumeEpoch = remember { mutableStateOf(0) }
    LifecycleResumeEffect(container) {
        profileResumeEpoch.value += 1
        onPauseOrDispose { }
    }
    // Re-reads the storage profile on each route change and each resume, on Android only.
    LaunchedEffect(container, state.route, profileResumeEpoch.value) {
        if (container.platform.kind != PlatformKind.Android) return@LaunchedEffect
        try {
            // A missing media library gives a default profile. A failure keeps whatever profile
            // was read before.
            storageProfile = container.mediaLibrary?.storageScanProfile()
                ?: StorageScanProfile()
        } catch (cause: CancellationException) {
            throw cause
        } catch (_: Exception) {
            // The previous profile is kept.
        }
    }
    // Runs when the dialog opens. Setting both values to null first makes the dialog show its
    // spinner.
    LaunchedEffect(recentScansExpanded) {
        if (!recentScansExpanded) return@LaunchedEffect
        recentScans = null
        recentError = null
        try {
            // Asks for 12 recent tasks, then drops metadata-mode and queued tasks. The dialog can
            // therefore list fewer than 12, or none.
            recentScans = container.mediaLibrary?.scans
                ?.recentTasks(12)
                ?.filter { task ->
                    task.mode != ScanMode.Metadata &&
                        task.state != ScanTaskState.Queued
                }
                ?: emptyList()
        } catch (cause: CancellationException) {
            throw cause
        } catch (_: Exception) {
            // On failure recentScans stays null, and the non-null error hides the spinner.
            recentError = "暂时无法读取最近结果，请稍后重试。"
        }
    }
    // Holds the encoded navigation snapshot as a saveable string. The first value is the
    // controller's current snapshot.
    var savedRoute by rememberSaveable {
        mutableStateOf(controller.snapshot().encode())
    }
    val saveableStateHolder = rememberSaveableStateHolder()
    var historySummary by remember(container) { mutableStateOf("正在读取记录") }
    var recentSummary by remember(container) { mutableStateOf("正在读取记录") }
    LaunchedEffect(controller) {
        if (!restoreSavedNavigation) return@LaunchedEffect
        // Restores once per controller. A snapshot that fails to decode, giving null, is ignored.
        decodeNavigationSnapshot(savedRoute)?.let(controller::restore)
    }
    // Re-encodes whenever the back stack, media type or recovery scene changes, including the
    // changes made by the restore above.
    LaunchedEffect(state.backStack, state.mediaType, state.recoveryScene) {
        savedRoute = controller.snapshot().encode()
    }
    // Only on Home and never on iOS. Harmony reads operation history into recentSummary; the other
    // platforms read recovery history into historySummary.
    LaunchedEffect(container, state.route) {
        if (
            state.route == AppRoute.Home &&
            container.platform.kind != PlatformKind.Ios
        ) {
            val kind = if (container.platform.kind == PlatformKind.Harmony) {
                HistoryKind.Operation
            } else {
                HistoryKind.Recovery
            }
            val summary = try {
                val records = container.history.list(kind)
                // Stops here if the route changed while the list was loading, so a stale summary
                // is never written.
                currentCoroutineContext().ensureActive()
                // The message depends on both the history kind and whether any records came back.
                if (records.isEmpty()) {
                    if (kind == HistoryKind.Operation) "还没有操作记录" else "还没有恢复记录"
                } else {
                    if (kind == HistoryKind.Operation) "查看最近操作" else "查看恢复记录"
                }
            } catch (cause: CancellationException) {
                throw cause
            } catch (_: Exception) {
                "记录读取失败，点击查看"
            }
            // Only one summary is written. The other keeps its placeholder text.
            if (kind == HistoryKind.Operation) recentSummary = summary
            else historySummary = summary
        }
    }
    RecoveryTheme(appearanceOverride ?: state.appearance) {
        ExportAccessHost(container) {
            // A full-screen spinner is shown until preferences have loaded.
            if (!state.preferencesReady) {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background
                ) {
                    Box(contentAlignment = Alignment.Center) {
                        CircularProgressIndicator()
                    }
                }
            } else {
                BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
                    // Wide layout needs all three conditions. For example, a 1200dp width at font
                    // scale 1.0 is wide, but the same width at font scale 1.8 falls back to the
                    // stacked layout.
                    val expandedDesktopWidth =
                        container.platform.kind == PlatformKind.Harmony &&
                            maxWidth >= 1000.dp &&
                            LocalDensity.current.fontScale < 1.6f
                    // A local composable, so the wide and narrow branches render the same page
                    // stack.
                    @Composable
                    fun Stack() {
                        AnimatedAppPage(state) { frame ->
                            val hideDesktopBars =
                                container.platform.kind != PlatformKind.Ios &&
                                    (
                                        frame.route is AppRoute.Membership ||
                                            frame.route is AppRoute.MemberCheckout
                                        )
                            // On Android the customer support page also drops its insets.
                            val hideAndroidChrome =
                                container.platform.kind == PlatformKind.Android &&
                                    frame.route == AppRoute.CustomerSupport
                            // The bottom bar appears only at the root of the stack (stack size 1),
                            // outside the wide layout, and only when the platform profile has
                            // bottom navigation.
                            Scaffold(
                                bottomBar = {
                                    if (
                                        !expandedDesktopWidth &&
                                        container.profile.hasBottomNavigation &&
                                        frame.stack.size == 1
                                    ) {
                                        RecoveryBottomBar(
                                            selectedRoute = frame.route,
                                            onNavigate = controller::navigate,
                                            platformKind = container.platform.kind
                                        )
                                    }
                                },
                                contentWindowInsets = if (
                                    hideDesktopBars ||
                                        hideAndroidChrome
                                ) {
                                    // Zero insets let hidden-chrome pages draw edge to edge.
                                    WindowInsets(0)
                                } else {
                                    WindowInsets.safeDrawing
                                }
                            ) { padding ->
                                Box(
                                    modifier = Modifier
                                        .fillMaxSize()
                                        .padding(padding)
                                        .consumeWindowInsets(padding),
                                    contentAlignment = Alignment.TopStart
                                ) {
                                    // Each route has its own saveable key, so a screen's saved
                                    // state is kept while other routes are shown.
                                    saveableStateHolder.SaveableStateProvider(
                                        frame.route.saveableKey
                                    ) {
                                        when (frame.route) {
                                            AppRoute.Home -> HomeScreen(
                                                platformProfile = container.profile,
                                                state = HomeUiState(
                                                    mediaType = state.mediaType,
                                                    capability = container.recovery
                                                        .capability(state.mediaType),
                                                    historySummary = historySummary,
                                                    recentSummary = recentSummary,
                                                    scan = session.homeScan,
                                                    scanBusy = session.busy,
                                                    scanError = session.error,
                                                    hasRecentScans =
                                                        session.current != null
                                                ),
                                                legacyAvailable =
                                                    container.mediaLibrary?.legacyAvailable == true,
                                                phoneAvailable =
                                                    container.mediaLibrary?.phoneAvailable == true,
                                                needsAppAuthorization =
                                                    storageProfile.needsAppAuthorization,
                                                onEvent = { event ->
                                                    when (event) {
                                                        is HomeEvent.OpenGuidance -> {
                                                            controller.openGuidance(event.scene)
                                                        }
                                                        HomeEvent.RecentScans -> {
                                                            recentScansExpanded = true
                                                        }
                                                        is HomeEvent.SelectMedia -> {
                                                            controller.selectMedia(event.type)
                                                        }
                                                        HomeEvent.OpenCurrentScan -> {
                                                            // Videos-mode scans open as Video. Every other mode
                                                            // opens as Photo.
                                                            session.current?.let { scan ->
                                                                controller.openScan(
                                                                    scan.id.value,
                                                                    if (scan.mode == ScanMode.Videos) {
                                                                        MediaType.Video
                                                                    } else {
                                                                        MediaType.Photo
                                                                    }
                                                                )
                                                            }
                                                        }
                                                        HomeEvent.ResumeCurrentScan -> {
                                                            session.current?.let { scan ->
                                                                scope.launch {
                                                                    container.resumeScan(
                                                                        scan,
                                                                        controller
                                                                    )
                                                                }
                                                            }
                                                        }
                                                        HomeEvent.StartDiscovery -> {
                                                            // Reads the controller's current state value instead
                                                            // of the captured state, so the media type is the
                                                            // one in effect at click time.
                                                            controller.navigate(
                                                                AppRoute.DiscoveryEntry(
                                                                    controller.state.value.mediaType
                                                                )
                                                            )
                                                        }
                                                        is HomeEvent.Navigate -> {
                                                            controller.navigate(event.route)
                                                        }
                                                    }
                                                }
                                            )
                                            AppRoute.My -> MyScreen(
                                                platformProfile = container.profile,
                                                state = MyUiState(
                                                    state.appearance,
                                                    account,
                                                    membership.entitlement,
                                                    exportQuota
                                                ),
                                                onNavigate = controller::navigate,
                                                onBack = { controller.handleBack() },
                                                version = container.platform.appVersion,
                                                orders = membership.orders.takeIf {
                                                    container.restoreConfiguration.manualServiceOrders
                                                }
                                            )
                                            else -> SupportScreen(
                                                route = frame.route,
                                                container = container,
                                                onNavigate = controller::navigate,
                                                onBack = { controller.handleBack() }
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (expandedDesktopWidth) {
                        NativeWideShell(state.route, controller::navigate) { Stack() }
                    } else {
                        Stack()
                    }
                    // Always composed. Its visibility follows whether the top route is customer
                    // support.
                    RecoveryHelpDeskAppHost(
                        container = container,
                        visible = state.route == AppRoute.CustomerSupport
                    )
                    if (recentScansExpanded) RecoveryDialog(
                        title = "最近扫描结果",
                        onDismiss = { recentScansExpanded = false },
                        icon = {},
                        actions = {
                            DialogSecondaryAction("返回", {
                                recentScansExpanded = false
                            })
                        }
                    ) {
                        // The spinner shows only while neither a list nor an error has arrived.
                        if (recentScans == null && recentError == null) {
                            CircularProgressIndicator(Modifier.size(24.dp), strokeWidth = 2.dp)
                        }
                        recentError?.let { Text(it) }
                        // An empty list, after filtering, shows a caption instead of rows.
                        if (recentScans?.isEmpty() == true) {
                            Caption("还没有可查看的扫描结果。")
                        }
                        recentScans?.forEach { task ->
                            ActionRow(
                                title = (
                                    if (task.mode == ScanMode.Videos) "视频"
                                    else "照片"
                                    ) +
                                    " · 已发现 " +
                                    (
                                        if (task.mode == ScanMode.Videos) {
                                            task.stats.videoCandidates
                                        } else {
                                            task.stats.imageCandidates
                                        }
                                        ) +
                                    " 项",
                                subtitle =
                                    container.mediaLibrary?.calendarDay(task.createdEpochMillis),
                                icon = if (task.mode == ScanMode.Videos) {
                                    RecoveryIcon.Video
                                } else {
                                    RecoveryIcon.Photo
                                },
                                onClick = {
                                    recentScansExpanded = false
                                    controller.openScan(task.id.value, task.mediaType)
                                }
                            )
                        }
                    }
                }
            }
        }
        // Drawn after the app content inside the theme, so the consent UI layers above everything
        // else.
        PrivacyConsentHost(container)
    }
}
