/*
 * Decides whether to offer an app update by fetching a JSON descriptor over HTTP and comparing it
 * with the installed release. check settles UpdateState first, then fetchVps downloads and
 * validates the descriptor through httpGet. The result is compared by build number, or by dotted
 * version when no positive build is given. An update whose positive rev equals
 * UpdateState.applied() is suppressed.
 */
package com.fensanex.hassan.lastzonebd

import android.content.Context
import androidx.core.content.pm.PackageInfoCompat
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

object Updater {

    private fun parseVersion(v: String): List<Int> {
        // Characters other than digits and dots are stripped and empty segments dropped, so
        // "v1.2-beta" becomes [1, 2].
        val s = v.replace("[^0-9.]".toRegex(), "")
        return s.split('.').filter { it.isNotEmpty() }.map { it.toIntOrNull() ?: 0 }
    }

    fun isNewerVersion(remote: String, local: String): Boolean {
        val a = parseVersion(remote)
        val b = parseVersion(local)
        // Missing parts count as zero, so "1.2" equals "1.2.0" and yields false, while "1.10"
        // beats "1.9" because parts compare as integers.
        val n = maxOf(a.size, b.size)
        for (i in 0 until n) {
            val x = a.getOrElse(i) { 0 }
            val y = b.getOrElse(i) { 0 }
            if (x != y) return x > y
        }
        return false
    }

    @Throws(IOException::class)
    private fun httpGet(url: String, connectMs: Int, readMs: Int): Pair<Int, String> {
        val c = URL(url).openConnection() as HttpURLConnection
        try {
            c.connectTimeout = connectMs
            c.readTimeout = readMs
            c.requestMethod = "GET"
            val code = c.responseCode
            // A non-200 response returns an empty body without reading the stream; disconnect in
            // finally runs on every path.
            if (code != 200) return Pair(code, "")
            val s = c.inputStream.bufferedReader().use { it.readText() }
            return Pair(code, s)
        } finally {
            c.disconnect()
        }
    }

    /** Blocking. Call from background thread. null = nothing to do. */
    fun check(ctx: Context): UpdateInfo? {
        UpdateState.settle()
        val installed = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
        val vps = fetchVps()
        if (vps != null) {
            // A positive build is the only comparator on this branch; the version string is
            // ignored even when present.
            return if (vps.build > 0) {
                if (vps.build <= PackageInfoCompat.getLongVersionCode(installed)) null       // equal/lower → null
                else if (vps.rev > 0 && vps.rev == UpdateState.applied()) null
                else vps
            } else {
                // Without a positive build, the version string is compared with the installed one.
                if (!isNewerVersion(vps.version, installed.versionName ?: "")) null
                else if (vps.rev > 0 && vps.rev == UpdateState.applied()) null
                else vps
            }
        }
        return null
    }

    private fun fetchVps(): UpdateInfo? {
        // catch (Throwable) — not Exception — so any network/parse failure
        // is exactly "no data → null", nothing else.
        return try {
            // The query value changes once a minute, so a cached response is reused for at most
            // about a minute.
            val url = "https://updates.example/app-update.json?t=" +
                (System.currentTimeMillis() / 60000L)
            val (code, body) = httpGet(url, 6000, 8000)
            if (code != 200) return null
            val j = JSONObject(body)
            val apk = j.optString("apk").trim()
            val version = j.optString("version").trim()
            val build = j.optInt("build", 0)
            val enabled = j.optBoolean("enabled", true)
            // Disabled entries and apk links that are not https yield null.
            if (!enabled || !apk.startsWith("https://")) return null
            // Need a build number OR a version string. `build` is the
            // authoritative comparator; `version` is how the user SEES it.
            if (version.isEmpty() && build <= 0) return null
            UpdateInfo(
                build = build,
                version = version,
                apk = apk,
                force = j.optBoolean("force", false),
                notes = j.optString("notes").trim(),
                rev = j.optInt("rev", 0)
            )
        } catch (_: Throwable) {
            null
        }
    }
}
