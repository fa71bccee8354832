/*
 * Shows either the help index or one guide inside a SupportPage, picked by the route. The Help
 * route lists the guides for the current platform kind plus a contact action. A Guide route looks
 * up content by guide kind and platform kind, then shows numbered steps and a follow-up action.
 * Any other route, or a failed lookup, shows a missing-guide card that links back to Help.
 */
package com.rennefen.recovery.feature.guide

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.rennefen.recovery.app.AppContainer
import com.rennefen.recovery.app.AppRoute
import com.rennefen.recovery.core.support.GuideKind
import com.rennefen.recovery.feature.support.SupportAction
import com.rennefen.recovery.feature.support.SupportCard
import com.rennefen.recovery.feature.support.SupportPage
import com.rennefen.recovery.resources.Res
import com.rennefen.recovery.resources.support_contact
import com.rennefen.recovery.resources.support_desktop_assist
import com.rennefen.recovery.resources.support_desktop_tool
import com.rennefen.recovery.resources.support_guide_missing
import com.rennefen.recovery.resources.support_guide_step
import com.rennefen.recovery.resources.support_help
import com.rennefen.recovery.resources.support_help_intro
import org.jetbrains.compose.resources.stringResource

@Composable
fun GuideScreen(
    route: AppRoute,
    container: AppContainer,
    onNavigate: (AppRoute) -> Unit,
    onBack: () -> Unit,
    modifier: Modifier,
) {
    // The safe cast leaves content null for every route except Guide, so the page title falls back
    // to the help string.
    val content = (route as? AppRoute.Guide)?.let { container.guides.get(it.kind, container.platform.kind) }
    SupportPage(content?.title ?: stringResource(Res.string.support_help), onBack, modifier) {
        // Help must be tested before the null check, because content is also null for Help and
        // would otherwise show the missing-guide card.
        if (route == AppRoute.Help) {
            SupportCard(stringResource(Res.string.support_help), stringResource(Res.string.support_help_intro))
            val guides = container.guides.list(container.platform.kind)
            // The contact action below is still shown when the list is empty.
            if (guides.isEmpty()) SupportCard(stringResource(Res.string.support_guide_missing))
            guides.forEach { guide -> SupportAction(guide.title, { onNavigate(AppRoute.Guide(guide.kind)) }) }
            SupportAction(stringResource(Res.string.support_contact), { onNavigate(AppRoute.CustomerSupport) })
        } else if (content == null) {
            SupportCard(stringResource(Res.string.support_guide_missing))
            SupportAction(stringResource(Res.string.support_help), { onNavigate(AppRoute.Help) })
        } else {
            SupportCard(content.title, content.introduction)
            // Steps are numbered from one, so index 0 with title "Open" renders as "1 · Open".
            content.steps.forEachIndexed { index, step ->
                SupportCard(stringResource(Res.string.support_guide_step, (index + 1).toString()) + " · " + step.title, step.body)
            }
            // Only Desktop and Phone guides get an extra action; other kinds end after their
            // steps.
            if (content.kind == GuideKind.Desktop) SupportAction(stringResource(Res.string.support_desktop_tool), { onNavigate(AppRoute.DesktopTool) })
            if (content.kind == GuideKind.Phone) SupportAction(stringResource(Res.string.support_desktop_assist), { onNavigate(AppRoute.DesktopAssist) })
        }
    }
}
