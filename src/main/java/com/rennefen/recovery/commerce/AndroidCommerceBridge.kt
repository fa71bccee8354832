package com.rennefen.recovery.commerce

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.alipay.sdk.app.PayTask
import com.rennefen.recovery.core.platform.PlatformResult
import com.rennefen.recovery.core.product.NativeCommerceBridge
import com.rennefen.recovery.core.product.NativePayment
import com.rennefen.recovery.core.product.PaymentMethod
import com.rennefen.recovery.core.product.RecoveryAndroidConfiguration
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.modelpay.PayResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import java.io.File
import java.lang.ref.WeakReference
import java.util.UUID
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Bridges WeChat sign-in and WeChat/Alipay payments to the installed native SDKs and reports
 * the outcome back as a [PlatformResult].
 */
internal class AndroidCommerceBridge(activity: Activity) : NativeCommerceBridge,
    IWXAPIEventHandler {
    /**
     * Held weakly so the bridge does not keep a finished activity alive; every use checks for null
     * or goes through checkNotNull.
     */
    private val host = WeakReference(activity)
    private var api: IWXAPI? = null
    /**
     * At most one of auth and payment is non-null at a time, because both entry points refuse to
     * start while either is set. The finally blocks reset them to null.
     */
    private var auth: CompletableDeferred<PlatformResult<String>>? = null
    private var payment: CompletableDeferred<PlatformResult<Unit>>? = null
    /**
     * Holds the random UUID of the request in flight. onResp compares it with SendAuth.Resp.state,
     * and onHostResume compares it with a snapshot to tell whether the same request is still
     * waiting.
     */
    private var transaction: String? = null
    private var paymentPrepayId: String? = null
    /**
     * Set only by onHostStop while a request is pending. It ensures the resume fallback runs once
     * per trip out of the app.
     */
    private var backgrounded = false

    init {
        // Publishes this instance through the companion's current field, so it replaces any
        // earlier bridge as the one reachable there until close.
        current = this
    }

    override val supportedPayments: Set<PaymentMethod> = setOf(
        PaymentMethod.Wechat,
        PaymentMethod.Alipay,
    )

    private fun wechatApi(appId: String): IWXAPI {
        // Throws IllegalStateException if the activity has been collected. Both callers run it
        // inside their coroutine, so the exception reaches whoever awaited them.
        val activity = checkNotNull(host.get())
        return WXAPIFactory.createWXAPI(activity.applicationContext, appId, true).apply {
            registerApp(appId)
            // Each call replaces the stored API, so handle() always delivers intents to the
            // instance created for the latest request.
            api = this
        }
    }

    override suspend fun authorizeWechat(appId: String): PlatformResult<String> =
        withContext(Dispatchers.Main.immediate) {
            // Runs on the main thread, like the Handler callback posted in onHostResume, so this
            // check and the assignments below do not interleave with that fallback.
            if (auth != null || payment != null) {
                return@withContext PlatformResult.Failure("已有请求正在处理")
            }
            val wxapi = wechatApi(appId)
            if (!wxapi.isWXAppInstalled) {
                return@withContext PlatformResult.Failure("请先安装微信后再登录")
            }
            val result = CompletableDeferred<PlatformResult<String>>()
            auth = result
            val locallyGeneratedState = UUID.randomUUID().toString()
            transaction = locallyGeneratedState
            return@withContext try {
                val request = SendAuth.Req().apply {
                    scope = "snsapi_userinfo"
                    // The state is echoed back in the response and matched in onResp.
                    state = locallyGeneratedState
                    // Inside apply the innermost receiver wins, so this sets the request's own
                    // transaction field, not the bridge's field of the same name.
                    transaction = locallyGeneratedState
                }
                if (wxapi.sendReq(request)) {
                    // A null from the timeout, after 120 000 ms with no onResp or fallback,
                    // becomes a failure result.
                    withTimeoutOrNull(CALLBACK_TIMEOUT_MILLIS) { result.await() }
                        ?: PlatformResult.Failure("微信登录已超时，请重试")
                } else {
                    PlatformResult.Failure("微信登录暂时无法启动，请稍后重试")
                }
            } finally {
                // The identity check clears shared state only if it still belongs to this call.
                if (auth === result) {
                    auth = null
                    transaction = null
                }
            }
        }

    override suspend fun pay(method: PaymentMethod, parameters: NativePayment): PlatformResult<Unit> {
        // Returns Unavailable for any method once the activity is gone, before any validation
        // runs.
        val activity = host.get() ?: return PlatformResult.Unavailable
        return when (method) {
            PaymentMethod.Alipay -> {
                if (parameters.orderString.isBlank()) {
                    return PlatformResult.Failure("支付信息不完整，请核实订单")
                }
                // payV2 blocks until Alipay returns, so it runs on the IO dispatcher. A missing
                // "resultStatus" key yields null and falls into the else branch.
                withContext(Dispatchers.IO) {
                    when (
                        PayTask(activity).payV2(parameters.orderString, true)["resultStatus"]
                    ) {
                        "9000" -> PlatformResult.Success(Unit)
                        "6001" -> PlatformResult.Cancelled
                        "8000", "6004" -> PlatformResult.Failure("支付结果待确认，请勿重复付款")
                        else -> PlatformResult.Failure("支付未完成，请查询订单状态")
                    }
                }
            }

            PaymentMethod.Wechat -> withContext(Dispatchers.Main.immediate) {
                if (auth != null || payment != null) {
                    return@withContext PlatformResult.Failure("已有请求正在处理")
                }
                // Reject obviously impossible native requests before asking the OS to open WeChat.
                val wechatAppIdMatchesBuild = parameters.appId ==
                    RecoveryAndroidConfiguration.commerce().wechatAppId
                val parametersComplete = listOf(
                    parameters.appId,
                    parameters.partnerId,
                    parameters.prepayId,
                    parameters.packageValue,
                    parameters.nonceStr,
                    parameters.timeStamp,
                    parameters.sign,
                ).all(String::isNotBlank)
                val packageValueIsMobileWallet = parameters.packageValue == "Sign=WXPay"
                // Accepts only values that parse as a Long between 1 and 0xffff_ffff (4 294 967
                // 295). For example, "1700000000" passes, while "0", "-5", "abc" or "4294967296"
                // fail.
                val timestampMayBeRepresentedByWeChat = parameters.timeStamp
                    .toLongOrNull()
                    ?.let { it in 1L..0xffff_ffffL } ?: false
                // Records only the four check outcomes as "true" or "false", never the payment
                // parameters themselves.
                record(
                    "validating",
                    buildMap {
                        put("appIdMatches", wechatAppIdMatchesBuild.toString())
                        put("parametersComplete", parametersComplete.toString())
                        put("packageValid", packageValueIsMobileWallet.toString())
                        put("timestampValid", timestampMayBeRepresentedByWeChat.toString())
                    },
                )
                if (!wechatAppIdMatchesBuild || !parametersComplete ||
                    !packageValueIsMobileWallet || !timestampMayBeRepresentedByWeChat
                ) {
                    return@withContext PlatformResult.Failure("微信支付参数不完整或不匹配，请重试")
                }
                val iwxapi = wechatApi(parameters.appId)
                if (!iwxapi.isWXAppInstalled) {
                    return@withContext PlatformResult.Failure("请先安装微信后再支付")
                }
                val result = CompletableDeferred<PlatformResult<Unit>>()
                payment = result
                val locallyGeneratedTransaction = UUID.randomUUID().toString()
                transaction = locallyGeneratedTransaction
                // Kept so the callback binding check in onResp can compare it with the prepay id
                // returned in PayResp.
                paymentPrepayId = parameters.prepayId
                try {
                    val request = PayReq().apply {
                        appId = parameters.appId
                        partnerId = parameters.partnerId
                        prepayId = parameters.prepayId
                        packageValue = parameters.packageValue
                        nonceStr = parameters.nonceStr
                        timeStamp = parameters.timeStamp
                        sign = parameters.sign
                        // As in the auth request, these assign the PayReq fields. The same UUID
                        // goes into both transaction and extData.
                        transaction = locallyGeneratedTransaction
                        extData = locallyGeneratedTransaction
                    }
                    val sdkAccepted = iwxapi.sendReq(request)
                    record(
                        "send-result",
                        buildMap { put("sdkAccepted", sdkAccepted.toString()) },
                    )
                    if (sdkAccepted) {
                        // Waits up to 240 000 ms, twice the sign-in timeout, before reporting the
                        // result as unconfirmed.
                        withTimeoutOrNull(PAYMENT_TIMEOUT_MILLIS) { result.await() }
                            ?: PlatformResult.Failure("支付结果暂未确认")
                    } else PlatformResult.Failure("微信支付暂时无法启动，请重试")
                } finally {
                    if (payment === result) {
                        payment = null
                        transaction = null
                        paymentPrepayId = null
                    }
                }
            }

            else -> PlatformResult.Unavailable
        }
    }

    fun onHostStop() {
        // Flags only a trip into the background that happens while a request is in flight, so an
        // ordinary pause and resume schedules nothing.
        if (auth != null || payment != null) backgrounded = true
    }

    fun onHostResume() {
        if (!backgrounded) return
        backgrounded = false
        // Snapshot of the in-flight transaction. If that request finishes and a new one starts
        // within the grace period, the mismatch at the check below leaves the new one untouched.
        val hostReturnTransaction = transaction
        // Give a late SDK callback a short grace period, then settle any wait that is still
        // pending for the same transaction.
        Handler(Looper.getMainLooper()).postDelayed({
            if (transaction != hostReturnTransaction) return@postDelayed
            // complete is a no-op on an already completed deferred, so a callback that arrived
            // during the 3 000 ms grace period keeps its result.
            auth?.complete(PlatformResult.Cancelled)
            if (payment?.isCompleted == false) {
                record("returned-without-result")
                payment?.complete(PlatformResult.Failure("支付结果暂未确认"))
            }
        }, RETURN_CALLBACK_GRACE_MILLIS)
    }

    fun handle(intent: Intent) {
        // Does nothing until wechatApi has run at least once, or after close has cleared the API.
        api?.handleIntent(intent, this)
    }

    fun close() {
        // Completing both waits resumes any suspended caller, whose finally block then clears the
        // shared state.
        auth?.complete(PlatformResult.Cancelled)
        payment?.complete(PlatformResult.Failure("支付结果暂未确认"))
        api?.detach()
        api = null
        // Clears the static reference only if no newer bridge has replaced this one.
        if (current === this) current = null
    }

    override fun onReq(req: BaseReq) = Unit

    override fun onResp(resp: BaseResp) {
        // A sign-in response is accepted only when its echoed state equals the pending UUID. Stale
        // or foreign responses fall through to the PayResp check and are ignored.
        if (resp is SendAuth.Resp && resp.state == transaction) {
            val result = auth ?: return
            result.complete(
                if (resp.errCode == BaseResp.ErrCode.ERR_OK && !resp.code.isNullOrBlank()) {
                    PlatformResult.Success(resp.code)
                } else if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
                    PlatformResult.Cancelled
                } else {
                    PlatformResult.Failure("微信授权未完成，请重试")
                },
            )
            return
        }
        if (resp is PayResp) {
            val result = payment ?: return
            // Ignores callbacks after the wait was settled by the timeout path, the resume
            // fallback or close.
            if (result.isCompleted) return
            val expected = WechatPaymentCallbackBinding
            if (!expected.matches(
                    transaction,
                    paymentPrepayId,
                    resp.transaction,
                    resp.prepayId,
                    resp.extData,
                )
            ) {
                // A response that fails the binding check is dropped silently. The caller then
                // waits for the timeout or the resume fallback.
                return
            }
            record("callback", buildMap { put("errorCode", resp.errCode.toString()) })
            payment?.complete(
                when (resp.errCode) {
                    BaseResp.ErrCode.ERR_OK -> PlatformResult.Success(Unit)
                    BaseResp.ErrCode.ERR_USER_CANCEL -> PlatformResult.Cancelled
                    else -> PlatformResult.Failure("微信支付未完成，请重试（${resp.errCode}）")
                },
            )
        }
    }

    /**
     * Overwrites a small JSON diagnostic file in the cache directory with the latest WeChat
     * handoff stage and its fields. Any failure is ignored.
     */
    private fun record(stage: String, fields: Map<String, String> = emptyMap()) {
        runCatching {
            // runCatching is inline, so this return exits record without writing anything when the
            // activity is gone.
            val context = host.get() ?: return
            // Uses the fixed file name, so each stage overwrites the previous one and only the
            // latest handoff stage survives.
            val diagnostic = File(context.cacheDir, "recovery-wechat-handoff.json")
            diagnostic.writeText(
                buildJsonObject {
                    put("stage", stage)
                    put("updatedAtMillis", System.currentTimeMillis())
                    fields.forEach { (name, value) -> put(name, value) }
                }.toString(),
            )
        }
    }

    companion object {
        private const val CALLBACK_TIMEOUT_MILLIS: Long = 120_000
        private const val PAYMENT_TIMEOUT_MILLIS: Long = 240_000
        /**
         * The delay after returning to the foreground before an unanswered request is settled.
         */
        private const val RETURN_CALLBACK_GRACE_MILLIS: Long = 3_000

        /**
         * The most recently created bridge; cleared when that bridge is closed.
         */
        internal var current: AndroidCommerceBridge? = null
    }
}
