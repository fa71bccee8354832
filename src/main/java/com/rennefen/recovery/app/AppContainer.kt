/*
 * Builds the app's object graph in one place. Each constructor parameter has a fallback, and when
 * account, membership or export quota are not passed in, they are built from one shared RestoreApi
 * over one NetworkClient. That RestoreApi reads the privacy state on every call. A media library,
 * when one is supplied, is wrapped by QuotaMediaLibrary, and the scan session and result feeds are
 * built on that wrapper. Container-level operations (sign-out, privacy withdrawal, account
 * deletion, the cache check) coordinate account, membership, network and help desk, and close
 * tears them down in a fixed order.
 */
package com.rennefen.recovery.app

import com.rennefen.recovery.core.environment.LocalEnvironmentRepository
import com.rennefen.recovery.core.helpdesk.RecoveryHelpDesk
import com.rennefen.recovery.core.history.HistoryRepository
import com.rennefen.recovery.core.history.impl.StoredHistoryRepository
import com.rennefen.recovery.core.maintenance.CacheMaintenanceService
import com.rennefen.recovery.core.maintenance.PrivacyAuthorization
import com.rennefen.recovery.core.maintenance.UnavailableCacheMaintenance
import com.rennefen.recovery.core.network.NetworkClient
import com.rennefen.recovery.core.network.NetworkConfig
import com.rennefen.recovery.core.platform.ExternalLinkService
import com.rennefen.recovery.core.platform.LocalMediaTools
import com.rennefen.recovery.core.platform.LocalRegistrationDeviceIdentity
import com.rennefen.recovery.core.platform.PlatformInfo
import com.rennefen.recovery.core.platform.PlatformKind
import com.rennefen.recovery.core.platform.PlatformResult
import com.rennefen.recovery.core.platform.PlatformUiProfile
import com.rennefen.recovery.core.platform.PrivateTextStore
import com.rennefen.recovery.core.platform.RegistrationDeviceIdentity
import com.rennefen.recovery.core.platform.RegistrationDeviceInfo
import com.rennefen.recovery.core.platform.UnavailableExternalLinkService
import com.rennefen.recovery.core.platform.UnavailableLocalMediaTools
import com.rennefen.recovery.core.platform.UnavailablePrivateTextStore
import com.rennefen.recovery.core.preferences.PreferencesRepository
import com.rennefen.recovery.core.preferences.StoredPreferencesRepository
import com.rennefen.recovery.core.preferences.TutorialExposureStore
import com.rennefen.recovery.core.product.AccountService
import com.rennefen.recovery.core.product.DeviceExportQuota
import com.rennefen.recovery.core.product.DirectoryAccessService
import com.rennefen.recovery.core.product.HelpDeskGateway
import com.rennefen.recovery.core.product.MemberEntitlement
import com.rennefen.recovery.core.product.MembershipService
import com.rennefen.recovery.core.product.NativeCommerceBridge
import com.rennefen.recovery.core.product.QuotaMediaLibrary
import com.rennefen.recovery.core.product.RestoreAccountService
import com.rennefen.recovery.core.product.RestoreApi
import com.rennefen.recovery.core.product.RestoreConfiguration
import com.rennefen.recovery.core.product.RestoreMembershipService
import com.rennefen.recovery.core.product.UnavailableDirectoryAccessService
import com.rennefen.recovery.core.product.UnavailableNativeCommerceBridge
import com.rennefen.recovery.core.product.UnconfiguredHelpDeskGateway
import com.rennefen.recovery.core.product.UnconfiguredMembershipService
import com.rennefen.recovery.core.product.parseFreeExportLimit
import com.rennefen.recovery.core.recovery.MediaLibrary
import com.rennefen.recovery.core.recovery.RecoveryService
import com.rennefen.recovery.core.recovery.ScanSessionController
import com.rennefen.recovery.core.recovery.ScanTaskState
import com.rennefen.recovery.core.recovery.UnavailableRecoveryService
import com.rennefen.recovery.core.support.AppPublicInformation
import com.rennefen.recovery.core.support.ConfiguredLegalContentProvider
import com.rennefen.recovery.core.support.FeedbackDraftRepository
import com.rennefen.recovery.core.support.GuideRepository
import com.rennefen.recovery.core.support.LegalContentProvider
import com.rennefen.recovery.core.support.ManualRecoveryRequestStore
import com.rennefen.recovery.core.support.RecoveryGuidanceStore
import com.rennefen.recovery.core.support.SupportConfig
import com.rennefen.recovery.core.support.impl.LocalGuideRepository
import com.rennefen.recovery.core.support.impl.StoredFeedbackDraftRepository
import com.rennefen.recovery.core.support.submitAfterSalesRequest
import com.rennefen.recovery.feature.results.ResultFeedStore
import com.rennefen.recovery.feature.support.AfterSalesController

import io.ktor.client.HttpClient

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Default arguments are evaluated left to right, so later defaults such as preferences, history
 * and registrationDeviceIdentity use the privateTextStore and commerceTextStore chosen before
 * them. Passing a separate commerceTextStore moves account, membership and device-identity data
 * out of privateTextStore.
 */
class AppContainer(
    val platform: PlatformInfo,
    httpClientFactory: () -> HttpClient,
    networkConfig: NetworkConfig? = null,
    val privateTextStore: PrivateTextStore = UnavailablePrivateTextStore,
    val externalLinks: ExternalLinkService = UnavailableExternalLinkService,
    val preferences: PreferencesRepository = StoredPreferencesRepository(privateTextStore),
    val history: HistoryRepository = StoredHistoryRepository(privateTextStore),
    val guides: GuideRepository = LocalGuideRepository(),
    val feedbackDrafts: FeedbackDraftRepository = StoredFeedbackDraftRepository(privateTextStore),
    val supportConfig: SupportConfig = SupportConfig(),
    val publicInformation: AppPublicInformation = AppPublicInformation(),
    val legal: LegalContentProvider = ConfiguredLegalContentProvider(publicInformation),
    val cacheMaintenance: CacheMaintenanceService = UnavailableCacheMaintenance,
    mediaLibrary: MediaLibrary? = null,
    val recovery: RecoveryService = UnavailableRecoveryService,
    membership: MembershipService? = null,
    account: AccountService? = null,
    val nativeCommerce: NativeCommerceBridge = UnavailableNativeCommerceBridge,
    val restoreConfiguration: RestoreConfiguration = RestoreConfiguration(),
    val directoryAccess: DirectoryAccessService = UnavailableDirectoryAccessService,
    val helpDesk: HelpDeskGateway = UnconfiguredHelpDeskGateway,
    val closeHelpDeskWithContainer: Boolean = true,
    freeExportConfiguration: (suspend () -> Long)? = null,
    val localMediaTools: LocalMediaTools = UnavailableLocalMediaTools,
    commerceTextStore: PrivateTextStore = privateTextStore,
    registrationDeviceIdentity: RegistrationDeviceIdentity = LocalRegistrationDeviceIdentity(
        commerceTextStore,
        {
            // This runs only when the identity asks for device info. The first two fields are left
            // empty, and the third joins name and version, so name "Android" with version "14"
            // gives "Android 14".
            RegistrationDeviceInfo("", "", "${platform.name} ${platform.version}", platform.appVersion)
        }
    ),
    val privacy: PrivacyAuthorization = PrivacyAuthorization(privateTextStore)
) {
    // Lets close run its teardown only once; later calls return at once.
    private var closed = false
    val profile = PlatformUiProfile(platform.kind)
    val recoveryGuidance = RecoveryGuidanceStore(privateTextStore)
    val manualRecoveryRequest = ManualRecoveryRequestStore(privateTextStore)
    val directoryTutorial = TutorialExposureStore(privateTextStore)
    // These two stores pass their own key and the value 1, while directoryTutorial uses the
    // store's defaults.
    val purchaseReminder = TutorialExposureStore(privateTextStore, "membership-purchase-reminder.v1", 1)
    val globalScanIntroduction = TutorialExposureStore(privateTextStore, "android-global-scan-introduction.v1", 1)
    // SupervisorJob keeps one failing child coroutine from cancelling the others. The scope runs
    // on the main dispatcher and is cancelled in close.
    val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    // Keeps the unwrapped library: the mediaLibrary property below holds the quota wrapper, and
    // exportStatus must read the native library directly.
    val nativeMediaLibrary = mediaLibrary
    // With no explicit config, the base URL comes from restoreConfiguration. The same value
    // decides hasBackend for the controller below.
    private val configuredNetwork = networkConfig ?: NetworkConfig(baseUrl = restoreConfiguration.baseUrl)
    val network = NetworkClient(
        config = configuredNetwork,
        engineFactory = httpClientFactory,
    )
    // Both lambdas are read on each call, so a change in consent or withdrawal revision takes
    // effect without rebuilding the API.
    private val restoreApi = RestoreApi(
        network = network,
        configuration = restoreConfiguration,
        authorized = { privacy.permitsNetwork },
        withdrawalRevision = { privacy.state.value.withdrawalRevision }
    )
    // The constructor parameter of the same name shadows this property inside initializers. The
    // built service marks registration as auto-verified only on iOS.
    val account: AccountService = account ?: RestoreAccountService(
        api = restoreApi,
        nativeCommerce = nativeCommerce,
        textStore = commerceTextStore,
        autoVerifiedRegistration = platform.kind == PlatformKind.Ios,
        registrationDeviceIdentity = registrationDeviceIdentity
    )
    // this.account is the resolved property, not the nullable parameter, so submissions go through
    // whichever account service was chosen.
    internal val afterSales = AfterSalesController(
        scope = appScope,
        submit = { type, description, attachments ->
            restoreApi.submitAfterSalesRequest(this.account, type, description, attachments)
        }
    )
    // True on iOS or when the wallet flag is set. On Android with the flag off it is false, which
    // means failed subscription transactions are not preserved and settlement counts as confirmed.
    private val freshPayments = platform.kind == PlatformKind.Ios || restoreConfiguration.membershipResultFromWallet
    // This must come after account, because it inspects the resolved account. A custom account
    // service that is not a RestoreAccountService gets UnconfiguredMembershipService unless a
    // membership is passed in.
    val membership: MembershipService = membership ?: run {
        val liveAccount = this.account
        if (liveAccount is RestoreAccountService) {
            RestoreMembershipService(
                api = restoreApi,
                account = liveAccount,
                nativeCommerce = nativeCommerce,
                textStore = commerceTextStore,
                scope = appScope,
                settlesNativePurchase = platform.kind != PlatformKind.Ios,
                preserveFailedSubscriptionTransactions = freshPayments,
                settlementConfirmed = freshPayments.not()
            )
        } else UnconfiguredMembershipService
    }
    // The lambdas read this.account and this.membership only when called. Export is unlimited only
    // when a profile is signed in and the entitlement is Active; a signed-in user with any other
    // entitlement stays on the free limit.
    val exportQuota = DeviceExportQuota(
        settings = privateTextStore,
        freeLimit = freeExportConfiguration ?: {
            // Without an injected limit, the free limit is fetched from the backend on demand and
            // parsed.
            parseFreeExportLimit(restoreApi.call("common/getSystemConfig"))
        },
        exportStatus = { taskId -> nativeMediaLibrary?.exportStatus(taskId) },
        unlimited = {
            this.account.state.value.profile != null &&
                this.membership.state.value.entitlement is MemberEntitlement.Active
        }
    )
    // Here mediaLibrary still means the constructor parameter. The wrapped result is null when no
    // library was given.
    internal val mediaLibrary = mediaLibrary?.let { QuotaMediaLibrary(it, exportQuota) }
    // Scan session and result feeds exist only when a library exists, so callers must handle null.
    val scanSession = this.mediaLibrary?.let {
        ScanSessionController(it.scans, it::activeTask, appScope, privateTextStore)
    }
    internal val resultFeeds = this.mediaLibrary?.let(::ResultFeedStore)
    val externalExport = MutableStateFlow<ExternalExport?>(null)
    // hasBackend is true only when the resolved network config has a base URL.
    val controller = AppController(
        repository = LocalEnvironmentRepository(platform, hasBackend = configuredNetwork.baseUrl != null),
        scope = appScope,
        profile = profile,
        preferences = preferences
    )

    // Runs after every property above, so privacy, account and restoreConfiguration are ready.
    // Only a RecoveryHelpDesk is configured; any other gateway is left as given.
    init {
        val liveHelpDesk = helpDesk as? RecoveryHelpDesk
        liveHelpDesk?.configureAccess(
            allowed = { privacy.permitsNetwork && !privacy.state.value.busy },
            currentUserNo = {
                if (platform.kind != PlatformKind.Android || !restoreConfiguration.registerAfterConsent) null
                else supportUserNo()
            }
        )
    }

    // Restores the session first. An existing non-blank registered number is returned as is. A
    // signed-in profile without a number gives null. Otherwise registration is prepared: Success
    // must have produced a number or checkNotNull throws, Denied gives null, and any other result
    // throws.
    private suspend fun supportUserNo(): String? {
        account.restoreSession()
        val state = account.state.value
        state.registeredUserNo?.takeIf(String::isNotBlank)?.let { return it }
        if (state.profile != null) return null
        return when (prepareConsentedRegistration()) {
            is PlatformResult.Success -> checkNotNull(account.state.value.registeredUserNo?.takeIf(String::isNotBlank))
            PlatformResult.Denied -> null
            else -> error("本机账号编号暂未准备好")
        }
    }

    // Teardown order: local media tools, then the help desk only if this container owns it, then
    // the controller, then the coroutine scope, and the network client last.
    fun close() {
        if (closed) return
        closed = true
        localMediaTools.clear()
        if (closeHelpDeskWithContainer) (helpDesk as? RecoveryHelpDesk)?.close()
        controller.close()
        appScope.cancel()
        network.close()
    }

    // Holds the values of one outgoing export in externalExport, which starts as null.
    data class ExternalExport(val resource: String, val recovered: Boolean, val task: String?, val count: Long)

    // Returns the first reason that blocks clearing the cache, or null when clearing may go ahead.
    // With no media library, only the two busy checks apply.
    suspend fun cacheBlockReason(): String? {
        if (localMediaTools.state.value.busy) return "本机文件正在处理中，请稍后清理"
        if (account.state.value.busy || membership.state.value.processing) return "账号或支付正在处理中，请稍后清理"
        val library = mediaLibrary ?: return null
        val activeScan = library.activeTask()
        /**
         * An active scan blocks clearing unless its state is one of the six settled states; for
         * example, a task in any other state returns the scan message.
         */
        if (activeScan != null && activeScan.state !in setOf(
                ScanTaskState.Paused,
                ScanTaskState.Completed,
                ScanTaskState.Partial,
                ScanTaskState.Cancelled,
                ScanTaskState.Failed,
                ScanTaskState.Interrupted
            )
        ) return "请先暂停扫描，再清理缓存"
        /**
         * Exports and deep checks are matched by state strings, so any state outside these sets,
         * including an unknown spelling, counts as still running.
         */
        if (library.exports().any { it.state !in setOf("Completed", "Partial", "Failed", "Cancelled", "Interrupted") }) return "请等待导出结束，再清理缓存"
        if (library.deepStatus().any { it.state !in setOf("Completed", "Paused", "Failed", "Cancelled", "Interrupted", "Partial") }) return "请先暂停深入检查，再清理缓存"
        return null
    }

    suspend fun signOutAccount() {
        // Fails with IllegalStateException while account or payment work is in progress.
        check(!account.state.value.busy && !membership.state.value.processing) { "账号或支付正在处理中，请稍后再试" }
        network.reset()
        // The help desk session is cleared even if signOut throws. If clearing fails, the check's
        // exception replaces any exception from signOut. A gateway that is not a RecoveryHelpDesk
        // counts as cleared.
        try {
            account.signOut()
        } finally {
            val cleared = (helpDesk as? RecoveryHelpDesk)?.clearSession() ?: true
            check(cleared) { "已退出账号，客服本机信息清理失败，请重试" }
        }
    }

    // Gives Unavailable when registration after consent is off, and Denied when network use is not
    // permitted or privacy is busy; otherwise it passes on the account's own result.
    suspend fun prepareConsentedRegistration(): PlatformResult<Unit> {
        if (!restoreConfiguration.registerAfterConsent) return PlatformResult.Unavailable
        if (!privacy.permitsNetwork || privacy.state.value.busy) return PlatformResult.Denied
        return account.prepareRegistration()
    }

    // The privacy component decides when to call these callbacks. clearEvidence resets the network
    // and throws if the help desk session cannot be cleared.
    suspend fun withdrawPrivacy() {
        check(!account.state.value.busy && !membership.state.value.processing) { "账号或支付正在处理中，请稍后再试" }
        privacy.withdraw(
            clearEvidence = {
                network.reset()
                check((helpDesk as? RecoveryHelpDesk)?.clearSession() ?: true)
            },
            disconnectAccount = account::signOut
        )
    }

    suspend fun deleteAccount(): PlatformResult<Unit> {
        // Only payment processing blocks deletion here; a busy account is not checked.
        check(!membership.state.value.processing) { "支付正在处理中，请稍后再试" }
        val result = account.deleteAccount()
        // Cleanup runs only after a successful deletion; a failed result is returned without
        // resetting the network or the help desk.
        if (result is PlatformResult.Success) {
            network.reset()
            check((helpDesk as? RecoveryHelpDesk)?.clearSession() ?: true) { "账号已注销，客服本机信息清理失败，请重试" }
        }
        return result
    }
}
