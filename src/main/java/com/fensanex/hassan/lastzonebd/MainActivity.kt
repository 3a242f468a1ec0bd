/*
 * The app's one screen: the site's WebView (WebHost) under the splash, the offline screen while
 * the site can't be reached, the page's fullscreen video, the runtime permissions and activity
 * results that the page's jobs ask for, and the self-update flow (check, offer, download, install).
 */
package com.fensanex.hassan.lastzonebd

import android.Manifest
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The activity hands itself to WebHost as its Callbacks, so the WebHost built in onCreate reports
 * first load, warm-up, page colour and load errors back here. Other code reaches the activity
 * through scope, deviceId, web, requestPerms, launchForResult and the fullscreen helpers.
 */
class MainActivity : AppCompatActivity(), WebHost.Callbacks {

    /**
     * Coroutines launched on this scope, as the tests do, are cancelled when the activity is
     * destroyed.
     */
    val scope get() = lifecycleScope
    /**
     * Computed on the first read and then reused for the life of the activity.
     */
    val deviceId: String by lazy { DeviceId.compute(this) }

    /**
     * Set only in onCreate, so reading it any earlier throws UninitializedPropertyAccessException.
     */
    lateinit var web: WebHost; private set
    private lateinit var root: FrameLayout
    /**
     * Non-null only while the splash is on screen. leaveSplash nulls it before the exit animation,
     * so a later call does nothing.
     */
    private var splash: SplashView? = null
    /**
     * Non-null exactly while an OfflineView is attached to root.
     */
    private var offline: OfflineView? = null
    /**
     * The splash leaves only once both firstLoad and warmDone are true, whichever of the two
     * arrives last.
     */
    private var firstLoad = false
    private var warmDone = false

    /**
     * Only one callback is held. A second requestPerms before the first result replaces it, so
     * only the latest caller is answered.
     */
    private var permCb: ((Map<String, Boolean>) -> Unit)? = null
    /**
     * The callback is cleared before it is invoked, so a callback that asks again keeps its new
     * callback. registerForActivityResult must run before the activity starts, so the launcher is
     * set up at construction.
     */
    private val permLauncher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { r ->
        permCb?.also { permCb = null }?.invoke(r)
    }
    /**
     * Works the same way as permCb: one pending callback, which the latest launchForResult
     * replaces.
     */
    private var resultCb: ((ActivityResult) -> Unit)? = null
    private val resultLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
        resultCb?.also { resultCb = null }?.invoke(r)
    }

    /**
     * Guards the update flow. startUpdate ignores taps while the state is DOWNLOADING or
     * INSTALLING, and allows a new try from IDLE or ERROR.
     */
    var st = St.IDLE; private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The three singletons get the context before WebHost or the splash is created.
        Prefs.init(this)
        Scripts.init(this)
        AssetCache.init(this)
        root = FrameLayout(this)
        setContentView(root)
        web = WebHost(this, this)
        // WebHost puts its view into root first. The splash added next sits above it, and the
        // offline and fullscreen views added later sit above both.
        web.create(root)
        splash = SplashView(this).also { root.addView(it, FrameLayout.LayoutParams(-1, -1)); it.start() }
        Perf.start(this)
        Perf.setRefresh(true)
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Back first leaves fullscreen, then goes back in the WebView. Otherwise this
                // callback is disabled and the event is dispatched again, so the default handling
                // (finishing the activity) runs. The callback is then re-enabled.
                if (web.exitFullscreen() || web.goBackIfPossible()) return
                isEnabled = false; onBackPressedDispatcher.onBackPressed(); isEnabled = true
            }
        })
        checkUpdate()
    }

    override fun onPause() { super.onPause(); web.onPause() }
    override fun onResume() { super.onResume(); web.onResume() }
    /**
     * The WebView is torn down before super.onDestroy.
     */
    override fun onDestroy() { web.destroy(); super.onDestroy() }

    fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()

    fun requestPerms(perms: Array<String>, cb: (Map<String, Boolean>) -> Unit) {
        permCb = cb; permLauncher.launch(perms)
    }

    fun launchForResult(intent: Intent, cb: (ActivityResult) -> Unit) {
        resultCb = cb; resultLauncher.launch(intent)
    }

    fun askFilePermission(then: () -> Unit) {
        // On API 33 and above the permission asked for is READ_MEDIA_IMAGES; below that it is
        // READ_EXTERNAL_STORAGE.
        val p = if (Build.VERSION.SDK_INT >= 33) Manifest.permission.READ_MEDIA_IMAGES
                else Manifest.permission.READ_EXTERNAL_STORAGE
        // The result map is ignored, so then() runs whether the permission was granted or denied.
        requestPerms(arrayOf(p)) { then() }
    }

    fun showFullscreen(v: View) {
        // The view fills root on top of every other child, and the system bars are hidden while it
        // shows.
        root.addView(v, FrameLayout.LayoutParams(-1, -1))
        WindowCompat.getInsetsController(window, window.decorView).hide(WindowInsetsCompat.Type.systemBars())
    }

    fun hideFullscreen(v: View) {
        (v.parent as? ViewGroup)?.removeView(v)
        WindowCompat.getInsetsController(window, window.decorView).show(WindowInsetsCompat.Type.systemBars())
    }

    // ---- WebHost.Callbacks
    override fun onFirstLoad() { firstLoad = true; leaveSplash() }
    /**
     * A later onWarm(false) resets warmDone, but it cannot bring back a splash that has already
     * left.
     */
    override fun onWarm(done: Boolean) { warmDone = done; leaveSplash() }

    private fun leaveSplash() {
        val s = splash ?: return
        if (!firstLoad || !warmDone) return
        splash = null
        s.exit { root.removeView(s) }
    }

    override fun onPageColor(color: Int) {
        window.statusBarColor = color
        window.navigationBarColor = color
    }

    override fun onErrorChanged(show: Boolean) {
        if (show && offline == null) {
            // Repeated show=true calls keep the one existing view. The view's retry action runs
            // web.retryCheck().
            offline = OfflineView(this, lifecycleScope) { web.retryCheck() }.also { root.addView(it, FrameLayout.LayoutParams(-1, -1)) }
        } else if (!show) {
            offline?.let { root.removeView(it) }; offline = null
        }
    }

    // ---- self-update
    private fun checkUpdate() {
        lifecycleScope.launch {
            // Updater.check runs on the IO dispatcher. A null result means nothing is offered, and
            // the coroutine ends.
            val u = withContext(Dispatchers.IO) { Updater.check(this@MainActivity) } ?: return@launch
            offerUpdate(u)
        }
    }

    private fun offerUpdate(u: UpdateInfo) {
        // A forced update halts the page, makes the dialog not cancellable and offers no "later"
        // button.
        if (u.force) web.halt()
        val b = AlertDialog.Builder(this)
            .setTitle("নতুন আপডেট এসেছে" + (if (u.version.isEmpty()) "" else " (${u.version})"))
            .setMessage(u.notes.ifEmpty { "অ্যাপের নতুন সংস্করণ ইনস্টল করুন।" })
            .setCancelable(!u.force)
            .setPositiveButton("আপডেট করুন", null)
        if (!u.force) b.setNegativeButton("পরে", null)
        // Passing null to setPositiveButton and setting the click listener on the button after
        // show() stops AlertDialog from dismissing the dialog on the click.
        val d = b.show()
        // the dialog stays open until the install succeeds, so a failed try can be repeated
        d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener { startUpdate(u) { d.dismiss() } }
    }

    private fun startUpdate(u: UpdateInfo, onDone: () -> Unit) {
        if (st == St.DOWNLOADING || st == St.INSTALLING) return
        st = St.DOWNLOADING
        lifecycleScope.launch {
            val f = withContext(Dispatchers.IO) { download(u.apk) }
            // After a failed download the state is ERROR and the dialog is still open, so the next
            // tap starts a new download.
            if (f == null) { st = St.ERROR; toast("আপডেট ডাউনলোড করা যায়নি। আবার চেষ্টা করুন।"); return@launch }
            st = St.READY
            st = St.INSTALLING
            // Records the rev as pending before the install starts, so that UpdateState.settle on
            // the next start can mark it applied.
            UpdateState.begin(u.rev)
            // runOnUiThread puts the result onto the main thread, whatever thread ApkInstaller
            // answers on.
            ApkInstaller.install(this@MainActivity, f.path) { r -> runOnUiThread { onInstalled(r, onDone) } }
        }
    }

    private fun onInstalled(r: String, onDone: () -> Unit) {
        // "ok" resets the state and dismisses the dialog. Any other result clears the pending rev.
        // "cancelled" gets its own toast, and every other string gets the general failure toast.
        if (r == "ok") { st = St.IDLE; onDone(); return }
        UpdateState.clear()
        st = St.ERROR
        toast(if (r == "cancelled") "আপডেট বাতিল হয়েছে।" else "আপডেট ইনস্টল করা যায়নি। আবার চেষ্টা করুন।")
    }

    /**
     * Times out after 10 s to connect or 30 s between reads. Any status other than 200, and any
     * Throwable, gives null. Each download overwrites cacheDir/update.apk, and the connection is
     * always disconnected.
     */
    private fun download(url: String): File? = try {
        val c = URL(url).openConnection() as HttpURLConnection
        try {
            c.connectTimeout = 10_000; c.readTimeout = 30_000
            if (c.responseCode != 200) null
            else File(cacheDir, "update.apk").also { f -> c.inputStream.use { i -> f.outputStream().use { i.copyTo(it) } } }
        } finally { c.disconnect() }
    } catch (e: Throwable) { null }
}
