/*
 * Navigates the controller to every AppRoute and waits for the heading that heading() gives it. It
 * also checks that guidance ticks persist across launches, while a stored guidance record of
 * another version is reported as unreadable and left unchanged. heading() covers every route, but
 * the routes list in everyRouteOpensItsScreen has to be kept in step by hand.
 */
package com.rennefen.recovery.feature.service

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import com.rennefen.recovery.MainActivity
import com.rennefen.recovery.app.AppRoute
import com.rennefen.recovery.core.platform.LocalMediaTool
import com.rennefen.recovery.core.product.MemberOrigin
import com.rennefen.recovery.core.product.MemberPlan
import com.rennefen.recovery.core.product.RecoveryScene
import com.rennefen.recovery.core.recovery.MediaType
import com.rennefen.recovery.core.support.GuideKind
import com.rennefen.recovery.core.support.LEGAL_REVISION
import com.rennefen.recovery.core.support.LegalType
import com.rennefen.recovery.core.support.RecoveryGuidanceCatalog
import com.rennefen.recovery.core.support.RecoveryGuidanceStore
import com.rennefen.recovery.testing.AndroidHost
import com.rennefen.recovery.testing.PagesHost
import com.rennefen.recovery.testing.PagesHost.read
import com.rennefen.recovery.testing.waitFor
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ServicePagesTest {
    @get:Rule val compose = AndroidHost.composeRule()

    @Before fun host() {
        AndroidHost.installProviders()
        PagesHost.storePrivacyRecord(PagesHost.acceptedRecord(LEGAL_REVISION))
    }

    /** What each route's screen shows first; the when keeps every route listed. */
    private fun heading(route: AppRoute): String = when (route) {
        AppRoute.Home -> "开始扫描"
        AppRoute.Services -> "服务中心"
        AppRoute.My -> "设置与帮助"
        AppRoute.Login -> "微信登录"
        // Both routes share one heading, so the wait cannot tell them apart, and the route check
        // in the test does that instead.
        AppRoute.RecoveryScenes, AppRoute.RestrictedAssistance -> "需要恢复的场景"
        AppRoute.PhoneScope -> "扫描手机里的照片和视频"
        AppRoute.RecoveryPlans -> "我的排查记录"
        AppRoute.RecoveryExamples -> "恢复示例"
        AppRoute.Help -> "使用帮助"
        AppRoute.CustomerSupport -> "在线客服"
        AppRoute.PreviewRules -> "预览规则"
        AppRoute.RecoveryHistory, AppRoute.RecentOperations -> "恢复相册"
        is AppRoute.HistoryDetail -> "记录详情"
        AppRoute.AfterSales -> "售后与退款"
        is AppRoute.RecoveryGuide -> RecoveryGuidanceCatalog.forScene(route.scene).title + "排查"
        is AppRoute.DiscoveryEntry -> "选择扫描范围"
        AppRoute.DesktopAssist -> "电脑协助"
        AppRoute.DesktopTool -> "电脑恢复工具"
        is AppRoute.LocalTool -> "格式转换"
        AppRoute.AppearanceSettings -> "外观设置"
        is AppRoute.Guide -> when (route.kind) { GuideKind.Phone -> "手机操作教程"; GuideKind.Desktop -> "电脑操作教程"; GuideKind.Album -> "检查手机相册" }
        is AppRoute.Legal -> route.type.title
        AppRoute.MemberTerms -> LegalType.Membership.title
        AppRoute.AppSources, is AppRoute.AppAccess -> "按应用深度扫描"
        AppRoute.AccountManagement -> "账户管理"
        is AppRoute.ManualRequest -> "恢复需求"
        AppRoute.RequestSummary -> "恢复需求摘要"
        AppRoute.Feedback -> "意见反馈"
        AppRoute.About -> "关于"
        AppRoute.Company -> "公司与资质"
        AppRoute.DirectoryGuide -> "选择扫描目录"
        is AppRoute.Membership, is AppRoute.MemberCheckout -> "开通会员"
        is AppRoute.MemberSuccess -> "购买状态"
        // MemberRestore waits for the orders heading, because it is shown as MemberOrders.
        AppRoute.MemberOrders, AppRoute.MemberRestore -> "会员订单"
    }

    @Test
    fun everyRouteOpensItsScreen() {
        // Home comes last, so the run ends back at the root, and parameterised routes are given
        // one sample value each.
        val routes = listOf(
            AppRoute.Services, AppRoute.RecoveryScenes, AppRoute.RecoveryGuide(RecoveryScene.Wechat), AppRoute.RecoveryPlans,
            AppRoute.RecoveryExamples, AppRoute.Company, AppRoute.Help, AppRoute.Guide(GuideKind.Phone),
            AppRoute.Guide(GuideKind.Desktop), AppRoute.Guide(GuideKind.Album), AppRoute.DesktopAssist, AppRoute.DesktopTool,
            AppRoute.DirectoryGuide, AppRoute.RestrictedAssistance, AppRoute.ManualRequest(), AppRoute.RequestSummary,
            AppRoute.LocalTool(LocalMediaTool.PhotoConvert), AppRoute.PhoneScope, AppRoute.AppSources, AppRoute.AppAccess("com.tencent.mm"),
            AppRoute.DiscoveryEntry(MediaType.Photo), AppRoute.RecoveryHistory, AppRoute.HistoryDetail("missing"), AppRoute.RecentOperations,
            AppRoute.My, AppRoute.Login, AppRoute.AccountManagement, AppRoute.AppearanceSettings, AppRoute.About,
            AppRoute.Legal(LegalType.Terms), AppRoute.MemberTerms, AppRoute.Feedback, AppRoute.AfterSales, AppRoute.CustomerSupport,
            AppRoute.PreviewRules, AppRoute.Membership(), AppRoute.MemberCheckout(MemberPlan.Annual, MemberOrigin.My),
            AppRoute.MemberSuccess(MemberOrigin.My), AppRoute.MemberOrders, AppRoute.MemberRestore, AppRoute.Home,
        )
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitFor("开始扫描")
            routes.forEach { route ->
                scenario.onActivity { it.container.controller.navigate(route) }
                compose.waitFor(heading(route))
                // Android shows orders in place of restore; every other route is shown as asked.
                val shown = scenario.read { it.container.controller.state.value.route }
                // A failed check prints the requested route next to the one shown.
                check(shown == if (route == AppRoute.MemberRestore) AppRoute.MemberOrders else route) { "$route -> $shown" }
            }
        }
    }

    @Test
    fun guidanceTicksAreKeptAndAnUnreadableRecordIsLeftAlone() {
        val album = RecoveryGuidanceCatalog.forScene(RecoveryScene.Album)
        val first = "已检查：${album.checks.first().title}"
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitFor("开始扫描")
            compose.onNodeWithText("恢复指引").performScrollTo().performClick()
            // The home "恢复指引" row opens album guidance with 0 of its checks ticked.
            compose.waitFor("已检查 0 / ${album.checks.size} 项 · 保存在本机")
            compose.onNodeWithText(first).performScrollTo().performClick()
            // Ticking the first check raises the count to 1.
            compose.waitFor("已检查 1 / ${album.checks.size} 项 · 保存在本机")
        }
        // A second launch must read the tick back, both in the plans list and on the album page.
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitFor("开始扫描")
            scenario.onActivity { it.container.controller.navigate(AppRoute.RecoveryPlans) }
            compose.waitFor("已检查 1 / ${album.checks.size} 项")
            compose.onNodeWithText(album.title).performClick()
            compose.waitFor("已检查 1 / ${album.checks.size} 项 · 保存在本机")
            compose.onNodeWithText(first).assertIsOn()
            // The first check stays on and the second stays off, so only the tapped check was
            // stored.
            compose.onNodeWithText("已检查：${album.checks[1].title}").assertIsOff()
        }
        // A record of another version is neither shown nor written over.
        val foreign = """{"version":2,"checked":{}}"""
        // Writes a version 2 record with an empty checked map straight under the store's key, and
        // commit() saves it before the launch.
        AndroidHost.app.getSharedPreferences("private-text", 0).edit().putString(RecoveryGuidanceStore.KEY, foreign).commit()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitFor("开始扫描")
            scenario.onActivity { it.container.controller.openGuidance(RecoveryScene.Album) }
            compose.waitFor("排查记录读取失败，请重试；原记录仍保留。")
            // On an unreadable record the checks are disabled, and a tap changes nothing.
            compose.onNodeWithText(first).performScrollTo().assertIsNotEnabled().performClick()
            compose.waitForIdle()
            // The stored text still equals the foreign record, so nothing was written over it.
            check(AndroidHost.app.getSharedPreferences("private-text", 0).getString(RecoveryGuidanceStore.KEY, null) == foreign)
        }
    }
}
