/*
 * Builds one WebView inside a swipe-to-refresh layout and answers what the page asks of the native
 * side. Page messages arrive as JSON, through a web message listener or a fallback JavaScript
 * interface. They pass through handleMessage and dispatch, and replies go back through resolve,
 * which calls a page-side completion function by request id. The WebViewClient and WebChromeClient
 * subclasses feed load results into the error flag, the path used for back handling, and the
 * first-load and warm-up callbacks. A once-per-second tick retries failed loads and reports the
 * page colour. create must run before any other method, since nearly all of them use the lateinit
 * webView and swipe.
 */
package com.fensanex.hassan.lastzonebd

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.net.http.SslError
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.JavascriptInterface
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.PermissionRequest
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.FrameLayout

import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature

import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential

import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

/**
 * Hosts the site's WebView and its native side: swipe-to-refresh, downloads,
 * camera and file uploads, JS dialogs, web permission requests, an error
 * state that retries, and a JS→native bridge (web message listener, or a
 * legacy JavaScript interface as fallback).
 *
 * Links to messaging/social apps, intent:// links and non-http(s) schemes
 * open outside the WebView; Google sign-in links go to the native
 * Credential Manager login.
 */
class WebHost(
    val act: MainActivity,
    private val cb: Callbacks
) {
    /**
     * Events pushed to the host: onFirstLoad fires at most once per WebHost, onWarm(false) and
     * then onWarm(true) bracket the warm-up, onPageColor carries each tick's colour, and
     * onErrorChanged fires only when error actually flips.
     */
    interface Callbacks {
        fun onFirstLoad()
        fun onWarm(done: Boolean)
        fun onPageColor(color: Int)
        fun onErrorChanged(show: Boolean)
    }

    /**
     * Both are replaced on every create call, including the rebuild after a renderer crash, so
     * callers should read them fresh rather than keep references.
     */
    lateinit var webView: WebView; private set
    lateinit var swipe: SwipeRefreshLayout; private set
    /**
     * Main-thread handler for the tick loop, the warm-up timer and the delayed cache trim; destroy
     * clears every callback pending on it.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Parsed once from Cfg.siteUrl; its host decides which origins count as the site for the
     * bridge, permissions, geolocation and script injection.
     */
    private val siteUri: Uri = Uri.parse(Cfg.siteUrl)

    /**
     * The setter ignores repeated writes, so onErrorChanged fires only on a real change. Each
     * change restarts the retry counter, so the first reload comes four ticks after the error
     * appears.
     */
    var error = false
        private set(v) {
            if (field == v) return
            field = v
            retryTick = 0
            cb.onErrorChanged(v)
        }
    /**
     * Guards onFirstLoad so it fires once; rebuild sets it true first so a recreated WebView does
     * not report it again.
     */
    private var firstLoadReported = false
    /**
     * Counts ticks spent in error; tick reloads on every fourth one, about every four seconds
     * while error stays true.
     */
    private var retryTick = 0

    /**
     * The page's pending file-chooser callback; each path answers it once and then clears it.
     */
    private var fileCb: ValueCallback<Array<Uri>>? = null
    /**
     * Non-null while a fullscreen custom view is shown; customCb is its matching callback.
     */
    private var customView: View? = null
    private var customCb: WebChromeClient.CustomViewCallback? = null
    /**
     * True when document-start injection succeeded; when false, Client injects the same two
     * scripts by hand on site pages at page start and finish.
     */
    private var docScriptOk = false

    // ---- native google-login plumbing
    inner class GoogleLogin {
        private val tag = ""
        /**
         * Set only when the server config has enabled=true and a non-empty client_id; once set,
         * every login link goes straight to the Credential Manager.
         */
        private var clientId: String? = null
        // don't retry a disabled/broken config every tap
        private var asked = false
        /**
         * Blocks a second credential request while one is in flight; nativeLogin resets it in its
         * finally block.
         */
        private var busy = false
        private var waitingUri: Uri? = null   // google intent arrived before config
        /**
         * handle compares it with the full URL string and clears it on a match, so exactly one
         * load of that link passes into the WebView.
         */
        private var bypassOnce: String? = null // url to let through the fallback

        /**
         * Matches any accounts.google.com link, plus the site's own /auth/redirect path. The host
         * check is case-insensitive and the path must match exactly, so /auth/redirect?x=1 matches
         * but /auth/redirect/ does not.
         */
        fun isLoginUri(uri: Uri): Boolean {
            val h = uri.host?.lowercase() ?: ""
            if (h == "accounts.google.com") return true
            return h == (siteUri.host ?: "").lowercase() && uri.path == "/auth/redirect"
        }

        /** @return true when native login was/will be started. */
        fun handle(uri: Uri): Boolean {
            // A link that onConfig reloaded itself is let through once; otherwise a failed config
            // fetch would capture the same link again and fetch again.
            if (bypassOnce == uri.toString()) { bypassOnce = null; return false }
            // With a known client id the tap starts native login at once and the WebView does not
            // navigate.
            clientId?.let { nativeLogin(it); return true }
            // After a config answer without a usable client id, the link loads in the WebView as
            // usual.
            if (asked) return false            // disabled/broken: fall back
            // First tap before any config answer: remember the link and fetch; onConfig then
            // either starts native login or reloads this link.
            waitingUri = uri; fetchConfig(); return true
        }

        /** Fetches the native-login config ahead of the first Google-login tap. */
        fun prefetchConfig() {
            // Called on the first page finish; skipped once a config answer has arrived.
            if (!asked) fetchConfig()
        }

        private fun fetchConfig() {
            // The fetch runs inside the page with same-origin credentials, so site cookies apply.
            // The JSON, or null on any failure, comes back as a '__gcfg' message to dispatch and
            // then onConfig. Nothing happens if the page-side bridge object is missing.
            webView.evaluateJavascript(
                """(function(){var H=window.flutter_inappwebview;if(!H)return;
                fetch('/auth/google/native/config',{credentials:'same-origin',headers:{'Accept':'application/json'}})
                .then(function(r){return r.json();})
                .then(function(j){H.callHandler('__gcfg',j);})
                .catch(function(){H.callHandler('__gcfg',null);});})();""".trimIndent(), null
            )
        }

        fun onConfig(o: JSONObject?) {
            val cid = o?.optString("client_id") ?: ""
            // Both conditions are needed, so for example {enabled:false, client_id:"abc"} leaves
            // clientId null.
            if (o != null && o.optBoolean("enabled", false) && cid.isNotEmpty()) clientId = cid
            // A null object (the page fetch failed) leaves asked false so a later tap fetches
            // again; any JSON answer, even one that disables login, sets it.
            if (o != null) asked = true
            val w = waitingUri ?: return
            waitingUri = null
            val id = clientId
            // Without a client id the waiting link is reloaded in the WebView and marked in
            // bypassOnce, so handle lets it through instead of capturing it again.
            if (id != null) nativeLogin(id) else { bypassOnce = w.toString(); webView.loadUrl(w.toString()) }
        }

        /**
         * Runs on the activity's coroutine scope. Only a Google ID token credential with a
         * non-empty token is posted to the site; every other outcome, including cancellation,
         * shows the same failure toast.
         */
        private fun nativeLogin(clientId: String) {
            if (busy) return; busy = true
            act.scope.launch {
                try {
                    val cm = CredentialManager.create(act)
                    val req = GetCredentialRequest.Builder()
                        .addCredentialOption(
                            GetSignInWithGoogleOption.Builder(clientId).build()
                        ).build()
                    // Suspends while the system account picker is shown.
                    val res = cm.getCredential(act, req)
                    val c = res.credential
                    if (c is CustomCredential &&
                        c.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
                    ) {
                        // createFrom reads the ID token out of the credential's data bundle.
                        val token = GoogleIdTokenCredential.createFrom(c.data).idToken
                        if (token.isNotEmpty()) postToken(token)
                        else act.toast("Google লগইন ব্যর্থ হয়েছে। আবার চেষ্টা করুন।")
                    } else act.toast("Google লগইন ব্যর্থ হয়েছে। আবার চেষ্টা করুন।")
                } catch (e: GetCredentialCancellationException) {
                    act.toast("Google লগইন ব্যর্থ হয়েছে। আবার চেষ্টা করুন।")
                } catch (e: GetCredentialException) {
                    act.toast("Google লগইন ব্যর্থ হয়েছে। আবার চেষ্টা করুন।")
                } catch (e: Throwable) {
                    act.toast("Google লগইন ব্যর্থ হয়েছে। আবার চেষ্টা করুন।")
                } finally { busy = false }
            }
        }

        /**
         * The token goes in as a JSON-quoted string literal, so quote characters in it cannot
         * break the script. The server's JSON, an empty object for a non-JSON body, or a
         * network-error object comes back as a '__gres' message to onResult.
         */
        private fun postToken(token: String) {
            webView.evaluateJavascript(
                """(function(t){var H=window.flutter_inappwebview;
                fetch('/auth/google/native',{method:'POST',credentials:'same-origin',
                headers:{'Content-Type':'application/json','Accept':'application/json','X-Requested-With':'XMLHttpRequest'},
                body:JSON.stringify({id_token:t})})
                .then(function(r){return r.json().catch(function(){return {};});})
                .then(function(j){H.callHandler('__gres',j);})
                .catch(function(){H.callHandler('__gres',{ok:false,message:'Network error'});});
                })(${JSONObject.quote(token)});""".trimIndent(), null
            )
        }

        fun onResult(o: JSONObject?) {
            if (o?.optBoolean("ok", false) == true) {
                val redirect = o.optString("redirect").ifEmpty { "/home" }
                val abs = try { URI(Cfg.siteUrl).resolve(redirect).toString() }
                          catch (e: Throwable) { Cfg.siteUrl }
                webView.loadUrl(abs)
            } else {
                val m = o?.optString("message")?.trim() ?: ""
                // A server message is shown only if it is non-empty, at most 90 characters and
                // free of these words in any case. For example, "Invalid token" contains token, so
                // the generic toast is shown instead.
                val tech = Regex("(?i)exception|sql|stack|trace|token|client|http|\\.php|error code|undefined|null")
                act.toast(if (m.isNotEmpty() && m.length <= 90 && !tech.containsMatchIn(m)) m
                          else "Google লগইন করা যায়নি। আবার চেষ্টা করুন।")
            }
        }
    }
    /**
     * A single instance shared by decide, dispatch and onPageFinished, so its config and busy
     * state last across taps.
     */
    val google = GoogleLogin()

    // ---- navigation policy
    private val externalHosts = setOf(
        "", "telegram.me", "", "api.whatsapp.com",
        "chat.whatsapp.com", "facebook.com", "", "m.facebook.com", "", "", "",
        "messenger.com", "youtube.com", "", "m.youtube.com", "", "instagram.com",
        "www.instagram.com", "play.google.com", "tiktok.com", ""
    )

    /**
     * Builds a fresh WebView and SwipeRefreshLayout, adds them to parent and loads the site.
     * rebuild also calls it, so it can run once per renderer loss as well.
     */
    fun create(parent: ViewGroup) {
        webView = WebView(act)
        // Transparent so the parent's background shows until the page paints.
        webView.setBackgroundColor(Color.TRANSPARENT)
        webView.overScrollMode = View.OVER_SCROLL_NEVER
        webView.isVerticalScrollBarEnabled = false
        webView.isHorizontalScrollBarEnabled = false

        val s: WebSettings = webView.settings
        s.javaScriptEnabled = true
        s.javaScriptCanOpenWindowsAutomatically = true
        // With multiple windows off, links that target a new window load in this same WebView.
        s.setSupportMultipleWindows(false)
        s.domStorageEnabled = true
        s.cacheMode = WebSettings.LOAD_DEFAULT
        s.allowFileAccess = false
        s.allowContentAccess = true
        s.setGeolocationEnabled(true)
        s.mediaPlaybackRequiresUserGesture = false
        s.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        s.useWideViewPort = true
        s.loadWithOverviewMode = true
        s.setSupportZoom(false)
        s.builtInZoomControls = false
        s.displayZoomControls = false
        // Fixes text scaling at 100% so the system font size does not change the site's layout.
        s.textZoom = 100
        s.safeBrowsingEnabled = false
        val nid = act.deviceId
        // Appends Cfg.uaToken, plus the device id when there is one, to the stock user agent, so
        // every request from this WebView carries them.
        s.userAgentString = s.userAgentString + " " + Cfg.uaToken + (if (nid.isEmpty()) "" else "" + nid)

        val cm = CookieManager.getInstance()
        cm.setAcceptCookie(true)
        // Third-party cookies are accepted for this WebView only.
        cm.setAcceptThirdPartyCookies(webView, true)

        // Every download is handed to an outside app through openExternal instead of being saved
        // by the WebView.
        webView.setDownloadListener { url, _, _, _, _ -> openExternal(Uri.parse(url)) }
        webView.webViewClient = client
        webView.webChromeClient = chrome
        // The bridge and the document-start scripts are installed before the first loadUrl, so the
        // first page already sees them.
        installBridge(webView)

        swipe = SwipeRefreshLayout(act).apply {
            setColorSchemeColors(Cfg.DARK_TEXT)
            setProgressBackgroundColorSchemeColor(Cfg.BLUE)
            // Pull-to-refresh reloads the page; the page can switch the gesture off or on with the
            // 'ptr' message.
            setOnRefreshListener { webView.reload() }
            addView(webView, ViewGroup.LayoutParams(-1, -1))
        }
        parent.addView(swipe, FrameLayout.LayoutParams(-1, -1))

        webView.loadUrl(Cfg.siteUrl)
        // Starts the one-second tick unless it is already running.
        startTicking()
        // trim the asset cache once things settle
        main.postDelayed({ AssetCache.trim() }, 40_000)
    }

    /**
     * Stops the tick and drops every pending handler callback, including the warm-up timer and the
     * cache trim, then detaches and destroys the WebView. Errors are swallowed so a failure here
     * does not propagate.
     */
    fun destroy() {
        stopTicking()
        main.removeCallbacksAndMessages(null)
        try { webView.stopLoading(); (swipe.parent as? ViewGroup)?.removeView(swipe); webView.destroy() } catch (_: Throwable) {}
    }

    /**
     * Stops ticks and loading and hides the view without destroying the WebView.
     */
    fun halt() { stopTicking(); try { webView.stopLoading(); swipe.visibility = View.GONE } catch (_: Throwable) {} }
    /**
     * Flushing cookies on pause writes the session to storage before the process can be killed.
     */
    fun onPause() { try { webView.onPause(); CookieManager.getInstance().flush() } catch (_: Throwable) {} }
    fun onResume() { try { webView.onResume() } catch (_: Throwable) {} }

    private fun siteRules(): Set<String> {
        val host = siteUri.host ?: return emptySet()
        return setOf("${siteUri.scheme ?: "https"}://$host", "${siteUri.scheme ?: "https"}://*.$host")
    }

    /**
     * True for the site host or any subdomain, compared case-insensitively; a null, unparsable or
     * hostless URL gives false. The suffix check includes the dot, so notexample.org does not
     * match example.org.
     */
    private fun isSiteUrl(u: String?): Boolean {
        val h = try { Uri.parse(u ?: "").host?.lowercase() } catch (e: Throwable) { null } ?: return false
        val sh = siteUri.host ?: return false
        return h.equals(sh, true) || h.endsWith(".$sh", true)
    }

    // ---- bridge install
    private fun installBridge(wv: WebView) {
        // Set once the web message listener is registered; only then is the legacy interface left
        // out.
        var persistent = false
        try {
            if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
                // The listener only accepts siteRules origins; each message's data string goes to
                // handleMessage.
                WebViewCompat.addWebMessageListener(wv, "TbbNative", siteRules()) { _, message, _, _, _ ->
                    message.data?.let { handleMessage(it) }
                }
                persistent = true
            }
        } catch (_: Throwable) {}
        // Without the listener, pages reach native code through LegacyBridge, which checks the
        // current URL itself.
        if (!persistent) wv.addJavascriptInterface(LegacyBridge(), "")   // last resort

        try {
            if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
                // The start and ready scripts are joined into one document-start script here;
                // without this feature Client runs them separately at page start and page finish.
                WebViewCompat.addDocumentStartJavaScript(
                    wv, Scripts.startScript() + ";\n" + Scripts.readyScript(), siteRules()
                )
                docScriptOk = true
            }
        } catch (e: Throwable) { docScriptOk = false }
    }

    // JS→native fallback bridge, only for pages of the site; replies go back through resolve()
    private inner class LegacyBridge { @JavascriptInterface fun call(m: String) { main.post { if (isSiteUrl(webView.url)) handleMessage(m) } } }

    /**
     * Expects {name, args, id}. args may be a JSON array or a string holding one and defaults to
     * []. id defaults to 0, which means no reply. Malformed messages are dropped without any
     * reply.
     */
    private fun handleMessage(raw: String) {
        try {
            val o = JSONObject(raw)
            dispatch(o.getString("name"), JSONArray(o.optString("args", "[]")), o.optInt("id", 0))
        } catch (e: Throwable) {}
    }

    /**
     * Ids of zero or below get no reply. json is put into the script as it is, so callers pass
     * valid JSON such as true, false or Creds.toJson output.
     */
    private fun resolve(id: Int, json: String) {
        if (id <= 0) return
        webView.evaluateJavascript("window.flutter_inappwebview&&window.flutter_inappwebview._done($id,true,$json)", null)
    }

    /**
     * Routes each page message by name. Every branch except '__gcfg' and '__gres' answers through
     * resolve, and unknown names get false. 'askFiles' answers only once the permission callback
     * runs.
     */
    private fun dispatch(name: String, a: JSONArray, id: Int) {
        when (name) {
            "__gcfg" -> google.onConfig(a.optJSONObject(0))
            "__gres" -> google.onResult(a.optJSONObject(0))
            "osLogin" -> {
                // A missing first arg or a JSON null becomes an empty string before
                // PushBridge.login; the page gets true even if login throws.
                try { PushBridge.login(act, if (a.length() > 0) a.opt(0).toString().let{ if (it=="null") "" else it } else "", webView) } catch (e: Throwable) {}
                resolve(id, "true")
            }
            "askFiles" -> { act.askFilePermission { resolve(id, "true") } }
            "ptr" -> { swipe.isEnabled = a.optBoolean(0, false); resolve(id, "true") }
            "copy" -> {
                // Copies the first arg as plain text, or empty text when it is missing, and
                // replies true either way.
                try { (act.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
                      .setPrimaryClip(ClipData.newPlainText("text", a.opt(0)?.toString() ?: "")) } catch (e: Throwable) {}
                resolve(id, "true")
            }
            "share" -> {
                try {
                    val o = a.optJSONObject(0) ?: JSONObject()
                    val text = listOf(o.optString("text"), o.optString("url")).filter{ it.isNotEmpty() }.joinToString("\n")
                    val si = Intent(Intent.ACTION_SEND).setType("text/plain")
                        .putExtra(Intent.EXTRA_TEXT, text.ifEmpty{ "LastZoneBD"})
                    o.optString("title").takeIf{ it.isNotEmpty() }?.let { si.putExtra(Intent.EXTRA_SUBJECT, it) }
                    act.startActivity(Intent.createChooser(si, null))
                } catch (e: Throwable) {}
                resolve(id, "true")
            }
            "touch" -> { touching = a.optBoolean(0, false); touchAt = SystemClock.uptimeMillis(); resolve(id, "true") }
            "credStage" -> {
                // Stages the username and password only when both are non-empty. The pair waits in
                // pending until the next page finish decides whether to offer saving.
                val o = a.optJSONObject(0); val u = o?.optString("u") ?: ""; val p = o?.optString("p") ?: ""
                if (u.isNotEmpty() && p.isNotEmpty()) pending = Creds.Item(u, p)
                resolve(id, "true")
            }
            "getCreds" -> resolve(id, Creds.toJson(Creds.load()))
            "fcmOk" -> { PushBridge.markSent(a.opt(0)?.toString() ?: ""); resolve(id, "true") }
            "warm" -> { warmFinish(); resolve(id, "true") }
            else -> resolve(id, "false")
        }
    }

    // touch state reported by the page; ticks pause while it is touched
    private var touching = false
    /**
     * Uptime of the last touch message; tick is skipped for 1.6 s after it.
     */
    private var touchAt = 0L

    // ---- client
    private inner class Client : WebViewClient() {
        /**
         * Returning true stops the WebView from loading the link; decide returns true for links it
         * sent elsewhere.
         */
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
            decide(request.url)

        /**
         * A null result lets the WebView fetch normally; a response from AssetCache is served
         * instead.
         */
        override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? =
            AssetCache.handle(request)

        override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
            // Reset for each load so onPageFinished can tell whether this load failed.
            loadHadError = false
            if (!docScriptOk && isSiteUrl(url)) view.evaluateJavascript(Scripts.startScript(), null)
        }

        override fun doUpdateVisitedHistory(view: WebView, url: String?, isReload: Boolean) {
            // Keeps path current on history updates as well as full loads; isRootPage and
            // handlePending read it.
            url?.let { path = Uri.parse(it).path ?: "/" }
        }

        override fun onPageFinished(view: WebView, url: String?) {
            swipe.isRefreshing = false
            url?.let { path = Uri.parse(it).path ?: "/" }
            if (!docScriptOk && isSiteUrl(url)) view.evaluateJavascript(Scripts.readyScript(), null)
            // Clears the error only after a load that finished without a main-frame error, so a
            // failed page's finish does not hide the error state.
            if (!loadHadError && error) error = false
            // First page to finish: report it, start the warm-up and prefetch the login config.
            if (!firstLoadReported) {
                firstLoadReported = true
                cb.onFirstLoad()
                startWarm()
                google.prefetchConfig()   // warm the native-login config for the next tap
            }
            // An immediate tick so the page colour updates without waiting up to a second.
            tick()
            // Staged credentials are judged against the path of the page that just finished.
            handlePending()
        }

        override fun onReceivedError(view: WebView, request: WebResourceRequest, err: WebResourceError) {
            swipe.isRefreshing = false
            if (request.isForMainFrame) {
                val desc = err.description?.toString() ?: ""
                // Aborted main-frame loads, such as a navigation replaced by another, do not set
                // the error state.
                if ("ERR_ABORTED" in desc) return
                loadHadError = true
                error = true
                // A failure before any page finished still ends the first-load and warm-up states.
                // It sets warmEnded directly instead of calling warmFinish, so the warm-up pref is
                // not stored and a later launch runs the warm-up again.
                if (!firstLoadReported) { firstLoadReported = true; cb.onFirstLoad(); warmEnded = true; cb.onWarm(true) }
            }
        }

        override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, resp: WebResourceResponse) {
            // Only main-frame GET responses of 500 or above count; 4xx pages and POST results stay
            // on screen.
            if (request.isForMainFrame && request.method == "GET" && resp.statusCode >= 500) {
                swipe.isRefreshing = false
                loadHadError = true
                error = true
                if (!firstLoadReported) { firstLoadReported = true; cb.onFirstLoad(); warmEnded = true; cb.onWarm(true) }
            }
        }

        override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, sslErr: SslError) {
            // Every certificate error cancels the load and shows the error state; tick then keeps
            // reloading every four ticks.
            handler.cancel()
            swipe.isRefreshing = false
            loadHadError = true
            error = true
        }

        override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
            // Returning true keeps the app alive after the renderer dies; the rebuild is posted so
            // it runs after this callback returns.
            main.post { rebuild() }
            return true
        }
    }
    private val client = Client()
    private var loadHadError = false
    private var path = "/"

    /**
     * Replaces the dead WebView with a new one in the same parent and loads Cfg.siteUrl, so the
     * page that was open is not restored. If swipe had no parent, nothing is recreated.
     */
    private fun rebuild() {
        try {
            stopTicking()
            val p = swipe.parent as? ViewGroup
            p?.removeView(swipe); webView.destroy()
            firstLoadReported = true // already inside app
            create(p ?: return)
        } catch (e: Throwable) {}
    }

    private inner class Chrome : WebChromeClient() {
        override fun onShowFileChooser(
            webView: WebView, filePathCallback: ValueCallback<Array<Uri>>,
            params: WebChromeClient.FileChooserParams
        ): Boolean {
            // Any older chooser callback is answered with null first so that page request is not
            // left waiting.
            fileCb?.onReceiveValue(null); fileCb = filePathCallback
            openChooser(params)
            return true
        }

        override fun onPermissionRequest(request: PermissionRequest) {
            // Permission decisions are made on the UI thread, where runtime permission requests
            // and dialogs start.
            act.runOnUiThread { this@WebHost.handleWebPermission(request) }
        }

        override fun onGeolocationPermissionsShowPrompt(
            origin: String, callback: GeolocationPermissions.Callback
        ) {
            // Only site origins may ask. Location is granted, and the grant retained, if either
            // fine or coarse permission is given.
            if (!isSiteUrl(origin)) { callback.invoke(origin, false, false); return }
            act.requestPerms(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION)) { r ->
                val g = r.values.any { it }
                callback.invoke(origin, g, g)
            }
        }

        /**
         * Each dialog completes its JsResult, including when cancelled with back, because the
         * page's script waits until it does.
         */
        override fun onJsAlert(view: WebView, url: String?, message: String?, result: JsResult): Boolean {
            AlertDialog.Builder(act).setTitle("LastZoneBD").setMessage(message ?: "")
                .setPositiveButton("ঠিক আছে") { _, _ -> result.confirm() }
                .setOnCancelListener { result.confirm() }.show()
            return true
        }

        /**
         * Cancelling or dismissing makes the page's confirm() return false.
         */
        override fun onJsConfirm(view: WebView, url: String?, message: String?, result: JsResult): Boolean {
            AlertDialog.Builder(act).setTitle("LastZoneBD").setMessage(message ?: "")
                .setPositiveButton("ঠিক আছে") { _, _ -> result.confirm() }
                .setNegativeButton("") { _, _ -> result.cancel() }
                .setOnCancelListener { result.cancel() }.show()
            return true
        }

        /**
         * Confirm hands the edited text to prompt(); cancel or dismiss makes it return null.
         */
        override fun onJsPrompt(view: WebView, url: String?, message: String?, defaultValue: String?, result: JsPromptResult): Boolean {
            val et = EditText(act).apply { setText(defaultValue ?: "") }
            AlertDialog.Builder(act).setTitle("LastZoneBD").setMessage(message ?: "").setView(et)
                .setPositiveButton("ঠিক আছে") { _, _ -> result.confirm(et.text.toString()) }
                .setNegativeButton("") { _, _ -> result.cancel() }
                .setOnCancelListener { result.cancel() }.show()
            return true
        }

        override fun onShowCustomView(view: View, callback: WebChromeClient.CustomViewCallback) {
            // Only one fullscreen view at a time; a second request is refused at once.
            if (customView != null) { callback.onCustomViewHidden(); return }
            customView = view; customCb = callback; act.showFullscreen(view)
        }

        override fun onHideCustomView() {
            val v = customView ?: return
            act.hideFullscreen(v); customView = null; customCb?.onCustomViewHidden(); customCb = null
        }
    }
    private val chrome = Chrome()

    /**
     * Returns true only when a fullscreen view was open and has now been closed.
     */
    fun exitFullscreen(): Boolean {
        if (customView == null) return false
        chrome.onHideCustomView(); return true
    }

    // ---- runtime permissions
    private fun handleWebPermission(req: PermissionRequest) {
        // Requests from other origins are denied. Camera and microphone map to runtime
        // permissions; any other resource is granted as requested without a runtime check.
        if (!isSiteUrl(req.origin?.toString())) { req.deny(); return }
        val need = mutableListOf<String>()
        req.resources.forEach { r ->
            if (r == PermissionRequest.RESOURCE_VIDEO_CAPTURE) need.add(Manifest.permission.CAMERA)
            if (r == PermissionRequest.RESOURCE_AUDIO_CAPTURE) need.add(Manifest.permission.RECORD_AUDIO)
        }
        // If nothing needs a runtime permission, the whole request is granted at once.
        if (need.isEmpty()) { req.grant(req.resources); return }
        act.requestPerms(need.toTypedArray()) { res ->
            val ok = res.values.all { it }
            // Every requested permission must be granted; a single refusal denies the whole web
            // request.
            if (ok) req.grant(req.resources) else req.deny()
        }
    }

    private fun openChooser(params: WebChromeClient.FileChooserParams) {
        val accepts = params.acceptTypes
        // An empty accept list, a blank entry or any image type counts as wanting images; for
        // example, accept ["application/pdf"] never offers the camera.
        val wantsImage = accepts.isEmpty() || accepts.any { it.isNullOrBlank() || it.startsWith("image") }
        if (params.isCaptureEnabled && wantsImage) {
            // If the camera is refused, the normal picker opens instead of the upload failing.
            act.requestPerms(arrayOf(Manifest.permission.CAMERA)) { r ->
                if (r.values.all { it }) launchCamera() else launchPicker(params)
            }
        } else launchPicker(params)
    }

    private fun launchPicker(params: WebChromeClient.FileChooserParams) {
        // If createIntent throws, a generic picker for any openable file is used.
        val intent = try { params.createIntent() } catch (e: Throwable) {
            Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
        }
        // parseResult turns the picker result into the URI array the page expects, or null when
        // cancelled.
        act.launchForResult(intent) { res ->
            fileCb?.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(res.resultCode, res.data))
            fileCb = null
        }
    }

    private fun launchCamera() {
        // Any failure answers the page with null, so its file input is released.
        try {
            // The photo file lives in the app cache and is shared with the camera app through the
            // app's FileProvider authority.
            val dir = File(act.cacheDir, "").apply { mkdirs() }
            val file = File(dir, "IMG_${System.currentTimeMillis()}.jpg")
            val uri = FileProvider.getUriForFile(act, "${act.packageName}.fileprovider", file)
            // The read and write grants let the camera app write into the provider URI; the URI
            // goes to the page only on RESULT_OK.
            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            act.launchForResult(intent) { res ->
                fileCb?.onReceiveValue(if (res.resultCode == Activity.RESULT_OK) arrayOf(uri) else null)
                fileCb = null
            }
        } catch (e: Throwable) { fileCb?.onReceiveValue(null); fileCb = null }
    }

    // ---- navigation policy
    private fun decide(uri: Uri): Boolean {
        // Non-web schemes: about, data, blob, javascript and file stay in the WebView, intent
        // links go through parseIntent, and all others open outside. Web links go to native login
        // or an outside app first, and otherwise load here.
        val scheme = (uri.scheme ?: "").lowercase()
        if (scheme != "http" && scheme != "https") {
            if (scheme in listOf("about","data","blob","javascript","file")) return false
            // An intent link that parses to nothing is still consumed, so the WebView never tries
            // to load it.
            if (scheme == "intent") { parseIntent(uri.toString())?.let{ openExternal(it) }; return true }
            openExternal(uri); return true
        }
        // Google sign-in links go to the native login flow
        if (google.isLoginUri(uri) && google.handle(uri)) return true
        val host = (uri.host ?: "").lowercase()
        // Matched on the exact host, so a subdomain that is not in the set loads inside the
        // WebView.
        if (host in externalHosts) { openExternal(uri); return true }
        return false
    }

    /**
     * NEW_TASK starts the target app in its own task; if no app can handle the link, a toast is
     * shown.
     */
    fun openExternal(uri: Uri) {
        try {
            act.startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: Throwable) { act.toast("অ্যাপটি খোলা যায়নি") }
    }

    private fun parseIntent(raw: String): Uri? {
        try {
            val idx = raw.indexOf("#Intent;")
            val base = if (idx < 0) raw else raw.substring(0, idx)
            // 8 is the length of "#Intent;".
            val frag = if (idx < 0) "" else raw.substring(idx + 8)
            var scheme: String? = null; var fallback: String? = null
            frag.split(';').forEach { kv ->
                when {
                    // 7 is the length of "scheme=".
                    kv.startsWith("scheme=") -> scheme = kv.substring(7)
                    // 23 is the length of "S.browser_fallback_url=".
                    kv.startsWith("S.browser_fallback_url=") -> fallback = Uri.decode(kv.substring(23))
                }
            }
            scheme?.let { return Uri.parse(base.replaceFirst("intent://", "$it://")) }
            fallback?.let { return Uri.parse(it) }
        } catch (e: Throwable) {}
        return null
    }

    // ---- back
    fun isRootPage(): Boolean = path == "/" || path == "/home" || path.startsWith("/apd-example-user-login")
    /**
     * On root pages (/, /home and the login path prefix) it never steps back through WebView
     * history and returns false; it returns true only when it went back.
     */
    fun goBackIfPossible(): Boolean {
        if (!isRootPage() && webView.canGoBack()) { webView.goBack(); return true }
        return false
    }

    // ---- 1 Hz tick: error retry + page color
    private var ticking = false
    /**
     * Reschedules itself only while ticking is true, so stopTicking ends the loop even if a run is
     * in progress.
     */
    private val tickRun = object : Runnable { override fun run() { tick(); if (ticking) main.postDelayed(this, 1000) } }
    /**
     * The flag stops a second loop from starting when create runs again.
     */
    private fun startTicking() { if (!ticking) { ticking = true; main.postDelayed(tickRun, 1000) } }
    private fun stopTicking() { ticking = false; main.removeCallbacks(tickRun) }

    /**
     * Does nothing while the page is touched or within 1.6 s of the last touch message. In error
     * state it only counts, reloading on ticks 4, 8, 12 and so on. Otherwise it runs Scripts.color
     * and turns the result into the page colour.
     */
    private fun tick() {
        if (!::webView.isInitialized) return
        if (touching) return
        if (SystemClock.uptimeMillis() - touchAt < 1600) return
        if (error) { retryTick++; if (retryTick % 4 == 0) webView.reload(); return }
        webView.evaluateJavascript(Scripts.color) { res ->
            try {
                // evaluateJavascript returns JSON, so a string result arrives in quotes; for
                // example, "12.5,30,300" becomes 12, 30, 255 after truncation and clamping.
                val parts = (res ?: "").trim('"').split(',')
                if (parts.size == 3) {
                    val r = parts[0].toDouble().toInt().coerceIn(0,255)
                    val g = parts[1].toDouble().toInt().coerceIn(0,255)
                    val b = parts[2].toDouble().toInt().coerceIn(0,255)
                    cb.onPageColor(Color.rgb(r,g,b))
                }
            } catch (e: Throwable) {}
        }
    }

    // ---- probe the site for up to 5 s, reload once it answers
    suspend fun retryCheck(): Boolean {
        // Sends HEAD requests until one returns any HTTP status or 5 s pass, with 0.5 s pauses
        // between tries. Any status, even an error code, counts as reachable and triggers a
        // reload.
        val end = SystemClock.uptimeMillis() + 5000
        var ok = false
        while (SystemClock.uptimeMillis() < end) {
            // Each try's timeout is the time left, capped at 2.5 s and at least 0.5 s; for
            // example, 4,200 ms left gives 2,500 ms and 300 ms left gives 500 ms.
            val t = minOf(end - SystemClock.uptimeMillis(), 2500L).toInt().coerceAtLeast(500)
            ok = withContext(Dispatchers.IO) {
                try {
                    val c = URL(Cfg.siteUrl).openConnection() as HttpURLConnection
                    try {
                        c.requestMethod = "HEAD"; c.connectTimeout = t; c.readTimeout = t
                        // Reading responseCode sends the request; redirects are not followed, so a
                        // 3xx also counts as an answer.
                        c.instanceFollowRedirects = false; c.responseCode; true
                    } finally { c.disconnect() }
                } catch (e: Throwable) { false }
            }
            if (ok) break
            delay(500)
        }
        // Only loadHadError is cleared here; error itself clears on the next page that finishes
        // without an error.
        if (ok) { loadHadError = false; webView.reload() }
        return ok
    }

    // ---- one-time warm-up per site
    private var warmEnded = false
    private var warmTimer: Runnable? = null
    /**
     * The pref key includes the host, so the warm-up runs once per site host across launches.
     */
    private val warmKey get() = "warm1_${siteUri.host ?: "site"}"

    /**
     * Skipped if already done for this host. Otherwise the page runs Scripts.warm, and warmFinish
     * comes from its 'warm' message or from the 18 s timer, whichever is first.
     */
    private fun startWarm() {
        try {
            if (Prefs.get(warmKey) == "1") { cb.onWarm(true); return }
            cb.onWarm(false)
            warmTimer = Runnable { warmFinish() }
            main.postDelayed(warmTimer!!, 18_000)
            webView.evaluateJavascript(Scripts.warm, null)
        } catch (e: Throwable) { warmFinish() }
    }

    private fun warmFinish() {
        // warmEnded turns whichever trigger comes second into a no-op.
        if (warmEnded) return
        warmEnded = true
        warmTimer?.let { main.removeCallbacks(it) }
        Prefs.put(warmKey, "1")
        cb.onWarm(true)
    }

    // ---- pending credential -> consent-gated save
    private var pending: Creds.Item? = null

    /**
     * Consumes the staged credential on every page finish; it is offered only when the new page is
     * /home or under /admin.
     */
    private fun handlePending() {
        val p = pending ?: return
        pending = null
        if (path == "/home" || path.startsWith("/admin")) offerSave(p)
        // other paths: drop it
    }

    /**
     * Skips the dialog when the username already has this same password. A changed password offers
     * an update in place, a new username goes to the front of the list, and nothing is saved
     * unless the user confirms.
     */
    private fun offerSave(c: Creds.Item) {
        val list = Creds.load().toMutableList()
        val existing = list.indexOfFirst { it.u == c.u }
        if (existing >= 0 && list[existing].p == c.p) return
        val isUpdate = existing >= 0
        AlertDialog.Builder(act)
            .setTitle(if (isUpdate) "পাসওয়ার্ড আপডেট করবেন?" else "পাসওয়ার্ড সেভ করবেন?")
            .setMessage("${c.u}\n\nপরেরবার লগইনের সময় এক ট্যাপে পূরণ হয়ে যাবে।")
            .setPositiveButton(if (isUpdate) "" else "সেভ করুন") { _, _ ->
                if (existing >= 0) list[existing] = c else list.add(0, c)
                // Saves the whole list as it was loaded before the dialog opened, with this one
                // entry changed.
                Creds.save(list)
            }
            .setNegativeButton("", null)
            .show()
    }
}
