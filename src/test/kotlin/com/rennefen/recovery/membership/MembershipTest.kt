/*
 * Follows one WeChat Pay purchase in which WeChat reports success but the stub server has no
 * payment yet, and checks that the member stays inactive until the server records the payment. The
 * test pays from the offers page and queries the result. It then opens the orders page, marks the
 * order paid on the server and refreshes. Between steps it reads the membership and export-quota
 * state from the activity's container, and exportPermit turns the quota's grant or refusal into a
 * string for comparison.
 */
package com.rennefen.recovery.membership

import androidx.test.core.app.ActivityScenario
import com.rennefen.recovery.MainActivity
import com.rennefen.recovery.app.AppContainer
import com.rennefen.recovery.core.product.MemberEntitlement
import com.rennefen.recovery.core.product.previewAccess
import com.rennefen.recovery.stubs.backend.BackendServer
import com.rennefen.recovery.testing.AndroidHost
import com.rennefen.recovery.testing.WechatHost
import com.rennefen.recovery.testing.MembershipHost.answerWechatPay
import com.rennefen.recovery.testing.MembershipHost.container
import com.rennefen.recovery.testing.MembershipHost.openOffersSignedIn
import com.rennefen.recovery.testing.MembershipHost.wechatPayRequest
import com.rennefen.recovery.testing.AccountHost.shows
import com.rennefen.recovery.testing.AccountHost.startBackend
import com.rennefen.recovery.testing.AccountHost.stopBackend
import com.rennefen.recovery.testing.AccountHost.tap
import com.rennefen.recovery.testing.AccountHost.waitFor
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
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// The WeChat SDK ships Java 7 classes without stack maps; instrumenting them has their frames computed.
@Config(instrumentedPackages = ["com.tencent.mm.opensdk"])
class MembershipTest {
    @get:Rule val compose = AndroidHost.composeRule()
    private lateinit var backend: BackendServer

    @Before fun host() {
        AndroidHost.installProviders()
        WechatHost.install()
        backend = startBackend()
    }

    @After fun stop() = stopBackend(backend)

    /** What the free-export quota grants for an export of [count] items, or its refusal. */
    private fun AppContainer.exportPermit(count: Long): String = runBlocking {
        runCatching { exportQuota.execute(count) { permit -> permit.maximumItems.toString() } }
            .getOrElse { it.message!! }!!
    }

    @Test
    fun wechatPayStaysUnpaidUntilTheServerHasThePayment() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            // Signed in, the offers come after the purchase notice; then checkout with WeChat Pay.
            compose.openOffersSignedIn()
            val container = scenario.container()
            assertTrue(compose.shows("¥68.00") && compose.shows("有效期 12 个月，到期不自动续费"))
            compose.tap("立即开通 · ¥68.00")
            compose.waitFor("需要同意协议")
            compose.tap("同意并继续")
            val req = compose.wechatPayRequest()
            answerWechatPay(req, 0)
            val order = backend.orders.single()
            // The order the server created carries the same prepay id the app sent to WeChat, and
            // the request uses the build's app id.
            assertEquals(req.prepayId, order.payment["prepayId"])
            assertEquals("wx-test-app", req.appId)

            // WeChat said OK, but the server has no payment: the order stays unpaid.
            compose.waitFor("暂未查询到支付结果")
            // Waiting for processing to end settles the first query's timestamp before the manual
            // query is tapped.
            compose.waitUntil(10_000) { !container.membership.state.value.processing }
            val asked = container.membership.state.value.purchaseActivity.single().atEpochMillis
            compose.tap("查询支付结果")
            // A later atEpochMillis shows that the manual query really ran; purchaseActivity still
            // holds a single entry.
            compose.waitUntil(10_000) { container.membership.state.value.purchaseActivity.single().atEpochMillis > asked }
            compose.waitFor("暂未查询到支付结果")
            assertTrue(container.membership.state.value.entitlement is MemberEntitlement.Inactive)
            assertTrue(previewAccess(container.membership.state.value.entitlement).watermarked)
            // A non-member's free limit is 3, so asking to export 5 is refused with the
            // not-enough-free-exports message.
            compose.waitUntil(10_000) { container.exportQuota.state.value.limit == 3L }
            assertEquals("免费导出次数不足，请减少选择或开通会员", container.exportPermit(5))

            // Orders list the unpaid order; once the server records the payment it becomes paid.
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            compose.waitFor("会员订单")
            compose.tap("会员订单")
            compose.waitFor(order.orderNo)
            assertTrue(compose.shows("待支付", substring = false))
            // The page's own refresh on opening finishes first (the button is off while it runs).
            compose.waitUntil(10_000) { !container.membership.state.value.processing }
            // Only now does the server hold the payment, so the refresh turns the order paid.
            backend.markPaid(order.orderNo)
            compose.tap("刷新支付结果")
            compose.waitFor("已支付", substring = false)
            compose.waitUntil(10_000) { !container.membership.state.value.processing }
            assertFalse(container.membership.state.value.pendingPayment)
            val active = container.membership.state.value.entitlement as MemberEntitlement.Active
            assertTrue(active.validityLabel.startsWith("有效期至"))
            assertFalse(previewAccess(active).watermarked)
            // An active member's permit has no cap, so maximumItems is Long.MAX_VALUE.
            assertEquals(Long.MAX_VALUE.toString(), container.exportPermit(5))
        }
    }
}
