/*
 * Receives the Agent's device-admin enable and disable callbacks, only logging each change, and
 * supplies the component name that identifies this receiver.
 */
package dev.sytavex.player.agent.kiosk

import android.app.admin.DeviceAdminReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent

/** Device admin receiver through which `DevicePolicyManager` authorizes the Agent. */
class UsherDeviceAdminReceiver : DeviceAdminReceiver() {
    override fun onEnabled(context: Context, intent: Intent) {
        KioskLog.info("device-admin-enabled", "the Agent is an active administrator")
    }

    override fun onDisabled(context: Context, intent: Intent) {
        KioskLog.info("device-admin-disabled", "the Agent is no longer an administrator")
    }

    companion object {
        /**
         * Builds the name from the given context's package and this class, so any context of the
         * Agent's package yields the same component.
         */
        fun component(context: Context): ComponentName =
            ComponentName(context, UsherDeviceAdminReceiver::class.java)
    }
}
