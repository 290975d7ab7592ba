package dev.sytavex.player.agent.kiosk

import android.content.Context

/**
 * Brings the kiosk posture up without launching the UI: applies the kiosk policy and, on
 * the device owner, starts the watchdog. On a device where this app is not the device owner
 * [KioskPolicy.apply] is a no-op.
 */
object KioskStart {

    /**
     * Re-applies the kiosk posture and ensures the watchdog is running. Best-effort, never
     * throws — a failure is logged with its [cause].
     */
    fun run(context: Context, cause: String) {
        // The application context outlives a short-lived receiver or activity that may call this.
        val app = context.applicationContext
        try {
            // The watchdog starts only when apply() returned true, that is, on the device owner.
            if (KioskPolicy.apply(app)) {
                // Keep the watchdog running.
                KioskWatchdogService.startIfOwner(app)
                KioskLog.info("kiosk-start", "kiosk started", mapOf("cause" to cause))
            }
        } catch (e: Exception) {
            // The exception message is included here, unlike the other failure logs.
            KioskLog.info("kiosk-start-failed", "could not start the kiosk", mapOf("cause" to cause, "error" to "${e.javaClass.simpleName}: ${e.message}"))
        }
    }
}
