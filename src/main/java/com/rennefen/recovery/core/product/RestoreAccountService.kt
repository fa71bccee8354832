/*
 * Manages a locally stored commerce account: it restores a saved record, gets server-side user
 * numbers tied to a device identity, logs in through WeChat authorization, and signs out or
 * deletes the account, publishing results through a StateFlow. One Mutex guards all mutable
 * fields. Public entry points run restoreSession first, so the fields match the
 * "commerce.account.v1" record before anything changes them. Every write replaces that record and
 * stamps it with an origin built from the API base URL and app id. A record with another origin is
 * ignored. Interactive operations take the lock with tryLock and return a Failure instead of
 * waiting while another operation holds it.
 */
package com.rennefen.recovery.core.product

import com.rennefen.recovery.core.platform.LocalRegistrationDeviceIdentity
import com.rennefen.recovery.core.platform.PlatformResult
import com.rennefen.recovery.core.platform.PrivateTextStore
import com.rennefen.recovery.core.platform.RegistrationDeviceIdentity
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import java.util.concurrent.CancellationException

class RestoreAccountService(
    private val api: RestoreApi,
    private val nativeCommerce: NativeCommerceBridge,
    private val textStore: PrivateTextStore,
    private val autoVerifiedRegistration: Boolean = false,
    private val registrationDeviceIdentity: RegistrationDeviceIdentity =
        LocalRegistrationDeviceIdentity(textStore)
) : AccountService {
    /**
     * Every update goes through copy or a fresh AccountState, so busy and error only change where
     * a method sets them.
     */
    private val current = MutableStateFlow(AccountState())
    override val state: StateFlow<AccountState> = current
    private val mutex = Mutex()
    /**
     * Set only after the saved record is read without error; a parse failure throws before this,
     * so the next call tries again.
     */
    private var restored = false
    private var installationId: String? = null
    private var registeredUserNo: String? = null
    /**
     * Set by deleteAccount and persisted. While it is true, prepareRegistration returns Denied,
     * until loginWithWechat or prepareDeviceAccount clears it.
     */
    private var registrationSuppressed = false
    /**
     * Lives in memory only, so each new instance checks registration again on its first
     * prepareRegistration.
     */
    private var registrationPrepared = false
    private var identityPrepared = false
    /**
     * For a base URL B and app id X this yields "B|X", so records written against another backend
     * or app are never adopted.
     */
    private val origin get() = "${api.configuration.baseUrl}|${api.configuration.appId}"

    /**
     * Returns null when no record exists. A parse failure puts a user-facing error into state and
     * rethrows, while cancellation passes through without touching state.
     */
    private suspend fun savedAccount(): JsonObject? = try {
        textStore.read("commerce.account.v1")?.let { commerceJson.parseToJsonElement(it).jsonObject }
    } catch (exception: CancellationException) {
        throw exception
    } catch (exception: Exception) {
        current.value = current.value.copy(error = "账号信息读取失败，请重试")
        throw exception
    }

    override suspend fun restoreSession() {
        mutex.withLock {
            // This return leaves the inline withLock lambda, which still releases the lock.
            if (restored) return
            // A record from another origin is skipped as a whole, but restored is still set below,
            // so defaults stay in effect.
            savedAccount()?.takeIf { it.string("origin") == origin }?.let { saved ->
                installationId = saved.string("installationId")?.takeUnless { it.isBlank() }
                registeredUserNo = saved.string("registeredUserNo")
                    ?.takeUnless { it.isBlank() }
                registrationSuppressed = saved.string("registrationSuppressed") == "true"
                saved.obj("profile")?.let {
                    val userNo = it.string("userNo")
                    // A profile without a userNo is dropped, but the registration number is still
                    // published below.
                    if (!userNo.isNullOrBlank()) {
                        current.value = AccountState(
                            AccountProfile(
                                userNo,
                                it.string("displayName").orEmpty().ifBlank { "微信用户" },
                                it.string("avatarUrl")?.takeUnless(String::isBlank),
                                it.string("deviceBound") == "true"
                            ),
                            registeredUserNo = registeredUserNo
                        )
                    }
                }
                // Publishes registeredUserNo even when no usable profile was stored.
                current.value = current.value.copy(registeredUserNo = registeredUserNo)
            }
            restored = true
        }
    }

    /**
     * Takes the lock itself, and Mutex is not reentrant, so callers must not already hold mutex.
     */
    suspend fun deviceId(): String {
        restoreSession()
        return mutex.withLock { prepareIdentity() }
    }

    private suspend fun prepareIdentity(): String {
        // Authorization is checked both before and after the resolve call, so a failing check at
        // either point leaves installationId unchanged.
        api.checkAuthorization()
        // The non-null check holds because identityPrepared is only set after installationId has
        // been assigned.
        if (identityPrepared) return checkNotNull(installationId)
        val previous = installationId
        val resolved = registrationDeviceIdentity.resolveId(previous)
        // The resolved id must be non-blank and, if an id was stored, equal to it. With stored "A"
        // and resolved "B", this throws and keeps "A".
        if (resolved.isBlank() || (previous != null && resolved != previous)) {
            throw IllegalStateException("设备标识读取异常，请重试")
        }
        api.checkAuthorization()
        installationId = resolved
        try {
            persist(current.value.profile)
        } catch (exception: Exception) {
            installationId = previous
            throw exception
        }
        identityPrepared = true
        return resolved
    }

    /**
     * Overwrites the whole record. The defaults take the current fields, so callers pass only what
     * changes.
     */
    private suspend fun persist(
        profile: AccountProfile?,
        registration: String? = registeredUserNo,
        suppressed: Boolean = registrationSuppressed
    ) {
        textStore.write(
            "commerce.account.v1",
            buildJsonObject {
                put("origin", JsonPrimitive(origin))
                // A null id is written as an empty string, which restoreSession reads back as null
                // because it drops blank values.
                put("installationId", JsonPrimitive(installationId.orEmpty()))
                registration?.let { put("registeredUserNo", JsonPrimitive(it)) }
                // Written only when set, so an absent key reads as not suppressed.
                if (suppressed) put("registrationSuppressed", JsonPrimitive(true))
                profile?.let {
                    put(
                        "profile",
                        buildJsonObject {
                            put("userNo", it.userNo)
                            put("displayName", it.displayName)
                            // A missing avatar is stored as an empty string, which restoreSession
                            // maps back to null.
                            put("avatarUrl", it.avatarUrl.orEmpty())
                            put("deviceBound", it.deviceBound)
                        }
                    )
                }
            }.toString()
        )
    }

    override suspend fun prepareRegistration(): PlatformResult<Unit> {
        restoreSession()
        return mutex.withLock {
            try {
                api.checkAuthorization()
                // The checks run in order: suppression denies, an earlier success short-circuits,
                // and a profile that is not device-bound needs no number.
                if (registrationSuppressed) return@withLock PlatformResult.Denied
                if (registrationPrepared) return@withLock PlatformResult.Success(Unit)
                val previous = current.value.profile
                if (previous != null && !previous.deviceBound) {
                    registrationPrepared = true
                    return@withLock PlatformResult.Success(Unit)
                }
                // Calls prepareIdentity rather than deviceId because the lock is already held.
                val identity = prepareIdentity()
                val info = registrationDeviceIdentity.describe().description()
                val userNo = api.call(
                    "user/createUserNo",
                    mapOf("deviceId" to identity, "deviceInfo" to info)
                ).string("userNo")?.takeUnless { it.isBlank() }
                    ?: throw IllegalStateException("账号编号准备未完成，请重试")
                // The replacement keeps the existing profile fields but takes the new number; it
                // is null when there is no profile.
                val replacement = previous?.copy(userNo = userNo)
                // Orders saved under the old number are archived only when the server issued a
                // different one.
                previous?.userNo?.takeIf { it != userNo }?.let { archiveDeviceOrders(it) }
                // The store is written before the fields change, so a failed write leaves memory
                // unchanged and ends in the Failure below.
                persist(replacement, userNo, registrationSuppressed)
                registeredUserNo = userNo
                registrationPrepared = true
                current.value = current.value.copy(
                    profile = replacement,
                    error = null,
                    registeredUserNo = userNo
                )
                PlatformResult.Success(Unit)
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                failure(exception.message ?: "账号编号暂未准备好，联网后会重试")
            }
        }
    }

    override suspend fun prepareDeviceAccount(): PlatformResult<Unit> {
        // Does nothing unless the service was built with autoVerifiedRegistration.
        if (!autoVerifiedRegistration) return PlatformResult.Unavailable
        restoreSession()
        if (!mutex.tryLock()) return PlatformResult.Failure("账号正在准备，请稍候")
        return try {
            api.checkAuthorization()
            val existing = current.value.profile
            // An existing profile that is not device-bound is kept as is, with no network call.
            if (existing != null && !existing.deviceBound) {
                return PlatformResult.Success(Unit)
            }
            // busy is raised only after the early return, but the finally block resets it on
            // every path.
            current.value = current.value.copy(busy = true, error = null)
            val identity = prepareIdentity()
            val info = registrationDeviceIdentity.describe().description()
            val userNo = api.call(
                "user/createUserNo",
                mapOf("deviceId" to identity, "deviceInfo" to info)
            ).string("userNo")
                ?.takeUnless { it.isBlank() }
                ?: throw IllegalStateException("服务账号创建未完成，请重试")
            // A device-bound profile always gets this fixed display name.
            val profile = AccountProfile(userNo, "本机服务账号", deviceBound = true)
            current.value.profile?.userNo?.takeIf { it != userNo }?.let {
                archiveDeviceOrders(it)
            }
            // Clears suppression, so creating a device account after deletion re-enables
            // registration.
            persist(profile, userNo, suppressed = false)
            registeredUserNo = userNo
            registrationPrepared = true
            registrationSuppressed = false
            // Replaces the state, which drops any error; busy is reset in finally.
            current.value = AccountState(profile, registeredUserNo = userNo)
            PlatformResult.Success(Unit)
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            failure(exception.message ?: "服务账号准备未完成，请重试")
        } finally {
            current.value = current.value.copy(busy = false)
            // Pairs with the successful tryLock above; the early return at the profile check also
            // runs through here.
            mutex.unlock()
        }
    }

    /**
     * Moves the current order record to the head of the archive list and drops older archived
     * entries with the same origin and userNo. Archiving u1 over [X(u1), Y(u2)] gives [saved,
     * Y(u2)]. It returns without writing when no order record exists or the record belongs to
     * another origin or number.
     */
    private suspend fun archiveDeviceOrders(userNo: String) {
        val saved = textStore.read("commerce.orders.v1")?.takeIf { it.isNotBlank() }
            ?.let(commerceJson::parseToJsonElement)?.jsonObject ?: return
        if (saved.string("origin") != origin || saved.string("userNo") != userNo) return
        val archived = textStore.read("commerce.archived-orders.v1")
            ?.takeIf(String::isNotBlank)
            ?.let(commerceJson::parseToJsonElement)
            ?.jsonArray.orEmpty()
            .filterNot { item ->
                (item as? JsonObject)?.let {
                    it.string("origin") == origin && it.string("userNo") == userNo
                } == true
            }
        textStore.write(
            "commerce.archived-orders.v1",
            JsonArray(listOf(saved) + archived).toString()
        )
    }

    override suspend fun loginWithWechat(): PlatformResult<Unit> {
        restoreSession()
        if (!mutex.tryLock()) return PlatformResult.Failure("登录正在进行")
        // busy is raised only after tryLock succeeds, so the finally block never clears a flag set
        // by another operation.
        current.value = current.value.copy(busy = true, error = null)
        return try {
            api.checkAuthorization()
            when (val auth = nativeCommerce.authorizeWechat(api.configuration.wechatAppId)) {
                is PlatformResult.Success -> {
                    // A blank code returns through failure, and the finally block still clears
                    // busy and unlocks.
                    val code = (auth.value as String).takeIf(String::isNotBlank)
                        ?: return failure("微信授权未完成，请重试")
                    val identity = prepareIdentity()
                    val info = registrationDeviceIdentity.describe().description()
                    // This number may be null. It is passed to wxLogin as is and kept as
                    // registeredUserNo only when non-blank.
                    val userNo = api.call(
                        "user/createUserNo",
                        mapOf("deviceId" to identity, "deviceInfo" to info)
                    ).string("userNo")
                    val login = api.call(
                        "user/wxLogin",
                        mapOf(
                            "userNo" to userNo,
                            "code" to code,
                            "deviceId" to identity,
                            "deviceInfo" to info
                        )
                    )
                    val userInfo = login.obj("userInfo")
                        ?: throw IllegalStateException("未取得微信账号，请重试")
                    // Prefers the top-level userNo and falls back to the one inside userInfo.
                    val accountNo = login.string("userNo")?.takeUnless { it.isBlank() }
                        ?: userInfo.string("userNo")?.takeUnless { it.isBlank() }
                        ?: throw IllegalStateException("未取得账号信息，请重试")
                    val profile = AccountProfile(
                        userNo = accountNo,
                        displayName = userInfo.string("nickName").orEmpty().ifBlank { "微信用户" },
                        avatarUrl = userInfo.string("headimgurl")?.takeUnless(String::isBlank)
                    )
                    persist(
                        profile,
                        userNo?.takeUnless { it.isBlank() },
                        suppressed = false
                    )
                    registeredUserNo = userNo?.takeUnless { it.isBlank() }
                    registrationPrepared = true
                    registrationSuppressed = false
                    current.value = AccountState(profile, registeredUserNo = registeredUserNo)
                    PlatformResult.Success(Unit)
                }
                // Cancellation by the user is passed through without recording an error.
                PlatformResult.Cancelled -> PlatformResult.Cancelled
                else -> failure((auth as? PlatformResult.Failure)?.message ?: "当前无法使用微信登录，请稍后重试")
            }
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            failure(exception.message ?: "登录未完成，请重试")
        } finally {
            current.value = current.value.copy(busy = false)
            mutex.unlock()
        }
    }

    /**
     * Records the message in state and returns the same text as a Failure.
     */
    private fun failure(message: String): PlatformResult.Failure {
        current.value = current.value.copy(error = message)
        return PlatformResult.Failure(message)
    }

    override suspend fun signOut() {
        mutex.withLock {
            try {
                // Does not call restoreSession, which would take the lock again. Instead it loads
                // the stored ids directly, skipping the profile that is about to be cleared.
                if (!restored) {
                    savedAccount()?.takeIf { it.string("origin") == origin }?.let { saved ->
                        installationId = saved.string("installationId")?.takeUnless { it.isBlank() }
                        registeredUserNo = saved.string("registeredUserNo")
                            ?.takeUnless { it.isBlank() }
                        registrationSuppressed = saved.string("registrationSuppressed") == "true"
                    }
                }
                // Removes only the profile and keeps installationId, registeredUserNo and
                // suppression in the record.
                persist(null)
                // Cleared so the next prepareRegistration checks again, now without a profile.
                registrationPrepared = false
                restored = true
            } finally {
                // Runs even if persist throws, so the signed-out state is published either way,
                // keeping registeredUserNo.
                current.value = AccountState(registeredUserNo = registeredUserNo)
            }
        }
    }

    override suspend fun deleteAccount(): PlatformResult<Unit> {
        restoreSession()
        // Returns Denied when there is neither a profile nor a registration number to delete.
        if (current.value.profile == null && registeredUserNo == null) return PlatformResult.Denied
        // Resolved before tryLock because deviceId takes the lock itself.
        val identity = try {
            deviceId()
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            return failure(exception.message ?: "注销未完成，请稍后重试")
        }
        if (!mutex.tryLock()) return PlatformResult.Failure("账号操作正在进行，请稍候")
        val previousSuppressed = registrationSuppressed
        var deleted = false
        return try {
            // The profile's number is preferred over registeredUserNo.
            val userNo = current.value.profile?.userNo
                ?: registeredUserNo
                ?: return PlatformResult.Denied
            current.value = current.value.copy(busy = true, error = null)
            // Suppression is persisted before the server call. If the process stops after the
            // call, the stored record already makes prepareRegistration return Denied.
            persist(current.value.profile, registeredUserNo, suppressed = true)
            registrationSuppressed = true
            api.call(
                "logic/delUser",
                mapOf("userNo" to userNo, "deviceId" to identity),
                true
            )
            // Marks that the server account is gone, which turns off the rollback in the catch
            // block.
            deleted = true
            try {
                persist(null, registration = null, suppressed = true)
            } finally {
                registeredUserNo = null
                registrationPrepared = false
                registrationSuppressed = true
                current.value = AccountState()
            }
            PlatformResult.Success(Unit)
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            // Local suppression is rolled back only while the server account still exists.
            if (!deleted) {
                try {
                    persist(current.value.profile, registeredUserNo, previousSuppressed)
                    registrationSuppressed = previousSuppressed
                } catch (cancellation: CancellationException) {
                    throw cancellation
                } catch (ignored: Exception) {
                }
            }
            failure(exception.message ?: "注销未完成，请稍后重试")
        } finally {
            // Reset after every outcome, including the early Denied return inside the try.
            current.value = current.value.copy(busy = false)
            mutex.unlock()
        }
    }
}
