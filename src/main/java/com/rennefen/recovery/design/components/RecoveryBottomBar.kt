/*
 * Draws the app's root navigation bar with three tabs: home, a middle tab chosen by platform, and
 * my. A local Tab helper wraps each NavigationBarItem and compares its route with selectedRoute,
 * both to mark the selection and to decide whether a tap reaches onNavigate. The bar keeps no
 * state of its own, so the highlight only moves when the caller passes the new route back in as
 * selectedRoute.
 */
package com.rennefen.recovery.design.components

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.rennefen.recovery.app.AppRoute
import com.rennefen.recovery.core.platform.PlatformKind
import com.rennefen.recovery.resources.Res
import com.rennefen.recovery.resources.ic_home
import com.rennefen.recovery.resources.ic_settings
import com.rennefen.recovery.resources.ui_history
import com.rennefen.recovery.resources.ui_home
import com.rennefen.recovery.resources.ui_my
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

/**
 * Root tabs. The middle tab is the recovery history, except on iOS where the service page takes
 * its place (the routes AppController treats as roots).
 */
@Composable
fun RecoveryBottomBar(
    selectedRoute: AppRoute,
    onNavigate: (AppRoute) -> Unit,
    platformKind: PlatformKind,
    modifier: Modifier = Modifier,
) {
    // Evaluated once per composition; platformKind only decides which route fills the middle slot,
    // so the home and my tabs are the same on every platform.
    val ios = platformKind == PlatformKind.Ios
    NavigationBar(modifier = modifier, containerColor = MaterialTheme.colorScheme.surface) {
        // Declared inside the NavigationBar lambda, so each call runs in its RowScope, which
        // NavigationBarItem needs, and can read selectedRoute and onNavigate directly.
        @Composable
        fun Tab(route: AppRoute, label: String, icon: @Composable () -> Unit) {
            // Plain equality on AppRoute: a route that is none of the three, such as a subpage,
            // leaves every tab unselected and every tab tappable.
            val selected = selectedRoute == route
            NavigationBarItem(
                selected = selected,
                // Tapping the open tab does nothing, so it does not restart the page.
                onClick = { if (!selected) onNavigate(route) },
                icon = icon,
                label = { Text(label, fontSize = 12.sp) },
            )
        }
        // Home and my use drawable resources through Icon with a null description, because the
        // label under each already names the tab.
        Tab(AppRoute.Home, stringResource(Res.string.ui_home)) {
            Icon(painterResource(Res.drawable.ic_home), null, Modifier.size(24.dp))
        }
        if (ios) {
            // RecoveryIconView takes LocalContentColor, which NavigationBarItem sets to its
            // selected or unselected icon tint, so these icons follow the selection like the Icon
            // tabs do.
            Tab(AppRoute.Services, "服务") {
                RecoveryIconView(RecoveryIcon.Headset, Modifier.size(24.dp), LocalContentColor.current)
            }
        } else {
            Tab(AppRoute.RecoveryHistory, stringResource(Res.string.ui_history)) {
                RecoveryIconView(RecoveryIcon.History, Modifier.size(24.dp), LocalContentColor.current)
            }
        }
        Tab(AppRoute.My, stringResource(Res.string.ui_my)) {
            Icon(painterResource(Res.drawable.ic_settings), null, Modifier.size(24.dp))
        }
    }
}
