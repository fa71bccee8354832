/*
 * Keeps one membership state for the signed-in account, changed only by backend answers through
 * RestoreApi and wallet answers through NativeCommerceBridge. The public actions share one mutex
 * taken with tryLock, so a second action while one runs is turned away rather than queued, and
 * each releases it in finally, early returns included. A purchase creates an order, saves it,
 * opens the wallet in pay, asks the server in settle and reloads the entitlement in loadMember.
 * The saved order lets refresh and resumePayment query or reopen it later, while the watcher
 * started in init resets the state when the signed-in user changes.
 */
package com.rennefen.recovery.core.product

import com.rennefen.recovery.core.platform.PlatformResult
import com.rennefen.recovery.core.platform.PrivateTextStore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/**
 * Membership through the product backend: offers (`member/products`), entitlement
 * (`member/info`), orders (`order/list`), order creation with the native payment parameters
 * (`order/create`) and the server's payment result (`order/query`). The entitlement only ever
 * comes from the server; a wallet's answer never makes a member.
 *
 * The pending order is saved under `commerce.orders.v1` with the origin and user number, so it
 * can be queried or paid again after a restart.
 */
class RestoreMembershipService(
    private val api: RestoreApi,
    private val account: RestoreAccountService,
    private val nativeCommerce: NativeCommerceBridge,
    private val textStore: PrivateTextStore,
    private val scope: CoroutineScope,
    /** After the wallet returns, the order is checked with the server at once. */
    private val settlesNativePurchase: Boolean = true,
    /** A cancelled or failed payment keeps its order so it can be paid again. */
    private val preserveFailedSubscriptionTransactions: Boolean = false,
    /** The server's paid answer settles the purchase; otherwise the wallet's answer is shown. */
    private val settlementConfirmed: Boolean = true,
) : MembershipService {
    /**
     * The only mutable membership state; each update assigns a copy, so the fields set in one copy
     * call reach observers together.
     */
    private val current = MutableStateFlow(MembershipState())
    override val state: StateFlow<MembershipState> = current
    private val mutex = Mutex()
    /**
     * Key of the backend a saved order belongs to: base URL "b" and appId "a" give "b|a", and
     * readPending ignores an order saved under any other origin.
     */
    private val origin get() = "${api.configuration.baseUrl}|${api.configuration.appId}"
    /** The account whose entitlement and orders the state holds. */
    private var loadedUserNo: String? = null

    /**
     * What is saved for one order between creation and settlement: the orderNo needed to query the
     * server, and the method and payment needed to open the wallet again without another
     * order/create.
     */
    private data class Pending(
        val orderNo: String,
        val plan: MemberPlan,
        val method: PaymentMethod,
        val payment: NativePayment,
    )

    init {
        // A sign-out or another account drops the previous account's entitlement and orders.
        scope.launch {
            // drop(1) skips the value a StateFlow hands over at once on collection, so only later
            // changes of the user number reset anything; distinctUntilChanged ignores profile
            // updates that keep the same user.
            account.state.map { it.profile?.userNo }.distinctUntilChanged().drop(1).collect {
                mutex.withLock {
                    // When refresh or loadMember has already loaded this user, the state belongs
                    // to it and is kept.
                    if (it == loadedUserNo) return@withLock
                    loadedUserNo = it
                    // Another account gets Unknown until loadMember answers for it, while a
                    // sign-out (null) is set to Inactive at once; offers and unavailableReason are
                    // left as they are.
                    current.value = current.value.copy(
                        entitlement = if (it == null) MemberEntitlement.Inactive else MemberEntitlement.Unknown,
                        orders = emptyList(),
                        purchaseActivity = emptyList(),
                        pendingPayment = false,
                        canResumePayment = false,
                        message = null,
                        paymentStatus = MembershipPaymentStatus.Idle,
                    )
                }
            }
        }
    }

    override suspend fun refresh() {
        // Unlike the other actions, a busy mutex makes refresh return silently, with no message,
        // leaving the running action to finish.
        if (!mutex.tryLock()) return
        try {
            current.value = current.value.copy(processing = true)
            // This return still passes through finally, which clears processing and unlocks.
            if (api.configuration.baseUrl == null) {
                current.value = current.value.copy(unavailableReason = "会员服务尚未配置")
                return
            }
            account.restoreSession()
            val offers = loadOffers()
            // An empty product list also yields the unavailable reason; the account part below
            // still runs.
            current.value = current.value.copy(
                offers = offers,
                unavailableReason = if (offers.none { it.ready }) "会员套餐暂时无法获取，请稍后重试" else null,
                message = null,
            )
            val userNo = account.state.value.profile?.userNo
            // Signed out: no member call is made, and forgetting loadedUserNo lets the init
            // watcher treat the next sign-in as a change.
            if (userNo == null) {
                loadedUserNo = null
                current.value = current.value.copy(entitlement = MemberEntitlement.Inactive, orders = emptyList())
                return
            }
            // A saved order is settled before the entitlement loads, so a payment the server took
            // while the app was closed shows in the same refresh; if settle throws, loadMember is
            // skipped and only the message is set.
            val pending = readPending(userNo)
            if (pending != null) settle(userNo, pending)
            loadMember(userNo)
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            current.value = current.value.copy(message = exception.message ?: "会员信息暂时无法刷新，请稍后重试")
        } finally {
            current.value = current.value.copy(processing = false)
            mutex.unlock()
        }
    }

    override suspend fun purchase(plan: MemberPlan): PlatformResult<Unit> {
        // Uses the first method NativeCommerceBridge lists; an empty list gives Unavailable before
        // anything is locked or sent.
        val method = nativeCommerce.supportedPayments.firstOrNull() ?: return PlatformResult.Unavailable
        return purchase(plan, method)
    }

    override suspend fun purchase(plan: MemberPlan, method: PaymentMethod): PlatformResult<Unit> {
        // Checked before tryLock, so an unsupported method leaves the state untouched.
        if (method !in nativeCommerce.supportedPayments) return PlatformResult.Unavailable
        if (!mutex.tryLock()) return PlatformResult.Failure("支付正在处理中，请稍候")
        return try {
            api.checkAuthorization()
            account.restoreSession()
            // Returns inside try still run finally; Denied leaves the message as it was.
            val userNo = account.state.value.profile?.userNo ?: return PlatformResult.Denied
            // Only an offer already loaded by refresh and marked ready can be bought; offers are
            // not fetched again here.
            val offer = current.value.offers.firstOrNull { it.plan == plan && it.ready }
                ?: return failure("套餐信息暂不可用，请刷新后重试")
            current.value = current.value.copy(
                processing = true,
                message = null,
                paymentStatus = MembershipPaymentStatus.Paying,
            )
            // productId and agreementRevision come from the offer held in the state; null fields
            // such as a missing deviceId are left out of the form by RestoreApi.
            val order = api.call(
                "order/create",
                mapOf(
                    "userNo" to userNo,
                    "deviceId" to account.deviceId(),
                    "productId" to offer.productId,
                    "plan" to plan.name,
                    "payType" to method.wireName(),
                    "agreementRevision" to offer.agreementRevision,
                )
            )
            val payment = nativePayment(order)
            // A blank order number throws before anything is saved, so the caught failure leaves
            // no pending order behind.
            if (payment.orderNo.isBlank()) throw IllegalStateException("订单创建未完成，请重试")
            val pending = Pending(payment.orderNo, plan, method, payment)
            // Saved before the wallet opens, so the order can still be queried after a restart.
            writePending(userNo, pending)
            record(pending, MembershipPaymentStatus.Paying)
            // canResumePayment stays false because the wallet is about to open for this very
            // order.
            current.value = current.value.copy(pendingPayment = true, canResumePayment = false)
            pay(userNo, pending)
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            failure(exception.message ?: "暂时无法发起支付，请稍后重试")
        } finally {
            current.value = current.value.copy(processing = false)
            mutex.unlock()
        }
    }

    override suspend fun resumePayment(): PlatformResult<Unit> {
        if (!mutex.tryLock()) return PlatformResult.Failure("支付正在处理中，请稍候")
        return try {
            api.checkAuthorization()
            account.restoreSession()
            val userNo = account.state.value.profile?.userNo ?: return PlatformResult.Denied
            // Only an order saved for this origin and this user is found.
            val pending = readPending(userNo) ?: return failure("没有待支付的订单")
            // The order stays saved when its method is no longer supported, so a later refresh can
            // still settle it.
            if (pending.method !in nativeCommerce.supportedPayments) return PlatformResult.Unavailable
            current.value = current.value.copy(processing = true, message = null, paymentStatus = MembershipPaymentStatus.Paying)
            // The server may already have the payment; it is never paid twice.
            if (settle(userNo, pending)) {
                loadMember(userNo)
                return PlatformResult.Success(Unit)
            }
            pay(userNo, pending)
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            failure(exception.message ?: "暂时无法继续支付，请稍后重试")
        } finally {
            current.value = current.value.copy(processing = false)
            mutex.unlock()
        }
    }

    override suspend fun restore(): PlatformResult<Unit> {
        if (!mutex.tryLock()) return PlatformResult.Failure("会员信息正在处理中，请稍候")
        return try {
            api.checkAuthorization()
            account.restoreSession()
            val userNo = account.state.value.profile?.userNo ?: return PlatformResult.Denied
            current.value = current.value.copy(processing = true, message = null)
            loadMember(userNo)
            // Only Active counts; Expired or Inactive from the server become a failure message.
            if (current.value.entitlement is MemberEntitlement.Active) PlatformResult.Success(Unit)
            else failure("未找到可恢复的会员权益")
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            failure(exception.message ?: "恢复购买未完成，请稍后重试")
        } finally {
            current.value = current.value.copy(processing = false)
            mutex.unlock()
        }
    }

    /** Opens the wallet for [pending] and settles what it answers. The caller holds the mutex. */
    private suspend fun pay(userNo: String, pending: Pending): PlatformResult<Unit> {
        return when (val result = nativeCommerce.pay(pending.method, pending.payment)) {
            is PlatformResult.Success -> {
                // With settlementConfirmed off, the wallet's success is recorded and shown at
                // once, before any server query.
                if (!settlementConfirmed) {
                    // The wallet's answer is shown; the entitlement still comes from the server.
                    record(pending, MembershipPaymentStatus.Success)
                    current.value = current.value.copy(paymentStatus = MembershipPaymentStatus.Success)
                }
                // With settlesNativePurchase off, the saved order waits for refresh or
                // resumePayment; if settlementConfirmed is on, the status then stays Paying and
                // nothing is recorded.
                if (settlesNativePurchase) {
                    current.value = current.value.copy(
                        paymentStatus = if (settlementConfirmed) MembershipPaymentStatus.Checking else current.value.paymentStatus
                    )
                    // The result of settle is not used here; loadMember reads the entitlement from
                    // the server either way.
                    settle(userNo, pending)
                    loadMember(userNo)
                }
                PlatformResult.Success(Unit)
            }
            PlatformResult.Cancelled -> {
                // Unless failed orders are preserved, the saved order is cleared, so refresh stops
                // querying it and resume finds nothing.
                record(pending, MembershipPaymentStatus.Cancelled)
                if (!preserveFailedSubscriptionTransactions) writePending(userNo, null)
                current.value = current.value.copy(
                    paymentStatus = MembershipPaymentStatus.Cancelled,
                    pendingPayment = preserveFailedSubscriptionTransactions,
                    canResumePayment = preserveFailedSubscriptionTransactions,
                )
                PlatformResult.Cancelled
            }
            is PlatformResult.Failure -> {
                // The wallet may still have taken the payment, so the order stays open for a query.
                record(pending, MembershipPaymentStatus.Unconfirmed)
                current.value = current.value.copy(
                    paymentStatus = MembershipPaymentStatus.Unconfirmed,
                    pendingPayment = true,
                    canResumePayment = preserveFailedSubscriptionTransactions,
                    message = result.message,
                )
                PlatformResult.Failure(result.message)
            }
            else -> {
                // Any other result, such as Denied or Unavailable, is recorded as Failed and
                // returned unchanged.
                record(pending, MembershipPaymentStatus.Failed)
                if (!preserveFailedSubscriptionTransactions) writePending(userNo, null)
                current.value = current.value.copy(
                    paymentStatus = MembershipPaymentStatus.Failed,
                    pendingPayment = preserveFailedSubscriptionTransactions,
                    canResumePayment = preserveFailedSubscriptionTransactions,
                )
                result
            }
        }
    }

    /**
     * Asks the server for [pending]'s result. Paid clears the pending order; anything else leaves
     * it pending as unpaid. Returns whether it was paid.
     */
    private suspend fun settle(userNo: String, pending: Pending): Boolean {
        val answer = api.call(
            "order/query",
            mapOf("userNo" to userNo, "deviceId" to account.deviceId(), "orderNo" to pending.orderNo)
        )
        // String?.equals with ignoreCase is false for null, so a missing status counts as unpaid,
        // while "paid" in any letter case counts as paid.
        val paid = answer.string("status").equals("PAID", ignoreCase = true)
        if (paid) {
            // Clearing the saved order makes later refreshes skip this query.
            writePending(userNo, null)
            record(pending, MembershipPaymentStatus.Success)
            current.value = current.value.copy(
                paymentStatus = MembershipPaymentStatus.Success,
                pendingPayment = false,
                canResumePayment = false,
                message = null,
            )
        } else if (settlementConfirmed) {
            // The unpaid answer is recorded and the user is told not to pay twice;
            // canResumePayment lets the same order be reopened rather than a new one created.
            record(pending, MembershipPaymentStatus.Unpaid)
            current.value = current.value.copy(
                paymentStatus = MembershipPaymentStatus.Unpaid,
                pendingPayment = true,
                canResumePayment = true,
                message = "暂未查询到支付结果；如已付款，请稍后查询，请勿重复付款",
            )
        } else {
            // Only the flags change, so a Success already shown by pay stays visible.
            current.value = current.value.copy(pendingPayment = true, canResumePayment = true)
        }
        return paid
    }

    private suspend fun loadOffers(): List<MemberOffer> {
        // Signed out, userNo is null and RestoreApi leaves it out, so the request carries only the
        // appId.
        val answer = api.call("member/products", mapOf("userNo" to account.state.value.profile?.userNo))
        // Missing or non-array products give an empty list; items that are not objects or whose
        // plan is not an exact constant name are skipped, and missing text fields become empty
        // strings.
        return (answer["products"] as? JsonArray).orEmpty().mapNotNull { item ->
            val product = item as? JsonObject ?: return@mapNotNull null
            val plan = product.string("plan")?.let { name -> MemberPlan.entries.firstOrNull { it.name == name } }
                ?: return@mapNotNull null
            MemberOffer(
                plan = plan,
                productId = product.string("productId").orEmpty(),
                price = product.string("price").orEmpty(),
                billingExplanation = product.string("billingExplanation").orEmpty(),
                agreementRevision = product.string("agreementRevision").orEmpty(),
                name = product.string("name").orEmpty(),
                originalPrice = product.string("originalPrice")?.takeIf(String::isNotBlank),
            )
        }
    }

    private suspend fun loadMember(userNo: String) {
        val deviceId = account.deviceId()
        val info = api.call("member/info", mapOf("userNo" to userNo, "deviceId" to deviceId))
        // The plan must match a constant name exactly; an unknown plan matters only when the
        // status is ACTIVE.
        val plan = info.string("plan")?.let { name -> MemberPlan.entries.firstOrNull { it.name == name } }
        // The status is compared in upper case; an unknown status throws before order/list is
        // called, so orders and loadedUserNo keep their old values.
        val entitlement = when (info.string("status")?.uppercase()) {
            "ACTIVE" -> MemberEntitlement.Active(
                plan ?: throw IllegalStateException("会员信息异常，请联系客服"),
                info.string("validityLabel").orEmpty(),
            )
            "EXPIRED" -> MemberEntitlement.Expired
            "INACTIVE" -> MemberEntitlement.Inactive
            else -> throw IllegalStateException("会员信息异常，请稍后重试")
        }
        val list = api.call("order/list", mapOf("userNo" to userNo, "deviceId" to deviceId))
        // Orders without an orderNo or with an unknown plan are dropped.
        val orders = (list["orders"] as? JsonArray).orEmpty().mapNotNull { item ->
            val order = item as? JsonObject ?: return@mapNotNull null
            MemberOrder(
                id = order.string("orderNo") ?: return@mapNotNull null,
                plan = order.string("plan")?.let { name -> MemberPlan.entries.firstOrNull { it.name == name } }
                    ?: return@mapNotNull null,
                amount = order.string("amount").orEmpty(),
                status = statusLabel(order.string("status")),
                name = order.string("name")?.takeIf(String::isNotBlank),
            )
        }
        // Set only after both calls succeed, so the init watcher afterwards treats this user as
        // already loaded.
        loadedUserNo = userNo
        current.value = current.value.copy(entitlement = entitlement, orders = orders)
    }

    /**
     * Known statuses, in any letter case, get a display label; any other is shown as sent, and
     * null gives an empty string.
     */
    private fun statusLabel(status: String?): String = when (status?.uppercase()) {
        "PAID" -> "已支付"
        "UNPAID" -> "待支付"
        "CLOSED" -> "已关闭"
        "REFUNDED" -> "已退款"
        else -> status.orEmpty()
    }

    private fun nativePayment(order: JsonObject): NativePayment {
        // Wallet fields come from a nested payment object when present, otherwise from the order
        // itself; orderNo and amount are always read from the order, and missing fields become
        // empty strings.
        val wallet = order.obj("payment") ?: order
        return NativePayment(
            appId = wallet.string("appId").orEmpty(),
            partnerId = wallet.string("partnerId").orEmpty(),
            prepayId = wallet.string("prepayId").orEmpty(),
            packageValue = wallet.string("packageValue").orEmpty(),
            nonceStr = wallet.string("nonceStr").orEmpty(),
            timeStamp = wallet.string("timeStamp").orEmpty(),
            sign = wallet.string("sign").orEmpty(),
            orderString = wallet.string("orderString").orEmpty(),
            orderNo = order.string("orderNo").orEmpty(),
            amount = order.string("amount").orEmpty(),
        )
    }

    private fun record(pending: Pending, status: MembershipPaymentStatus) {
        // Puts the order first and drops its earlier entry, so each order number appears once with
        // its latest status: [B, A] and a new status for A give [A, B].
        val activity = PurchaseActivity(pending.orderNo, pending.plan, pending.method, status, System.currentTimeMillis())
        current.value = current.value.copy(
            purchaseActivity = listOf(activity) + current.value.purchaseActivity.filterNot { it.orderNo == pending.orderNo }
        )
    }

    private suspend fun readPending(userNo: String): Pending? {
        // Malformed JSON or a non-object makes parseToJsonElement or jsonObject throw, and the
        // calling action turns that into its message.
        val saved = textStore.read(ORDERS_KEY)?.takeIf(String::isNotBlank)
            ?.let(commerceJson::parseToJsonElement)?.jsonObject ?: return null
        // An order saved for another backend or account is ignored, not cleared.
        if (saved.string("origin") != origin || saved.string("userNo") != userNo) return null
        val pending = saved.obj("pending") ?: return null
        // Plan and method are stored by constant name, so a renamed constant makes a saved order
        // unreadable and it is treated as absent.
        val plan = MemberPlan.entries.firstOrNull { it.name == pending.string("plan") } ?: return null
        val method = PaymentMethod.entries.firstOrNull { it.name == pending.string("method") } ?: return null
        // Decoded with the same NativePayment serializer that writePending encodes with.
        val payment = commerceJson.decodeFromJsonElement(NativePayment.serializer(), pending.obj("payment") ?: return null)
        return Pending(pending.string("orderNo")?.takeIf(String::isNotBlank) ?: return null, plan, method, payment)
    }

    private suspend fun writePending(userNo: String, pending: Pending?) {
        // One key holds the whole record and each write replaces it, so at most one pending order,
        // for one account and origin, is kept; writing null leaves out the pending object, which
        // readPending reads as no order.
        textStore.write(
            ORDERS_KEY,
            buildJsonObject {
                put("origin", JsonPrimitive(origin))
                put("userNo", userNo)
                pending?.let {
                    put("pending", buildJsonObject {
                        put("orderNo", it.orderNo)
                        put("plan", it.plan.name)
                        put("method", it.method.name)
                        put("payment", commerceJson.encodeToJsonElement(NativePayment.serializer(), it.payment))
                    })
                }
            }.toString()
        )
    }

    private fun failure(message: String): PlatformResult.Failure {
        // Early returns inside try use this, so their message reaches the state as well as the
        // caller.
        current.value = current.value.copy(message = message)
        return PlatformResult.Failure(message)
    }

    /**
     * An exhaustive when without else: a new PaymentMethod constant will not compile until it gets
     * a wire name here.
     */
    private fun PaymentMethod.wireName(): String = when (this) {
        PaymentMethod.Wechat -> "wechat"
        PaymentMethod.Alipay -> "alipay"
        PaymentMethod.Apple -> "apple"
    }

    private companion object {
        const val ORDERS_KEY = "commerce.orders.v1"
    }
}
