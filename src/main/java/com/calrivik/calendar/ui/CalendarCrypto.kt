/*
 * Makes an EC key pair lazily on first use and keeps it in memory for the process. The fingerprint
 * hashes the encoded public key.
 */
package com.calrivik.calendar.ui

import java.security.KeyPairGenerator
import java.security.MessageDigest

/**
 * The app's own key pair, made once per process.
 */
object CalendarCrypto {
    private val keyPair by lazy { KeyPairGenerator.getInstance("EC").generateKeyPair() }

    /**
     * The SHA-256 of the public key, as colon-separated hex bytes.
     */
    fun getMyFingerprint(): String =
        MessageDigest.getInstance("SHA-256").digest(keyPair.public.encoded).joinToString(":") { "%02X".format(it) }
}
