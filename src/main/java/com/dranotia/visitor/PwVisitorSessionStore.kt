/*
 * Encrypts one visitor token with an AES-GCM key from the Android Keystore and keeps the result in
 * private shared preferences. setToken and getToken share the key from key(), which is created on
 * first use under the alias. clear drops both the stored value and the key, so a later setToken
 * creates a fresh key. Reads turn every failure into null.
 */
package com.dranotia.visitor

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

internal class PwVisitorSessionStore(
    context: Context,
    server: String,
    widgetKey: String,
    sessionScope: String = "anonymous"
) {
    private val preferences = context.applicationContext.getSharedPreferences("pw.visitor", Context.MODE_PRIVATE)
    private val identity = MessageDigest.getInstance("SHA-256").digest(
        "${server.trimEnd(*charArrayOf())}\n$widgetKey\n$sessionScope".toByteArray()
    ).joinToString("") { "".format(it) }

    private val alias = "pw.visitor.$identity"

    /**
     * Returns the existing keystore entry for the alias, or generates an AES key for GCM without
     * padding under that alias, so later calls reuse it.
     */
    private fun key(): SecretKey {
        val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (store.getKey(alias, null) as? SecretKey)?.let { return it }
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        generator.init(
            KeyGenParameterSpec.Builder(
                alias,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build()
        )
        return generator.generateKey()
    }

    fun getToken(): String? {
        return runCatching {
            // With no stored value this returns null without touching the keystore.
            val encoded = preferences.getString(identity, null) ?: return@runCatching null
            val parts = encoded.split(*charArrayOf())
            require(parts.size == 2)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // The tag is 128 bits, and any failure becomes null through runCatching: a missing or
            // different key, altered text, or a value that isn't two parts.
            cipher.init(
                Cipher.DECRYPT_MODE,
                key(),
                GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP))
            )
            cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)).toString(Charsets.UTF_8)
        }.getOrNull()
    }

    fun setToken(value: String?) {
        if (value == null) {
            clear()
            return
        }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // No IV is passed, so the cipher supplies one on init; it is read back below and stored
        // before the ciphertext, separated by a colon.
        cipher.init(Cipher.ENCRYPT_MODE, key())
        val encrypted = cipher.doFinal(value.toByteArray())
        preferences.edit().putString(
            identity,
            "${Base64.encodeToString(cipher.iv, Base64.NO_WRAP)}:${Base64.encodeToString(encrypted, Base64.NO_WRAP)}"
        ).apply()
    }

    fun clear() {
        preferences.edit().remove(identity).apply()
        // Key deletion errors are ignored, because the preference entry is already gone.
        runCatching {
            KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.deleteEntry(alias)
        }
    }
}
