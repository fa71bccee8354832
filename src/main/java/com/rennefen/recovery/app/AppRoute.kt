/*
 * Defines every navigable screen as a serializable route, and converts navigation snapshots to
 * JSON strings and back. Screens with arguments are data classes and the rest are data objects, so
 * equality compares arguments and the same serializer can record any route in a snapshot's back
 * stack. The same encoding also serves as a string key for a single route.
 */
package com.rennefen.recovery.app

import com.rennefen.recovery.core.platform.LocalMediaTool
import com.rennefen.recovery.core.product.MemberOrigin
import com.rennefen.recovery.core.product.MemberPlan
import com.rennefen.recovery.core.product.RecoveryScene
import com.rennefen.recovery.core.recovery.MediaType
import com.rennefen.recovery.core.support.GuideKind
import com.rennefen.recovery.core.support.LegalType
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * The sealed interface is serializable, so kotlinx serialization encodes each route
 * polymorphically with a class discriminator, and a back stack that mixes route types can
 * round-trip.
 */
@Serializable sealed interface AppRoute {
    @Serializable data object Home : AppRoute
    @Serializable data object Services : AppRoute
    @Serializable data object My : AppRoute
    @Serializable data object Login : AppRoute
    @Serializable data object RecoveryScenes : AppRoute
    @Serializable data object PhoneScope : AppRoute
    @Serializable data object RecoveryPlans : AppRoute
    @Serializable data object RecoveryExamples : AppRoute
    @Serializable data object Help : AppRoute
    @Serializable data object CustomerSupport : AppRoute
    @Serializable data object PreviewRules : AppRoute
    @Serializable data object RecoveryHistory : AppRoute
    @Serializable data class HistoryDetail(val id: String) : AppRoute
    @Serializable data object AfterSales : AppRoute
    @Serializable data class RecoveryGuide(val scene: RecoveryScene) : AppRoute
    @Serializable data class DiscoveryEntry(val mediaType: MediaType, val taskId: String? = null) : AppRoute
    @Serializable data object DesktopAssist : AppRoute
    @Serializable data object DesktopTool : AppRoute
    @Serializable data class LocalTool(val tool: LocalMediaTool) : AppRoute
    @Serializable data object AppearanceSettings : AppRoute
    @Serializable data class Guide(val kind: GuideKind) : AppRoute
    /**
     * The serial name legalType keeps this field apart from the class discriminator. kotlinx
     * serialization writes the discriminator as "type" by default, which would clash with a
     * property of that name.
     */
    @Serializable data class Legal(@SerialName("legalType") val type: LegalType) : AppRoute
    @Serializable data object MemberTerms : AppRoute
    @Serializable data object AppSources : AppRoute
    @Serializable data object AccountManagement : AppRoute
    @Serializable data class ManualRequest(val item: String? = null) : AppRoute
    @Serializable data object RequestSummary : AppRoute
    @Serializable data object RestrictedAssistance : AppRoute
    @Serializable data object Feedback : AppRoute
    @Serializable data object About : AppRoute
    @Serializable data object Company : AppRoute
    @Serializable data object DirectoryGuide : AppRoute
    /**
     * encodeDefaults is left off, so an origin of My is left out of the encoded JSON and is
     * restored from this default when decoded.
     */
    @Serializable data class Membership(val origin: MemberOrigin = MemberOrigin.My) : AppRoute
    @Serializable data class MemberCheckout(val plan: MemberPlan, val origin: MemberOrigin) : AppRoute
    @Serializable data class MemberSuccess(val origin: MemberOrigin) : AppRoute
    @Serializable data object MemberOrders : AppRoute
    @Serializable data object MemberRestore : AppRoute
    @Serializable data class AppAccess(val appId: String) : AppRoute
    @Serializable data object RecentOperations : AppRoute
    /**
     * settings is only an alias and always resolves to AppearanceSettings.
     */
    companion object { val settings: AppRoute get() = AppearanceSettings }
}

/**
 * ignoreUnknownKeys lets a snapshot that carries extra fields still decode instead of throwing.
 */
private val snapshotJson = Json { ignoreUnknownKeys = true }

fun NavigationSnapshot.encode(): String = snapshotJson.encodeToString(NavigationSnapshot.serializer(), this)

// Snapshots that fail to parse or carry another format version are discarded.
fun decodeNavigationSnapshot(value: String): NavigationSnapshot? = runCatching {
    snapshotJson.decodeFromString(NavigationSnapshot.serializer(), value).takeIf { it.version == 1 }
}.getOrNull()

/**
 * The key encodes a one-route snapshot. Two routes get the same key exactly when their type and
 * arguments serialize the same, so changing any argument changes the key.
 */
val AppRoute.saveableKey: String
    get() = NavigationSnapshot(backStack = listOf(this)).encode()
