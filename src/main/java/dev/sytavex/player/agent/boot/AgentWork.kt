package dev.sytavex.player.agent.boot

import dev.sytavex.player.agent.AgentClock
import dev.sytavex.player.agent.AgentLog
import dev.sytavex.player.agent.capture.Uploader
import dev.sytavex.player.agent.command.CommandEngine
import dev.sytavex.player.agent.command.DevicePower
import dev.sytavex.player.agent.desired.DesiredStateReceiver
import dev.sytavex.player.agent.device.DeviceApi
import dev.sytavex.player.agent.enroll.AgentStore
import dev.sytavex.player.agent.fault.FaultEngine
import dev.sytavex.player.agent.identity.PrivilegedVerifier
import dev.sytavex.player.agent.identity.RevokedStore
import dev.sytavex.player.agent.identity.TrustConfig
import dev.sytavex.player.agent.ipc.ShellPort
import dev.sytavex.player.agent.ipc.ShellReply
import dev.sytavex.player.agent.ipc.ShellState
import dev.sytavex.player.agent.ipc.ShellStates
import dev.sytavex.player.agent.ipc.Slot
import dev.sytavex.player.agent.liveview.FrameSource
import dev.sytavex.player.agent.liveview.LiveViewEngine
import dev.sytavex.player.agent.pairing.PairingPresenter
import dev.sytavex.player.agent.pairing.PairingView
import dev.sytavex.player.agent.reconcile.HoldPoints
import dev.sytavex.player.agent.reconcile.ReconcileEngine
import dev.sytavex.player.agent.reconcile.Refusal
import dev.sytavex.player.agent.reconcile.ReportedView
import dev.sytavex.player.agent.setup.DeviceSettings
import dev.sytavex.player.agent.setup.KeyguardWatch
import dev.sytavex.player.agent.setup.NoDeviceSettings
import dev.sytavex.player.agent.setup.NoPlayerInstaller
import dev.sytavex.player.agent.setup.PlayerHealth
import dev.sytavex.player.agent.setup.PlayerInstaller
import dev.sytavex.player.agent.setup.PlayerUpdateEngine
import dev.sytavex.player.agent.setup.PresetEngine
import dev.sytavex.player.agent.setup.PresetFacts
import dev.sytavex.player.agent.setup.SoftRestore
import dev.sytavex.player.agent.setup.UnmanagedInstaller
import dev.sytavex.player.agent.state.AgentFiles
import dev.sytavex.player.agent.state.FileStateStore
import dev.sytavex.player.agent.state.RecordFile
import dev.sytavex.player.agent.transport.BrokerOutbox
import dev.sytavex.player.agent.transport.ScreenTopic
import dev.sytavex.player.agent.trust.AgentTrust
import dev.sytavex.player.agent.trust.DocumentVerifier
import dev.sytavex.player.agent.util.Patterns
import dev.sytavex.schemas.ReportedState.ComponentStatus
import dev.sytavex.schemas.ReportedState.Convergence
import dev.sytavex.signing.KeyPurpose

import java.io.File
import java.time.ZoneId
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.withLock

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * The agent's work, with every platform surface behind a seam and nothing Android in it:
 * reconcile, setup, faults, commands, soft restore, live view and revocation.
 */
public class AgentWork(
    private val store: AgentStore,
    trust: TrustConfig,
    public val files: AgentFiles,
    private val shell: ShellPort,
    private val power: DevicePower,

    /** Builds the Controller API for a controller URL. */
    deviceApi: (controllerUrl: String) -> DeviceApi?,
    private val clock: AgentClock,
    private val log: AgentLog,
    agentLog: (fromMillis: Long, toMillis: Long) -> ByteArray,
    hold: HoldPoints = HoldPoints.None,
    readyTimeoutSeconds: (fromDesired: Long?) -> Long = { it ?: ReconcileEngine.DEFAULT_READY_TIMEOUT_SECONDS },
    zone: () -> ZoneId = { ZoneId.systemDefault() },

    /** This screen's pairing presentation. */
    private val pairingView: () -> PairingView = { PairingView(false, null, null, "") },

    // The setup half's platform surfaces.
    private val installer: PlayerInstaller = NoPlayerInstaller,
    device: DeviceSettings = NoDeviceSettings,
    presetFacts: () -> PresetFacts = { PresetFacts(null, null, null, "0.0.0", "0.0.0") },

    /** Handed to the soft restore. */
    wipeShell: (() -> Boolean)? = null,
    keyguardLocked: () -> Boolean = { false },

    /** This screen's revocation record, empty on a screen that was never revoked. */
    private val revoked: RevokedStore = RevokedStore.Memory(),

    ) : BrokerDuties {

    /** Outbound messages held for retry. */
    override val outbox: BrokerOutbox = BrokerOutbox(log = log)

    /** The Controller API for the provisioned controller URL, built once per URL. */
    private var apiFor: Pair<String, DeviceApi?>? = null
    // Provisioning is read again on every call, and the API is rebuilt only when the URL changes.
    // A null result from deviceApi is cached for that URL too. A missing URL yields null without
    // discarding the cached entry.
    private val api: () -> DeviceApi? = {
        synchronized(this) {
            val controllerUrl = store.loadProvisioning()?.controllerUrl
            if (controllerUrl == null) null
            else if (apiFor?.first == controllerUrl) apiFor?.second
            else deviceApi(controllerUrl).also { apiFor = controllerUrl to it }
        }
    }

    /** Whether the broker is connected; false until the owner sets it. */
    @Volatile
    public var brokerConnected: () -> Boolean = { false }

    /** Called when the setup half's part of the reported view changed. */
    @Volatile
    public var onSetupChanged: () -> Unit = {}

    @Volatile
    public var wakeSetup: () -> Unit = {}

    private val screenId: () -> String? = { store.loadEnrollment()?.screenId }

    public val trust: AgentTrust = AgentTrust(
        trust,
        { store.loadEnrollment()?.keySet },
        FileKeySetStore(File(files.keep, "keyset.json"), log),
        clock,
        log,
    )

    private val verifier = DocumentVerifier(this.trust, api, clock, log)
    private val state = FileStateStore(files, log)
    private val uploader = Uploader(api, clock, log)
    // These lambdas read reconcile, which is assigned further down, only when they are called;
    // they must not run before construction reaches it. The same applies to presets inside the
    // reconcile lambdas.
    public val faults: FaultEngine = FaultEngine(
        screenId, shell, uploader, outbox, agentLog,
        { reconcile.getStatus().slots?.active },
        files, clock, log, analyticsOn = { reconcile.analyticsOn },
    ).also { it.clearWork() }

    private val receiver = DesiredStateReceiver(this.trust, verifier, state, log)
    public val reconcile: ReconcileEngine = ReconcileEngine(
        screenId, receiver, verifier, api, shell, state, files, faults, clock, log, zone, hold,
        { readyTimeoutSeconds(presets.readyTimeoutSeconds) },
        { capabilities() },
        playerApi = { shellPlayerApi ?: ReconcileEngine.DEFAULT_PLAYER_API },
    ).also { it.interrupt = { restoring } }
    public val presets: PresetEngine = PresetEngine(
        screenId, { receiver.current(it)?.document },
        { verifier.verify(it, KeyPurpose.STATE) },
        api, shell, device, presetFacts, faults, File(files.state, "preset"), clock, log,
        liveViewSwitch = File(files.keep, "live-view-switch.json"),
    ).also { it.onChanged = { onSetupChanged() } }
    public val players: PlayerUpdateEngine = PlayerUpdateEngine(
        screenId, { receiver.current(it)?.document },
        { verifier.verify(it, KeyPurpose.RELEASE) },
        api, installer, { playerHealth() }, faults,
        File(files.keep, "player"), clock, log,
        // Whether this Screen has a revocation record, cleared or not.
        revoked = { revoked.load() != null },
    ).also {
        it.onChanged = { onSetupChanged() }
        it.interrupt = { restoring }
    }
    internal val keyguard: KeyguardWatch = KeyguardWatch(
        keyguardLocked, { shellInFront() },
        { installer.deviceOwner }, faults, clock, log,
    ).also { it.onChanged = { onSetupChanged() } }

    // Live view starts with the presets' current setting and then follows every change. A change
    // also alters the advertised capabilities, so the setup part of the view is marked changed.
    public val liveView: LiveViewEngine = LiveViewEngine(shell, clock, log).also { engine ->
        engine.allow(!presets.liveViewOff)
        presets.onLiveView = { off ->
            engine.allow(!off)
            onSetupChanged()
        }
    }

    override val frames: FrameSource
        get() = liveView

    // The flag is set before waiting on the write side, so a step already holding the read side
    // can see it through its interrupt and return early; otherwise the write lock would wait out
    // that whole step. The finally clears the flag even when the restore throws.
    private val restore = SoftRestore(
        files, shell, wipeShell,
        // The restore lock's write side: the restore runs while no engine step holds the read
        // side. The flag lets a step that is already running see it and stop early.
        { block ->
            restoring = true
            try {
                restoreLock.writeLock().withLock { block() }
            } finally {
                restoring = false
            }
        },
        // The envelope of the desired document currently held for this screen, if any.
        { screenId()?.let { receiver.current(it)?.envelope } },
        // After a restore: forget what reconcile, the presets and the watermark knew, replay the
        // retained desired envelope if there is one, and wake the setup loop.
        { bootSlot ->
            reconcile.restored()
            // Everything is forgotten before the retained envelope is replayed, so the replay is
            // judged against empty state rather than what was known before the restore.
            presets.forget()
            forgetSettled()
            bootSlot?.let { reconcile.onDesired(it) }
            wakeSetup()
        },
        clock, log,
    )
    internal val commands: CommandEngine = CommandEngine(
        screenId, verifier, shell, power, uploader, outbox, faults, agentLog, files, clock, log,
        restore,
        { BuildHooks.holdResults(files) },
        liveView,
    )

    private val settled = RecordFile(File(files.state, "settled.json"), SettledRecord.serializer(), log)
    public val pairing: PairingPresenter = PairingPresenter(shell, log)

    /**
     * Verifies privileged documents off the broker against the trust held right now, after
     * offering the document's own key set to it.
     */
    public val revocations: PrivilegedVerifier = PrivilegedVerifier { signed, key, purpose ->
        key?.let { this.trust.offer(it) }
        // What is verified is the text form of signed, as bytes. The key set is offered first, so
        // a document can carry the key set it is signed with.
        this.trust.verify(signed.toString().toByteArray(), purpose)
    }

    /** Monotonic time before which a refused Shell clear is not retried. */
    @Volatile
    private var nextClearAt = 0L

    /**
     * Once a revocation has been given up on, clears the Shell and marks the record cleared;
     * a refused clear is retried on a slow monotonic timer.
     */
    private fun stepRevoked(): Long {
        // With no record the Screen was never revoked; MAX_VALUE tells the caller that nothing
        // here needs another tick.
        val record = revoked.load() ?: return Long.MAX_VALUE
        if (record.cleared) return Long.MAX_VALUE
        // Until the revocation is given up on, the record is polled every second.
        if (!record.givenUp) {
            return REVOKED_GIVE_UP_POLL_MILLIS
        }
        val now = clock.monotonicMillis()
        // A refused clear waits out the rest of its retry delay before it is tried again.
        if (now < nextClearAt) return nextClearAt - now
        if (restore.clearForRevocation()) {
            // Re-read instead of writing back the record this tick began with.
            revoked.save((revoked.load() ?: record).copy(cleared = true))
            // The Shell was just cleared, so reconcile has to look at it again.
            reconcile.onShellChanged()
            log.warn(
                "this Screen was revoked at ${record.revokedAt}: its Presentation is stopped "
                        + "and what it held is cleared. Nothing was uninstalled.",
            )
            return Long.MAX_VALUE
        }
        log.warn("this Screen was revoked but the Shell could not be cleared yet; trying again")
        nextClearAt = now + REVOKED_CLEAR_RETRY_MILLIS
        return REVOKED_CLEAR_RETRY_MILLIS
    }

    /** Lets the next Shell clear run at once and wakes the revocation and player loops. */
    override fun onRevoked() {
        // Resetting the timer means a clear refused earlier runs on the next tick instead of
        // waiting out the retry delay.
        nextClearAt = 0
        wakeRevoked()
        // The player update's cleared flag depends on the revocation record, so it is asked to
        // look again.
        players.lookNow()
    }

    /** Set by the owner to wake the loop that runs [stepCommands]. */
    @Volatile
    public var wakeRevoked: () -> Unit = {}

    /** The capabilities this device advertises. */
    public fun capabilities(): List<String> = buildList {
        // The unmanaged installer is queried only when this agent is not Device Owner, so
        // silent-update and attended-update are never advertised together.
        val unmanaged: UnmanagedInstaller? =
            if (installer.deviceOwner) null else installer.unmanaged()
        addAll(listOf("screenshot", "capture-buffer", "logs", "presentation-reload", "restore"))
        if (liveView.allowed) add("live-view")
        if (power.canReboot) add("reboot")
        if (installer.deviceOwner) add(SILENT_UPDATE)
        if (unmanaged != null) add(ATTENDED_UPDATE)
    }

    /** The Shell's health as the player update sees it; unbound unless both slots and state answered. */
    private fun playerHealth(): PlayerHealth {
        // When slots did not answer, or state did not answer, the Shell counts as unbound and not
        // ready. With no active slot it counts as ready.
        val slots = (shell.slots as? ShellReply.Ok)?.value ?: return PlayerHealth(brokerConnected(), false, false)
        val state = (shell.state as? ShellReply.Ok)?.value
        return if (state != null) PlayerHealth(
            brokerConnected(), true,
            slots.active == null || slots.ready,
            state.resumed, state.fence,
        )
        else PlayerHealth(brokerConnected(), false, false)
    }

    // Messages on any other topic are ignored.
    override fun onMessage(topic: ScreenTopic, payload: ByteArray) {
        when (topic) {
            ScreenTopic.DESIRED -> reconcile.onDesired(payload)
            ScreenTopic.COMMANDS -> commands.onCommand(payload)
            else -> Unit
        }
    }

    /**
     * The reported view with this device's capabilities, the setup half's components and the
     * settled watermark applied.
     */
    @Synchronized
    override fun reported(): ReportedView {
        val base = reconcile.getReported().copy(capabilities = capabilities(), playerApi = shellPlayerApi)
        // With no enrollment or no held document, only the capabilities and the Shell player API
        // are applied; the watermark is neither read nor moved.
        val held = screenId()?.let(receiver::current) ?: return base
        val stored = held.document ?: return base
        val preset = presets.view
        val player = players.view
        // When the engine is still working toward a different manifest than the held document
        // names, the component reads as DOWNLOADING.
        val presetStatus =
            if (preset.wanted == stored.preset.manifestSha256) preset.status else ComponentStatus.DOWNLOADING
        val playerStatus =
            if (player.wanted == stored.player.manifestSha256) player.status else ComponentStatus.DOWNLOADING
        // While a component is still on the way, the applied version is held at the settled
        // watermark; otherwise a converged version moves the watermark forward.
        val inFlight = presetStatus in ON_THE_WAY || playerStatus in ON_THE_WAY
        val keyguardError = keyguard.error
        // The watermark is read from disk once and then kept in memory; with no record it starts
        // at 0. For example, with a watermark of 5, an applied version of 7 and the player STAGED,
        // the view reports 5 and CONVERGING; once nothing is on the way and reconcile is CONVERGED
        // at 7, 7 is saved as the new watermark.
        val settledAt = settledVersion ?: (settled.load()?.version ?: 0L).also { settledVersion = it }
        // minOf keeps an applied version that is already below the watermark, so holding back
        // never raises it.
        val version = if (inFlight) minOf(base.desiredVersionApplied, settledAt)
        else {
            if (base.convergence == Convergence.CONVERGED && base.desiredVersionApplied > settledAt) {
                this.settled.save(SettledRecord(base.desiredVersionApplied))
                settledVersion = base.desiredVersionApplied
            }
            base.desiredVersionApplied
        }
        // A component's own error and preset facts count only for the manifest currently desired.
        val presetError = preset.error.takeIf { preset.wanted == stored.preset.manifestSha256 }
        val playerError = player.error.takeIf { player.wanted == stored.player.manifestSha256 }
        // Keyguard first, then reconcile, player and preset: distinctBy keeps the first error for
        // each code, and take drops anything past MAX_ERRORS.
        val errors = listOfNotNull(keyguardError) + base.errors + listOfNotNull(playerError, presetError)
        return base.copy(
            desiredVersionApplied = version,
            convergence = when {
                // A keyguard error blocks convergence whatever reconcile reports.
                keyguardError != null -> Convergence.BLOCKED
                inFlight && base.convergence == Convergence.CONVERGED -> Convergence.CONVERGING
                else -> base.convergence
            },
            presetStatus = presetStatus,
            presetId = preset.id.takeIf { preset.wanted == stored.preset.manifestSha256 },
            presetManifestSha256 = preset.manifestSha256.takeIf { preset.wanted == stored.preset.manifestSha256 },
            presetSettings = preset.settings.takeIf { preset.wanted == stored.preset.manifestSha256 },
            playerStatus = playerStatus,
            errors = errors.distinctBy { it.code }.take(MAX_ERRORS),
        )
    }

    /** Engine steps take the read side; a soft restore takes the write side. */
    private val restoreLock = ReentrantReadWriteLock()

    /** True while a soft restore runs. */
    @Volatile
    private var restoring = false

    /** Facts from the Shell's last reported state, only while it is connected. */
    override fun visitorSessionActive(): Boolean = shell.connected && shellState?.visitorSessionActive == true
    // Null while the Shell is not connected, even if a state is still held.
    override fun contentLiveness(): String? = shell.takeIf { it.connected }?.let { shellState?.contentLiveness }

    /** Reconcile worker tick; returns the delay until the next one. */
    public fun stepReconcile(): Long = restoreLock.read { reconcile.step() }

    /** Setup worker tick. */
    public fun stepSetup(): Long {
        // All three setup engines step under a single read hold, and the soonest of their delays
        // wins.
        val delay = restoreLock.read {
            minOf(presets.step(), players.step(), keyguard.step())
        }
        // This runs outside the lock, so a capability change is noticed even while a restore
        // waits.
        noteCapabilities()
        return delay
    }

    /** Reports once whenever the capabilities list changes. */
    private var capabilitiesSaid: List<String>? = null
    // The first call only records the list; only later changes report.
    private fun noteCapabilities() {
        val current = capabilities()
        val said = capabilitiesSaid
        capabilitiesSaid = current
        if (said != null && said != current) onSetupChanged()
    }

    public fun stepFaults(): Long = faults.step()
    // All three steps run on every tick, because each argument is evaluated before minOf.
    public fun stepCommands(): Long = minOf(stepRevoked(), commands.step(), pairing.step(pairingView()))

    /** The live-view worker. */
    public fun stepLiveView(): Long = liveView.step()

    /** The Shell's last reported state; null after a disconnect. */
    @Volatile
    private var shellState: ShellState? = null

    @Volatile
    private var shellPlayerApi: String? = null

    public fun onShellState(json: String) {
        val state = ShellStates.parse(json)
        shellState = state
        // Display profile and orientation keep their last reported values when a state leaves them
        // out or fails to parse.
        state?.displayProfile?.let { displayProfile = it }
        state?.orientation?.let { orientation = it }
        // A changed Shell player API changes the reported view without any document behind it.
        (state?.playerApi)?.takeIf { it != shellPlayerApi }?.let {
            shellPlayerApi = it
            reconcile.onReportedChanged()
        }
        reconcile.onShellChanged()
        commands.wake()
    }

    /** The Shell's ready report: only a well-formed manifestSha256 reaches reconcile. */
    public fun onShellReady(json: String) {
        // A parse failure, or JSON that is not an object, throws IllegalArgumentException
        // (SerializationException is one). A manifestSha256 that is a number rather than a string
        // is dropped.
        val manifestSha256 = try {
            Json.parseToJsonElement(json).jsonObject["manifestSha256"]?.jsonPrimitive?.takeIf(JsonPrimitive::isString)?.content
        } catch (_: IllegalArgumentException) {
            null
        }
        if (manifestSha256 == null || !Patterns.SHA256.matches(manifestSha256)) {
            log.warn("the Shell reported ready without a usable manifestSha256; ignored")
            return
        }
        // Only the first 12 characters of the hash are logged.
        log.info("the Shell reported ready for ${manifestSha256.take(12)}")
        reconcile.onReady(manifestSha256)
    }

    public fun onShellFault(json: String) = faults.onShellFault(json)

    /** The Shell's binding came or went: wake the engines that talk to it. */
    public fun onShellConnection(connected: Boolean) {
        // A disconnect drops the Shell state but keeps the last display profile and orientation.
        if (!connected) shellState = null
        reconcile.onShellChanged()
        commands.wake()
        faults.wake()
    }

    /** The last display profile and orientation the Shell reported. */
    @Volatile
    private var displayProfile: String? = null

    @Volatile
    private var orientation: String? = null

    public fun displayProfile(): String? = displayProfile

    public fun orientation(): String? = orientation

    /** Whether the Shell is bound and resumed in front. */
    public fun shellInFront(): Boolean = shell.connected && shellState?.resumed == true

    /** Diagnostic extras beside the reported view. */
    public fun statusExtras(): JsonObject {
        val view = reconcile.getReported()
        val status = reconcile.getStatus()
        val command = commands.status
        val fault = faults.status
        // Whichever of the reconcile and command refusals is more recent is shown.
        val lastRefusal =
            listOfNotNull(status.lastRefusal, command.lastRefusal).maxByOrNull { it.at }
        return buildJsonObject {
            put("desiredVersionSeen", view.desiredVersionSeen)
            put("desiredVersionApplied", view.desiredVersionApplied)
            // Enum names are lowercased with underscores turned into hyphens, so A_B is written
            // a-b.
            put("convergence", view.convergence.name.lowercase().replace('_', '-'))
            put("packageStatus", view.packageStatus.name.lowercase().replace('_', '-'))
            put("reconcileStep", status.step)
            put("slots", status.slots?.let {
                buildJsonObject {
                    put("active", slot(it.active)); put("previous", slot(it.previous)); put("staged", slot(it.staged))
                    put("ready", it.ready)
                }
            } ?: JsonNull)
            put("lastRefusal", lastRefusal?.let(::refusal) ?: JsonNull)
            put("lastFault", fault.last?.let { (id, kind, at) ->
                buildJsonObject { put("id", id); put("kind", kind); put("at", at) }
            } ?: JsonNull)
            put("holdingAt", status.holdingAt)
            put("pendingCommand", command.pending)
            put("shellBound", shell.connected)
            put("pairingShownByShell", pairing.shownByShell)
            put("downloads", buildJsonObject {
                put("total", counters(reconcile.totals.snapshot()))
                put("lastReconcile", counters(reconcile.latest.snapshot()))
            })
            // Null when this Screen has no revocation record.
            put("revokedCleared", revoked.load()?.cleared)
            put("keySetVersion", trust.keySetVersion)
            put("presetStatus", presets.view.status.name.lowercase().replace('_', '-'))
            put("presetVersion", presets.view.version)
            put("playerStatus", players.view.status.name.lowercase().replace('_', '-'))
            put("playerUpdate", players.phase)
            put("keyguardShowing", keyguard.error != null)
            put("faultsQueued", fault.queued)
            put("outboxQueued", outbox.size)
            put("capabilities", JsonArray(view.capabilities.map(::JsonPrimitive)))
            put("liveView", liveView.status.toJson())
        }
    }

    private fun slot(slot: Slot?): JsonElement =
        slot?.let { buildJsonObject { put("id", it.id); put("version", it.version); put("manifestSha256", it.manifestSha256) } }
            ?: JsonNull

    private fun refusal(refusal: Refusal): JsonObject =
        buildJsonObject { put("document", refusal.document); put("reason", refusal.reason); put("at", refusal.at) }

    private fun counters(values: Map<String, Long>): JsonObject =
        buildJsonObject { values.forEach { (name, value) -> put(name, value) } }

    /** Forgets the settled watermark, on disk and in memory. */
    @Synchronized
    private fun forgetSettled() {
        // The next reported view reloads the watermark, which is 0 once the record is gone.
        settled.clear()
        settledVersion = null
    }

    // Null means not yet loaded. It is guarded by the synchronized reported and forgetSettled.
    private var settledVersion: Long? = null

    private companion object {
        const val MAX_ERRORS = 8

        /** Component statuses that hold the applied version back at the settled watermark. */
        val ON_THE_WAY = setOf(
            ComponentStatus.DOWNLOADING,
            ComponentStatus.STAGED,
            ComponentStatus.UNKNOWN,
        )

        /** Advertised while this agent is Device Owner. */
        const val SILENT_UPDATE = "silent-update"

        /**
         * How often a revocation that has not yet been given up on is polled.
         */
        const val REVOKED_GIVE_UP_POLL_MILLIS = 1_000L

        /** How long a refused Shell clear waits before it is tried again. */
        const val REVOKED_CLEAR_RETRY_MILLIS = 30_000L

        /** Advertised while an unmanaged installer is available. */
        const val ATTENDED_UPDATE = "attended-update"
    }
}
