/*
 * Installs an APK file through a PackageInstaller session and passes the later outcome string to
 * one caller-supplied callback. install stores the callback, streams the file into a new session
 * and commits it with a broadcast PendingIntent. report takes that callback exactly once, and a
 * second install before a result replaces the first callback.
 */
package com.fensanex.hassan.lastzonebd

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import java.io.File

/**
 * Installs a downloaded APK via the system PackageInstaller. Given a local file path, it creates an
 * install session, writes the file into it and commits it; the result is reported back
 * asynchronously through [report], which hands it to the stored [listener].
 */
object ApkInstaller {

    // Callback of the current install; cleared once a result is reported or the install fails.
    @Volatile private var listener: ((String) -> Unit)? = null

    /**
     * Reads and clears the listener before invoking it, so a duplicate broadcast finds null and
     * does nothing.
     */
    fun report(result: String) {
        val l = listener
        listener = null
        l?.invoke(result)
    }

    fun install(ctx: Context, path: String, onResult: (String) -> Unit): Unit = try {
        val file = File(path)
        // A missing file reports its error directly and leaves the listener untouched.
        if (!file.exists()) onResult("error:file missing")
        else {
            listener = onResult // set BEFORE commit so a fast broadcast can't be missed
            val installer = ctx.packageManager.packageInstaller
            val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
            params.setSize(file.length())
            val id = installer.createSession(params)
            val session = installer.openSession(id)
            try {
                file.inputStream().use { input ->
                    session.openWrite("tbb_update", 0, file.length()).use { out ->
                        input.copyTo(out); session.fsync(out)
                    }
                }
                val flags = PendingIntent.FLAG_UPDATE_CURRENT or (if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0)
                // The session id doubles as the request code, so each session gets its own
                // PendingIntent rather than updating another session's.
                val pi = PendingIntent.getBroadcast(ctx, id, Intent(ctx, InstallReceiver::class.java), flags)
                session.commit(pi.intentSender)
            } catch (t: Throwable) { session.abandon(); throw t }   // a failed session leaves no staged data
            session.close()
            // result arrives later via the InstallReceiver broadcast → report()
        }
    } catch (t: Throwable) {
        listener = null
        onResult("error:" + (t.message ?: "install failed"))
    }
}
