/*
 * Declares keyed string storage for visitor tokens with read, write and remove operations; only
 * the write declares exceptions, which span key store, cipher and IO failures.
 */
package com.dranotia.compose

import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.UnrecoverableEntryException
import java.security.cert.CertificateException

import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

interface VisitorTokenStore {
    fun getString(key: String): String?

    @Throws(
        IOException::class,
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        NoSuchProviderException::class,
        UnrecoverableEntryException::class,
        CertificateException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class,
    )
    /**
     * The annotation makes these checked exceptions for Java callers; Kotlin callers are not
     * forced to catch them, so a failed write propagates unless handled.
     */
    fun putString(key: String, value: String)

    fun remove(key: String)
}
