/*
 * Tests the update check and install against a server that Net serves for updates.example. Its
 * /app.apk path returns three bytes, and any other path counts a request and returns the current
 * descriptor. descriptorRules calls Updater.check directly, while the other tests launch
 * MainActivity, accept the offered dialog and report the installer's outcome through
 * ShadowInstallerSession.finish.
 */
package com.fensanex.hassan.lastzonebd

import android.content.pm.PackageInstaller
import androidx.appcompat.app.AlertDialog
import java.util.concurrent.atomic.AtomicInteger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    @Volatile private var descriptor = ""
    private val asked = AtomicInteger()
    private val apk = "https://updates.example/app.apk"
    private val srv = Net.serve("updates.example") { x ->
        if (x.requestURI.path == "/app.apk") Net.reply(x, 200, "application/vnd.android.package-archive", "APK".toByteArray())
        else { asked.incrementAndGet(); Net.reply(x, 200, "application/json", descriptor.toByteArray()) }
    }

    @After fun stop() = Net.stop("updates.example", srv)

    /**
     * Waits for a dialog, clicks its positive button, then waits for St.INSTALLING; the dialog is
     * returned so tests can check whether it stays open.
     */
    private fun offered(act: MainActivity): AlertDialog {
        assertTrue(Host.until { ShadowDialog.getLatestDialog() != null })
        return (ShadowDialog.getLatestDialog() as AlertDialog).also { it.getButton(AlertDialog.BUTTON_POSITIVE).performClick() }
            .also { assertTrue(Host.until { act.st == St.INSTALLING }) }
    }

    @Test fun descriptorRules() {
        Host.fresh(Prefs, "sp" to null)
        val app = RuntimeEnvironment.getApplication()
        Prefs.init(app)
        fun check(j: String): UpdateInfo? { descriptor = j; return Updater.check(app) }
        // Build 2 is taken and build 1 refused even with version 9.0, so a present build outranks
        // the version.
        assertEquals(2, check("""{"build":2,"apk":"$apk","version":"0.1"}""")?.build)
        assertNull(check("""{"build":1,"apk":"$apk","version":"9.0"}"""))
        assertNull(check("""{"build":2,"apk":"$apk","enabled":false}"""))
        assertNull(check("""{"build":2,"apk":"http://updates.example/app.apk"}"""))
        // Without a build, the version decides: 1.0.1 counts as newer than the installed app, 1.0
        // does not.
        assertNotNull(check("""{"version":"1.0.1","apk":"$apk"}"""))
        assertNull(check("""{"version":"1.0","apk":"$apk"}"""))
        // Sets the installed app to build 3, version 2.0.0: the equal build 3 is refused, 4 is
        // taken, and 1.5 is refused.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).apply { longVersionCode = 3; versionName = "2.0.0" }
        assertNull(check("""{"build":3,"apk":"$apk"}"""))
        assertEquals(4, check("""{"build":4,"apk":"$apk"}""")?.build)
        assertNull(check("""{"version":"1.5","apk":"$apk"}"""))
        // Parts compare as numbers, so 1.10 beats 1.9, while 1.2 is not newer than 1.2.0.
        assertTrue(Updater.isNewerVersion("1.10", "1.9"))
        assertFalse(Updater.isNewerVersion("1.2", "1.2.0"))
    }

    @Test fun newerBuildIsInstalledAndNotOfferedAgainOnTheNextStart() {
        descriptor = """{"build":2,"version":"1.1.0","apk":"$apk","notes":"নতুন খেলা","rev":7}"""
        val act = Host.launch()
        val d = offered(act)
        // While the install runs, the descriptor's rev is kept as the string 7 under upd_pending.
        assertEquals("7", Prefs.get("upd_pending"))
        ShadowInstallerSession.finish(act, PackageInstaller.STATUS_SUCCESS)
        Host.idle()
        assertEquals(St.IDLE, act.st)
        assertFalse(d.isShowing)

        ShadowDialog.reset()
        Host.start()
        // A second request shows that the next start ran the check again, even though it must
        // offer no dialog.
        assertTrue(Host.until { asked.get() == 2 })
        Thread.sleep(300); Host.idle()   // the check's answer reaches the main thread
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test fun cancelledInstallLeavesErrorAndNoPendingRev() {
        descriptor = """{"build":2,"apk":"$apk","rev":7}"""
        val act = Host.launch()
        val d = offered(act)
        ShadowInstallerSession.finish(act, PackageInstaller.STATUS_FAILURE_ABORTED)
        Host.idle()
        assertEquals(St.ERROR, act.st)
        assertNull(Prefs.get("upd_pending"))
        assertTrue("it can be tried again", d.isShowing)
    }
}
