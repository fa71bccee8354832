package com.rennefen.recovery.membership

import android.os.Bundle
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import com.rennefen.recovery.MainActivity
import com.rennefen.recovery.app.AppContainer
import com.rennefen.recovery.core.product.MemberEntitlement
import com.rennefen.recovery.core.product.previewAccess
import com.rennefen.recovery.stubs.backend.BackendServer
import com.rennefen.recovery.testing.AndroidHost
import com.rennefen.recovery.testing.WechatHost
import com.rennefen.recovery.testing.acceptConsent
import com.rennefen.recovery.testing.shows
import com.rennefen.recovery.testing.signInFromMy
import com.rennefen.recovery.testing.startBackend
import com.rennefen.recovery.testing.stopBackend
import com.rennefen.recovery.testing.tap
import com.rennefen.recovery.testing.waitFor
import com.rennefen.recovery.wxapi.WXPayEntryActivity
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.modelpay.PayResp
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// The WeChat SDK ships Java 7 classes without stack maps; instrumenting them has their frames computed.
@Config(instrumentedPackages = ["com.tencent.mm.opensdk"])
class MembershipTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var backend: BackendServer

    @Before fun host() {
        AndroidHost.installProviders()
        WechatHost.install()
        backend = startBackend()
    }

    @After fun stop() = stopBackend(backend)

    private fun ActivityScenario<MainActivity>.container(): AppContainer {
        var container: AppContainer? = null
        onActivity { container = MainActivity::class.java.getDeclaredField("container").apply { isAccessible = true }.get(it) as AppContainer }
        return container!!
    }

    /** What the free-export quota grants for an export of [count] items, or its refusal. */
    private fun AppContainer.exportPermit(count: Long): String = runBlocking {
        runCatching { exportQuota.execute(count) { permit -> permit.maximumItems.toString() } }
            .getOrElse { it.message!! }!!
    }

    /** Plays WeChat Pay: takes the app's PayReq and answers it with [errCode]. */
    private fun answerWechatPay(errCode: Int): PayReq {
        var sent: Bundle? = null
        compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); sent = WechatHost.nextRequest(); sent != null }
        val req = PayReq().apply { fromBundle(sent) }
        WechatHost.reply(WXPayEntryActivity::class.java, PayResp().apply {
            this.errCode = errCode
            prepayId = req.prepayId
            extData = req.extData
            transaction = req.transaction
        })
        return req
    }

    @Test
    fun wechatPayStaysUnpaidUntilTheServerHasThePayment() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.acceptConsent()
            compose.tap("我的")
            compose.waitFor("登录你的账号")
            compose.signInFromMy("wx-code-1")
            compose.waitFor("微信已登录")
            val container = scenario.container()
            compose.waitUntil(10_000) { container.exportQuota.state.value.limit == 3L }
            assertEquals("免费导出次数不足，请减少选择或开通会员", container.exportPermit(5))

            // Offers, then the purchase reminder, then checkout with WeChat Pay.
            compose.tap("开通会员")
            compose.waitFor("知道了")
            compose.tap("知道了")
            compose.waitFor("包年会员")
            assertTrue(compose.shows("¥68.00") && compose.shows("有效期 12 个月，到期不自动续费"))
            compose.tap("立即开通 · ¥68.00")
            compose.waitFor("需要同意协议")
            compose.tap("同意并继续")
            val req = answerWechatPay(0)
            val order = backend.orders.single()
            assertEquals(req.prepayId, order.payment["prepayId"])
            assertEquals("wx-test-app", req.appId)

            // WeChat said OK, but the server has no payment: the order stays unpaid.
            compose.waitFor("暂未查询到支付结果")
            compose.tap("查询支付结果")
            compose.waitFor("暂未查询到支付结果")
            assertTrue(container.membership.state.value.entitlement is MemberEntitlement.Inactive)
            assertTrue(previewAccess(container.membership.state.value.entitlement).watermarked)
            assertEquals("免费导出次数不足，请减少选择或开通会员", container.exportPermit(5))

            // Orders list the unpaid order; once the server records the payment it becomes paid.
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            compose.waitFor("会员订单")
            compose.tap("会员订单")
            compose.waitFor(order.orderNo)
            assertTrue(compose.shows("待支付", substring = false))
            backend.markPaid(order.orderNo)
            // The page's own refresh on opening must finish first: the button is off while it runs.
            compose.waitUntil(10_000) { !container.membership.state.value.processing }
            compose.tap("刷新支付结果")
            compose.waitFor("已支付", substring = false)
            val active = container.membership.state.value.entitlement as MemberEntitlement.Active
            assertTrue(active.validityLabel.startsWith("有效期至"))
            assertFalse(previewAccess(active).watermarked)
            assertEquals(Long.MAX_VALUE.toString(), container.exportPermit(5))
        }
    }
}
