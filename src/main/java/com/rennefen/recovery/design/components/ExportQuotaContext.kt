/*
 * Sets up export-quota access for the composable tree on every platform except iOS. It refreshes
 * the quota when privacy acceptance changes and, while the app is resumed, polls once a second
 * whenever a reservation is outstanding. It builds an agreement action that saves acceptance and
 * then refreshes, and exposes that action with the quota through two composition locals. Inside
 * that scope, each pending external export request goes through a shared export gate and is then
 * cleared, and the gate host and feedback UI render after the content.
 */
package com.rennefen.recovery.design.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.lifecycle.compose.LifecycleResumeEffect
import com.rennefen.recovery.app.AppContainer
import com.rennefen.recovery.app.AppRoute
import com.rennefen.recovery.core.platform.PlatformKind
import com.rennefen.recovery.core.product.DeviceExportQuota
import com.rennefen.recovery.core.product.MemberOrigin
import com.rennefen.recovery.core.recovery.ScanTaskId
import com.rennefen.recovery.core.support.LegalType
import com.rennefen.recovery.feature.results.ExportFeedback
import com.rennefen.recovery.feature.results.ExportGateHost
import com.rennefen.recovery.feature.results.rememberExportGate
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Defaults to null, so readers outside ExportAccessHost, including all readers on iOS, see no
 * quota.
 */
val LocalExportQuota = staticCompositionLocalOf<DeviceExportQuota?> { null }
/**
 * Defaults to a no-op, so calling it outside the provider does nothing.
 */
val LocalReadExportQuota = staticCompositionLocalOf<() -> Unit> { {} }

/** Provides the export quota and its agreement-gated reader to content, and hosts the shared export gate. */
@Composable
fun ExportAccessHost(container: AppContainer, content: @Composable () -> Unit) {
    // On iOS the content gets neither provided locals nor the export gate, so it sees the defaults
    // above.
    if (container.platform.kind == PlatformKind.Ios) {
        content(); return
    }
    val privacy by container.privacy.state.collectAsState()
    val controller by container.controller.state.collectAsState()
    val scope = rememberCoroutineScope()
    // Keyed on privacy.accepted, so a change in acceptance reruns the refresh with the new flag.
    LaunchedEffect(container, privacy.accepted) { container.exportQuota.refresh(privacy.accepted) }
    // While the app is resumed, refresh every second as long as a reservation is outstanding.
    val resumed = remember { mutableStateOf(false) }
    LifecycleResumeEffect(container) {
        resumed.value = true
        onPauseOrDispose { resumed.value = false }
    }
    // A change in resumed restarts this effect; on pause the restart cancels the loop, so polling
    // stops in the background.
    LaunchedEffect(container, resumed.value) {
        if (!resumed.value) return@LaunchedEffect
        container.exportQuota.refresh()
        while (true) {
            // Reads the current state on each tick: with reserved at 0 it only waits, and with 3
            // it refreshes every second until the count falls to 0.
            if (container.exportQuota.state.value.reserved > 0L) container.exportQuota.refresh()
            delay(1_000)
        }
    }
    val links = listOf(
        AgreementLink("用户协议") { container.controller.navigate(AppRoute.Legal(LegalType.Terms)) },
        AgreementLink("隐私政策") { container.controller.navigate(AppRoute.Legal(LegalType.Privacy)) },
    )
    // onAcceptedChange does nothing; acceptance is saved only through onContinue.
    val agree = rememberAgreementAction(
        accepted = privacy.accepted, onAcceptedChange = {}, links = links, actionLabel = "读取免费导出额度",
        resetToken = controller.route,
        onContinue = {
            scope.launch {
                // accept completes before refresh(true), so the quota is read only after
                // acceptance is stored.
                try {
                    container.privacy.accept()
                    container.exportQuota.refresh(true)
                } catch (error: CancellationException) {
                    // Rethrown so that cancelling the scope is not reported as a save failure.
                    throw error
                } catch (error: Exception) {
                    // Report the failure so the user can retry.
                    container.exportQuota.reportConfigurationError("授权记录保存失败，请重试")
                }
            }
        },
    )
    CompositionLocalProvider(LocalExportQuota provides container.exportQuota, LocalReadExportQuota provides agree) {
        content()

        // Route external export requests through the shared export gate.
        val external by container.externalExport.collectAsState()
        val gate = rememberExportGate(); var gateOrigin by remember { mutableStateOf<AppRoute?>(null) }; var message by remember { mutableStateOf<String?>(null) }
        LaunchedEffect(external) { external?.let { pending ->
            gateOrigin = controller.route
            gate.request(pending.count) {
                val library = checkNotNull(container.mediaLibrary)
                // checkNotNull throws if the media library is missing, or if the task is missing
                // for a request that is not recovered; recovered requests resave just the one
                // resource.
                if (pending.recovered) library.resaveRecovered(listOf(pending.resource)) else library.saveSelected(ScanTaskId(checkNotNull(pending.task)))
            }
            // Resetting to null re-keys the effect, and the let body is skipped on that run.
            container.externalExport.value = null
        } }
        // Dismiss a pending confirmation once the route differs from the one it was requested on.
        LaunchedEffect(controller.route) { if (gate.pending != null && gateOrigin != controller.route) gate.dismiss() }
        // The last callback stores the gate's message, which drives the feedback below.
        ExportGateHost(gate, container.membership, { container.controller.navigate(AppRoute.Membership(MemberOrigin.Export)) }, { message = it })
        // Feedback shows only when a message is set and a media library exists; dismissing it
        // clears the message.
        message?.let { text -> container.mediaLibrary?.let { ExportFeedback(it, text, { message = null }, membership = container.membership, onMembership = { container.controller.navigate(AppRoute.Membership(MemberOrigin.Export)) }) } }
    }
}
