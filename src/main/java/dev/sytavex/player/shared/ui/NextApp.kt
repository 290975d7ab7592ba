package dev.sytavex.player.shared.ui

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager

/** Finds and opens the next app a person is sent on to. */
object NextApp {

    /** Whether [packageName] is installed and visible to this app. */
    fun present(context: Context, packageName: String): Boolean = try {
        context.packageManager.getPackageInfo(packageName, 0)
        true
    } catch (_: PackageManager.NameNotFoundException) {
        false
    }

    /**
     * Opens [packageName] through its launch intent, in a new task. An app without a launch
     * intent, or one that cannot be started, is left closed: the failure is swallowed, so a
     * press simply does nothing.
     */
    fun open(context: Context, packageName: String) {
        try {
            val intent = context.packageManager.getLaunchIntentForPackage(packageName) ?: return
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (_: RuntimeException) {
            // Nothing to open, or not allowed to open it.
        }
    }
}
