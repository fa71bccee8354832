/*
 * Drives one app-access attempt for a chosen app and media type, then starts a scan on the
 * resulting sources, publishing each step as a nullable `AppScanFlowState`. Public entry points
 * check the current phase and call `launch`, which runs one coroutine at a time. Gallery apps use
 * phone sources directly; other apps walk a cached queue of strategies and may pause to explain a
 * permission until `confirm` or `dismiss`. A `generation` token is bumped by each launch and by
 * dismissal, so only the newest coroutine can write state or clear `permissionDecision`.
 */
package com.rennefen.recovery.feature.discovery

import com.rennefen.recovery.core.recovery.AppAccessPlan
import com.rennefen.recovery.core.recovery.AppScanPermission
import com.rennefen.recovery.core.recovery.AppSourceStrategy
import com.rennefen.recovery.core.recovery.InstalledScanApp
import com.rennefen.recovery.core.recovery.MediaType
import com.rennefen.recovery.core.recovery.ScanSourceId
import com.rennefen.recovery.core.recovery.SourceChoice
import com.rennefen.recovery.core.recovery.SourceChoiceState
import com.rennefen.recovery.core.recovery.StorageScanProfile
import com.rennefen.recovery.core.recovery.appScanPermissionFor
import com.rennefen.recovery.core.recovery.attemptAppAccess
import com.rennefen.recovery.core.recovery.planAppAccess

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Keeps manual access attempts cancellable without letting an older app choice
 * update the state after the user has moved on.
 */
@Suppress("detekt:LongParameterList")
class AppScanFlow(
    private val scope: CoroutineScope,
    private val profile: suspend () -> StorageScanProfile,
    private val strategies: suspend (String) -> List<AppSourceStrategy>,
    private val choose: suspend (String, String) -> SourceChoice,
    private val phoneSources: suspend (MediaType) -> List<ScanSourceId>,
    private val pause: suspend () -> Unit,
    private val restricted: suspend (String) -> Unit,
    private val startScan: suspend (List<ScanSourceId>, MediaType) -> Unit,
    private val resetLearning: suspend (String) -> Unit = {},
) {
    // A null value means no flow is open; `use` refuses to start while it is non-null.
    private val mutable = MutableStateFlow<AppScanFlowState?>(null)
    val state: StateFlow<AppScanFlowState?> = mutable.asStateFlow()

    // Holds the running coroutine; `launch` returns early while it is active, so each action taken
    // during a check is ignored.
    private var operation: Job? = null
    private var generation = 0L
    // Set only while a permission explanation waits; `confirm` completes it with true and
    // `dismiss` with false.
    private var permissionDecision: CompletableDeferred<Boolean>? = null
    // Cached plan for the current app, reused by `continueAccess` and `tryMore` and cleared on a
    // new flow, a dismissal or a retry.
    private var accessPlan: AppAccessPlan? = null
    private val explainedPermissions = mutableSetOf<AppScanPermission>()
    // Latest outcome per interactive strategy id, read by `confirmedRestriction` to decide whether
    // the app is restricted.
    private val manualOutcomes = mutableMapOf<String, SourceChoiceState>()

    // Per-flow memory is cleared here, so tutorials and outcomes from an earlier app never carry
    // over.
    fun use(app: InstalledScanApp, type: MediaType) {
        if (mutable.value != null) return
        accessPlan = null
        explainedPermissions.clear()
        manualOutcomes.clear()
        launch(AppScanFlowState(app, type), from = 0)
    }

    fun continueAccess() {
        val state = mutable.value?.takeIf { it.phase == AppScanPhase.Paused } ?: return
        // Resumes the same queue at the index where the previous run paused.
        launch(state, state.nextIndex)
    }

    fun tryMore() {
        val state = mutable.value
            ?.takeIf { it.phase == AppScanPhase.Options && it.moreCount > 0 && !it.advanced }
            ?: return
        // Reruns from the start on the plan's `more` queue; allowed once, since an advanced state
        // no longer passes the check.
        launch(state.copy(advanced = true), from = 0)
    }

    fun retry() {
        val state = mutable.value
            ?.takeIf { it.phase in setOf(AppScanPhase.Failed, AppScanPhase.Exhausted, AppScanPhase.Options) }
            ?: return
        // Falls back to the regular queue and asks the coroutine to forget learned access and
        // cached outcomes before planning again.
        launch(state.copy(advanced = false), from = 0, rereadAuthorization = true)
    }

    fun confirm() {
        val state = mutable.value?.takeIf { it.phase == AppScanPhase.Permission } ?: return
        // The phase is switched before completing the deferred so the UI leaves the permission
        // screen at once.
        mutable.value = state.copy(phase = AppScanPhase.Checking)
        permissionDecision?.complete(true)
    }

    fun dismiss() {
        // Bumping the token first makes every later `update` from the old coroutine a no-op.
        generation += 1
        operation?.cancel()
        permissionDecision?.complete(false)
        permissionDecision = null
        accessPlan = null
        explainedPermissions.clear()
        manualOutcomes.clear()
        mutable.value = null
    }

    private fun launch(request: AppScanFlowState, from: Int, rereadAuthorization: Boolean = false) {
        if (operation?.isActive == true) return
        // Each run gets a fresh token; a state written with an older token is dropped by `update`.
        val token = generation + 1
        generation = token
        // Progress fields are reset, but `moreCount`, `advanced` and the other fields of the
        // request are kept.
        var current = request.copy(
            phase = AppScanPhase.Checking,
            authorizationIndex = 0,
            authorizationCount = 0,
            attemptLabel = "正在自动检查访问权限",
            interactive = false,
            strategyId = "",
            nextStrategyId = "",
        )
        mutable.value = current
        operation = scope.launch {
            // On a fresh regular run the first permission is explained again even if already
            // shown, until an interactive strategy has run.
            var requireManualStart = from == 0 && !request.advanced
            suspend fun explain(permission: AppScanPermission) {
                val decision = CompletableDeferred<Boolean>()
                permissionDecision = decision
                current = current.copy(
                    phase = AppScanPhase.Permission,
                    permission = permission,
                    showTutorial = permission !in explainedPermissions,
                )
                update(token, current)
                val allowed = decision.await()
                // A false decision throws here; by then `dismiss` has already bumped the token, so
                // the failed state it leads to is never published.
                check(allowed)
                explainedPermissions += permission
                permissionDecision = null
                current = current.copy(phase = AppScanPhase.Checking)
                update(token, current)
            }
            try {
                pause()
                if (rereadAuthorization) {
                    resetLearning(request.app.packageName)
                    accessPlan = null
                    manualOutcomes.clear()
                }
                val scanProfile = profile()
                val sources: List<ScanSourceId>
                if (request.app.isGallery) {
                    // Gallery apps need no strategy queue: only the shared-storage permission is
                    // explained when broad access is missing.
                    if (!scanProfile.broadGranted) explain(AppScanPermission.SharedStorage)
                    sources = phoneSources(request.type)
                } else {
                    val plan = accessPlan ?: planAppAccess(strategies(request.app.packageName)).also {
                        accessPlan = it
                    }
                    val queue = if (request.advanced) plan.more else plan.regular
                    // The count of extra strategies is offered only on a regular run; an advanced
                    // run shows zero.
                    current = current.copy(moreCount = if (request.advanced) 0 else plan.more.size)

                    val chooseStrategy: suspend (AppSourceStrategy) -> SourceChoice = { strategy ->
                        val permission = appScanPermissionFor(
                            strategy.id,
                            scanProfile.broadGranted,
                        )
                        if (!strategy.interactive && permission != AppScanPermission.None) {
                            // A non-interactive strategy that would need a permission is reported
                            // unavailable rather than interrupting the user.
                            SourceChoice(
                                SourceChoiceState.Unavailable,
                                null,
                                "这个检查需要用户主动授权",
                            )
                        } else {
                            if (
                                permission != AppScanPermission.None &&
                                (permission !in explainedPermissions || requireManualStart)
                            ) {
                                explain(permission)
                            }
                            // After one interactive strategy, later permissions are explained only
                            // if their tutorial has not been seen.
                            if (strategy.interactive) requireManualStart = false
                            choose(request.app.packageName, strategy.id)
                        }.also { choice ->
                            if (strategy.interactive) manualOutcomes[strategy.id] = choice.state
                        }
                    }

                    // The returned choice and `nextIndex` decide below whether to scan or stop in
                    // a resumable phase.
                    val result = attemptAppAccess(
                        queue,
                        from,
                        { progress ->
                            current = current.copy(
                                phase = AppScanPhase.Checking,
                                attemptIndex = progress.index,
                                attemptCount = progress.total,
                                authorizationIndex = progress.authorizationIndex,
                                authorizationCount = progress.authorizationCount,
                                strategyId = queue[progress.index - 1].id,
                                nextStrategyId = queue
                                    .drop(progress.index)
                                    .firstOrNull { it.available }
                                    ?.id
                                    .orEmpty(),
                                attemptLabel = progress.label,
                                interactive = progress.interactive,
                            )
                            update(token, current)
                        },
                        true,
                        chooseStrategy,
                    )
                    // Stops here if the flow was cancelled while `attemptAppAccess` was finishing.
                    currentCoroutineContext().ensureActive()
                    val choice = result.choice
                    // Only a Ready or Empty choice that carries a source leads to a scan; every
                    // other result ends this run.
                    if (choice.state !in setOf(SourceChoiceState.Ready, SourceChoiceState.Empty) || choice.source == null) {
                        val exhausted = result.nextIndex >= queue.size
                        // Restriction is reported only once the whole queue is used and the manual
                        // outcomes confirm it.
                        val restricted = exhausted && confirmedRestriction(plan)
                        if (restricted) this@AppScanFlow.restricted(request.app.packageName)
                        update(
                            token,
                            current.copy(
                                phase = when {
                                    // NotFound and WrongFolder win over exhaustion; a run stopped
                                    // early becomes Paused so `continueAccess` can resume at
                                    // `nextIndex`.
                                    choice.state == SourceChoiceState.NotFound -> AppScanPhase.NotFound
                                    choice.state == SourceChoiceState.WrongFolder -> AppScanPhase.WrongFolder
                                    restricted -> AppScanPhase.Exhausted
                                    exhausted -> AppScanPhase.Options
                                    else -> AppScanPhase.Paused
                                },
                                nextIndex = result.nextIndex,
                            ),
                        )
                        return@launch
                    }
                    sources = listOf(choice.source)
                }

                currentCoroutineContext().ensureActive()
                // The gallery path can yield no phone sources, which ends as Failed instead of
                // starting an empty scan.
                if (sources.isEmpty()) {
                    update(token, current.copy(phase = AppScanPhase.Failed))
                    return@launch
                }
                update(token, current.copy(phase = AppScanPhase.Starting))
                startScan(sources, request.type)
                // A finished scan closes the flow by clearing the state.
                update(token, null)
            } catch (e: CancellationException) {
                // Cancellation is rethrown so it is not turned into a Failed state below.
                throw e
            } catch (_: Exception) {
                update(token, current.copy(phase = AppScanPhase.Failed))
            } finally {
                // A dismissed flow may replace `permissionDecision` while this
                // coroutine unwinds. Do not let its cleanup clear a newer flow.
                if (generation == token) permissionDecision = null
            }
        }
    }

    private fun update(token: Long, state: AppScanFlowState?) {
        // The token check is the one guard against a dismissed or replaced run overwriting newer
        // state.
        if (generation == token) mutable.value = state
    }

    // True only if at least one interactive strategy exists, at least one was Denied, and every
    // one was Denied or Unavailable. For example, outcomes Denied and Unavailable give true, while
    // Denied with one never tried give false because the missing entry is null.
    private fun confirmedRestriction(plan: AppAccessPlan): Boolean {
        val interactive = (plan.regular + plan.more).filter { it.interactive }
        return interactive.isNotEmpty() &&
            interactive.any { manualOutcomes[it.id] == SourceChoiceState.Denied } &&
            interactive.all {
                manualOutcomes[it.id] in setOf(SourceChoiceState.Denied, SourceChoiceState.Unavailable)
            }
    }
}
