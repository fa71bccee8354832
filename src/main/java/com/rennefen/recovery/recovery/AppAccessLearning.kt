/*
 * Learns, per target package, which interactive storage-source strategies worked or failed, and
 * trusts that only while a SHA-256 snapshot of the device, app versions, document-tree handlers,
 * mounts, legacy storage access and persisted grants is unchanged. record stores the snapshot
 * hash, the last successful id and a set of unavailable ids in private SharedPreferences under
 * keys prefixed by the package name. apply reads them back, and reset removes all three keys.
 * apply changes nothing until record has stored a matching hash.
 */
package com.rennefen.recovery.recovery

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Build
import android.provider.DocumentsContract
import com.rennefen.recovery.core.recovery.AppSourceStrategy
import com.rennefen.recovery.core.recovery.SourceChoiceState
import java.security.MessageDigest

class AppAccessLearning(context: Context) {
    private val context = context
    private val prefs = this.context.getSharedPreferences("app-access-learning", Context.MODE_PRIVATE)

    /**
     * Drops everything after the first colon and a leading "media-", so "media-provider:x" counts
     * as a picker id; record learns only such ids.
     */
    private fun picker(id: String) =
        id.substringBefore(':').removePrefix("media-") == "provider" ||
            AppDirectoryCompatibility.locators.any { it.id == id.substringBefore(':').removePrefix("media-") }

    /**
     * Version code (long form on API 28+) plus last update time, so an update or reinstall changes
     * the string; lookup failures yield "name:unavailable" instead of throwing.
     */
    private fun version(packageName: String) = runCatching {
        val info = context.packageManager.getPackageInfo(packageName, 0)
        packageName + ":" + (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else info.versionCode) + ":" + info.lastUpdateTime
    }.getOrDefault("$packageName:unavailable")

    /** SHA-256 hash of everything that can change which storage sources are reachable. */
    private fun environment(pkg: String): String {
        val provider = context.packageManager.resolveContentProvider(DocumentsContract.EXTERNAL_STORAGE_PROVIDER_AUTHORITY, 0)?.packageName.orEmpty()
        val picker = context.packageManager.resolveActivity(Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), 0)?.activityInfo?.packageName.orEmpty()
        // Only exported system activities count, each tagged with its package version and sorted
        // so query order cannot change the hash.
        val handlers = context.packageManager.queryIntentActivities(Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), PackageManager.MATCH_DEFAULT_ONLY)
            .filter { it.activityInfo.exported && (it.activityInfo.applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM != 0) }
            .map { it.activityInfo.name + ":" + version(it.activityInfo.packageName) }
            .sorted().joinToString("|")
        val storage = AppStorageDirectories.mounts(context)
            .map { it.id + ":" + it.root.path }
            .sorted().joinToString("|")
        val grants = context.contentResolver.persistedUriPermissions
            .map { "${it.uri}:${it.isReadPermission}" }
            .sorted().joinToString("|")
        // Any change here, such as a new security patch or a revoked grant, gives a new hash and
        // voids learned choices; the leading constant is hashed too, so changing it voids every
        // stored entry.
        val source = listOf(
            "v1",
            Build.FINGERPRINT,
            Build.VERSION.SECURITY_PATCH,
            version(context.packageName),
            version(pkg),
            version(provider),
            version(picker),
            handlers,
            storage,
            LegacyStorage.granted(context).toString(),
            grants,
        ).joinToString("|")
        return MessageDigest.getInstance("SHA-256").digest(source.toByteArray()).joinToString("") { "%02x".format(it) }
    }

    fun apply(pkg: String, strategies: List<AppSourceStrategy>): List<AppSourceStrategy> {
        // With nothing recorded or a changed environment, strategies return untouched and in their
        // original order.
        if (prefs.getString("$pkg.env", null) != environment(pkg)) return strategies
        val success = prefs.getString("$pkg.success", null)
        val unavailable = prefs.getStringSet("$pkg.unavailable", emptySet()).orEmpty()
        // The sort is stable, so the last success moves first and the rest keep their order.
        return strategies
            .map {
                if (it.interactive) {
                    // Non-interactive strategies pass through; an interactive one stays
                    // recommended if it already was or was the last success, but never once marked
                    // unavailable.
                    val allowed = (it.recommended || it.id == success) && unavailable.contains(it.id).not()
                    it.copy(recommended = allowed)
                } else it
            }
            .sortedBy { it.id != success }
    }

    fun record(pkg: String, id: String, state: SourceChoiceState) {
        // Only picker ids reaching one of these four states are stored; other ids and states leave
        // preferences unchanged.
        if (!picker(id) || state !in listOf(SourceChoiceState.Ready, SourceChoiceState.Empty, SourceChoiceState.Denied, SourceChoiceState.Unavailable)) return
        val environment = environment(pkg)
        val sameEnvironment = prefs.getString("$pkg.env", null) == environment
        // A changed environment starts from an empty set and drops the old success, so results
        // from another environment are never merged.
        val unavailable = (if (sameEnvironment) prefs.getStringSet("$pkg.unavailable", emptySet()).orEmpty() else emptySet()).toMutableSet()
        val editor = prefs.edit().putString("$pkg.env", environment)
        if (!sameEnvironment) editor.remove("$pkg.success")
        // Empty counts as success; Denied or Unavailable only adds the id to the set and keeps any
        // earlier success.
        if (state in listOf(SourceChoiceState.Ready, SourceChoiceState.Empty)) {
            unavailable.remove(id)
            editor.putString("$pkg.success", id)
        } else {
            unavailable.add(id)
        }
        editor.putStringSet("$pkg.unavailable", unavailable).apply()
    }

    fun reset(pkg: String) = prefs.edit()
        .remove("$pkg.env")
        .remove("$pkg.success")
        .remove("$pkg.unavailable")
        .apply()
}
