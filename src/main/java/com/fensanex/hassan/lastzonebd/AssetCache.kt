/*
 * Intercepts WebView requests for image and font URLs and answers them from disk, fetching misses.
 * handle filters a request and hashes the full URL into a key. It then streams the stored data
 * file or calls download, which writes a data file plus a metadata file holding content type and
 * fetch time. trim separately removes the oldest entries. init must run first, since everything
 * stays inert while dir is null.
 */
package com.fensanex.hassan.lastzonebd

import android.content.Context
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread

/**
 * App-side media cache. Serves cacheable image/font requests from a local disk cache and
 * downloads misses, so repeated loads come from disk.
 *
 *  - Only plausibly-cacheable asset URLs are touched (image/font by extension, GET, no Range).
 *  - Downloads forward only the user-agent, accept-language and referer headers (no cookies/auth).
 *  - On ANY failure we return null and the request passes through natively.
 *  - A cached file is served immediately and refreshed in the background once it's older
 *    than FRESH_MS.
 */
object AssetCache {

    /**
     * Stays null until init. Until then handle and trim return early, and download skips writing
     * to disk.
     */
    private var dir: File? = null
    private const val MAX_TOTAL = 160L * 1024 * 1024      // trim oldest to stay under this
    private const val MAX_FILE  = 4 * 1024 * 1024         // never cache a single file > 4MB
    private const val FRESH_MS  = 2L * 24 * 3600 * 1000   // 48h refresh window

    private val exts = listOf(".png",".jpg",".jpeg",".gif",".webp",".avif",".svg",".ico",".bmp",
                              ".woff",".woff2",".ttf",".otf")
    /**
     * Keys currently downloading. add fails for a key already present, so simultaneous misses or
     * refreshes of one URL start only one fetch.
     */
    private val busy = ConcurrentHashMap.newKeySet<String>()

    fun init(ctx: Context) { dir = File(ctx.cacheDir, "tbb_media").apply { mkdirs() } }

    /**
     * Hex SHA-1 cut to 24 characters (96 bits). It names both the .d data file and the .m metadata
     * file for a URL.
     */
    private fun key(s: String): String =
        MessageDigest.getInstance("SHA-1").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }.take(24)

    /**
     * Matches the URL path only, so a query string does not hide the extension; e.g.
     * /a/logo.PNG?v=2 has path /a/logo.PNG and matches after lowercasing.
     */
    private fun isCacheable(path: String): Boolean {
        val p = path.lowercase()
        return exts.any { p.endsWith(it) }
    }

    private fun resp(type: String, stream: java.io.InputStream) = WebResourceResponse(
        type, null, 200, "OK",
        mapOf("access-control-allow-origin" to "*", "cache-control" to "max-age=86400"), stream
    )

    /** Returns a cached/downloaded response, or null to let the request pass through natively. */
    fun handle(r: WebResourceRequest): WebResourceResponse? {
        try {
            val dir = dir ?: return null
            if (!"GET".equals(r.method, true)) return null
            val u = r.url; if (u.scheme != "http" && u.scheme != "https") return null
            // cacheable = image/font by extension
            val p = u.path ?: return null
            if (!isCacheable(p)) return null
            val hdrs = r.requestHeaders ?: emptyMap()
            if (hdrs.keys.any { it.equals("range", true) }) return null   // give it to native (streaming/seek)
            val url = u.toString(); val k = key(url)
            val data = File(dir, "$k.d"); val meta = File(dir, "$k.m")
            // ── HIT ──────────────────────────────────────────────────────────────
            if (data.exists() && meta.exists() && data.length() > 0) {
                val lines = meta.readText().split('\n')
                val type = lines.getOrNull(0)?.ifEmpty { null } ?: "image/png"
                val at = lines.getOrNull(1)?.toLongOrNull() ?: 0L
                // A stale entry is still served now, and the refresh thread replaces the files
                // for a later load. The refresh is skipped if the key is already busy.
                if (System.currentTimeMillis() - at > FRESH_MS) thread(isDaemon = true) { download(url, hdrs) } // SWR
                return resp(type, data.inputStream())
            }
            // ── MISS: fetch to cache, serve the bytes ─────────────────────────────
            val got = download(url, hdrs) ?: return null          // fail → native loads it this time
            return resp(got.first, ByteArrayInputStream(got.second))
        } catch (_: Throwable) {
            return null
        }
    }

    /** Download url to cache. Returns (type, bytes) or null. Single-flight per URL. */
    private fun download(url: String, hdrs: Map<String, String>): Pair<String, ByteArray>? {
        val k = key(url); if (!busy.add(k)) return null
        var c: HttpURLConnection? = null
        return try {
            c = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 8_000; readTimeout = 12_000
                for ((n, v) in hdrs) if (n.lowercase() in listOf("user-agent", "accept-language", "referer")) setRequestProperty(n, v)
                setRequestProperty("Accept", "image/avif,image/webp,image/*,*/*;q=0.8")
            }
            // Returning inside try still runs finally, so the connection is closed and the busy
            // key released on every exit.
            if (c.responseCode != 200) return null
            val type = (c.contentType?.substringBefore(';')?.trim()?.lowercase() ?: "")
            if (!(type.startsWith("image/") || type.startsWith("font/") || type.contains("font"))) return null
            val out = ByteArrayOutputStream()
            var n = 0; val buf = ByteArray(16384)
            c.inputStream.use { input ->
                while (true) {
                    val len = input.read(buf); if (len < 0) break
                    n += len
                    // The count is checked before writing, so at most MAX_FILE bytes are buffered
                    // and an oversized body is never stored.
                    if (n > MAX_FILE) return null             // too big to cache → leave it to native
                    out.write(buf, 0, len)
                }
            }
            val bytes = out.toByteArray(); if (bytes.isEmpty()) return null
            try {
                // Data is written before metadata, and handle needs both files to count a hit. Each
                // goes to a temporary file that then replaces the old one, so a stale entry being
                // served is never read half-rewritten. A failed write still returns the fetched bytes.
                dir?.let { d ->
                    fun put(name: String, b: ByteArray) = File(d, "$name.t").apply { writeBytes(b) }.renameTo(File(d, name))
                    put("$k.d", bytes); put("$k.m", "$type\n${System.currentTimeMillis()}".toByteArray())
                }
            } catch (_: Throwable) {}
            type to bytes
        } catch (_: Throwable) { null } finally { c?.disconnect(); busy.remove(k) }
    }

    /** Runs in the background: evicts oldest files until under MAX_TOTAL. */
    fun trim() {
        thread(isDaemon = true) {
            try {
                val d = dir ?: return@thread
                val files = d.listFiles { f -> f.name.endsWith(".d") }?.toMutableList() ?: return@thread
                var total = files.sumOf { it.length() }
                if (total <= MAX_TOTAL) return@thread
                // lastModified reflects the last write, so entries refreshed in the background
                // count as newer.
                files.sortBy { it.lastModified() }            // oldest first
                for (f in files) {
                    if (total <= MAX_TOTAL) break
                    // Length is read before delete, since a deleted file reports 0. The matching
                    // .m file goes with it.
                    total -= f.length(); f.delete(); File(f.path.removeSuffix(".d") + ".m").delete()
                }
            } catch (_: Throwable) {}
        }
    }
}
