/*
 * Builds the home page as one scrolling, centred column from HomeUiState and the availability
 * flags, and sends every user choice back as a HomeEvent through onEvent. Beyond the remembered
 * new-scan action and the scroll position, it keeps no state of its own. The platform kind picks
 * variants: on iOS the recent and history rows are hidden, and newScan sends a new scan to the
 * recovery scenes instead of StartDiscovery. On Harmony the subtitle, the history summary and the
 * history route are swapped. The current-scan rows appear only while state.scan is non-null.
 */
package com.rennefen.recovery.feature.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.rennefen.recovery.app.AppRoute
import com.rennefen.recovery.app.HomeEvent
import com.rennefen.recovery.app.HomeUiState
import com.rennefen.recovery.core.platform.PlatformKind
import com.rennefen.recovery.core.platform.PlatformUiProfile
import com.rennefen.recovery.core.product.RecoveryScene
import com.rennefen.recovery.core.recovery.MediaType
import com.rennefen.recovery.core.recovery.RecoveryCapability
import com.rennefen.recovery.core.recovery.mediaType
import com.rennefen.recovery.design.components.ActionRow
import com.rennefen.recovery.design.components.RecoveryArtwork
import com.rennefen.recovery.design.components.RecoveryIcon
import com.rennefen.recovery.design.components.RecoveryIllustration
import com.rennefen.recovery.design.components.ScanActionButton
import com.rennefen.recovery.resources.Res
import com.rennefen.recovery.resources.home_subtitle
import com.rennefen.recovery.resources.home_title
import com.rennefen.recovery.resources.ui_harmony_hero_subtitle
import com.rennefen.recovery.resources.ui_help
import com.rennefen.recovery.resources.ui_history
import com.rennefen.recovery.resources.ui_photo
import com.rennefen.recovery.resources.ui_recent
import com.rennefen.recovery.resources.ui_start_discovery
import com.rennefen.recovery.resources.ui_video
import com.rennefen.recovery.resources.ui_what_recover
import org.jetbrains.compose.resources.stringResource

/** The root page: media choice, the scan action, the current scan, history and guidance. */
@Composable
internal fun HomeScreen(
    platformProfile: PlatformUiProfile,
    state: HomeUiState,
    legacyAvailable: Boolean,
    phoneAvailable: Boolean,
    needsAppAuthorization: Boolean,
    onEvent: (HomeEvent) -> Unit,
) {
    // Both flags are false for any other platform kind, so every branch below then takes its
    // default side.
    val ios = platformProfile.kind == PlatformKind.Ios
    val harmony = platformProfile.kind == PlatformKind.Harmony
    // Keyed on the four values it captures, so ScanActionButton gets the same onClick across
    // recompositions and a new one only when one of these changes; a caller that passes a fresh
    // onEvent lambda each time defeats this.
    val newScanAction = remember(ios, harmony, phoneAvailable, onEvent) {
        HomeScreenNewScanAction(ios, harmony, phoneAvailable, onEvent)
    }
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Either kind of device access picks the phone artwork: legacy false with phone true gives
        // PhoneFolder, and only both false gives FolderPhotos.
        RecoveryIllustration(if (legacyAvailable || phoneAvailable) RecoveryArtwork.PhoneFolder else RecoveryArtwork.FolderPhotos)
        Text(stringResource(Res.string.home_title), style = MaterialTheme.typography.headlineSmall)
        Text(
            stringResource(if (harmony) Res.string.ui_harmony_hero_subtitle else Res.string.home_subtitle),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Text(stringResource(Res.string.ui_what_recover), style = MaterialTheme.typography.titleSmall)
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // The chips are exclusive only through state.mediaType: a tap just sends SelectMedia,
            // and the highlight moves when the new state comes back, so tapping the selected chip
            // resends the same type.
            FilterChip(
                selected = state.mediaType == MediaType.Photo,
                onClick = { onEvent(HomeEvent.SelectMedia(MediaType.Photo)) },
                label = { Text(stringResource(Res.string.ui_photo)) },
            )
            FilterChip(
                selected = state.mediaType == MediaType.Video,
                onClick = { onEvent(HomeEvent.SelectMedia(MediaType.Video)) },
                label = { Text(stringResource(Res.string.ui_video)) },
            )
        }
        (state.capability as? RecoveryCapability.Unavailable)?.let {
            // Only the Unavailable capability prints its reason; the scan button below is still
            // shown in that case.
            Text(it.reason, color = MaterialTheme.colorScheme.error)
        }
        // The button animates only when idle, meaning there is no current scan and no scan is
        // busy.
        ScanActionButton(
            label = stringResource(Res.string.ui_start_discovery),
            onClick = newScanAction,
            animate = state.scan == null && !state.scanBusy,
            scanGlyph = true,
        )
        if (needsAppAuthorization) {
            ActionRow(title = "授权读取应用目录", subtitle = "部分应用的图片需要先授权", icon = RecoveryIcon.Folder,
                onClick = { onEvent(HomeEvent.Navigate(AppRoute.AppSources)) })
        }
        state.scanError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // The count follows the scan's own media type: a photo scan with 12 image candidates and 3
        // video candidates reads 12, and a video scan reads 3.
        state.scan?.let { scan ->
            ActionRow(
                title = if (scan.mediaType == MediaType.Video) "当前视频扫描" else "当前照片扫描",
                subtitle = "已发现 ${if (scan.mediaType == MediaType.Video) scan.stats.videoCandidates else scan.stats.imageCandidates} 项",
                icon = RecoveryIcon.Scan,
                onClick = { onEvent(HomeEvent.OpenCurrentScan) },
            )
            // Nested inside the scan block, so the resume row needs both a current scan and
            // hasRecentScans.
            if (state.hasRecentScans) {
                ActionRow(title = "继续扫描", icon = RecoveryIcon.Refresh, onClick = { onEvent(HomeEvent.ResumeCurrentScan) })
            }
        }
        // iOS gets neither the recent-scans row nor the history row.
        if (!ios) {
            ActionRow(title = stringResource(Res.string.ui_recent), icon = RecoveryIcon.Search, onClick = { onEvent(HomeEvent.RecentScans) })
            // Harmony pairs recentSummary with the RecentOperations route; every other non-iOS
            // platform pairs historySummary with RecoveryHistory.
            ActionRow(
                title = stringResource(Res.string.ui_history),
                subtitle = if (harmony) state.recentSummary else state.historySummary,
                icon = RecoveryIcon.History,
                onClick = { onEvent(HomeEvent.Navigate(if (harmony) AppRoute.RecentOperations else AppRoute.RecoveryHistory)) },
            )
        }
        // Guidance always opens the Album scene, whatever media type is selected.
        ActionRow(title = "恢复指引", icon = RecoveryIcon.Book, onClick = { onEvent(HomeEvent.OpenGuidance(RecoveryScene.Album)) })
        ActionRow(title = stringResource(Res.string.ui_help), icon = RecoveryIcon.Help, onClick = { onEvent(HomeEvent.Navigate(AppRoute.Help)) })
    }
}

/** iOS has no device scan, so a new scan there starts from the recovery scenes. */
internal fun newScan(ios: Boolean, harmony: Boolean, phone: Boolean, onEvent: (HomeEvent) -> Unit) {
    onEvent(if (ios) HomeEvent.Navigate(AppRoute.RecoveryScenes) else HomeEvent.StartDiscovery)
}
