/*
 * Builds the "My" screen of the app as Compose UI, with an account header, a membership panel,
 * shortcuts and a settings list. MyScreen hands the whole screen to IosMyScreen on iOS and
 * otherwise lays out a width-capped scrolling column. Taps never change state here; each one only
 * calls onNavigate with an AppRoute, so the caller owns navigation and state. ShortcutStrip and
 * SettingsRow both measure their width with BoxWithConstraints and divide it by the font scale,
 * switching to a stacked layout when text would be cramped. ShortcutStrip reuses SettingsRow for
 * that narrow fallback.
 */
package com.rennefen.recovery.feature.my

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.rennefen.recovery.app.AppRoute
import com.rennefen.recovery.app.Appearance
import com.rennefen.recovery.app.MyUiState
import com.rennefen.recovery.core.platform.PlatformKind
import com.rennefen.recovery.core.platform.PlatformUiProfile
import com.rennefen.recovery.core.product.AccountState
import com.rennefen.recovery.core.product.MemberOrder
import com.rennefen.recovery.design.components.CompanyFoot
import com.rennefen.recovery.design.components.RecoveryIcon
import com.rennefen.recovery.design.components.RecoveryIconView
import com.rennefen.recovery.resources.Res
import com.rennefen.recovery.resources.support_after_sales

import org.jetbrains.compose.resources.stringResource

/**
 * Entry point for the screen. It reads account, entitlement and appearance from state, and version
 * supplies the About row's trailing text.
 */
@Composable
internal fun MyScreen(
    platformProfile: PlatformUiProfile,
    state: MyUiState,
    onNavigate: (AppRoute) -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    version: String? = null,
    orders: List<MemberOrder>? = null,
) {
    // The early return means nothing below is composed on iOS. The orders list is consumed only by
    // the iOS screen.
    if (platformProfile.kind == PlatformKind.Ios) {
        IosMyScreen(
            state,
            onNavigate,
            modifier,
            version,
            orders,
        )
        return
    }

    // The when is exhaustive over Appearance without an else, so adding an Appearance value will
    // not compile until it gets a label here. The label becomes the trailing text of the
    // appearance row.
    val appearanceLabel = when (state.appearance) {
        Appearance.System -> "跟随系统"
        Appearance.Light -> "浅色"
        Appearance.Dark -> "深色"
    }
    Box(modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
        // The width cap keeps rows readable on wide screens, and the outer Box centers the capped
        // column. Padding comes after verticalScroll, so it scrolls with the content rather than
        // framing the viewport.
        Column(
            Modifier
                .widthIn(max = 760.dp)
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp)
                .padding(bottom = 20.dp),
        ) {
            Text(
                "我的",
                Modifier
                    .padding(top = 12.dp, bottom = 20.dp)
                    .semantics { heading() },
                fontSize = 28.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 38.sp,
            )
            // The route depends on sign-in state: a null profile opens Login, and any profile
            // opens AccountManagement.
            AccountHeader(
                account = state.account,
                onOpen = {
                    onNavigate(
                        if (state.account.profile == null) AppRoute.Login else AppRoute.AccountManagement,
                    )
                },
            )

            Spacer(Modifier.height(20.dp))
            // Signed-in status is derived from the same profile null check as the header, so the
            // two cannot disagree.
            MembershipPanel(
                state.entitlement,
                signedIn = state.account.profile != null,
                onOpen = { onNavigate(AppRoute.Membership()) },
            )
            Spacer(Modifier.height(12.dp))
            // Each Triple is icon, label and route, and list order sets the left-to-right order
            // (or top-to-bottom in the narrow layout).
            ShortcutStrip(
                listOf(
                    Triple(RecoveryIcon.Headset, "联系客服", AppRoute.CustomerSupport),
                    Triple(RecoveryIcon.Document, "会员订单", AppRoute.MemberOrders),
                    Triple(RecoveryIcon.Help, "使用帮助", AppRoute.Help),
                ),
                onNavigate = onNavigate,
            )

            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
            Text(
                "设置与帮助",
                Modifier.padding(top = 20.dp, bottom = 4.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp,
                lineHeight = 18.sp,
                fontWeight = FontWeight.Medium,
            )
            SettingsRow(
                "账户管理",
                RecoveryIcon.Person,
                onOpen = { onNavigate(AppRoute.AccountManagement) },
            )
            SettingsRow(
                "外观设置",
                RecoveryIcon.Settings,
                onOpen = { onNavigate(AppRoute.AppearanceSettings) },
                trailing = appearanceLabel,
            )
            // This row and the first shortcut both navigate to AppRoute.CustomerSupport.
            SettingsRow(
                "购买与使用问题",
                RecoveryIcon.Feedback,
                onOpen = { onNavigate(AppRoute.CustomerSupport) },
            )
            SettingsRow(
                stringResource(Res.string.support_after_sales),
                RecoveryIcon.Document,
                onOpen = { onNavigate(AppRoute.AfterSales) },
            )
            // A null version leaves the About row with no trailing text. As the last row it has
            // no divider, and the footer follows it directly.
            SettingsRow(
                "关于",
                RecoveryIcon.Info,
                onOpen = { onNavigate(AppRoute.About) },
                trailing = version,
                showDivider = false,
            )
            Spacer(Modifier.height(12.dp))
            CompanyFoot()
        }
    }
}

/**
 * The whole row is a single button. Its contentDescription is the action label rather than the
 * visible name, so screen readers announce what a tap will do.
 */
@Composable
private fun AccountHeader(account: AccountState, onOpen: () -> Unit) {
    val loggedIn = account.profile != null
    val actionLabel = if (loggedIn) "查看账户信息" else "微信登录"
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(role = Role.Button, onClick = onOpen)
            .semantics { contentDescription = actionLabel }
            .heightIn(min = 76.dp)
            .padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier
                .size(56.dp)
                .background(MaterialTheme.colorScheme.surfaceVariant, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            RecoveryIconView(
                RecoveryIcon.Person,
                Modifier.size(27.dp),
                tint = MaterialTheme.colorScheme.primary,
            )
        }
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // A null profile shows the sign-in prompt instead of a name. Long names are cut to two
            // lines with an ellipsis, so the row height stays bounded.
            Text(
                account.profile?.displayName ?: "登录你的账号",
                fontSize = 21.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 30.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                if (loggedIn) "微信已登录" else "微信登录，查看会员权益",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp,
                lineHeight = 20.sp,
            )
        }
        RecoveryIconView(
            RecoveryIcon.Chevron,
            Modifier.size(18.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

@Composable
private fun ShortcutStrip(
    items: List<Triple<RecoveryIcon, String, AppRoute>>,
    onNavigate: (AppRoute) -> Unit,
) {
    // Worked example: 300dp at fontScale 1.5 gives 200dp, which is below 240dp, so items render as
    // rows. The same 300dp at fontScale 1.0 stays 300dp, so the horizontal strip is used.
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // Large font scales leave too little room for a row, so fall back to a list.
        val narrowShortcut =
            maxWidth / LocalDensity.current.fontScale < 240.dp
        if (narrowShortcut) {
            Column {
                items.forEach { (icon, label, route) ->
                    SettingsRow(
                        label,
                        icon,
                        onOpen = { onNavigate(route) },
                        showDivider = false,
                    )
                }
            }
        } else {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // Weight 1f on each item splits the width equally, so with three items each gets a
                // third whatever the label length.
                items.forEach { (icon, label, route) ->
                    Column(
                        Modifier
                            .weight(1f)
                            .clickable(
                                role = Role.Button,
                                onClick = { onNavigate(route) },
                            )
                            .heightIn(min = 80.dp)
                            .padding(
                                horizontal = 4.dp,
                                vertical = 16.dp,
                            ),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        RecoveryIconView(
                            icon,
                            Modifier.size(23.dp),
                            tint = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        Text(
                            label,
                            fontSize = 12.sp,
                            lineHeight = 19.sp,
                            fontWeight = FontWeight.Medium,
                        )
                    }
                }
            }
        }
    }
}

/**
 * A tappable settings row: icon, title, optional trailing text and a chevron, with an optional
 * divider beneath. The trailing text sits at the row end, or under the title when space is tight.
 */
@Composable
private fun SettingsRow(
    title: String,
    icon: RecoveryIcon,
    onOpen: () -> Unit,
    trailing: String? = null,
    showDivider: Boolean = true,
) {
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // Move the trailing text under the title when the row is narrow for the font scale.
        val stackedTrailing = trailing != null &&
            maxWidth / LocalDensity.current.fontScale < 250.dp
        Column {
            Row(
                Modifier
                    .fillMaxWidth()
                    .clickable(role = Role.Button, onClick = onOpen)
                    .heightIn(min = 56.dp)
                    .padding(vertical = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                RecoveryIconView(icon, Modifier.size(20.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
                Column(
                    Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(3.dp),
                ) {
                    Text(
                        title,
                        fontSize = 15.sp,
                        lineHeight = 24.sp,
                    )
                    // Showing the trailing text in this column or in the end slot below is
                    // mutually exclusive, so it never appears twice.
                    if (stackedTrailing) {
                        Text(
                            checkNotNull(trailing),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 12.sp,
                            lineHeight = 20.sp,
                        )
                    }
                }
                // In the wide layout the trailing text sits between the title column and the
                // chevron. A null trailing adds nothing.
                if (!stackedTrailing) {
                    trailing?.let {
                        Text(
                            it,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 12.sp,
                            lineHeight = 20.sp,
                        )
                    }
                }
                RecoveryIconView(RecoveryIcon.Chevron, Modifier.size(14.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            if (showDivider) {
                // The 36dp inset equals the 20dp icon plus the 16dp row spacing, so the divider
                // starts under the title text rather than under the icon.
                HorizontalDivider(
                    Modifier.padding(start = 36.dp),
                    color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.55f),
                )
            }
        }
    }
}
