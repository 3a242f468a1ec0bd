/*
 * Checks when the page is told to post the Firebase push token. Before each test, Host resets
 * PushBridge's fields, launches MainActivity and loads its page, and posted then reads the last
 * script run there. A post needs both a token and an osLogin user, and fcmOk for that pair stops a
 * repost.
 */
package com.fensanex.hassan.lastzonebd

import com.google.firebase.FirebaseApp
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PushTest {
    private lateinit var act: MainActivity
    private val token = "fcm_Token-1:APA91bH.example"

    @Before fun open() {
        Host.fresh(PushBridge, "token" to "", "userId" to "", "sentKey" to "", "started" to false, "web" to null)
        act = Host.launch()
        Host.load(act)
    }

    /**
     * Only the last script counts, and it must hold both the endpoint and the quoted token; the !!
     * fails the test if no script has run.
     */
    private fun posted(t: String) = Host.lastJs(act)!!.let { "fetch('/fcm/register'" in it && "token:'$t'" in it }

    @Test fun tokenIsPostedOnceForTheSignedInUserAndAgainWhenItChanges() {
        assertTrue(FirebaseApp.getApps(act).isNotEmpty())
        PushBridge.onToken(token)   // as the messaging service hands it
        Host.idle()
        assertFalse("no user yet", posted(token))
        Host.send(act, "osLogin", 42)
        assertTrue(posted(token))
        assertTrue("the token was requested from Firebase", PushBridge.javaClass.getDeclaredField("started").apply { isAccessible = true }.getBoolean(PushBridge))
        // The acknowledgement takes the form userId:token, here 42:token, so the same login right
        // after posts nothing.
        Host.send(act, "fcmOk", "42:$token")
        Host.send(act, "osLogin", 42)
        assertFalse(posted(token))
        PushBridge.onToken("$token.2")
        Host.idle()
        assertTrue(posted("$token.2"))
    }

    @Test fun badTokenOrNoUserPostsNothing() {
        PushBridge.onToken("short'")
        Host.send(act, "osLogin", 42)
        assertFalse(posted("short'"))
        Host.send(act, "osLogin", null)
        PushBridge.onToken(token)
        Host.idle()
        assertFalse(posted(token))
    }
}
