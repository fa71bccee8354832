/*
 * Shows recovery for one media type in one of two ways, depending on whether the container
 * supplies a media library. With a library, it renders the image results screen and wires its
 * callbacks to navigation routes, membership state, the scan session and result feeds. Without
 * one, it renders a support page that reports the platform's recovery capability for that media
 * type and offers guide, desktop-assist and help actions. All forward movement goes through
 * onNavigate with an AppRoute, and back goes through onBack.
 */
package com.rennefen.recovery.feature.discovery

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import com.rennefen.recovery.app.AppContainer
import com.rennefen.recovery.app.AppRoute
import com.rennefen.recovery.core.platform.PlatformKind
import com.rennefen.recovery.core.product.MemberOrigin
import com.rennefen.recovery.core.product.previewAccess
import com.rennefen.recovery.core.recovery.MediaType
import com.rennefen.recovery.core.recovery.RecoveryCapability
import com.rennefen.recovery.core.support.GuideKind
import com.rennefen.recovery.feature.results.ImageResultsScreen
import com.rennefen.recovery.feature.support.SupportAction
import com.rennefen.recovery.feature.support.SupportCard
import com.rennefen.recovery.feature.support.SupportPage
import com.rennefen.recovery.resources.Res
import com.rennefen.recovery.resources.support_capability_available
import com.rennefen.recovery.resources.support_capability_available_body
import com.rennefen.recovery.resources.support_capability_desktop
import com.rennefen.recovery.resources.support_capability_unavailable
import com.rennefen.recovery.resources.support_desktop_assist
import com.rennefen.recovery.resources.support_desktop_body
import com.rennefen.recovery.resources.support_discovery
import com.rennefen.recovery.resources.support_discovery_boundary
import com.rennefen.recovery.resources.support_help
import com.rennefen.recovery.resources.support_phone_guide
import com.rennefen.recovery.resources.support_photo
import com.rennefen.recovery.resources.support_video
import org.jetbrains.compose.resources.stringResource

@Composable
fun DiscoveryScreen(
    mediaType: MediaType,
    container: AppContainer,
    onNavigate: (AppRoute) -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    initialTaskId: String? = null,
) {
    // Copying the property into a local val lets the compiler treat it as non-null inside the
    // branch below, which a repeated property read could not guarantee.
    val mediaLibrary = container.mediaLibrary
    if (mediaLibrary != null) {
        // Membership is collected as Compose state, so an entitlement change recomposes this
        // screen and recomputes previewAccess.
        val membership by container.membership.state.collectAsState()
        // For a new scan, Android with phoneAvailable goes to PhoneScope; any other case goes to
        // DirectoryGuide, including Android without phone access and every non-Android platform.
        // The app-scan callback is passed only on Android and is null elsewhere, so it is not
        // offered there.
        ImageResultsScreen(
            library = mediaLibrary,
            onBack = onBack,
            mediaType = mediaType,
            initialTaskId = initialTaskId,
            access = previewAccess(membership.entitlement),
            onMediaTypeChange = { onNavigate(AppRoute.DiscoveryEntry(it)) },
            onMembership = { onNavigate(AppRoute.Membership(MemberOrigin.Preview)) },
            onPreviewRules = { onNavigate(AppRoute.PreviewRules) },
            onRecovered = { onNavigate(AppRoute.RecoveryHistory) },
            membership = container.membership,
            onExportMembership = { onNavigate(AppRoute.Membership(MemberOrigin.Export)) },
            onSupport = { onNavigate(AppRoute.CustomerSupport) },
            scanSession = container.scanSession,
            feedStore = container.resultFeeds,
            onNewScan = {
                onNavigate(if (container.platform.kind == PlatformKind.Android && mediaLibrary.phoneAvailable) AppRoute.PhoneScope else AppRoute.DirectoryGuide)
            },
            onAppScan = if (container.platform.kind == PlatformKind.Android) {
                { onNavigate(AppRoute.AppSources) }
            } else null,
        )
        // Returning here stops composition, so the results screen and the support page are never
        // emitted together.
        return
    }
    // Capability is queried only on the no-library path, because only the support page uses it.
    val capability = container.recovery.capability(mediaType)
    SupportPage(stringResource(Res.string.support_discovery), onBack, modifier) {
        SupportCard(
            title = stringResource(if (mediaType == MediaType.Photo) Res.string.support_photo else Res.string.support_video),
            body = stringResource(Res.string.support_discovery_boundary),
        )
        // Each capability variant maps to its own card; Unavailable shows its own reason string
        // directly rather than a resource.
        when (capability) {
            RecoveryCapability.Available -> SupportCard(stringResource(Res.string.support_capability_available), stringResource(Res.string.support_capability_available_body))
            RecoveryCapability.RequiresDesktop -> SupportCard(stringResource(Res.string.support_capability_desktop), stringResource(Res.string.support_desktop_body))
            is RecoveryCapability.Unavailable -> SupportCard(stringResource(Res.string.support_capability_unavailable), capability.reason)
        }
        // Only iOS hides the phone guide; Android and every other platform kind show it.
        if (container.platform.kind != PlatformKind.Ios) SupportAction(stringResource(Res.string.support_phone_guide), { onNavigate(AppRoute.Guide(GuideKind.Phone)) })
        // Desktop assist and help are shown on every platform.
        SupportAction(stringResource(Res.string.support_desktop_assist), { onNavigate(AppRoute.DesktopAssist) })
        SupportAction(stringResource(Res.string.support_help), { onNavigate(AppRoute.Help) })
    }
}
