/*
 * Turns PackageInstaller session status broadcasts into short results passed to
 * ApkInstaller.report: "ok", "cancelled", or "error:" with a message. When the system asks for
 * user confirmation, it launches that confirmation screen instead of reporting.
 */
package com.fensanex.hassan.lastzonebd

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller

/** PackageInstaller এর status broadcast ধরে ফেলে। */
class InstallReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A broadcast without a status counts as a failure and falls through to the generic error
        // branch.
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        val msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE) ?: ""
        when (status) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                if (confirm != null) {
                    // The receiver's context is not an activity, so starting an activity from it
                    // needs the new-task flag.
                    confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    try { context.startActivity(confirm) }
                    catch (e: Exception) { ApkInstaller.report("error:" + (e.message ?: "")) }
                } else ApkInstaller.report("error:no confirm intent")
            }
            PackageInstaller.STATUS_SUCCESS -> ApkInstaller.report("ok")
            PackageInstaller.STATUS_FAILURE_ABORTED -> ApkInstaller.report("cancelled")
            else -> ApkInstaller.report("error:$msg")
        }
    }
}
