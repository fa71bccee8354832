/*
 * Renders one of two desktop-support pages inside a SupportPage, picked by comparing the route
 * with AppRoute.DesktopTool and AppRoute.DesktopAssist. The assist page shows an intro card and
 * two actions that call onNavigate, one for the desktop guide and one for the tool route. Every
 * other route gets the tool page, whose link card draws its name, description and url from
 * container.supportConfig.desktopTool. onBack and modifier go straight to SupportPage.
 */
package com.rennefen.recovery.feature.desktop

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.rennefen.recovery.app.AppContainer
import com.rennefen.recovery.app.AppRoute
import com.rennefen.recovery.core.support.GuideKind
import com.rennefen.recovery.feature.support.ConfiguredLinkCard
import com.rennefen.recovery.feature.support.SupportAction
import com.rennefen.recovery.feature.support.SupportCard
import com.rennefen.recovery.feature.support.SupportPage
import com.rennefen.recovery.resources.Res
import com.rennefen.recovery.resources.support_capability_desktop
import com.rennefen.recovery.resources.support_desktop_assist
import com.rennefen.recovery.resources.support_desktop_body
import com.rennefen.recovery.resources.support_desktop_guide
import com.rennefen.recovery.resources.support_desktop_intro
import com.rennefen.recovery.resources.support_desktop_limit
import com.rennefen.recovery.resources.support_desktop_tool
import com.rennefen.recovery.resources.support_desktop_tool_open
import org.jetbrains.compose.resources.stringResource

@Composable
fun DesktopScreen(
	route: AppRoute,
	container: AppContainer,
	onNavigate: (AppRoute) -> Unit,
	onBack: () -> Unit,
	modifier: Modifier,
) {
	// The title tests for DesktopTool, but the body tests for DesktopAssist. A route that is
	// neither therefore gets the assist title with the tool body.
	SupportPage(
		stringResource(if (route == AppRoute.DesktopTool) Res.string.support_desktop_tool else Res.string.support_desktop_assist),
		onBack,
		modifier,
	) {
		if (route == AppRoute.DesktopAssist) {
			SupportCard(
				stringResource(Res.string.support_desktop_intro),
				stringResource(Res.string.support_desktop_body),
			)
			SupportAction(
				stringResource(Res.string.support_desktop_guide),
				{ onNavigate(AppRoute.Guide(GuideKind.Desktop)) },
			)
			SupportAction(
				stringResource(Res.string.support_desktop_tool),
				{ onNavigate(AppRoute.DesktopTool) },
			)
		} else {
			// The three lambdas pull the name, description and url out of the configured
			// desktopTool entry. The container is passed in beside it.
			ConfiguredLinkCard(
				container.supportConfig.desktopTool,
				container,
				{ it.name },
				{ it.description },
				{ it.url },
				stringResource(Res.string.support_desktop_tool_open),
			)
		}
		// 两种页面的底部都显示同一张桌面端说明卡片
		SupportCard(
			stringResource(Res.string.support_capability_desktop),
			stringResource(Res.string.support_desktop_limit),
		)
	}
}
