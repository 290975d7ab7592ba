package dev.sytavex.player.agent.kiosk

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import dev.sytavex.player.agent.boot.AgentService

/**
 * Starts the kiosk on the broadcasts it is registered for, and the Agent again after its own update.
 */
class KioskBootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // The kiosk starts on every broadcast, with "broadcast" as the cause when there is no
        // action; only the Agent's own update also restarts the Agent.
        KioskStart.run(context, intent.action ?: "broadcast")
        if (intent.action == Intent.ACTION_MY_PACKAGE_REPLACED) {
            // An app update does not reboot the device, so the Agent must start itself again here.
            try { AgentService.start(context) } catch (e: RuntimeException) {
                // A failed start is logged, not rethrown, so it cannot crash the receiver after
                // the kiosk has started.
                KioskLog.info(
                    "agent-start-failed",
                    "the Agent could not be started after its update",
                    mapOf("error" to e.javaClass.simpleName),
                )
            }
        }
    }
}
