package com.rennefen.recovery.testing

import android.os.Bundle
import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.test.core.app.ActivityScenario
import com.rennefen.recovery.MainActivity
import com.rennefen.recovery.app.AppContainer
import com.rennefen.recovery.wxapi.WXPayEntryActivity
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.modelpay.PayResp
import com.rennefen.recovery.testing.AccountHost.acceptConsent
import com.rennefen.recovery.testing.AccountHost.signInFromMy
import com.rennefen.recovery.testing.AccountHost.tap
import com.rennefen.recovery.testing.AccountHost.waitFor
import org.robolectric.Shadows.shadowOf

/** Membership steps: the app container, the offers page, and the WeChat Pay round trip. */
object MembershipHost {
    /** The running app's container, to read what it holds (membership state, export quota). */
    fun ActivityScenario<MainActivity>.container(): AppContainer {
        var container: AppContainer? = null
        onActivity {
            container = MainActivity::class.java.getDeclaredField("container").apply { isAccessible = true }.get(it) as AppContainer
        }
        return container!!
    }

    /** Starts the app, signs in with WeChat from 我的 and opens the membership offers past the purchase notice. */
    fun ComposeTestRule.openOffersSignedIn(code: String = "wx-code-1") {
        acceptConsent()
        tap("我的")
        waitFor("登录你的账号")
        signInFromMy(code)
        waitFor("微信已登录")
        tap("开通会员")
        waitFor("知道了")
        tap("知道了")
        waitFor("包年会员")
    }

    /** Waits for the PayReq the app sent to WeChat. */
    fun ComposeTestRule.wechatPayRequest(): PayReq {
        var sent: Bundle? = null
        waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); sent = WechatHost.nextRequest(); sent != null }
        return PayReq().apply { fromBundle(sent) }
    }

    /** Answers [req] as WeChat Pay does, with [errCode], for the prepay id [prepayId]. */
    fun answerWechatPay(req: PayReq, errCode: Int, prepayId: String = req.prepayId) =
        WechatHost.reply(WXPayEntryActivity::class.java, PayResp().apply {
            this.errCode = errCode
            this.prepayId = prepayId
            extData = req.extData
            transaction = req.transaction
        })
}
