/*
 * Covers how membership checkout handles payment answers that do not fit: a WeChat answer for
 * another prepay id, a cancel, a return from WeChat with no answer, a payment issued for another
 * WeChat app id, and Alipay with no Alipay app installed. Each test launches MainActivity against
 * a backend started through AccountHost, opens the offers signed in, and accepts the agreement
 * before paying. Assertions read the membership state from the activity's container and the orders
 * the stub server recorded, so both the client and the server side are checked.
 */
package com.rennefen.recovery.membership

import android.os.Looper
import android.os.SystemClock
import androidx.lifecycle.Lifecycle
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import androidx.test.core.app.ActivityScenario
import com.rennefen.recovery.MainActivity
import com.rennefen.recovery.core.product.MemberEntitlement
import com.rennefen.recovery.core.product.MembershipPaymentStatus
import com.rennefen.recovery.stubs.backend.BackendServer
import com.rennefen.recovery.testing.AndroidHost
import com.rennefen.recovery.testing.WechatHost
import com.rennefen.recovery.testing.MembershipHost.answerWechatPay
import com.rennefen.recovery.testing.MembershipHost.container
import com.rennefen.recovery.testing.MembershipHost.openOffersSignedIn
import com.rennefen.recovery.testing.AccountHost.startBackend
import com.rennefen.recovery.testing.AccountHost.stopBackend
import com.rennefen.recovery.testing.AccountHost.tap
import com.rennefen.recovery.testing.AccountHost.waitFor
import com.rennefen.recovery.testing.MembershipHost.wechatPayRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
class MembershipRulesTest {
    @get:Rule val compose = AndroidHost.composeRule()
    private lateinit var backend: BackendServer

    @Before fun host() {
        AndroidHost.installProviders()
        WechatHost.install()
        // Each test gets a newly started server that stop shuts down, so backend.orders holds only
        // the orders made in that test.
        backend = startBackend()
    }

    @After fun stop() = stopBackend(backend)

    @Test
    fun wechatPayAnswerMustMatchTheOrder_cancelDropsIt_paidOrderOpensSuccess() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.openOffersSignedIn()
            val membership = scenario.container().membership
            compose.tap("立即开通 · ¥68.00")
            compose.waitFor("需要同意协议")
            compose.tap("同意并继续")
            // The captured request is what the app handed to the WeChat SDK; its prepay id ties
            // any answer to the order.
            val first = compose.wechatPayRequest()

            // An answer for another prepay id is dropped: the app keeps waiting for its own.
            answerWechatPay(first, 0, prepayId = "wx-someone-else")
            compose.waitForIdle()
            assertEquals(MembershipPaymentStatus.Paying, membership.state.value.paymentStatus)

            // Cancelled in WeChat: the app lets the order go and may start a new one.
            answerWechatPay(first, -2)
            compose.waitFor("已取消支付")
            assertFalse(membership.state.value.pendingPayment)

            // Paid in WeChat and known to the server before WeChat returns: success page.
            compose.tap("立即开通 · ¥68.00")
            val second = compose.wechatPayRequest()
            val order = backend.orders.single { it.payment["prepayId"] == second.prepayId }
            backend.markPaid(order.orderNo)
            answerWechatPay(second, 0)
            compose.waitFor("会员开通成功")
            assertTrue(membership.state.value.entitlement is MemberEntitlement.Active)
            // The first, cancelled order is left UNPAID on the server and only the second is PAID.
            assertEquals(listOf("UNPAID", "PAID"), backend.orders.map { it.status })
        }
    }

    @Test
    fun backFromWechatWithoutAnAnswerThePaymentIsUnconfirmedNotCancelled() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.openOffersSignedIn()
            compose.tap("立即开通 · ¥68.00")
            compose.waitFor("需要同意协议")
            compose.tap("同意并继续")
            compose.wechatPayRequest()
            // WeChat came to the front and the user came back without WeChat answering.
            scenario.moveToState(Lifecycle.State.CREATED)
            scenario.moveToState(Lifecycle.State.RESUMED)
            // Runs main-looper tasks posted up to 3 seconds ahead, so work the app delays after
            // resuming gets to run before the message is awaited.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
            compose.waitFor("支付结果暂未确认")
            val state = scenario.container().membership.state.value
            // The order is kept pending as Unconfirmed rather than dropped, and the server still
            // has it UNPAID.
            assertEquals(MembershipPaymentStatus.Unconfirmed, state.paymentStatus)
            assertTrue(state.pendingPayment)
            assertEquals("UNPAID", backend.orders.single().status)
        }
    }

    @Test
    fun wechatPayForAnotherAppIdIsNeverSentToWechat() {
        // The server hands out payments for another WeChat app id than this build's.
        stopBackend(backend)
        // The backend is restarted so its payments carry wx-other-app, and the build's app id
        // property is set to wx-test-app before launch.
        backend = startBackend(wechatAppId = "wx-other-app")
        System.setProperty("recovery.wechat.appId", "wx-test-app")
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.openOffersSignedIn()
            compose.tap("立即开通 · ¥68.00")
            compose.waitFor("需要同意协议")
            compose.tap("同意并继续")
            // The mismatch is caught before the SDK is called: no request was captured, the order
            // stays UNPAID and no membership is granted.
            compose.waitFor("微信支付参数不完整或不匹配，请重试")
            assertNull(WechatHost.nextRequest())
            assertEquals("UNPAID", backend.orders.single().status)
            assertFalse(scenario.container().membership.state.value.entitlement is MemberEntitlement.Active)
        }
    }

    @Test
    fun alipayWithoutTheAlipayAppLeavesTheOrderUnpaid() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.openOffersSignedIn()
            val membership = scenario.container().membership
            // Picks Alipay as the payment method before checkout.
            compose.tap("支付宝")
            // With no Alipay app the SDK answers by itself. Its guard against repeated calls
            // (within 3 s of boot on its clock) answers 5000 "重复请求" under Robolectric, whose
            // clock starts near zero; past it the SDK would open its H5 cashier over the network.
            assertTrue(SystemClock.elapsedRealtime() < 3_000)
            compose.tap("立即开通 · ¥68.00")
            compose.waitFor("需要同意协议")
            compose.tap("同意并继续")
            // The SDK's self-made answer is not a success, so the order stays UNPAID and the state
            // becomes Unconfirmed with a pending payment, the same as the WeChat no-answer case.
            compose.waitFor("支付未完成，请查询订单状态")
            val order = backend.orders.single()
            assertEquals("alipay", order.payType)
            assertEquals("UNPAID", order.status)
            assertEquals(MembershipPaymentStatus.Unconfirmed, membership.state.value.paymentStatus)
            assertTrue(membership.state.value.pendingPayment)
            assertFalse(membership.state.value.entitlement is MemberEntitlement.Active)
        }
    }
}
