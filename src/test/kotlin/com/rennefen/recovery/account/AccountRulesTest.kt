/*
 * Checks the rules around WeChat sign-in from the 我的 tab. Tapping sign-in first asks for
 * agreement, nothing is sent while WeChat is not installed, and only an answer carrying the
 * request's own state is acted on. A backend is started before each test and stopped after it, and
 * its user lists show whether an account was made.
 */
package com.rennefen.recovery.account

import androidx.test.core.app.ActivityScenario
import com.rennefen.recovery.MainActivity
import com.rennefen.recovery.stubs.backend.BackendServer
import com.rennefen.recovery.testing.AndroidHost
import com.rennefen.recovery.testing.WechatHost
import com.rennefen.recovery.testing.AccountHost.acceptConsent
import com.rennefen.recovery.testing.AccountHost.answerWechatLogin
import com.rennefen.recovery.testing.AccountHost.shows
import com.rennefen.recovery.testing.AccountHost.startBackend
import com.rennefen.recovery.testing.AccountHost.stopBackend
import com.rennefen.recovery.testing.AccountHost.tap
import com.rennefen.recovery.testing.AccountHost.waitFor
import com.rennefen.recovery.testing.AccountHost.wechatLoginRequest
import org.junit.After
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(instrumentedPackages = ["com.tencent.mm.opensdk"])
class AccountRulesTest {
    @get:Rule val compose = AndroidHost.composeRule()
    private lateinit var backend: BackendServer

    @Before fun host() {
        AndroidHost.installProviders()
        backend = startBackend()
    }

    @After fun stop() = stopBackend(backend)

    @Test
    fun loginNeedsWechatAndTakesOnlyTheAnswerToItsOwnRequest() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.acceptConsent()
            compose.tap("我的")
            compose.tap("登录你的账号")
            compose.waitFor("登录后查看会员权益")
            compose.tap("微信登录")
            // The first tap asks for agreement; accepting it continues the sign-in.
            compose.waitFor("需要同意协议")
            compose.tap("同意并继续")

            // No WeChat on the phone: nothing is sent anywhere.
            compose.waitFor("请先安装微信后再登录")
            // Null means the app handed nothing to WeChat.
            assertNull(WechatHost.nextRequest())

            WechatHost.install()
            compose.tap("微信登录")
            // Takes the request the app sent, whose state a matching answer has to carry.
            val req = compose.wechatLoginRequest()
            // An answer carrying another request's state is ignored; the login keeps waiting.
            answerWechatLogin(req, 0, code = "wx-forged", state = "another-state")
            compose.waitForIdle()
            // Still waiting: the answer with the foreign state neither signed in nor cancelled.
            assertTrue(compose.shows("正在打开微信"))

            // Cancelled in WeChat: no account is made, the page says so.
            answerWechatLogin(req, -2)
            compose.waitFor("已取消微信登录")
            assertTrue(compose.shows("登录后查看会员权益"))
            // Neither the local user list nor the server's WeChat users gained an entry.
            assertTrue(backend.users.none { it.wechat != null } && backend.wechatUsers.isEmpty())
        }
    }
}
