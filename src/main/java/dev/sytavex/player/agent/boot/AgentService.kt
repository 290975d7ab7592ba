package dev.sytavex.player.agent.boot

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.Network
import android.os.Build
import android.os.IBinder
import android.util.Log
import dev.sytavex.player.agent.ipc.AgentIpcEndpoint
import dev.sytavex.player.agent.setup.PlayerUpdateGuard
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Foreground service that runs the Agent: it keeps the process alive, starts the process-wide
 * [AgentRuntime], tells it when the default network comes and goes, and is what the Shell binds
 * to reach [AgentIpcEndpoint].
 *
 * Every engine status change is written to the system log as [AgentRuntime.statusLine], under
 * [AgentRuntime.TAG].
 */
class AgentService : Service() {

    private val runtime: AgentRuntime get() = AgentRuntime.get(this)

    /** One endpoint per service; every binding gets its messenger. */
    private val endpoint by lazy { AgentIpcEndpoint(this) }

    /** Kept as one instance so onDestroy removes the listener onCreate added. */
    private val statusLog: (AgentStatus) -> Unit = {
        // Called on whichever thread published the status; nothing here may throw into the engine.
        try {
            Log.i(AgentRuntime.TAG, runtime.statusLine())
        } catch (e: RuntimeException) {
            Log.w(AgentRuntime.TAG, "the status line could not be built (${e.javaClass.simpleName})")
        }
    }

    private val defaultNetwork = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) = runtime.onConnectivityChanged()
        override fun onLost(network: Network) = runtime.onConnectivityLost()
    }
    private var networkRegistered = false

    override fun onCreate() {
        super.onCreate()
        // A service started with startForegroundService must call startForeground promptly or the
        // system stops it, so this comes first.
        startInForeground()
        guardUpdateOnce(baseContext)

        BuildHooks.beforeStart(baseContext)
        runtime.start()
        BuildHooks.afterStart()

        // A new listener is given the current status at once, so the first line is logged here.
        runtime.engine.addListener(statusLog)
        networkRegistered = try {
            getSystemService(ConnectivityManager::class.java)!!.registerDefaultNetworkCallback(defaultNetwork)
            true
        } catch (e: RuntimeException) {
            Log.w(AgentRuntime.TAG, "the network callback could not be registered (${e.javaClass.simpleName})")
            false
        }
    }

    /**
     * Asks the system to recreate the service if it is killed. A start after provisioning starts
     * the runtime again, which makes the engine tick at once instead of at its next deadline.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Every startForegroundService needs a startForeground; one that failed in onCreate is
        // tried again here.
        if (!inForeground) startInForeground()
        if (intent?.action == ACTION_PROVISIONED) runtime.start()
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = endpoint.messenger.binder

    /**
     * Stops listening; the runtime is left running. Its stop() joins the engine thread, which must
     * not happen on the main thread.
     */
    override fun onDestroy() {
        inForeground = false
        runtime.engine.removeListener(statusLog)
        if (networkRegistered) {
            networkRegistered = false
            runCatching { getSystemService(ConnectivityManager::class.java)?.unregisterNetworkCallback(defaultNetwork) }
        }
        super.onDestroy()
    }

    /**
     * Puts the service in the foreground with its own channel and notification; a refusal (the
     * system may refuse it while the app is in the background) is logged and leaves
     * [inForeground] false.
     */
    private fun startInForeground() {
        try {
            getSystemService(NotificationManager::class.java)!!.createNotificationChannel(
                NotificationChannel(CHANNEL, "Agent", NotificationManager.IMPORTANCE_MIN),
            )
            val notification = Notification.Builder(this, CHANNEL)
                .setContentTitle("SytaVex")
                .setContentText("Keeping this screen connected")
                .setSmallIcon(android.R.drawable.stat_notify_sync_noanim)
                .setOngoing(true)
                .build()
            // From Android 14 a foreground service must name its type when it starts.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
            } else {
                startForeground(NOTIFICATION_ID, notification)
            }
            inForeground = true
        } catch (e: RuntimeException) {
            Log.w(AgentRuntime.TAG, "the Agent service could not enter the foreground (${e.javaClass.simpleName})")
        }
    }

    companion object {
        /** Sent once a Controller has been taken into use, so the runtime starts at once. */
        private const val ACTION_PROVISIONED = "dev.sytavex.player.agent.action.PROVISIONED"
        private const val CHANNEL = "agent"
        private const val NOTIFICATION_ID = 2

        /** Whether the service is in the foreground; updates without the Device Owner wait for it. */
        @Volatile
        var inForeground: Boolean = false

        /** Whether this process has run the update guard. */
        private val guarded = AtomicBoolean(false)

        /**
         * Starts the service, with [action] when given. The system may refuse the start, with a
         * RuntimeException the caller handles.
         */
        fun start(context: Context, action: String? = null) {
            context.startForegroundService(Intent(context, AgentService::class.java).setAction(action))
        }

        /**
         * Runs [PlayerUpdateGuard.onProcessStart] once per process, on its own thread: it may
         * install a fallback, which blocks.
         */
        private fun guardUpdateOnce(base: Context) {
            if (!guarded.compareAndSet(false, true)) return
            Thread({ PlayerUpdateGuard.onProcessStart(base) }, "sytavex-update-guard").start()
        }
    }
}
