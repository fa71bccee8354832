package com.rennefen.recovery.testing

import android.os.Looper
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.rennefen.recovery.stubs.backend.BackendServer
import com.rennefen.recovery.wxapi.WXEntryActivity
import com.tencent.mm.opensdk.modelmsg.SendAuth
import org.robolectric.Shadows.shadowOf

/** Backend stand-in, screen steps and the WeChat sign-in round trip used by the account and membership tests. */
object AccountHost {
    /** Starts the backend stand-in and points the app at it, with the same WeChat app id. */
    fun startBackend(wechatAppId: String = "wx-test-app"): BackendServer {
        val backend = BackendServer(wechatAppId = wechatAppId)
        System.setProperty("recovery.backend.baseUrl", backend.start())
        System.setProperty("recovery.wechat.appId", wechatAppId)
        return backend
    }

    fun stopBackend(backend: BackendServer) {
        backend.shutdown()
        System.clearProperty("recovery.backend.baseUrl")
        System.clearProperty("recovery.wechat.appId")
    }

    fun ComposeTestRule.shows(text: String, substring: Boolean = true) =
        onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

    /** Taps the first node showing [text], scrolled into view first when it sits in a scrolling page. */
    fun ComposeTestRule.tap(text: String) {
        val node = onAllNodesWithText(text).onFirst()
        runCatching { node.performScrollTo() }
        node.performClick()
    }

    fun ComposeTestRule.waitFor(text: String, substring: Boolean = true, millis: Long = 10_000) = try {
        waitUntil(millis) {
            shadowOf(Looper.getMainLooper()).idle()
            shows(text, substring)
        }
    } catch (timeout: ComposeTimeoutException) {
        throw AssertionError("\"$text\" not shown; the screen has:\n" + onAllNodes(isRoot()).printToString(100).lines().filter { "Text =" in it }.joinToString("\n"), timeout)
    }

    /** Accepts the first-start consent and waits for Home. */
    fun ComposeTestRule.acceptConsent() {
        waitFor("隐私保护提示")
        onNodeWithText("同意并继续").performClick()
        waitUntil(10_000) { !shows("隐私保护提示") && shows("照片视频恢复") }
    }

    /** Waits for the SendAuth request the app sent to WeChat. */
    fun ComposeTestRule.wechatLoginRequest(): SendAuth.Req {
        var sent: android.os.Bundle? = null
        waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); sent = WechatHost.nextRequest(); sent != null }
        return SendAuth.Req().apply { fromBundle(sent) }
    }

    /** Answers [req] as WeChat does: [errCode], with the login [code] when approved. */
    fun answerWechatLogin(req: SendAuth.Req, errCode: Int, code: String? = null, state: String? = req.state) =
        WechatHost.reply(WXEntryActivity::class.java, SendAuth.Resp().apply {
            this.errCode = errCode
            this.code = code
            this.state = state
            transaction = req.transaction
        })

    /** From 我的, signs in through the login page and approves it in WeChat. */
    fun ComposeTestRule.signInFromMy(code: String): SendAuth.Req {
        tap("登录你的账号")
        waitFor("登录后查看会员权益")
        tap("微信登录")
        // The terms are asked for unless this page already has them agreed.
        waitForIdle()
        if (shows("需要同意协议")) tap("同意并继续")
        return wechatLoginRequest().also { answerWechatLogin(it, 0, code) }
    }
}
