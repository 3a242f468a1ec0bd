/*
 * Stand-in for a part of the WebView engine (Chromium), which Robolectric does not have: the
 * engine's WebChromeClient.FileChooserParams.parseResult, which turns a picker's activity result
 * into the uris handed to the page (the data uri and any clip items; nothing unless RESULT_OK).
 * Registered for every Robolectric run in robolectric.properties.
 */
package com.fensanex.hassan.lastzonebd

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.WebChromeClient
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(WebChromeClient.FileChooserParams::class)
class ShadowFileChooserParams {
    companion object {
        @JvmStatic @Implementation
        fun parseResult(resultCode: Int, data: Intent?): Array<Uri>? {
            if (resultCode != Activity.RESULT_OK || data == null) return null
            val clip = data.clipData
            val uris = if (clip != null) (0 until clip.itemCount).mapNotNull { clip.getItemAt(it).uri }
                       else listOfNotNull(data.data)
            return uris.takeIf { it.isNotEmpty() }?.toTypedArray()
        }
    }
}
