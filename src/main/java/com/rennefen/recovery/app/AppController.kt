/*
 * Keeps navigation, the appearance preference and the environment load status in one StateFlow of
 * AppState, and each public method changes it through atomic update calls. Reading and saving the
 * appearance, and loading the environment snapshot, run as coroutines in the supplied scope and
 * write their results back into the same flow. The closed flag, appearanceRevision and refreshJob
 * are shared between these coroutines and the methods that start them. After close, every public
 * method returns without changing anything.
 */
package com.rennefen.recovery.app

import com.rennefen.recovery.core.environment.EnvironmentRepository
import com.rennefen.recovery.core.platform.PlatformKind
import com.rennefen.recovery.core.platform.PlatformUiProfile
import com.rennefen.recovery.core.platform.UnavailablePrivateTextStore
import com.rennefen.recovery.core.preferences.PreferencesRepository
import com.rennefen.recovery.core.preferences.StoredPreferencesRepository
import com.rennefen.recovery.core.product.RecoveryScene
import com.rennefen.recovery.core.recovery.MediaType
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class AppController(
    private val repository: EnvironmentRepository,
    private val scope: CoroutineScope,
    val profile: PlatformUiProfile = PlatformUiProfile(PlatformKind.Android),
    private val preferences: PreferencesRepository = StoredPreferencesRepository(UnavailablePrivateTextStore),
) {
    private val mutableState = MutableStateFlow(AppState())
    val state: StateFlow<AppState> = mutableState.asStateFlow()
    private val preferenceMutex = Mutex()
    private var refreshJob: Job? = null
    /**
     * Goes up by one on each setAppearance call, so a coroutine that finishes late can tell
     * whether a newer choice has replaced its own.
     */
    private var appearanceRevision = 0
    private var closed = false
    init {
        // Taken before the launch. Example: 0 is captured, the user picks a new appearance while
        // the read is still running (revision becomes 1), and when the stored value arrives the
        // revisions differ, so the user's choice is kept.
        val startupAppearanceRevision = appearanceRevision
        scope.launch {
            try {
                val stored = preferences.readAppearance()
                ensureActive()
                if (!closed) {
                    // A choice made by the user while loading wins over the stored appearance.
                    mutableState.update { it.copy(appearance = if (appearanceRevision == startupAppearanceRevision) stored else it.appearance, preferencesReady = true) }
                }
            } catch (throwable: CancellationException) {
                // Cancellation is rethrown so that cancelling the scope is not reported as a read
                // failure.
                throw throwable
            } catch (_: Exception) {
                // preferencesReady is still set, so the UI is not kept waiting. The current
                // appearance stays in use.
                if (!closed) mutableState.update { it.copy(preferencesReady = true, preferencesError = "未能读取外观设置，可以重新选择") }
            }
        }
    }

    /**
     * Root routes start a new stack. Home and My are roots everywhere, Services is a root only on
     * iOS and RecoveryHistory only elsewhere.
     */
    private fun isRoot(route: AppRoute): Boolean = route == AppRoute.Home || route == AppRoute.My ||
        (profile.kind == PlatformKind.Ios && route == AppRoute.Services) ||
        (profile.kind != PlatformKind.Ios && route == AppRoute.RecoveryHistory)

    /**
     * Maps a route to one the current platform offers. Off iOS, only MemberRestore changes (to
     * MemberOrders), because the second branch returns every other route unchanged. On iOS, for
     * example, MemberCheckout(origin) becomes Membership(origin).
     */
    private fun AppRoute.supported(): AppRoute = when {
        profile.kind != PlatformKind.Ios && this == AppRoute.MemberRestore -> AppRoute.MemberOrders
        profile.kind != PlatformKind.Ios -> this
        this == AppRoute.Company -> AppRoute.Services
        this is AppRoute.MemberCheckout -> AppRoute.Membership(origin)
        this == AppRoute.Login || this == AppRoute.MemberRestore -> AppRoute.Membership()
        this is AppRoute.DiscoveryEntry || this == AppRoute.DirectoryGuide || this == AppRoute.AppSources ||
            this is AppRoute.AppAccess || this == AppRoute.PhoneScope || this == AppRoute.RestrictedAssistance -> AppRoute.RecoveryScenes
        this == AppRoute.DesktopAssist || this == AppRoute.DesktopTool || this is AppRoute.Guide ||
            this == AppRoute.Feedback || this == AppRoute.PreviewRules -> AppRoute.Help
        this == AppRoute.RecoveryHistory || this == AppRoute.RecentOperations || this is AppRoute.HistoryDetail -> AppRoute.Services
        else -> this
    }

    fun navigate(route: AppRoute) {
        if (closed) return
        val target = route.supported()
        mutableState.update { current ->
            if (target == current.route) current else {
                // Example: with stack [Home, Help], navigating to My gives [My] with Tab motion,
                // while navigating to a non-root route pushes it onto the stack.
                val stack = if (isRoot(target)) listOf(target) else current.backStack + target
                current.copy(backStack = stack, navigationMotion = if (isRoot(target)) NavigationMotion.Tab else NavigationMotion.Forward)
            }
        }
    }

    fun openScan(taskId: String, type: MediaType) {
        if (closed) return
        val route = AppRoute.DiscoveryEntry(type, taskId).supported()
        // The stack is replaced, not pushed, so back from the scan always leads to Home. On iOS
        // the scan route is redirected to RecoveryScenes.
        mutableState.update { it.copy(backStack = listOf(AppRoute.Home, route), mediaType = type, navigationMotion = NavigationMotion.Forward) }
    }

    fun returnFromMembership() {
        if (closed) return
        mutableState.update { current ->
            val membershipStart = current.backStack.indexOfFirst { it is AppRoute.Membership ||
                it is AppRoute.MemberCheckout || it is AppRoute.MemberSuccess }
            current.copy(
                backStack = current.backStack.take(if (membershipStart >= 0) membershipStart else Int.MAX_VALUE)
                    .ifEmpty { listOf(AppRoute.Home) },
                navigationMotion = NavigationMotion.Back,
            )
        }
    }

    fun selectScene(scene: RecoveryScene) {
        if (closed) return
        mutableState.update { it.copy(recoveryScene = scene) }
    }

    fun openGuidance(scene: RecoveryScene) {
        // The scene is stored before navigating, so the guide route and the state agree on the
        // selected scene.
        selectScene(scene)
        navigate(AppRoute.RecoveryGuide(scene))
    }

    fun selectMedia(type: MediaType) {
        if (closed) return
        mutableState.update { it.copy(mediaType = type) }
    }

    fun setAppearance(appearance: Appearance) {
        if (closed) return
        // The increment happens before the launch, so this save counts as the latest one unless
        // another setAppearance call follows.
        val revision = ++appearanceRevision
        mutableState.update { it.copy(appearance = appearance, appearanceSaving = true, preferencesError = null) }
        scope.launch {
            try {
                // The mutex lets only one write run at a time when several appearance changes are
                // saved close together.
                preferenceMutex.withLock { preferences.writeAppearance(appearance) }
                ensureActive()
                // Only the latest appearance change may update the saving state.
                if (!closed && revision == appearanceRevision) {
                    mutableState.update { it.copy(appearanceSaving = false) }
                }
            } catch (throwable: CancellationException) {
                throw throwable
            } catch (_: Exception) {
                if (!closed && revision == appearanceRevision) {
                    mutableState.update { it.copy(appearanceSaving = false, preferencesError = "外观已在本次使用生效，但未能保存，请重试") }
                }
            }
        }
    }

    fun snapshot(): NavigationSnapshot = NavigationSnapshot(
        backStack = state.value.backStack,
        mediaType = state.value.mediaType,
        recoveryScene = state.value.recoveryScene,
    )

    fun restore(snapshot: NavigationSnapshot) {
        // Only version 1 is accepted. Routes are passed through supported first, so a route that
        // this platform does not offer is redirected before it is checked.
        if (closed || snapshot.version != 1) return
        val restored = snapshot.backStack.map { it.supported() }
        if (restored.isEmpty() || restored.size > 32) return
        // The stack must have 1 to 32 entries, with a root first and no root after it. Example:
        // [Home, Help, My] is rejected because My is a root. A rejected snapshot leaves the state
        // unchanged.
        if (!isRoot(restored.first()) || restored.drop(1).any(::isRoot)) return
        mutableState.update {
            it.copy(backStack = restored, navigationMotion = NavigationMotion.None,
            mediaType = snapshot.mediaType, recoveryScene = snapshot.recoveryScene)
        }
    }

    fun handleBack(): Boolean =
        if (closed || !state.value.canHandleBack) false else {
            mutableState.update {
                // Example: [Home, Help] becomes [Home] with Back motion, while a single-entry
                // stack such as [My] becomes [Home] with Tab motion.
                it.copy(backStack = if (it.backStack.size > 1) it.backStack.dropLast(1) else listOf(AppRoute.Home),
                    navigationMotion = if (it.backStack.size > 1) NavigationMotion.Back else NavigationMotion.Tab)
            }
            true
        }

    internal fun completeInteractiveBack(expectedStack: List<AppRoute>): Boolean {
        if (closed) return false
        var popped = false
        mutableState.update { current ->
            if (current.backStack == expectedStack && current.backStack.size > 1) {
                popped = true
                current.copy(backStack = current.backStack.dropLast(1), navigationMotion = NavigationMotion.None)
            } else {
                current
            }
        }
        return popped
    }

    fun refresh() {
        // A second call while a load is running is ignored, so only one refresh job exists at a
        // time.
        if (closed || refreshJob?.isActive == true) return
        mutableState.update { it.copy(environment = EnvironmentState.Loading) }
        refreshJob = scope.launch {
            try {
                val snapshot = repository.load()
                // After cancelRefresh, this check stops a result that arrives late from
                // overwriting the Idle state.
                ensureActive()
                mutableState.update { it.copy(environment = EnvironmentState.Ready(snapshot)) }
            } catch (throwable: CancellationException) {
                throw throwable
            } catch (_: Exception) {
                mutableState.update { it.copy(environment = EnvironmentState.Failed("未能读取运行信息，请重试")) }
            }
        }
    }

    fun cancelRefresh() {
        if (closed) return
        refreshJob?.cancel()
        refreshJob = null
        // Only Loading is reset. A Ready or Failed result that has already been written stays.
        if (state.value.environment == EnvironmentState.Loading) {
            mutableState.update { it.copy(environment = EnvironmentState.Idle) }
        }
    }

    fun close() {
        if (closed) return
        // Set first, so coroutines that finish afterwards see closed and do not write state.
        closed = true
        refreshJob?.cancel()
        // This cancels the supplied scope itself, so every job launched in it stops, including
        // work not started by this controller.
        scope.cancel()
    }
}
