/*
 * Drives MainActivity under Robolectric to check how privacy consent gates network use. Declining
 * keeps local features, consent from a network page continues into it, withdrawal in About stops
 * network use, and only the current legal revision counts. Each test starts its own backend and
 * passes its address through a system property; the backend's user list shows whether the app has
 * contacted it. PagesHost writes and reads the stored privacy record, so a test can begin from a
 * chosen consent state and check what the app saved. Each test opens several activity scenarios in
 * turn to see what persists between starts.
 */
package com.rennefen.recovery.app

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.click
import androidx.compose.ui.test.percentOffset
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import com.rennefen.recovery.MainActivity
import com.rennefen.recovery.core.support.LEGAL_REVISION
import com.rennefen.recovery.stubs.backend.BackendServer
import com.rennefen.recovery.testing.AndroidHost
import com.rennefen.recovery.testing.PagesHost
import com.rennefen.recovery.testing.PagesHost.read
import com.rennefen.recovery.testing.shows
import com.rennefen.recovery.testing.waitFor
import com.rennefen.recovery.testing.waitUntilRan
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PrivacyConsentTest {
    @get:Rule val compose = AndroidHost.composeRule()
    /**
     * JUnit makes a new instance per test, so each test gets a fresh server with an empty user
     * list.
     */
    private val backend = BackendServer()

    @Before fun host() {
        AndroidHost.installProviders()
        // The app finds the backend through this property; stop clears it and shuts the server
        // down.
        System.setProperty("recovery.backend.baseUrl", backend.start())
    }

    @After fun stop() {
        System.clearProperty("recovery.backend.baseUrl")
        backend.shutdown()
    }

    private fun ActivityScenario<MainActivity>.openMembership() {
        // Goes to the membership page through the controller instead of by taps, then waits for
        // its plan text.
        onActivity { it.container.controller.navigate(AppRoute.Membership()) }
        compose.waitFor("包年会员", substring = true)
    }

    @Test
    fun declineKeepsLocalUseAndNetworkWaitsForConsent() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitFor("隐私保护提示")
            compose.onNodeWithText("暂不同意，使用本机功能").performClick()
            compose.waitUntil(10_000) { !compose.shows("隐私保护提示") && compose.shows("照片视频恢复") }
            // Declining turns network use off at once.
            check(!scenario.read { it.container.privacy.permitsNetwork })
            // The membership page stays local: no prices from the server.
            scenario.openMembership()
            compose.waitFor("暂未获取价格", substring = true)
        }
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            // A declined notice of this revision is not asked again at start ...
            compose.waitFor("开始扫描")
            check(!compose.shows("隐私保护提示"))
            // ... but a network page asks before it connects; consent there continues into it.
            compose.onNodeWithText("我的").performClick()
            compose.onNodeWithText("购买与使用问题").performScrollTo().performClick()
            compose.waitFor("连接在线客服前，请阅读并同意隐私政策。")
            compose.onNodeWithText("同意并继续").performClick()
            compose.waitUntil(10_000) { !compose.shows("隐私保护提示") && compose.shows("在线客服") }
            compose.waitForIdle()
            // Consent given on the support page continues to the CustomerSupport route rather than
            // returning Home.
            check(scenario.read { it.container.controller.state.value.route } == AppRoute.CustomerSupport)
            check(scenario.read { it.container.privacy.permitsNetwork })
            scenario.openMembership()
            // With consent, the page now shows a price from the backend.
            compose.waitFor("¥68.00", substring = true)
        }
        // With consent held, the next start asks the server for this device's account number.
        check(backend.users.isEmpty())
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitUntilRan { backend.users.size == 1 }
        }
    }

    @Test
    fun withdrawInAboutStopsNetworkUse() {
        // Starts from an acceptance of the current revision, so the first launch goes online at
        // once.
        PagesHost.storePrivacyRecord(PagesHost.acceptedRecord(LEGAL_REVISION))
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitUntilRan { backend.users.size == 1 }
            compose.onNodeWithText("我的").performClick()
            compose.onNodeWithText("关于").performScrollTo().performClick()
            compose.onNodeWithText("撤回隐私授权").performScrollTo().performClick()
            compose.waitFor("撤回隐私授权？")
            compose.onNodeWithText("确认撤回").performClick()
            compose.waitUntil(10_000) { compose.shows("开始扫描") && !compose.shows("撤回隐私授权？") }
            check(!scenario.read { it.container.privacy.permitsNetwork })
            // The withdrawal is written into the stored record rather than removing it.
            check(PagesHost.privacyRecord()!!.contains("\"withdrawn\":true"))
        }
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            // After a withdrawal nothing goes to the server until consent is given again.
            compose.waitFor("开始扫描")
            check(!scenario.read { it.container.privacy.permitsNetwork })
            scenario.openMembership()
            compose.waitFor("暂未获取价格", substring = true)
            // Still one user: the second launch made no new registration.
            check(backend.users.size == 1)
        }
    }

    @Test
    fun consentCountsOnlyForTheCurrentLegalRevision() {
        // An acceptance of an older revision asks again; accepting records the current one.
        PagesHost.storePrivacyRecord(PagesHost.acceptedRecord("2020-01-01.1"))
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitFor("隐私保护提示")
            // Its first link opens the privacy policy over it; back brings the notice again.
            compose.onNodeWithText("《隐私政策》", substring = true, useUnmergedTree = true).performScrollTo()
                .performTouchInput { click(percentOffset(0.1f, 0.1f)) }
            compose.waitUntil(10_000) { !compose.shows("隐私保护提示") && compose.shows("协议详情") }
            // A system back from the policy returns to the notice, not out of the app.
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            compose.waitFor("隐私保护提示")
            compose.onNodeWithText("同意并继续").performClick()
            compose.waitUntil(10_000) { !compose.shows("隐私保护提示") }
            // Accepting stores the current LEGAL_REVISION in place of the old one.
            check(PagesHost.privacyRecord()!!.contains("\"acceptedRevision\":\"$LEGAL_REVISION\""))
        }
        // A record that cannot be read leaves consent not given and says so.
        PagesHost.storePrivacyRecord("{\"version\":7}")
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitFor("隐私授权记录无法读取，请重新确认")
            // A record that cannot be read counts as no consent, so network use stays off.
            check(!scenario.read { it.container.privacy.permitsNetwork })
        }
    }
}
