/*
 * Registers the device's Firebase messaging token with the signed-in user's web session by running
 * a fetch inside the WebView. start requests the token once Firebase is set up, onToken stores it,
 * and login stores the user id and WebView; each path ends in register, which acts only when
 * token, user and a live WebView are all present. A user:token key is compared with sentKey so the
 * same pair is not posted twice.
 */
package com.fensanex.hassan.lastzonebd

import android.content.Context
import android.webkit.WebView

import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging

import org.json.JSONObject

import java.lang.ref.WeakReference

object PushBridge {
    /**
     * The token is pasted into a single-quoted JS string, so only these characters and lengths of
     * 20 to 255 are accepted.
     */
    private val TOKEN_OK = Regex("^[A-Za-z0-9:_\\-.]{20,255}$")

    @Volatile
    private var token = ""

    @Volatile
    private var userId = ""

    @Volatile
    private var sentKey = ""
    private var web: WeakReference<WebView>? = null
    private var started = false

    @Synchronized
    fun start(ctx: Context) {
        if (started) {
            return
        }
        try {
            if (FirebaseApp.getApps(ctx.applicationContext).isEmpty()) {
                return
            }
            started = true
            FirebaseMessaging.getInstance().token.addOnSuccessListener { t: String -> onToken(t) }
        } catch (t: Throwable) {
            // Clearing the flag lets a later call try again.
            started = false
        }
    }

    fun onToken(t: String?) {
        if (t.isNullOrEmpty()) {
            return
        }
        token = t
        // A new token clears sentKey so register posts it even for the same user.
        sentKey = ""
        register()
    }

    fun login(ctx: Context, id: String, wv: WebView) {
        userId = id.trim()
        web = WeakReference(wv)
        if (userId.isEmpty()) {
            sentKey = ""
            return
        }
        start(ctx)
        register()
    }

    fun markSent(key: String) {
        sentKey = key
    }

    private fun register() {
        val t = token
        val u = userId
        val w = web?.get() ?: return
        if (t.isEmpty() || u.isEmpty() || !TOKEN_OK.matches(t)) {
            return
        }
        val key = u + ":" + t
        if (key == sentKey) {
            return
        }
        // The user id is not validated, so the key is passed as a quoted JS string literal
        val keyJs = JSONObject.quote(key)
        val js = "(function(){try{var m=document.querySelector('meta[name=\"csrf-token\"]');var c=m?m.content:'';fetch('/fcm/register',{method:'POST',credentials:'same-origin',headers:{'Content-Type':'application/json','Accept':'application/json','X-CSRF-TOKEN':c,'X-Requested-With':'XMLHttpRequest'},body:JSON.stringify({token:'" +
                t +
                "'})}).then(function(r){if(r.ok&&window.flutter_inappwebview){window.flutter_inappwebview.callHandler('fcmOk'," +
                keyJs +
                ");}}).catch(function(){});}catch(e){}})();"
        // Posting runs the script on the WebView's own thread, whichever thread called register.
        w.post {
            try {
                w.evaluateJavascript(js, null)
            } catch (ignore: Throwable) {
            }
        }
    }
}
