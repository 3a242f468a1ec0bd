/*
 * Encrypts string values with an AES-GCM key held in the Android Keystore and stores them as
 * Base64 in Prefs under a sec_ prefix. The key is created on first use and reused afterwards, and
 * each stored value carries its own IV ahead of the ciphertext.
 */
package com.fensanex.hassan.lastzonebd

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64

import java.security.KeyStore

import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

object SecureStore {
    private const val ALIAS = "tbb_store_key"

    private fun key(): SecretKey {
        val ks = KeyStore.getInstance("AndroidKeyStore")
        ks.load(null)
        val k = ks.getKey(ALIAS, null)
        if (k is SecretKey) {
            return k
        }
        val g = KeyGenerator.getInstance("AES", "AndroidKeyStore")
        g.init(
            KeyGenParameterSpec.Builder(
                ALIAS,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build()
        )
        return g.generateKey()
    }

    private fun encrypt(plain: String): String {
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.ENCRYPT_MODE, key())
        val ct = c.doFinal(plain.toByteArray(Charsets.UTF_8))
        // The IV chosen by the cipher is prepended so decrypt can split it back off.
        return Base64.encodeToString(c.iv + ct, Base64.NO_WRAP)
    }

    private fun decrypt(b64: String): String? {
        return try {
            val all = Base64.decode(b64, Base64.NO_WRAP)
            // The first 12 bytes are taken as the IV written by encrypt; input shorter than that,
            // altered data or a missing key all end in null.
            val iv = all.copyOfRange(0, 12)
            val ct = all.copyOfRange(12, all.size)
            val c = Cipher.getInstance("AES/GCM/NoPadding")
            c.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(128, iv))
            String(c.doFinal(ct), Charsets.UTF_8)
        } catch (t: Throwable) {
            null
        }
    }

    fun putSecure(name: String, value: String) {
        // If encryption fails, nothing is stored and any earlier value stays as it was.
        try {
            Prefs.put("sec_$name", encrypt(value))
        } catch (t: Throwable) {
        }
    }

    fun getSecure(name: String): String? {
        val v = Prefs.get("sec_$name") ?: return null
        return decrypt(v)
    }
}
