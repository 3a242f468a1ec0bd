/*
 * Derives a device identifier by prefixing the Android ID, hashing it with SHA-256 and keeping the
 * first 32 lowercase hex characters.
 */
package com.fensanex.hassan.lastzonebd

import android.content.Context
import android.provider.Settings
import java.security.MessageDigest

/**
 * SSAID (Android ID) এর SHA-256 hash (প্রথম 32 hex অক্ষর)।
 */
object DeviceId {
    fun compute(ctx: Context): String = runCatching {
        val raw = Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
        // A missing or empty ID, the one listed value, or any thrown error all give "".
        if (raw.isEmpty() || raw == "9774d56d682e549c") return ""
        val salted = "AVXNID:$raw"   // domain separation
        MessageDigest.getInstance("SHA-256").digest(salted.toByteArray())
            .joinToString("") { "%02x".format(it) }.take(32)
    }.getOrDefault("")
}
