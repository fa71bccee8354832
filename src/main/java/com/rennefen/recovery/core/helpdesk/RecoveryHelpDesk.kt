package com.rennefen.recovery.core.helpdesk

import com.dranotia.compose.CustomerSupportClient
import com.dranotia.compose.CustomerSupportConfiguration
import com.dranotia.compose.CustomerSupportImage
import com.dranotia.compose.CustomerSupportListener
import com.dranotia.compose.CustomerSupportVideo
import com.dranotia.compose.CustomerSupportViewModel
import com.dranotia.compose.VisitorTokenStore
import com.dranotia.compose.isValidSupportServer
import com.dranotia.compose.supportTokenKey
import com.rennefen.recovery.core.platform.PlatformResult
import com.rennefen.recovery.core.product.HelpDeskAvailability
import com.rennefen.recovery.core.product.HelpDeskGateway
import java.net.URI
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The app's help desk: one chat session built on the DranoTia Compose SDK. [open] creates the
 * session's view model once network use is allowed; the chat page then connects it while shown.
 * A null or invalid [configuration] leaves the desk unconfigured.
 */
class RecoveryHelpDesk(
    private val configuration: CustomerSupportConfiguration?,
    private val store: VisitorTokenStore,
    private val factory: (CustomerSupportConfiguration, CustomerSupportListener) -> CustomerSupportClient,
    private val requestId: () -> String = { UUID.randomUUID().toString() },
    private val imagePicker: suspend () -> CustomerSupportImage? = { pickCustomerSupportImage() },
    private val videoPicker: suspend ((Float) -> Unit) -> CustomerSupportVideo? = { progress -> pickCustomerSupportVideo(progress) },
    private val sessionScope: String = "recovery",
) : HelpDeskGateway {
    private val mutableState = MutableStateFlow<HelpDeskSessionState>(HelpDeskSessionState.Idle)
    val state: StateFlow<HelpDeskSessionState> = mutableState.asStateFlow()

    override val availability: HelpDeskAvailability =
        if (configuration != null && isValidSupportServer(configuration.server)) HelpDeskAvailability.Ready
        else HelpDeskAvailability.Unconfigured("客服接入配置尚未完成，请稍后再试")

    /** True when the configured server is on this machine, i.e. a local test stand-in. */
    val isIsolatedFixture: Boolean = configuration?.server?.let { server ->
        runCatching {
            val host = URI(server).host.orEmpty().removeSurrounding("[", "]")
            host.equals("localhost", ignoreCase = true) || host.startsWith("127.") || host == "::1"
        }.getOrDefault(false)
    } ?: false

    private val opening = Mutex()
    private var allowed: () -> Boolean = { false }
    private var currentUserNo: suspend () -> String? = { null }
    private var model: CustomerSupportViewModel? = null
    private var closed = false

    /** Network use stays refused until the host says how to check consent and who the user is. */
    fun configureAccess(allowed: () -> Boolean, currentUserNo: suspend () -> String?) {
        this.allowed = allowed
        this.currentUserNo = currentUserNo
    }

    override suspend fun open(): PlatformResult<Unit> = opening.withLock {
        if (closed) return@withLock PlatformResult.Unavailable
        val base = configuration
        if (base == null || availability != HelpDeskAvailability.Ready) {
            mutableState.value = HelpDeskSessionState.Failed("客服接入配置尚未完成，请稍后再试")
            return@withLock PlatformResult.Unavailable
        }
        if (!allowed()) {
            mutableState.value = HelpDeskSessionState.Failed("需要先同意隐私政策才能使用在线客服")
            return@withLock PlatformResult.Denied
        }
        model?.let {
            mutableState.value = HelpDeskSessionState.Chat(it)
            return@withLock PlatformResult.Success(Unit)
        }
        val userNo = try {
            currentUserNo()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            val reason = error.message?.takeIf(String::isNotBlank) ?: "客服会话暂时无法建立，请稍后重试"
            mutableState.value = HelpDeskSessionState.Failed(reason)
            return@withLock PlatformResult.Failure(reason)
        }
        if (closed) return@withLock PlatformResult.Unavailable
        val created = CustomerSupportViewModel(
            configuration = base.copy(userNo = userNo ?: base.userNo),
            scope = sessionScope,
            store = store,
            factory = factory,
            requestId = requestId,
            imagePicker = imagePicker,
            videoPicker = videoPicker,
        )
        model = created
        mutableState.value = HelpDeskSessionState.Chat(created)
        PlatformResult.Success(Unit)
    }

    /** Leaves the session but keeps it: the connection closes and the page reconnects on return. */
    fun pause() {
        model?.stop()
    }

    fun close() {
        if (closed) return
        closed = true
        dropSession()
    }

    /**
     * Ends the session and forgets this device's visitor token and shown popups. False when the
     * stored data could not be removed.
     */
    fun clearSession(): Boolean {
        dropSession()
        val base = configuration ?: return true
        return runCatching {
            val key = supportTokenKey(base, sessionScope)
            store.remove(key)
            store.remove("$key.popup.shown")
        }.isSuccess
    }

    private fun dropSession() {
        val current = model
        model = null
        mutableState.value = HelpDeskSessionState.Idle
        current?.dispose()
    }
}
