/*
 * The host's part of the app process under Robolectric, done before the app's own code runs, as
 * Android does at process start: the Android Keystore provider (stubs/) is installed and the
 * manifest's FirebaseInitProvider is created (Robolectric creates no content providers). The test
 * JVM's network reaches only the local servers that tests start (Net).
 */
package com.fensanex.hassan.lastzonebd

import android.app.Application
import com.google.firebase.FirebaseApp
import com.google.firebase.provider.FirebaseInitProvider
import java.security.Security
import org.robolectric.Robolectric

class HostApp : Application() {
    override fun onCreate() {
        super.onCreate()
        Net.install()
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(AndroidKeyStoreStub())
        FirebaseApp.clearInstancesForTest()   // a new process has none
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "$packageName.firebaseinitprovider")
    }
}
