/*
 * Drives the login-saving flow: the page stages a user and password on /login, and leaving for
 * another site path raises a consent dialog. The tests check that the saved login is encrypted in
 * preferences, is returned by getCreds, is not offered twice, and is dropped when the page moves
 * on first.
 */
package com.fensanex.hassan.lastzonebd

import androidx.appcompat.app.AlertDialog
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class CredsTest {
    private lateinit var act: MainActivity
    private val login = "https://site.example/login"

    @Before fun open() { act = Host.launch(); Host.load(act, login) }

    /**
     * Sends credStage with the u and p fields the page uses.
     */
    private fun stage(u: String, p: String) = Host.send(act, "credStage", JSONObject().put("u", u).put("p", p))

    @Test fun loginIsSavedEncryptedWithConsentAndHandedBackForAutofill() {
        stage("rahim", "s3cret")
        Host.load(act, "https://site.example/home")
        val d = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(d.isShowing)
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Host.idle()

        val id = Host.send(act, "getCreds")
        assertEquals(Host.done(id, """[{"u":"rahim","p":"s3cret"}]"""), Host.lastJs(act))
        // The values are read from the "tbb" preferences file. The saved-logins key must exist and
        // no stored value may contain the plain password.
        val stored = act.getSharedPreferences("tbb", 0).all
        assertTrue(stored.keys.contains("sec_apd_saved_logins"))
        assertFalse(stored.values.any { "s3cret" in it.toString() })

        Host.load(act, login)
        stage("rahim", "s3cret")
        Host.load(act, "https://site.example/admin/panel")
        // The same login staged again raises no second dialog, so the count of shown dialogs stays
        // at 1.
        assertEquals("the same login is not offered again", 1, ShadowDialog.getShownDialogs().size)
    }

    /**
     * A login staged on /login and followed by /games is gone by the time /home loads, so no
     * dialog ever shows.
     */
    @Test fun loginStagedBeforeAnotherPathIsDropped() {
        stage("rahim", "s3cret")
        Host.load(act, "https://site.example/games")
        Host.load(act, "https://site.example/home")
        assertNull(ShadowDialog.getLatestDialog())
    }
}
