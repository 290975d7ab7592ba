package dev.sytavex.player.agent.boot

import android.app.KeyguardManager
import android.content.Context
import android.os.SystemClock
import android.util.Log
import dev.sytavex.player.agent.AgentClock
import dev.sytavex.player.agent.AgentLog
import dev.sytavex.player.agent.command.AndroidDevicePower
import dev.sytavex.player.agent.device.HttpDeviceApi
import dev.sytavex.player.agent.enroll.AgentStore
import dev.sytavex.player.agent.enroll.AndroidScreenFacts
import dev.sytavex.player.agent.enroll.ControllerClient
import dev.sytavex.player.agent.enroll.FileAgentStore
import dev.sytavex.player.agent.enroll.ShellFacts
import dev.sytavex.player.agent.enroll.UrlConnectionTransport
import dev.sytavex.player.agent.heartbeat.AndroidHealthSource
import dev.sytavex.player.agent.identity.AgentTls
import dev.sytavex.player.agent.identity.BuildTrust
import dev.sytavex.player.agent.identity.FileRevokedStore
import dev.sytavex.player.agent.identity.IssuedCertificate
import dev.sytavex.player.agent.identity.KeystoreIdentity
import dev.sytavex.player.agent.identity.PinnedControllerStore
import dev.sytavex.player.agent.identity.TrustConfig
import dev.sytavex.player.agent.ipc.MessengerShellPort
import dev.sytavex.player.agent.kiosk.KioskLog
import dev.sytavex.player.agent.kiosk.KioskPolicy
import dev.sytavex.player.agent.log.AgentLogRing
import dev.sytavex.player.agent.log.RingLog
import dev.sytavex.player.agent.pairing.PairingDecision
import dev.sytavex.player.agent.pairing.PairingView
import dev.sytavex.player.agent.setup.AndroidDeviceSettings
import dev.sytavex.player.agent.setup.AndroidPlayerInstaller
import dev.sytavex.player.agent.setup.PlayerNames
import dev.sytavex.player.agent.setup.PresetFacts
import dev.sytavex.player.agent.setup.ShellWipe
import dev.sytavex.player.agent.state.AgentFiles
import dev.sytavex.player.agent.transport.PahoMqttLink
import dev.sytavex.player.shared.R
import dev.sytavex.schemas.ScreenFacts
import java.io.File
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * The process-wide agent runtime, wired from the Android services: the agent store and its files,
 * the trust config and keystore identity, the shell port, and the embedded Paho MQTT link.
 *
 * [AgentEngine] owns the connection / enrollment state machine and runs on its own thread here;
 * [AgentWork]'s steps each run on their own [StepLoop].
 */
class AgentRuntime private constructor(context: Context) {

    /**
     * The application context is kept so the process-wide instance holds no Activity.
     */
    private val appContext = context.applicationContext

    /**
     * Kotlin runs initialisers in declaration order, so the names are set before any property
     * below is built.
     */
    init {
        PlayerNames.use(
            appContext.getString(R.string.usher_app_agent),
            appContext.getString(R.string.usher_app_fence),
            appContext.getString(R.string.usher_app_shell),
        )
    }

    private val files: AgentFiles = AgentFiles(appContext.filesDir, appContext.cacheDir)
    private val ring: AgentLogRing = AgentLogRing(files.logs, AndroidClock)
    private val log: AgentLog = RingLog(AndroidLog, ring)
    private val stored: AgentStore = FileAgentStore(File(appContext.filesDir, "agent"), log)
    private val identity: KeystoreIdentity = KeystoreIdentity(log = log)
    private val trust: TrustConfig = BuildTrust.create(stored)
    val store: AgentStore = PinnedControllerStore.of(stored, trust)
    /**
     * The certificate is read from the store on every call, so a new enrollment is picked up
     * without rebuilding the TLS setup.
     */
    private val tls: AgentTls = AgentTls(
        trust = trust,
        identity = identity,
        issued = {
            store.loadEnrollment()?.let { IssuedCertificate(it.certificatePem, it.caChainPem) }
        },
    )
    private val screenFacts: AndroidScreenFacts = AndroidScreenFacts(appContext)
    private val shell: MessengerShellPort = MessengerShellPort(appContext, log)
    private val revoked = FileRevokedStore(File(files.keep, "revoked.json"), log)
    val work: AgentWork = AgentWork(
        store = store, trust = trust, files = files,
        shell = shell, power = AndroidDevicePower(appContext, log),
        deviceApi = { HttpDeviceApi(it, tls) },
        clock = AndroidClock, log = log,
        agentLog = ring::read, hold = BuildHooks.holdPoints(files, log),
        readyTimeoutSeconds = { BuildHooks.readyTimeoutSeconds(files, store, it) },
        pairingView = ::pairingView,
        installer = AndroidPlayerInstaller(appContext, log),
        device = AndroidDeviceSettings(appContext, log),
        presetFacts = ::presetFacts,
        wipeShell = { ShellWipe.run(appContext, log) },
        keyguardLocked = {
            val keyguard = appContext.getSystemService(KeyguardManager::class.java)
            keyguard?.isKeyguardLocked == true
        },
        revoked = revoked,
    )
    val engine: AgentEngine = AgentEngine(
        store = store, identity = identity, trust = trust, tls = tls,
        connect = { url -> ControllerClient(url, UrlConnectionTransport(tls)) },
        link = PahoMqttLink(log),
        facts = ShellFacts(screenFacts, { work.displayProfile() }, { work.orientation() }),
        health = AndroidHealthSource(appContext),
        playerVersions = { AndroidHealthSource.playerVersions(appContext, "dev.sytavex.player.shell") },
        clock = AndroidClock, log = log,
        agentVersion = AndroidHealthSource.playerVersions(appContext, "dev.sytavex.player.shell").agent,
        model = screenFacts.model,
        dispatch = work,
        revocations = work.revocations,
        revokedStore = revoked,
    )
    // One loop per work step; each runs its step on its own thread and can be woken early.
    private val reconcileLoop = StepLoop("sytavex-reconcile", log) { work.stepReconcile() }
    private val faultLoop = StepLoop("sytavex-faults", log) { work.stepFaults() }
    private val commandLoop = StepLoop("sytavex-commands", log) { work.stepCommands() }
    private val setupLoop = StepLoop("sytavex-setup", log) { work.stepSetup() }
    private val liveViewLoop = StepLoop("sytavex-liveview", log) { work.stepLiveView() }

    private var running = false
    private var woken = false
    private var thread: Thread? = null
    /** Whether [startWork] has brought up the shell transport and step loops; independent of
     * [running], which only governs the engine's connection loop. */
    private var workStarted = false

    private val lock = ReentrantLock()
    private val wakeUp = lock.newCondition()

    init {
        KioskLog.copy = ring::append
        engine.wake = {
            lock.withLock {
                woken = true
                wakeUp.signalAll()
            }
        }
        work.outbox.wake = { engine.onOutgoing() }
        // A reported-state change reaches the engine and may unblock setup.
        work.reconcile.onReportedChanged = {
            engine.onReportedChanged()
            setupLoop.wake()
        }
        work.onSetupChanged = { engine.onReportedChanged() }
        work.wakeSetup = { setupLoop.wake() }
        work.players.wake = { setupLoop.wake() }
        // Evaluated on each call against the engine's current status.
        work.brokerConnected = { engine.status.connection == ConnectionPhase.CONNECTED }
        work.reconcile.wake = { reconcileLoop.wake() }
        work.faults.wake = { faultLoop.wake() }
        // Command work and revocations both wake the command loop.
        work.commands.wake = { commandLoop.wake() }
        work.wakeRevoked = { commandLoop.wake() }
        // The live-view loop has its own wake; a produced frame wakes the outgoing drain.
        work.liveView.wake = { liveViewLoop.wake() }
        work.liveView.frameReady = { engine.onOutgoing() }
        // Shell connects and disconnects reach the work and wake the setup loop.
        shell.addListener {
            work.onShellConnection(it)
            setupLoop.wake()
        }

        // React to engine status changes by comparing each status with the previous one.
        var last = engine.status
        engine.addListener { current ->
            val previous = last
            last = current
            if (previous.enrollment != current.enrollment ||
                previous.pairingCode != current.pairingCode ||
                previous.screenId != current.screenId
            ) {
                commandLoop.wake()
                reconcileLoop.wake()
                faultLoop.wake()
            }
            // Only a transition into CONNECTED counts; repeated CONNECTED statuses do not notify
            // reconcile again.
            if (previous.connection != current.connection &&
                current.connection == ConnectionPhase.CONNECTED
            ) {
                work.reconcile.onNetworkReturned()
            }
            if (previous.connection != current.connection ||
                previous.screenId != current.screenId
            ) {
                setupLoop.wake()
            }
        }
    }

    /**
     * What the pairing screen needs: the pairing flag, code and expiry from the engine, and an
     * identity line built from the non-empty model and serial.
     */
    private fun pairingView(): PairingView {
        val status = engine.status
        return PairingView(
            pairing = status.enrollment == EnrollmentPhase.PAIRING,
            code = status.pairingCode,
            expiresAt = status.pairingCodeExpiresAt,
            label = listOf(status.model, status.serial).filter { it.isNotEmpty() }
                .joinToString("  "),
        )
    }

    /**
     * Whether the enrollment screen may be opened, as decided by [PairingDecision] from device
     * ownership, the shell connection and whether the shell is in front.
     */
    fun mayOpenEnrollmentScreen(): Boolean = PairingDecision.mayOpenEnrollmentScreen(
        kioskInForce = KioskPolicy.isDeviceOwner(appContext),
        shellConnected = shell.connected,
        shellInFront = work.shellInFront(),
    )

    /** Connectivity changed: lets the engine react and tells reconcile the network is back. */
    fun onConnectivityChanged() {
        engine.onConnectivityChanged()
        // Any connectivity change is also reported to reconcile as the network returning.
        work.reconcile.onNetworkReturned()
    }

    /** The network was lost. */
    fun onConnectivityLost() {
        engine.onNetworkLost()
    }

    /** A one-line status for diagnostics, from the engine status and the work's extras. */
    fun statusLine(): String = StatusDump.line(engine.status, work.statusExtras())

    /**
     * Brings up the shell transport and the step loops. Idempotent. The engine's connection loop
     * ([running] + [engine]) starts only with [start].
     */
    fun startWork() {
        lock.withLock {
            // The flag is set under the lock but the loops start after it is released, so a
            // concurrent second caller may return before the loops are running.
            if (workStarted) return
            workStarted = true
        }
        shell.start()
        reconcileLoop.start()
        faultLoop.start()
        commandLoop.start()
        setupLoop.start()
        liveViewLoop.start()
    }

    /**
     * Derives the [PresetFacts]: model and firmware from the screen facts, the WebView major
     * version parsed from the web runtime string (null when absent or unparsable), and the agent
     * and shell versions.
     */
    private fun presetFacts(): PresetFacts {
        // Always the first declared provisioning path.
        val facts = screenFacts.facts(ScreenFacts.ProvisioningPath.entries.first())
        val versions = AndroidHealthSource.playerVersions(appContext, "dev.sytavex.player.shell")
        return PresetFacts(
            model = facts.model,
            firmware = facts.firmware,
            webRuntimeMajor = facts.webRuntime?.let { WEB_RUNTIME_MAJOR.find(it)?.groupValues?.get(1)?.toIntOrNull() },
            agentVersion = versions.agent,
            shellVersion = versions.shell,
        )
    }

    /** Starts the work and runs the engine's tick → wait loop on its own thread. */
    fun start() {
        startWork()
        // The step loops still run in this mode; only the engine thread is never started.
        if (BuildHooks.neverConnects()) return
        lock.withLock {
            running = true
            if (thread == null) {
                thread = Thread(::loop, "sytavex-agent").also { it.start() }
            }
            // Wakes an engine thread already waiting, so a repeated start() ticks at once.
            wakeUp.signalAll()
        }
    }

    /**
     * Stops the engine loop and waits, at most [STOP_TIMEOUT_MILLIS], for its thread to exit.
     * Must not be called from the engine's own thread, which would join itself.
     */
    fun stop() {
        val joinable = lock.withLock {
            running = false
            wakeUp.signalAll()
            thread
        }
        // Joined outside the lock, because the loop needs the lock to see running go false and to
        // finish. If shutdown outlasts the timeout, stop() returns with the thread still alive,
        // and thread stays set until it exits.
        joinable?.join(STOP_TIMEOUT_MILLIS)
    }

    /** Drives the engine until it is stopped. */
    private fun loop() {
        while (true) {
            try {
                while (lock.withLock { running }) {
                    val delay = engine.tick()
                    lock.withLock {
                        // Checked under the same lock as the wake callback, so a wake that lands
                        // while tick() runs is never lost; zero or negative delay means tick again
                        // at once.
                        if (running && !woken && delay > 0) {
                            // Long.MAX_VALUE from tick() means nothing is scheduled, so the wait
                            // is untimed and only a wake, start or stop ends it. A spurious return
                            // just costs one extra tick.
                            if (delay == Long.MAX_VALUE) wakeUp.await() else wakeUp.await(delay, TimeUnit.MILLISECONDS)
                        }
                        // Cleared after every tick, so one wake buys exactly one extra tick.
                        woken = false
                    }
                }
            } catch (_: InterruptedException) {
                // fall through to shutdown
            }
            // Runs on both a normal stop and an interrupt, always on the loop thread.
            engine.shutdown()
            // If [start] re-armed [running] during shutdown, keep serving instead of exiting.
            val exit = lock.withLock {
                // Cleared only under the lock and only when exiting, so start() never spawns a
                // second thread while this one is still shutting down; a later start() builds a
                // fresh one.
                if (!running) thread = null
                !running
            }
            if (exit) return
        }
    }

    private object AndroidClock : AgentClock {
        override fun wallMillis(): Long = System.currentTimeMillis()
        /**
         * Counts from boot including deep sleep and is unaffected by wall-clock changes.
         */
        override fun monotonicMillis(): Long = SystemClock.elapsedRealtime()
    }

    private object AndroidLog : AgentLog {
        override fun info(message: String) {
            Log.i(TAG, message)
        }

        override fun warn(message: String, cause: Throwable?) {
            // The two-argument form is used when there is no cause to log.
            if (cause != null) Log.w(TAG, message, cause) else Log.w(TAG, message)
        }
    }

    companion object {
        const val TAG = "UsherAgent"

        /** Upper bound [stop] waits for the engine thread before returning. */
        private const val STOP_TIMEOUT_MILLIS = 8_000L

        /** The leading component of a system-WebView version string ("125.0.6422.53" → 125). */
        private val WEB_RUNTIME_MAJOR = Regex("(\\d+)\\.")

        /**
         * Volatile so the double-checked read in get() sees a fully built instance.
         */
        @Volatile
        private var instance: AgentRuntime? = null

        /** Lazily creates the process-wide runtime. Does not connect until [start] is called. */
        fun get(context: Context): AgentRuntime =
            instance ?: synchronized(this) {
                // Checked again under the monitor so two racing callers build only one runtime;
                // later contexts are ignored once it exists.
                instance ?: AgentRuntime(context).also { instance = it }
            }
    }
}
