/*
 * Follows one WeChat account through sign-in, sign-out, a second sign-in and deletion on the 我的
 * tab, checking both the screen and the backend's records. Before the launch, WeChat is made
 * present and the backend is told which nickname belongs to code wx-code-1, so the profile can be
 * compared against it. storedAccount reads what the app keeps on the device, showing what sign-in
 * and sign-out leave behind.
 */
package com.rennefen.recovery.account

import android.content.Context
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.rennefen.recovery.MainActivity
import com.rennefen.recovery.stubs.backend.BackendServer
import com.rennefen.recovery.testing.AndroidHost
import com.rennefen.recovery.testing.WechatHost
import com.rennefen.recovery.testing.AccountHost.acceptConsent
import com.rennefen.recovery.testing.AccountHost.shows
import com.rennefen.recovery.testing.AccountHost.signInFromMy
import com.rennefen.recovery.testing.AccountHost.startBackend
import com.rennefen.recovery.testing.AccountHost.stopBackend
import com.rennefen.recovery.testing.AccountHost.tap
import com.rennefen.recovery.testing.AccountHost.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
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
// The WeChat SDK ships Java 7 classes without stack maps; instrumenting them has their frames computed.
@Config(instrumentedPackages = ["com.tencent.mm.opensdk"])
class AccountTest {
    @get:Rule val compose = AndroidHost.composeRule()
    private lateinit var backend: BackendServer

    @Before fun host() {
        AndroidHost.installProviders()
        backend = startBackend()
    }

    @After fun stop() = stopBackend(backend)

    /**
     * Null when the app has stored no account under that key.
     */
    private fun storedAccount(): String? = AndroidHost.app.getSharedPreferences("private-text", Context.MODE_PRIVATE)
        .getString("recovery-android-1001.commerce.account.v1", null)

    @Test
    fun wechatLoginShowsProfileThenSignOutAndDeleteAccount() {
        WechatHost.install()
        backend.registerWechatUser("wx-code-1", "小明")
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.acceptConsent()
            compose.tap("我的")
            compose.waitFor("登录你的账号")
            val req = compose.signInFromMy("wx-code-1")
            // The sign-in request must ask for the user-info scope.
            assertEquals("snsapi_userinfo", req.scope)
            compose.waitFor("微信已登录")
            assertTrue(compose.shows("小明"))
            val user = backend.users.single { it.wechat != null }
            assertEquals("小明", user.wechat!!.nickName)
            // After sign-in, the device record names the server's user number.
            assertTrue(storedAccount()!!.contains(user.userNo))

            // Sign out: the profile leaves 我的, the WeChat account stays on the server.
            compose.tap("小明")
            compose.waitFor("账户管理")
            compose.tap("退出登录")
            compose.waitFor("退出当前账号？")
            // The dialog's confirm button has the same text as the page button, so the last match
            // is clicked.
            compose.onAllNodesWithText("退出登录").onLast().performClick()
            compose.waitFor("登录你的账号")
            // The record is still there (!! would fail otherwise) but no longer carries the
            // nickname.
            assertTrue(!storedAccount()!!.contains("小明"))
            assertTrue(backend.deletedUsers.isEmpty())

            // Sign in again to the same WeChat account, then delete it (two confirmations).
            compose.signInFromMy("wx-code-1")
            compose.waitFor("微信已登录")
            // Signing in again reuses the same server user instead of making a new one.
            assertEquals(listOf(user.userNo), backend.users.filter { it.wechat != null }.map { it.userNo })
            compose.tap("小明")
            compose.waitFor("注销账号")
            compose.tap("注销账号")
            compose.tap("继续注销")
            compose.waitFor("确认注销当前账号")
            compose.tap("确认注销")
            compose.waitFor("账号已注销")
            // Exactly one user was deleted, and it is this one.
            assertEquals(user.userNo, backend.deletedUsers.single().userNo)
            assertTrue(compose.shows("尚未登录"))
        }
    }
}
