/*
 * Wraps a composable body as a two-argument function object that holds the app container,
 * controller, coroutine scope and the Compose states for route, screen, search text, filter,
 * selection, profile, account, scan list, pending directory action and consent dialogs. On each
 * call it passes them unchanged, with the composer and integer argument, to recoveryAppLambda4.
 */
package com.rennefen.recovery.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class RecoveryAppLambda10(
    private val container: AppContainer,
    private val routeState: androidx.compose.runtime.State<AppRoute>,
    private val controller: AppController,
    private val dialogState: MutableState<ConsentDialogKind?>,
    private val holder: androidx.compose.runtime.saveable.SaveableStateHolder,
    private val screenState: androidx.compose.runtime.State<AppScreenState>,
    private val scope: CoroutineScope,
    private val searchState: MutableState<String>,
    private val filterState: MutableState<com.rennefen.recovery.core.product.FileFilterOption>,
    private val selectionState: MutableState<Set<MediaItem>>,
    private val profileState: androidx.compose.runtime.State<UserProfile?>,
    private val accountState: androidx.compose.runtime.State<com.rennefen.recovery.core.product.AccountState>,
    private val scanState: androidx.compose.runtime.State<List<com.rennefen.recovery.core.recovery.ScanTaskSummary>>,
    private val pendingState: MutableState<ConfirmDirectoryAction?>,
    private val confirmState: MutableState<ConsentDialogKind?>,
) : Function2<androidx.compose.runtime.Composer?, Int, Unit> {
    override fun invoke(p1: androidx.compose.runtime.Composer?, p2: Int) {
        // Argument order must match recoveryAppLambda4's parameters, since dialogState and
        // confirmState share a type and a swap would still compile.
        recoveryAppLambda4(container, routeState, controller, dialogState, holder, screenState, scope, searchState, filterState, selectionState, profileState, accountState, scanState, pendingState, confirmState, p1, p2)
    }
}
