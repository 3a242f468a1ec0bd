package com.fensanex.hassan.lastzonebd

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @Test fun launch() {
        val act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(Cfg.SITE_URL, shadowOf(act.web.webView).lastLoadedUrl)
    }
}
