// Stand-in for the app's product backend (accounts, export quota, membership, after-sales), used
// only by tests. Written from the app's calls in core/product/RestoreApi.kt and its callers; it is
// not the real service. Every request is a form POST; every reply is `{code, message, data}` with
// code "0" for success. Nothing here marks an order paid: only test code calls [BackendServer.markPaid].
package com.rennefen.recovery.stubs.backend

import java.net.InetAddress
import java.net.URLDecoder
import java.security.KeyPairGenerator
import java.security.SecureRandom
import java.security.Signature
import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

class BackendServer(
    val wechatAppId: String = "wx-test-app",
    /** When set, every request must carry this `appId` form field (RestoreConfiguration.appId). */
    val appId: String? = null,
    val wechatPartnerId: String = "1900000109",
    val alipayAppId: String = "2021000000000000",
) {
    private val lock = Any()
    private val random = SecureRandom()
    private var server: MockWebServer? = null
    private val zone = ZoneId.of("Asia/Shanghai")

    // Merchant secrets of this run: the WeChat pay key and the Alipay signing key pair.
    private val wechatPayKey = hex(32)
    private val alipayKeys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
    val alipayPublicKey: String get() = Base64.getEncoder().encodeToString(alipayKeys.public.encoded)

    private val userMap = linkedMapOf<String, BackendUser>()
    private val deletedMap = linkedMapOf<String, BackendUser>()
    private val wechatMap = linkedMapOf<String, WechatUser>()
    private val messageList = mutableListOf<LeftMessage>()
    private val orderMap = linkedMapOf<String, BackendOrder>()
    private var productList = listOf(
        BackendProduct("Annual", "recovery.annual", "年度会员", "¥68.00", "¥128.00", "有效期 12 个月，到期不自动续费", "2026-01", "68.00"),
        BackendProduct("Lifetime", "recovery.lifetime", "永久会员", "¥128.00", "¥258.00", "一次性付费，永久有效", "2026-01", "128.00"),
    )
    private var sequence = 0L

    /** The free export count `common/getSystemConfig` hands out. */
    var freeCount: Int = 3
        set(value) { require(value >= 0); synchronized(lock) { field = value } }

    var products: List<BackendProduct>
        get() = synchronized(lock) { productList }
        set(value) = synchronized(lock) { productList = value.toList() }

    val users: List<BackendUser> get() = synchronized(lock) { userMap.values.toList() }
    val deletedUsers: List<BackendUser> get() = synchronized(lock) { deletedMap.values.toList() }
    val wechatUsers: List<WechatUser> get() = synchronized(lock) { wechatMap.values.toList() }
    val leftMessages: List<LeftMessage> get() = synchronized(lock) { messageList.toList() }
    val orders: List<BackendOrder> get() = synchronized(lock) { orderMap.values.toList() }

    /** Sets the profile WeChat reports for login [code]; without it a code gets a generated one. */
    fun registerWechatUser(code: String, nickName: String, headimgurl: String = ""): WechatUser =
        synchronized(lock) {
            val user = WechatUser(code, wechatMap[code]?.openId ?: "o" + hex(14), nickName, headimgurl)
            wechatMap[code] = user
            user
        }

    /** Test-only: records the payment of [orderNo] as the payment provider's notice would. */
    fun markPaid(orderNo: String, paidAtMillis: Long = System.currentTimeMillis()) {
        synchronized(lock) {
            val order = orderMap[orderNo] ?: throw IllegalArgumentException("unknown order $orderNo")
            if (order.paidAtMillis == null) orderMap[orderNo] = order.copy(paidAtMillis = paidAtMillis)
        }
    }

    /** Starts on the loopback address and returns the base URL (no trailing slash). */
    fun start(port: Int = 0): String {
        check(server == null) { "already started" }
        val web = MockWebServer()
        web.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = handle(request)
        }
        val loopback = InetAddress.getLoopbackAddress()
        web.start(loopback, port)
        server = web
        val host = loopback.hostAddress.let { if (it.contains(':')) "[$it]" else it }
        return "http://$host:${web.port}"
    }

    fun shutdown() {
        server?.shutdown()
        server = null
    }

    private fun handle(request: RecordedRequest): MockResponse {
        val path = request.requestUrl?.encodedPath?.trimStart('/') ?: return MockResponse().setResponseCode(400)
        val route = routes[path] ?: return MockResponse().setResponseCode(404)
        if (request.method != "POST") return MockResponse().setResponseCode(405)
        val type = request.getHeader("Content-Type")
        if (type != null && !type.startsWith("application/x-www-form-urlencoded", ignoreCase = true)) {
            return MockResponse().setResponseCode(415)
        }
        val reply = try {
            val form = parseForm(request.body.readUtf8())
            if (appId != null && form["appId"] != appId) throw BackendError("1001", "appId 不匹配")
            val data = synchronized(lock) { route(form) }
            buildJsonObject { put("code", "0"); put("message", "success"); put("data", data) }
        } catch (error: BackendError) {
            buildJsonObject { put("code", error.code); put("message", error.message); put("data", JsonNull) }
        }
        return MockResponse().setHeader("Content-Type", "application/json; charset=utf-8").setBody(reply.toString())
    }

    private val routes: Map<String, (Map<String, String>) -> JsonElement> = mapOf(
        "user/createUserNo" to ::createUserNo,
        "user/wxLogin" to ::wxLogin,
        "logic/delUser" to ::delUser,
        "common/getSystemConfig" to { _ -> buildJsonObject { put("freeCounts", freeCount) } },
        "common/leaveMessage" to ::leaveMessage,
        "member/products" to { _ -> buildJsonObject { put("products", JsonArray(productList.map(::productJson))) } },
        "member/info" to ::memberInfo,
        "order/create" to ::createOrder,
        "order/query" to ::queryOrder,
        "order/list" to ::listOrders,
    )

    private fun createUserNo(form: Map<String, String>): JsonElement {
        val deviceId = form.required("deviceId")
        val info = form["deviceInfo"].orEmpty()
        val user = userMap.values.firstOrNull { it.wechat == null && it.deviceId == deviceId }
            ?.also { userMap[it.userNo] = it.copy(deviceInfo = info) }
            ?: newUser(deviceId, info, null)
        return buildJsonObject { put("userNo", user.userNo) }
    }

    private fun wxLogin(form: Map<String, String>): JsonElement {
        val code = form.required("code")
        val deviceId = form.required("deviceId")
        val info = form["deviceInfo"].orEmpty()
        form["userNo"]?.takeIf(String::isNotBlank)?.let(::liveUser)
        val wechat = wechatMap.getOrPut(code) { WechatUser(code, "o" + hex(14), "微信用户" + (wechatMap.size + 1), "") }
        val existing = userMap.values.firstOrNull { it.wechat?.openId == wechat.openId }
        val user = existing?.copy(wechat = wechat, devices = existing.devices + deviceId)?.also { userMap[it.userNo] = it }
            ?: newUser(deviceId, info, wechat)
        return buildJsonObject {
            put("userNo", user.userNo)
            put("userInfo", buildJsonObject {
                put("userNo", user.userNo)
                put("nickName", wechat.nickName)
                put("headimgurl", wechat.headimgurl)
            })
        }
    }

    private fun delUser(form: Map<String, String>): JsonElement {
        val user = actingUser(form)
        userMap.remove(user.userNo)
        deletedMap[user.userNo] = user
        return buildJsonObject { put("userNo", user.userNo) }
    }

    private fun leaveMessage(form: Map<String, String>): JsonElement {
        val userNo = form["userNo"].orEmpty()
        if (userNo.isNotBlank()) liveUser(userNo)
        val message = LeftMessage(
            id = messageList.size + 1L,
            userNo = userNo,
            deviceId = form["deviceId"].orEmpty(),
            questionType = form.required("questionType"),
            content = form.required("content"),
            phone = form["phone"].orEmpty(),
            receivedAtMillis = System.currentTimeMillis(),
        )
        messageList += message
        return buildJsonObject { put("id", message.id) }
    }

    private fun memberInfo(form: Map<String, String>): JsonElement {
        val user = actingUser(form)
        val paid = orderMap.values.filter { it.userNo == user.userNo && it.paidAtMillis != null }
            .sortedBy { it.paidAtMillis }
        val now = System.currentTimeMillis()
        // Each paid annual order adds a year from its payment, or from the running expiry if later.
        var annualEnd: ZonedDateTime? = null
        paid.filter { it.plan == "Annual" }.forEach { order ->
            val from = Instant.ofEpochMilli(order.paidAtMillis!!).atZone(zone)
            annualEnd = (annualEnd?.takeIf { it.isAfter(from) } ?: from).plusYears(1)
        }
        return buildJsonObject {
            when {
                paid.any { it.plan == "Lifetime" } -> {
                    put("status", "ACTIVE"); put("plan", "Lifetime"); put("validityLabel", "永久有效")
                }
                annualEnd != null && annualEnd!!.toInstant().toEpochMilli() > now -> {
                    put("status", "ACTIVE"); put("plan", "Annual")
                    put("validityLabel", "有效期至 " + annualEnd!!.format(DateTimeFormatter.ISO_LOCAL_DATE))
                }
                annualEnd != null -> { put("status", "EXPIRED"); put("plan", "Annual") }
                else -> put("status", "INACTIVE")
            }
        }
    }

    private fun createOrder(form: Map<String, String>): JsonElement {
        val user = actingUser(form)
        val productId = form.required("productId")
        val product = productList.firstOrNull { it.productId == productId } ?: throw BackendError("1003", "商品不存在")
        if (form.required("plan") != product.plan) throw BackendError("1001", "套餐与商品不符")
        if (form.required("agreementRevision") != product.agreementRevision) {
            throw BackendError("1004", "会员协议已更新，请刷新后重试")
        }
        val payType = form.required("payType")
        val orderNo = "RF" + System.currentTimeMillis() + (++sequence).toString().padStart(4, '0')
        val payment = when (payType) {
            "wechat" -> wechatPayment()
            "alipay" -> mapOf("orderString" to alipayOrderString(orderNo, product))
            else -> throw BackendError("1001", "不支持的支付方式")
        }
        val order = BackendOrder(
            orderNo, user.userNo, form.getValue("deviceId"), product.productId, product.plan, product.name,
            product.amount, payType, product.agreementRevision, payment, System.currentTimeMillis(),
        )
        orderMap[orderNo] = order
        return buildJsonObject {
            put("orderNo", orderNo)
            put("amount", order.amount)
            if (payType == "wechat") put("payment", JsonObject(payment.mapValues { JsonPrimitive(it.value) }))
            else put("orderString", payment.getValue("orderString"))
        }
    }

    private fun queryOrder(form: Map<String, String>): JsonElement {
        val order = ownOrder(actingUser(form), form.required("orderNo"))
        return buildJsonObject { put("orderNo", order.orderNo); put("status", order.status) }
    }

    private fun listOrders(form: Map<String, String>): JsonElement {
        val user = actingUser(form)
        val list = orderMap.values.filter { it.userNo == user.userNo }.reversed()
        return buildJsonObject {
            put("orders", JsonArray(list.map { order ->
                buildJsonObject {
                    put("orderNo", order.orderNo)
                    put("plan", order.plan)
                    put("name", order.name)
                    put("amount", order.amount)
                    put("status", order.status)
                }
            }))
        }
    }

    private fun productJson(product: BackendProduct) = buildJsonObject {
        put("plan", product.plan)
        put("productId", product.productId)
        put("name", product.name)
        put("price", product.price)
        product.originalPrice?.let { put("originalPrice", it) }
        put("billingExplanation", product.billingExplanation)
        put("agreementRevision", product.agreementRevision)
    }

    private fun wechatPayment(): Map<String, String> {
        val fields = sortedMapOf(
            "appid" to wechatAppId,
            "partnerid" to wechatPartnerId,
            "prepayid" to "wx" + hex(16),
            "package" to "Sign=WXPay",
            "noncestr" to hex(16),
            "timestamp" to (System.currentTimeMillis() / 1000).toString(),
        )
        // The pay key is random for each run rather than a merchant key registered with WeChat
        // Pay, so this sign verifies only against this server's own key, and WeChat's servers
        // would refuse these parameters.
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(wechatPayKey.toByteArray(), "HmacSHA256")) }
        val signed = fields.entries.joinToString("&") { "${it.key}=${it.value}" } + "&key=$wechatPayKey"
        val sign = mac.doFinal(signed.toByteArray()).joinToString("") { "%02X".format(it) }
        return linkedMapOf(
            "appId" to fields.getValue("appid"),
            "partnerId" to fields.getValue("partnerid"),
            "prepayId" to fields.getValue("prepayid"),
            "packageValue" to fields.getValue("package"),
            "nonceStr" to fields.getValue("noncestr"),
            "timeStamp" to fields.getValue("timestamp"),
            "sign" to sign,
        )
    }

    private fun alipayOrderString(orderNo: String, product: BackendProduct): String {
        val biz = buildJsonObject {
            put("out_trade_no", orderNo)
            put("total_amount", product.amount)
            put("subject", product.name)
            put("product_code", "QUICK_MSECURITY_PAY")
        }
        val fields = sortedMapOf(
            "app_id" to alipayAppId,
            "biz_content" to biz.toString(),
            "charset" to "utf-8",
            "method" to "alipay.trade.app.pay",
            "sign_type" to "RSA2",
            "timestamp" to ZonedDateTime.now(zone).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")),
            "version" to "1.0",
        )
        // The order string is signed with the RSA pair made for this run, not with a key
        // registered with Alipay, so the sign verifies only against alipayPublicKey, and Alipay's
        // gateway would not accept it.
        val signer = Signature.getInstance("SHA256withRSA").apply { initSign(alipayKeys.private) }
        signer.update(fields.entries.joinToString("&") { "${it.key}=${it.value}" }.toByteArray())
        fields["sign"] = Base64.getEncoder().encodeToString(signer.sign())
        return fields.entries.joinToString("&") { "${it.key}=${java.net.URLEncoder.encode(it.value, "UTF-8")}" }
    }

    private fun newUser(deviceId: String, info: String, wechat: WechatUser?): BackendUser {
        var userNo: String
        do userNo = (10_000_000 + random.nextInt(90_000_000)).toString()
        while (userNo in userMap || userNo in deletedMap)
        val user = BackendUser(userNo, deviceId, info, wechat, setOf(deviceId), System.currentTimeMillis())
        userMap[userNo] = user
        return user
    }

    private fun liveUser(userNo: String): BackendUser = userMap[userNo]
        ?: throw BackendError("1002", if (userNo in deletedMap) "账号已注销" else "账号不存在")

    /** The user named by `userNo`, which must act from one of its devices (`deviceId`). */
    private fun actingUser(form: Map<String, String>): BackendUser {
        val user = liveUser(form.required("userNo"))
        if (form.required("deviceId") !in user.devices) throw BackendError("1005", "设备与账号不符")
        return user
    }

    private fun ownOrder(user: BackendUser, orderNo: String): BackendOrder =
        orderMap[orderNo]?.takeIf { it.userNo == user.userNo } ?: throw BackendError("1003", "订单不存在")

    private fun Map<String, String>.required(name: String): String =
        this[name]?.takeIf(String::isNotBlank) ?: throw BackendError("1001", "缺少参数 $name")

    private fun hex(bytes: Int): String = ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    private fun parseForm(body: String): Map<String, String> = body.split('&').filter(String::isNotEmpty).associate {
        val name = it.substringBefore('=')
        val value = it.substringAfter('=', "")
        URLDecoder.decode(name, "UTF-8") to URLDecoder.decode(value, "UTF-8")
    }
}

/** Starts the stand-in on the port given as the first argument (default 18780) and blocks. */
fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toInt() ?: 18780
    val backend = BackendServer(wechatAppId = args.getOrNull(1) ?: "wx-test-app")
    println(backend.start(port))
    Runtime.getRuntime().addShutdownHook(Thread { backend.shutdown() })
    Thread.currentThread().join()
}
