package dev.sytavex.player.agent.kiosk

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import dev.sytavex.player.agent.ipc.ShellLink
import org.json.JSONObject

/**
 * Foreground service that keeps the Shell on screen while the Agent is the Device Owner.
 *
 *  * It polls the Shell on a clock and brings it back when it reports that it is not in front.
 *  * It wakes the display when the screen goes off or is no longer interactive.
 *  * It holds the Shell's recovery state ([ShellRecovery]): a Shell that stops answering is
 *    first relaunched, and if relaunching does not help, its package is stopped and it is
 *    started afresh.
 */
class KioskWatchdogService : Service() {
    /**
     * Checks, delayed looks and rebinds are all posted here, so onDestroy can cancel every one of
     * them at once.
     */
    private val main = Handler(Looper.getMainLooper())
    private lateinit var shell: ShellLink

    /**
     * Counts answers in a row saying the Shell is not in front. A front answer resets it, and so
     * does bringing the Shell back.
     */
    private var notFront = 0
    private val recovery = ShellRecovery()
    private val front = FrontReports()

    private val screenOff = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) = wake("screen-off")
    }

    private val packages = FencePolicy.PackageWatch()

    override fun onCreate() {
        super.onCreate()
        // A service started with startForegroundService must call startForeground promptly or the
        // system stops it, so this comes first.
        startInForeground()
        shell = ShellLink(this) { reason ->
            KioskLog.info(
                "shell-gone",
                "the Shell went away; starting it again",
                mapOf("reason" to reason),
            )
            front.gone()
            relaunch()
        }.also { it.bind() }

        // Published before the receivers and checks start, so that shellReported can reach this
        // instance.
        running = this
        registerReceiver(screenOff, IntentFilter(Intent.ACTION_SCREEN_OFF))
        packages.register(this)
        // Each check posts the next one itself, so only this first one is posted here.
        main.postDelayed(::check, CHECK_MS)
        KioskLog.info("watchdog-started", "kiosk watchdog running")
    }

    override fun onDestroy() {
        // Clear the reference only if it still points here; a newer watchdog may already have
        // replaced it.
        if (running === this) running = null
        main.removeCallbacksAndMessages(null)
        unregisterReceiver(screenOff)
        unregisterReceiver(packages)
        shell.unbind()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Asks the system to recreate the service if it is killed.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    /**
     * Runs every [CHECK_MS]. While the Agent is the Device Owner it wakes a display that is no
     * longer interactive and asks the Shell for its state: silence is handed to [recovery], and
     * two answers in a row that the Shell is not in front bring it back. The next check is
     * scheduled either way.
     */
    private fun check() {
        if (KioskPolicy.isDeviceOwner(this)) {
            if (!getSystemService(PowerManager::class.java)!!.isInteractive) wake("not-interactive")

            shell.getState { json ->
                if (json == null) {
                    when (recovery.silent()) {
                        ShellRecovery.Action.NONE -> {}
                        ShellRecovery.Action.RELAUNCH -> {
                            KioskLog.info(
                                "shell-silent",
                                "the Shell is not answering; starting it again",
                                mapOf("relaunches" to recovery.relaunches),
                            )
                            relaunch()
                        }
                        ShellRecovery.Action.RESTART -> restart()
                    }
                } else {
                    // Any answer resets recovery, even one that cannot be read.
                    recovery.answered()

                    // An answer that cannot be read counts as "not in front".
                    val reportedFront = runCatching {
                        JSONObject(json).optBoolean("resumed", false)
                    }.getOrDefault(false)

                    if (reportedFront) {
                        notFront = 0
                    } else if (++notFront >= 2) {
                        KioskLog.info("shell-not-in-front", "the Shell is not in front; bringing it back")
                        notFront = 0
                        KioskPolicy.launchShell(this)
                    }
                }
            }
        }

        main.postDelayed(::check, CHECK_MS)
    }

    /** The Shell reported whether it is in front; look again shortly if [FrontReports] asks for it. */
    private fun reported(inFront: Boolean) {
        if (front.reported(inFront)) main.postDelayed(::lookAfterReport, REPORT_LOOK_MS)
    }

    /** Brings the Shell back if the reports still say it is not in front. */
    private fun lookAfterReport() {
        if (!this.front.look()) return
        // Ownership is checked again because it can change during the 300 ms wait.
        if (!KioskPolicy.isDeviceOwner(this)) return

        KioskLog.info(
            "shell-not-in-front",
            "the Shell says it is no longer in front; bringing it back",
            mapOf("found" to "report"),
        )
        // The periodic count starts afresh after the Shell is brought back.
        notFront = 0
        KioskPolicy.launchShell(this)
    }

    /** Turns the display back on with a short-lived wake lock. */
    @Suppress("DEPRECATION")
    private fun wake(reason: String) {
        if (!KioskPolicy.isDeviceOwner(this)) return
        try {
            // The lock is never released by hand; the timeout frees it after WAKE_HOLD_MS (5 s).
            getSystemService(PowerManager::class.java)!!
                .newWakeLock(
                    PowerManager.SCREEN_BRIGHT_WAKE_LOCK or
                        PowerManager.ACQUIRE_CAUSES_WAKEUP,
                    "sytavex:kiosk-wake",
                )
                .acquire(WAKE_HOLD_MS)
            KioskLog.info("display-woken", "the display went dark; woke it again", mapOf("reason" to reason))
        } catch (e: Exception) {
            KioskLog.info("display-wake-failed", "could not wake the display", mapOf("error" to e.javaClass.simpleName))
        }
    }

    private fun relaunch() {
        if (!KioskPolicy.isDeviceOwner(this)) return
        KioskPolicy.launchShell(this)
        // The link is bound again one second after the launch.
        main.postDelayed({ shell.bind() }, 1_000)
    }

    /**
     * Relaunching did not help: stop the Shell's package, start it afresh and bind to it
     * again a second later.
     */
    private fun restart() {
        if (!KioskPolicy.isDeviceOwner(this)) return
        // Drop the link before the Shell's package is stopped.
        shell.unbind()
        // True if the package was stopped. The rebind below is scheduled either way.
        val stopped = KioskPolicy.restartShell(this)
        val message = if (stopped) {
            "starting the Shell changed nothing; its package was stopped and it was started afresh"
        } else {
            "starting the Shell changed nothing, and its package could not be stopped"
        }
        KioskLog.info("shell-stuck", message, mapOf("stopped" to stopped))
        main.postDelayed({ shell.bind() }, 1_000)
    }

    private fun startInForeground() {
        getSystemService(NotificationManager::class.java)!!.createNotificationChannel(
            NotificationChannel(CHANNEL, "Kiosk", NotificationManager.IMPORTANCE_MIN),
        )
        val notification = Notification.Builder(this, CHANNEL)
            .setContentTitle("SytaVex")
            .setContentText("Keeping the Presentation on screen")
            .setSmallIcon(android.R.drawable.stat_notify_sync_noanim)
            .setOngoing(true)
            .build()
        // From Android 14 a foreground service must name its type when it starts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(
                NOTIFICATION_ID,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED,
            )
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    companion object {
        private const val CHANNEL = "kiosk"
        private const val NOTIFICATION_ID = 1
        private const val CHECK_MS = 3_000L
        private const val WAKE_HOLD_MS = 5_000L

        /** How long after a report to look again whether the Shell is in front. */
        private const val REPORT_LOOK_MS = 300L

        /** The watchdog that is currently running, if any. */
        @Volatile
        private var running: KioskWatchdogService? = null

        /**
         * The Shell reported its state. Reports that cannot be read are ignored; the rest are
         * handed to the running watchdog on the main thread.
         */
        fun shellReported(json: String) {
            val watchdog = running ?: return
            // Unlike check(), an unreadable report is dropped here rather than counted as not in
            // front.
            val front = runCatching { JSONObject(json).optBoolean("resumed", false) }
                .getOrElse { return }
            // This is checked again on the main thread because the watchdog may be destroyed
            // before the post runs.
            watchdog.main.post { if (running === watchdog) watchdog.reported(front) }
        }

        /** Start the watchdog, if and only if this Agent is the Device Owner. */
        fun startIfOwner(context: Context) {
            if (!KioskPolicy.isDeviceOwner(context)) return
            try {
                // Failures to start are logged, not thrown to the caller.
                context.startForegroundService(Intent(context, KioskWatchdogService::class.java))
            } catch (e: Exception) {
                KioskLog.info("watchdog-start-failed", "could not start the kiosk watchdog",
                    mapOf("error" to e.javaClass.simpleName))
            }
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, KioskWatchdogService::class.java))
        }
    }
}
