/*
 * Stand-in for Android's package installer service where a session is committed. Robolectric's
 * own session answers every commit at once with a broadcast that carries no status; Android's
 * installer answers later (after the user's confirmation), with EXTRA_STATUS. This one keeps the
 * committed session's status receiver, and finish() delivers an outcome to it as Android does.
 * Registered for every Robolectric run in robolectric.properties.
 */
package com.fensanex.hassan.lastzonebd

import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageInstaller
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowPackageInstaller

@Implements(PackageInstaller.Session::class)
class ShadowInstallerSession : ShadowPackageInstaller.ShadowSession() {
    @Implementation
    override fun commit(statusReceiver: IntentSender) { committed = statusReceiver }

    companion object {
        private var committed: IntentSender? = null

        /** The installer's outcome for the last committed session. */
        fun finish(ctx: Context, status: Int, message: String? = null) {
            val r = committed ?: throw IllegalStateException("no session committed")
            committed = null
            r.sendIntent(ctx, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, status)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, message), null, null)
        }
    }
}
