package com.rennefen.recovery.feature.membership

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import com.rennefen.recovery.app.AppContainer
import com.rennefen.recovery.app.AppRoute
import com.rennefen.recovery.design.components.FlowPage
import java.util.concurrent.CancellationException

@Composable
fun MemberAuxiliaryScreen(
    route: AppRoute,
    container: AppContainer,
    onNavigate: (AppRoute) -> Unit,
    onBack: () -> Unit
) {
    val membership by container.membership.state.collectAsState()
    val privacy by container.privacy.state.collectAsState()
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboardManager.current
    val expandedOrderId = remember { mutableStateOf(false) }
    // Membership is only refreshed once privacy consent is ready, accepted and not withdrawn.
    LaunchedEffect(container, privacy.ready, privacy.accepted) {
        if (privacy.ready && privacy.accepted && !privacy.withdrawn) {
            try {
                container.membership.refresh()
            } catch (e: CancellationException) {
                // Rethrow cancellation so leaving the screen or a key change still stops the
                // refresh; the generic catch below would otherwise swallow it.
                throw e
            } catch (e: Exception) {
                // A failed refresh keeps the current membership state.
            }
        }
    }
    val manual = container.restoreConfiguration.manualServiceOrders
    // The orders title follows the restore configuration, so the page title and the orders content
    // always use the same label.
    val ordersTitle = if (manual) "服务订单" else "会员订单"
    // Any route other than restore or orders falls back to the service description title.
    val title = when (route) {
        AppRoute.MemberRestore -> "恢复购买"
        AppRoute.MemberOrders -> ordersTitle
        else -> "会员服务说明"
    }
    FlowPage(title = title, onBack = onBack, actions = {
        memberSupportContent(onNavigate)
    }) {
        memberOrdersContent(title, route, manual, container, scope, membership, clipboard, ordersTitle, expandedOrderId)
    }
}

@Composable
private fun ColumnScope.memberSupportContent(onNavigate: (AppRoute) -> Unit) {
    // Keyed on onNavigate so the support callback stays the same object across recompositions.
    val onSupport = remember(onNavigate) { { onNavigate(AppRoute.CustomerSupport) } }
    MemberAction("购买帮助", onSupport, Modifier.fillMaxWidth())
}
