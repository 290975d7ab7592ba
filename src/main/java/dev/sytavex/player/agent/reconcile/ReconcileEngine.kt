package dev.sytavex.player.agent.reconcile

import dev.sytavex.player.agent.AgentClock
import dev.sytavex.player.agent.AgentLog
import dev.sytavex.player.agent.Rfc3339
import dev.sytavex.player.agent.desired.AcceptedDesired
import dev.sytavex.player.agent.desired.DesiredStateReceiver
import dev.sytavex.player.agent.device.BlobDownloader
import dev.sytavex.player.agent.device.DeviceApi
import dev.sytavex.player.agent.device.DeviceCodes
import dev.sytavex.player.agent.device.DownloadCounters
import dev.sytavex.player.agent.enroll.ApiResult
import dev.sytavex.player.agent.enroll.Backoff
import dev.sytavex.player.agent.ipc.ShellPort
import dev.sytavex.player.agent.ipc.ShellReply
import dev.sytavex.player.agent.ipc.Slots
import dev.sytavex.player.agent.state.AgentFiles
import dev.sytavex.player.agent.state.AppliedRecord
import dev.sytavex.player.agent.state.FailedRecord
import dev.sytavex.player.agent.state.StageRecord
import dev.sytavex.player.agent.state.StateStore
import dev.sytavex.player.agent.trust.DocumentVerifier
import dev.sytavex.player.agent.trust.Verified
import dev.sytavex.player.agent.util.AtomicFiles
import dev.sytavex.player.agent.util.Sha256
import dev.sytavex.player.agent.util.Ulids
import dev.sytavex.player.shared.PlayerApiVersion
import dev.sytavex.schemas.ReportedState.ComponentStatus
import dev.sytavex.schemas.ReportedState.Convergence
import dev.sytavex.schemas.ReportedState.ReportedError
import dev.sytavex.signing.KeyPurpose
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.io.File
import java.time.Instant
import java.time.ZoneId
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/**
 * Drives the Shell's Package slots toward the accepted Desired State and keeps the
 * reported view in step with what happened. Hold points pause the work at named
 * steps.
 *
 * @param capabilities the Preset capability names the mounted Preset uses
 * @param readyTimeoutSeconds
 *   how long the Presentation may take to report the new Slot ready before it is
 *   switched back. Read on every step so a changed value reaches a running engine
 */
class ReconcileEngine(
    private val screenId: () -> String?,
    private val receiver: DesiredStateReceiver,
    private val verifier: DocumentVerifier,
    private val api: () -> DeviceApi?,
    private val shell: ShellPort,
    private val store: StateStore,
    private val files: AgentFiles,
    private val faults: FaultSink,
    private val clock: AgentClock,
    private val log: AgentLog = AgentLog.None,
    private val zone: () -> ZoneId = { ZoneId.systemDefault() },
    private val hold: HoldPoints = HoldPoints.None,
    private val readyTimeoutSeconds: () -> Long = { DEFAULT_READY_TIMEOUT_SECONDS },
    private val capabilities: () -> List<String> = { emptyList() },
    private val playerApi: () -> String = { DEFAULT_PLAYER_API },
    newBackoff: () -> Backoff = { Backoff() },
    private val ulids: Ulids = Ulids(),
) {
    /** Whether the current Desired State turns analytics on; null before one was given. */
    @Volatile
    var analyticsOn: Boolean? = null
        private set

    /** Called when the engine has new work: new desired state, readiness, a connection. */
    @Volatile
    var wake: () -> Unit = {}

    /** Called when the reported view changed. */
    @Volatile
    var onReportedChanged: () -> Unit = {}

    /** Asked while a file downloads: true stops the download. */
    @Volatile
    var interrupt: () -> Boolean = { false }

    val totals = DownloadCounters()
    val latest = DownloadCounters()
    private val downloader = BlobDownloader(files.downloads, log)
    private val inbox = ConcurrentLinkedQueue<ByteArray>()
    private val readyReported = AtomicReference<String?>(null)
    private val networkReturned = AtomicBoolean(false)

    private val viewRef = AtomicReference<ReportedView?>(null)

    private val statusRef = AtomicReference(ReconcileStatus())

    private val networkBackoff: Backoff = newBackoff()
    private val shellBackoff = Backoff(1_000, 30_000)

    /** The acquisition currently open for a staged Package, if any. */
    private var session: Session? = null
    private var transientError: ReportedError? = null
    // Set when a stage id is minted here, and cleared when tidy() ends that stage. openSession()
    // uses it to tell a fresh staging from one inherited from an earlier run.
    private var freshStageId: String? = null
    private var nextNetworkAt = 0L
    private var readyWait: ReadyWait? = null
    private var idleWait: IdleWait? = null
    // -1 never equals a real version, so the first desired state resets the counters.
    private var attemptsFor = -1L
    private var stageRounds = 0
    private var shellErrors = 0
    @Volatile
    private var slotsStale = false
    private var heldAt: String? = null
    private var holdingNow = false
    private var contentGiven: ContentKey? = null
    private var analyticsGiven: AnalyticsKey? = null

    /** Forgets all progress held in memory; the next step starts afresh. */
    fun restored() {
        // Clearing viewRef makes getReported() rebuild from the store through firstView().
        receiver.forget()
        readyWait = null
        idleWait = null
        session = null
        freshStageId = null
        nextNetworkAt = 0
        transientError = null
        attemptsFor = -1
        stageRounds = 0
        shellErrors = 0
        readyReported.set(null)

        viewRef.set(null)
        // Partial downloads are dropped and the Slots are read again on the next look.
        downloader.clear()
        statusRef.set(statusRef.get().copy(slots = null))
        slotsStale = true
    }

    /** The view a report built now would carry. Never `null`. */
    fun getReported(): ReportedView = viewRef.get() ?: firstView()

    fun getStatus(): ReconcileStatus = statusRef.get()

    /** A Desired State envelope arrived; it is checked on the next step. Bounded inbox: we keep the newest. */
    fun onDesired(envelope: ByteArray) {
        // Keeps at most MAX_INBOX envelopes. Adding a ninth drops the oldest first.
        while (inbox.size >= MAX_INBOX) inbox.poll()
        inbox.add(envelope)
        wake()
    }

    /** The Presentation reported that `manifestSha256` is ready. */
    fun onReady(manifestSha256: String) {
        readyReported.set(manifestSha256)
        wake()
    }

    fun onShellChanged() = wake()

    /** Network just came back: retry promptly and reset the backoff. */
    fun onNetworkReturned() {
        networkReturned.set(true)
        wake()
    }

    /**
     * Try everything the current state allows.
     * @return milliseconds until the next step is worth attempting, 0 to loop at once
     */
    fun step(): Long = try {
        // Returning a pause instead of throwing keeps the caller's loop alive after any runtime or
        // storage error.
        run()
    } catch (e: RuntimeException) {
        log.warn("reconcile: a step failed and will be tried again", e)
        FAILURE_PAUSE_MILLIS
    } catch (e: java.io.IOException) {
        // A full data partition must cost a pause, never the reconcile loop.
        log.warn("reconcile: storage failed; trying again shortly", e)
        FAILURE_PAUSE_MILLIS
    }

    private fun run(): Long {
        // holding() sets this again during the look. If it stays false, the hold shown in the
        // status is cleared below.
        holdingNow = false
        val waitMillis = look()
        // No hold was reached this turn: clear the one shown in the status.
        if (!holdingNow && heldAt != null) {
            heldAt = null
            statusRef.set(statusRef.get().copy(holdingAt = null))
        }
        return waitMillis
    }

    private fun look(): Long {
        // Without a screen id, queued envelopes are discarded rather than kept for later.
        val screen = screenId()
        if (screen == null) {
            // No screen: no state applies here.
            inbox.clear()
            // After restored() the Slots are read again even with no screen, so the status does
            // not stay empty.
            if (slotsStale) {
                val snapshot = shell.slots
                if (snapshot is ShellReply.Ok) {
                    statusRef.set(statusRef.get().copy(slots = snapshot.value))
                    slotsStale = false
                }
            }
            setStatus("idle")
            publish(ReportedView(capabilities = capabilities()))
            // A still-missing snapshot retries in seconds rather than at the long cadence.
            return if (slotsStale) 5_000L else RECHECK_MILLIS
        }
        // The network came back: retry at once with a fresh backoff.
        if (networkReturned.getAndSet(false)) {
            networkBackoff.reset()
            nextNetworkAt = 0
        }

        absorbInbox(screen)
        val desired = receiver.current(screen)
        // With nothing accepted, the applied version is reported as 0 and only the high-water is
        // carried.
        if (desired == null) {
            setStatus("idle")
            publish(ReportedView(
                desiredVersionSeen = receiver.highWater(screen),
                desiredVersionApplied = 0,
                capabilities = capabilities(),
            ))
            return RECHECK_MILLIS
        }
        // Retry counters are per Desired State version. The -1 start means the first version seen
        // always resets them.
        if (attemptsFor != desired.document.version) {
            attemptsFor = desired.document.version
            stageRounds = 0
            shellErrors = 0
            transientError = null
            networkBackoff.reset()
            nextNetworkAt = 0
        }

        // Every branch except Ok returns early, so decide() only runs with a fresh Slots snapshot.
        return when (val snapshot = shell.slots) {
            is ShellReply.Ok -> {
                shellBackoff.reset()
                statusRef.set(statusRef.get().copy(slots = snapshot.value))
                // Content state and analytics go to the Shell before any slot work. Only an
                // unavailable Shell holds the step back.
                if (!giveContentState(desired)) return SHELL_RETRY_MILLIS
                if (!giveAnalytics(desired)) return SHELL_RETRY_MILLIS
                decide(screen, desired, snapshot.value)
            }
            // A Shell that does not support a call is asked again only slowly.
            is ShellReply.Refused -> return blockedOnShell(
                screen, desired, "shell-unsupported",
                "the Shell does not know the Package slot calls (${snapshot.reason})",
                SLOW_RETRY_MILLIS,
            )
            // An unreachable or failing Shell is retried under its backoff, never faster than half a second.
            is ShellReply.Unavailable -> return blockedOnShell(
                screen, desired, "shell-unavailable", snapshot.reason,
                shellBackoff.nextDelayMillis().coerceAtLeast(500L),
            )
            is ShellReply.Error -> return blockedOnShell(
                screen, desired, "shell-unavailable", snapshot.message,
                shellBackoff.nextDelayMillis().coerceAtLeast(500L),
            )
        }
    }

    /**
     * Hand the Shell the content state the accepted Desired State names, when it
     * changed since the last give (per connection, so a Shell restart is given it
     * again). Best effort: a Shell that refuses is logged and the Presentation runs
     * without it.
     *
     * @return `false` when the Shell is momentarily unreachable: the caller
     *   backs off a beat and comes around
     */
    private fun giveContentState(desired: AcceptedDesired): Boolean {
        val state = desired.document
        // The key includes the Shell connection count, so a reconnected Shell is given the state
        // again even if the version did not change.
        val key = ContentKey(shell.connections, state.version, state.`package`.manifestSha256)
        if (key == contentGiven) return true
        when (val reply = shell.setContentState(
            state.`package`.manifestSha256,
            state.version,
            state.context,
            state.capabilities.orEmpty(),
            state.proxyCredentials.orEmpty(),
        )) {
            is ShellReply.Unavailable -> return false
            is ShellReply.Ok -> log.info("reconcile: the Shell has the content state of Desired State version ${key.desiredVersion}")
            is ShellReply.Refused -> log.warn("reconcile: the Shell does not take content state (${reply.reason}); the Presentation runs without it")
            is ShellReply.Error -> log.warn("reconcile: the Shell refused the content state: ${reply.message.take(200)}")
        }
        // Refused and Error replies are recorded as given too, so they are not retried until the
        // connection, version or manifest changes.
        contentGiven = key
        return true
    }

    /**
     * Give the Shell the analytics settings of the Desired State, once per
     * version and connection. An absent analytics block turns analytics off.
     *
     * @return `false` when the Shell is momentarily unreachable
     */
    private fun giveAnalytics(desired: AcceptedDesired): Boolean {
        val state = desired.document
        // Updated on every pass, even when the Shell was already given this version.
        analyticsOn = state.analytics != null
        val key = AnalyticsKey(shell.connections, state.version)
        if (key == analyticsGiven) return true
        when (val reply = shell.setAnalytics(state.version, state.screenId, state.analytics)) {
            is ShellReply.Unavailable -> return false
            is ShellReply.Ok -> log.info(
                "reconcile: the Shell has the analytics settings of Desired State version " +
                    "${key.desiredVersion}${if (state.analytics == null) " (none: analytics are off)" else ""}",
            )
            // A Shell without analytics support does not take the call, so nothing is sent.
            is ShellReply.Refused -> log.warn(
                "reconcile: the Shell does not take analytics settings (${reply.reason}); " +
                    "nothing is sent to the analytics service",
            )
            is ShellReply.Error -> log.warn("reconcile: the Shell refused the analytics settings: ${reply.message.take(200)}")
        }
        analyticsGiven = key
        return true
    }

    private fun decide(screen: String, desired: AcceptedDesired, slots: Slots): Long {
        val state = desired.document
        val manifestSha256 = state.`package`.manifestSha256

        val failed = store.loadFailed()
        // A stored failure blocks only the exact version and manifest it names. Anything else
        // clears it and proceeds.
        if (failed != null &&
            (failed.desiredVersion != state.version || failed.manifestSha256 != manifestSha256)
        ) {
            // The desired state moved on: the remembered failure belongs to the old one.
            store.clearFailed()
        } else if (failed != null) {
            return whenFailed(screen, desired, slots, failed)
        }

        if (slots.active?.manifestSha256 == manifestSha256) return whenActive(screen, desired, slots)
        if (slots.staged?.manifestSha256 == manifestSha256) return whenStaged(screen, desired, slots)
        return stage(screen, desired, slots)
    }

    /** The exact failure stays reported until the state that produced it changes. */
    private fun whenFailed(screen: String, desired: AcceptedDesired, slots: Slots, failed: FailedRecord): Long {
        readyWait = null
        session = null
        // Switching back is asked only while the failed Package is still active. After a
        // successful rollback the next look finds another active Slot and skips this.
        if (failed.rollback && slots.active?.manifestSha256 == failed.manifestSha256) {
            // The failed Package is still the active Slot: switch back from it.
            readyReported.set(null)
            when (val reply = shell.rollback(failed.manifestSha256)) {
                is ShellReply.Ok -> {
                    log.info("reconcile: rolled back from ${failed.manifestSha256}")
                    // Loops at once so the report reflects the Slots after the rollback.
                    return 0L
                }
                is ShellReply.Unavailable -> return SHELL_RETRY_MILLIS
                is ShellReply.Error -> log.warn("reconcile: the Shell could not roll back: ${reply.message}")
                is ShellReply.Refused -> log.warn("reconcile: the Shell refused the rollback call (${reply.reason})")
            }
        }
        // A stage record left over from the failed attempt is cleaned first. DONE loops at once so
        // the report is built from fresh Slots.
        when (tidy(keepStaged = null, slots)) {
            Tidy.SHELL_AWAY -> return SHELL_RETRY_MILLIS
            Tidy.DONE -> return 0L
            Tidy.NOTHING -> Unit
        }

        val message = if (failed.rollback && slots.active == null) {
            // There was no Package before this one: with no active Slot the Screen
            // shows nothing. Say that here instead of implying a recovery.
            "${failed.message}; there was no previous Package to go back to, so the Screen shows nothing"
        } else {
            failed.message
        }
        setStatus("failed")
        publish(
            view(screen, desired, slots).copy(
                convergence = Convergence.FAILED,
                packageStatus = ComponentStatus.FAILED,
                errors = listOf(ReportedError(failed.code, message.take(1_000), failed.at)),
            ),
        )
        return RECHECK_MILLIS
    }

    /**
     * The one door to recording a failure: refusals, activation rollbacks and the
     * other terminal faults.
     *
     * @param rollback set when the switch already happened and the Shell must switch
     *   back to the known-good Slot
     */
    private fun fail(
        desired: AcceptedDesired,
        code: String,
        message: String,
        rollback: Boolean = false,
    ) {
        val failed = FailedRecord(
            desiredVersion = desired.document.version,
            manifestSha256 = desired.document.`package`.manifestSha256,
            code = code,
            message = message.take(500),
            at = Rfc3339.format(clock.wallMillis()),
            rollback = rollback,
        )
        store.saveFailed(failed)
        session = null
        log.warn("reconcile: Desired State version ${failed.desiredVersion} failed: $code: ${failed.message}")
    }

    /**
     * A signed document was refused: raise the verification fault and block this
     * state, because activating anything under cover of an untrusted document is
     * what refusal exists to prevent.
     */
    private fun refuse(
        desired: AcceptedDesired,
        slots: Slots?,
        document: String,
        reason: String,
        detail: String?,
        sha256: String? = null,
    ) {
        faults.raise(
            "verification-failure",
            buildJsonObject {
                put("document", document)
                put("reason", reason)
                put("manifestSha256", desired.document.`package`.manifestSha256)
                sha256?.let { put("sha256", it) }
                detail?.let { put("message", it.take(300)) }
            },
            slots?.active,
        )
        statusRef.set(statusRef.get().copy(lastRefusal = Refusal(document, reason, Rfc3339.format(clock.wallMillis()))))
        fail(desired, reason, detail ?: "the $document was refused: $reason")
    }

    private fun whenActive(screen: String, desired: AcceptedDesired, slots: Slots): Long {
        val state = desired.document
        val manifestSha256 = state.`package`.manifestSha256
        session = null

        val applied = store.loadApplied()
        // The applied record already names this manifest, so no readiness wait is needed.
        if (applied?.manifestSha256 == manifestSha256) {
            // The desired state moved but the code did not (config-only change): remember
            // the version the report should claim.
            if (applied.desiredVersion != state.version) {
                store.saveApplied(applied.copy(desiredVersion = state.version))
            }
            return converged(screen, desired, slots)
        }

        if (hold.at("after-switch")) {
            // Held after the switch: the state reads as still converging.
            readyWait = null
            publish(view(screen, desired, slots).copy(
                convergence = Convergence.CONVERGING,
                packageStatus = ComponentStatus.STAGED,
            ))
            return holding("after-switch")
        }

        // Readiness comes either from the Slots or from onReady() naming this manifest.
        // readyReported is cleared before activate and rollback, so a report from before the
        // switch cannot count.
        if (!slots.ready && readyReported.get() != manifestSha256) {
            // The deadline is fixed once per manifest and reused on later steps, so a changed
            // timeout only affects the next Package. A value of 0 becomes 1 s and 10 000 becomes 3
            // 600 s. With 60 s and now = 5 000 ms, the deadline is 65 000 ms.
            val now = clock.monotonicMillis()
            // Clamped at the read: an out-of-range value must not set an unbounded deadline.
            val timeoutSeconds = readyTimeoutSeconds().coerceIn(1, MAX_READY_TIMEOUT_SECONDS)
            val wait = readyWait?.takeIf { it.manifestSha256 == manifestSha256 }
                ?: ReadyWait(manifestSha256, deadline = now + timeoutSeconds * 1_000).also {
                    readyWait = it
                    log.info("reconcile: waiting up to $timeoutSeconds s for the Presentation to report ready")
                }
            // A timeout records a failure with rollback set. The next look goes to whenFailed(),
            // which asks the Shell to switch back, and only after the failure is recorded is the
            // fault raised.
            if (now >= wait.deadline) {
                readyWait = null
                fail(
                    desired,
                    "activation-rollback",
                    "the Presentation did not report ready within $timeoutSeconds s; switched back",
                    rollback = true,
                )
                faults.raise(
                    "activation-rollback",
                    buildJsonObject {
                        put("manifestSha256", manifestSha256)
                        put("version", state.`package`.version)
                        put("desiredVersion", state.version)
                        put("readyTimeoutSeconds", timeoutSeconds)
                    },
                    slots.active,
                )
                return 0L
            }
            setStatus("waiting-for-ready")
            publish(view(screen, desired, slots).copy(
                convergence = Convergence.CONVERGING,
                packageStatus = ComponentStatus.STAGED,
            ))
            // Sleeps until the deadline but wakes at least once a second to see a ready report.
            // With 2 500 ms left it returns 1 000. The floor of 1 keeps a zero result from meaning
            // "loop at once" here.
            return (wait.deadline - now).coerceAtMost(READY_POLL_MILLIS).coerceAtLeast(1)
        }

        // Written only once readiness was seen. Later looks take the shortcut above.
        store.saveApplied(
            AppliedRecord(state.version, manifestSha256, Rfc3339.format(clock.wallMillis())),
        )
        log.info("reconcile: ${state.`package`.id} ${state.`package`.version} is ready; Desired State version ${state.version} applied")
        return converged(screen, desired, slots)
    }

    private fun converged(screen: String, desired: AcceptedDesired, slots: Slots): Long {
        readyWait = null
        transientError = null
        when (tidy(keepStaged = null, slots)) {
            Tidy.SHELL_AWAY -> return SHELL_RETRY_MILLIS
            Tidy.DONE -> return 0L
            Tidy.NOTHING -> Unit
        }
        setStatus("converged")
        publish(
            view(screen, desired, slots).copy(
                desiredVersionApplied = desired.document.version,
                convergence = Convergence.CONVERGED,
                packageStatus = ComponentStatus.APPLIED,
                errors = emptyList(),
            ),
        )
        return RECHECK_MILLIS
    }

    private fun whenStaged(screen: String, desired: AcceptedDesired, slots: Slots): Long {
        val state = desired.document
        val manifestSha256 = state.`package`.manifestSha256
        session = null

        // The maintenance window is judged in the device's local time for the configured zone.
        val now = Instant.ofEpochMilli(clock.wallMillis()).atZone(zone()).toLocalTime()
        val view = view(screen, desired, slots).copy(convergence = Convergence.CONVERGING)

        when (val gate = ActivationPolicy.gate(state.policy, slots.active != null, slots.visitorSessionActive, now)) {
            is ActivationGate.NoWindow -> {
                // Misconfiguration, surfaced loudly rather than switching anyway.
                setStatus("blocked")
                publish(view.copy(
                    convergence = Convergence.BLOCKED,
                    packageStatus = ComponentStatus.WAITING_FOR_WINDOW,
                    errors = listOf(error(
                        "no-maintenance-window",
                        "the activation policy is in-window and Desired State names no maintenance window",
                    )),
                ))
                return RECHECK_MILLIS
            }
            is ActivationGate.WaitForWindow -> {
                setStatus("waiting")
                publish(view.copy(packageStatus = ComponentStatus.WAITING_FOR_WINDOW))
                // Waits until the window opens, checking at least once a minute and at most once a
                // second. With 10 ms to go it returns 1 000.
                return gate.millisUntilOpen.coerceIn(1_000L, WINDOW_POLL_MILLIS)
            }
            is ActivationGate.WaitForIdle -> {
                val now = clock.monotonicMillis()
                // The policy maximum is clamped to 0..86 400 s. The default of 900 s gives 900 000
                // ms. A value of 0 switches on the first look.
                val maxWaitSeconds = state.policy.maxIdleWaitSeconds ?: DEFAULT_MAX_IDLE_WAIT_SECONDS
                // Clamped at the read, like the readiness timeout.
                val maxWait = maxWaitSeconds.coerceIn(0, MAX_IDLE_WAIT_SECONDS) * 1_000L
                val wait = idleWait?.takeIf { it.manifestSha256 == manifestSha256 }
                    ?: IdleWait(manifestSha256, startedAt = now).also {
                        idleWait = it
                        log.info("reconcile: staged; waiting up to ${maxWait / 1_000} s for the Visitor Session to end")
                    }
                // Measured from when this manifest's wait began, so the wait survives across steps
                // but not across restored().
                val remaining = wait.startedAt + maxWait - now
                // The notice is sent with the time left rounded up to whole seconds: 1 500 ms
                // becomes 2 and 1 ms becomes 1.
                if (remaining > 0) {
                    // Tell the Shell an update is pending: once per connection, and again
                    // at most once a minute.
                    if ((wait.toldConnection != shell.connections || now - wait.toldAt >= UPDATE_PENDING_REPEAT_MILLIS)
                        && shell.notifyUpdatePending(
                            state.`package`.version,
                            (remaining + 999) / 1_000,
                        ) !is ShellReply.Unavailable
                    ) {
                        // Recorded only when the Shell was reachable, so an unavailable Shell is
                        // told again on the next pass. A new connection, or 60 s on the same one,
                        // triggers a repeat.
                        wait.toldConnection = shell.connections
                        wait.toldAt = now
                    }
                    setStatus("waiting")
                    publish(view.copy(packageStatus = ComponentStatus.WAITING_FOR_IDLE))
                    // Rechecked at least every 2 s, so the switch follows soon after the Visitor
                    // Session ends.
                    return remaining.coerceAtMost(IDLE_POLL_MILLIS).coerceAtLeast(1)
                }
                // Stuck sessions are ignored instead of holding a bounded update hostage.
                log.info("reconcile: the Visitor Session did not end within ${maxWait / 1_000} s; switching anyway")
            }
            is ActivationGate.Go -> idleWait = null
        }

        // The staged status is published before the before-switch hold, so a held engine reports
        // STAGED.
        publish(view.copy(packageStatus = ComponentStatus.STAGED))
        if (hold.at("before-switch")) return holding("before-switch")

        setStatus("activating")
        // Clears any earlier ready report so only one arriving after this switch counts.
        readyReported.set(null)
        when (val reply = shell.activate(manifestSha256)) {
            is ShellReply.Ok -> {
                log.info("reconcile: switched to ${state.`package`.id} ${state.`package`.version}")
                // The ready wait opens on the next look, once the Package is active.
                readyWait = null
                return 0L
            }
            is ShellReply.Error -> {
                // Counted across steps and reset only when the version changes, so the third Shell
                // error fails the activation.
                shellErrors++
                if (shellErrors >= MAX_SHELL_ERRORS) {
                    fail(desired, "activation-failed", "the Shell could not switch to the staged Package: ${reply.message}")
                    return 0L
                }
                log.warn("reconcile: the Shell could not switch: ${reply.message}")
                return SHELL_RETRY_MILLIS
            }
            is ShellReply.Unavailable -> return SHELL_RETRY_MILLIS
            is ShellReply.Refused -> return blockedOnShell(
                screen, desired, "shell-unsupported", reply.reason, SLOW_RETRY_MILLIS,
            )
        }
    }

    private fun stage(screen: String, desired: AcceptedDesired, slots: Slots): Long {
        val state = desired.document
        val manifestSha256 = state.`package`.manifestSha256
        readyWait = null

        val view = view(screen, desired, slots).copy(
            convergence = Convergence.CONVERGING,
            packageStatus = ComponentStatus.DOWNLOADING,
        )

        var stage = store.loadStage()
        // A stored stage for another manifest is cleaned up first. If the Shell is away, this step
        // stops so the old acquisition is not orphaned.
        if (stage != null && stage.manifestSha256 != manifestSha256) {
            // A different acquisition is in progress: clean it up before starting over.
            if (tidy(keepStaged = null, slots) == Tidy.SHELL_AWAY) return SHELL_RETRY_MILLIS
            stage = null
        }

        val now = clock.monotonicMillis()
        // Honours the network backoff before any manifest or download work. Meanwhile the last
        // transient error keeps being reported.
        if (now < nextNetworkAt) {
            publish(withTransient(view))
            return nextNetworkAt - now
        }

        val manifestFile = File(files.manifests, "$manifestSha256.json")
        when (val manifest = loadManifest(desired, slots)) {
            is Manifest.Refused -> return 0L  // already recorded as a fault
            is Manifest.Absent -> {
                setStatus("downloading")
                publish(withTransient(view))
                return fetchManifest(screen, desired, slots)
            }
            is Manifest.Ready -> {
                // A stage id is minted only once a valid manifest exists. The per-acquisition
                // counters restart with it.
                if (stage == null) {
                    stage = StageRecord(manifestSha256, ulids.next("stg_", clock.wallMillis()))
                    store.saveStage(stage)
                    freshStageId = stage.stageId
                    latest.reset()
                }

                // A session carries over between steps only for the same stage id and manifest.
                // Otherwise the Shell is asked to begin again.
                val open = session?.takeIf {
                    it.stageId == stage.stageId && it.manifestSha256 == manifestSha256
                } ?: when (val opened = openSession(screen, desired, slots, stage, manifest.summary, manifestFile)) {
                    is Opened.Later -> return opened.millis
                    is Opened.Ok -> opened.session.also { session = it }
                }

                val firstTurn = open.handedOver == 0
                setStatus(if (firstTurn) "downloading" else "staging")
                publish(withTransient(view))

                val next = open.missing.firstOrNull()
                if (next != null) {
                    // The staging hold applies only once a file has been handed over.
                    if (open.handedOver > 0 && hold.at("staging")) return holding("staging")
                    // The download hold applies only while a partial download exists.
                    if (hold.at("download") && downloader.hasPartial()) return holding("download")
                    return fetchAndHandOver(screen, desired, slots, open, next)
                }

                // With every file handed over, the staging hold comes before the commit.
                if (hold.at("staging")) return holding("staging")
                when (val reply = shell.stageCommit(open.stageId)) {
                    is ShellReply.Ok -> {
                        session = null
                        log.info("reconcile: ${state.`package`.id} ${state.`package`.version} is staged")
                        return 0L
                    }
                    is ShellReply.Error -> {
                        // The acquisition is dead: start over under a fresh staging id.
                        session = null
                        startOver(desired, slots, "the Shell did not accept the staged Package: ${reply.message}")
                        return 0L
                    }
                    is ShellReply.Unavailable -> {
                        session = null
                        return SHELL_RETRY_MILLIS
                    }
                    is ShellReply.Refused -> return blockedOnShell(
                        screen, desired, "shell-unsupported", reply.reason, SLOW_RETRY_MILLIS,
                    )
                }
            }
        }
    }

    private fun loadManifest(desired: AcceptedDesired, slots: Slots): Manifest {
        val manifestSha256 = desired.document.`package`.manifestSha256
        val envelopeFile = File(files.manifests, "$manifestSha256.envelope")
        // Null from the read counts as no cached manifest, which leads to a network fetch.
        val envelope = AtomicFiles.read(envelopeFile, MAX_MANIFEST_ENVELOPE_BYTES) ?: return Manifest.Absent
        return checkManifest(desired, slots, envelope, fromCache = true)
    }

    private fun checkManifest(desired: AcceptedDesired, slots: Slots, envelope: ByteArray, fromCache: Boolean): Manifest {
        val state = desired.document
        val manifestSha256 = state.`package`.manifestSha256
        val envelopeFile = File(files.manifests, "$manifestSha256.envelope")

        val payload = when (val outcome = verifier.verify(envelope, KeyPurpose.PACKAGE)) {
            is Verified.Refused -> {
                // A cached envelope that no longer verifies is deleted and fetched again. Only
                // bytes fresh from the Controller can cause a refusal.
                if (fromCache) {
                    // Our own bytes went bad.
                    AtomicFiles.delete(envelopeFile)
                    return Manifest.Absent
                }
                refuse(desired, slots, "package-manifest", outcome.reason, outcome.detail)
                return Manifest.Refused
            }
            is Verified.Ok -> outcome.payload
        }

        val actualHash = Sha256.hex(payload)
        if (actualHash != manifestSha256) {
            if (fromCache) {
                AtomicFiles.delete(envelopeFile)
                return Manifest.Absent
            }
            // A different valid manifest is being served. Accepting it would mean the
            // signed state names a package while running another: record and block.
            refuse(
                desired, slots, "package-manifest", "manifest-hash-mismatch",
                "Desired State names $manifestSha256; the manifest served is $actualHash",
            )
            return Manifest.Refused
        }

        val manifest = when (val outcome = ManifestRules.check(payload)) {
            is ManifestRules.Result.Invalid -> {
                // Signed all the same: a rules failure is recorded like the refusals,
                // because it needs a different document to fix.
                AtomicFiles.delete(envelopeFile)
                refuse(desired, slots, "package-manifest", outcome.reason, outcome.detail)
                return Manifest.Refused
            }
            is ManifestRules.Result.Ok -> outcome.manifest
        }

        if (!PlayerApiVersion.includes(manifest.playerApi, playerApi())) {
            // The package needs a Player API this device does not offer. Fail before
            // staging and name it in a fault.
            AtomicFiles.delete(envelopeFile)
            val detail = "the Package needs Player API ${manifest.playerApi.take(64)}; this Player has ${playerApi()}"
            faults.raise(
                "player-api-unsupported",
                buildJsonObject {
                    put("manifestSha256", manifestSha256)
                    put("package", state.`package`.id)
                    put("version", state.`package`.version)
                    put("required", manifest.playerApi.take(64))
                    put("offered", playerApi())
                    put("message", detail)
                },
                slots.active,
            )
            statusRef.set(statusRef.get().copy(
                lastRefusal = Refusal("package-manifest", "player-api-unsupported", Rfc3339.format(clock.wallMillis())),
            ))
            fail(desired, "player-api-unsupported", detail)
            return Manifest.Refused
        }

        if (manifest.id != state.`package`.id || manifest.version != state.`package`.version) {
            AtomicFiles.delete(envelopeFile)
            refuse(
                desired, slots, "package-manifest", "manifest-id-mismatch",
                "Desired State names ${state.`package`.id} ${state.`package`.version}; the manifest is ${manifest.id} ${manifest.version}",
            )
            return Manifest.Refused
        }

        // The envelope is kept only when it came from the network. The .json payload is rewritten
        // on every successful check.
        if (!fromCache) AtomicFiles.write(envelopeFile, envelope)
        AtomicFiles.write(File(files.manifests, "$manifestSha256.json"), payload)
        return Manifest.Ready(manifest)
    }

    private fun fetchManifest(screen: String, desired: AcceptedDesired, slots: Slots): Long {
        val manifestSha256 = desired.document.`package`.manifestSha256
        val deviceApi = api() ?: return blocked(
            screen, desired, slots, "not-provisioned", "no Controller address is stored", SLOW_RETRY_MILLIS,
        )
        when (val reply = deviceApi.manifest(manifestSha256)) {
            is ApiResult.Ok -> {
                networkBackoff.reset()
                transientError = null
                // The size check comes before verification, so an oversized reply is never parsed.
                if (reply.value.size > MAX_MANIFEST_ENVELOPE_BYTES) {
                    // An over-long envelope is refused without being checked or kept.
                    refuse(desired, slots, "package-manifest", "malformed", "the manifest envelope is larger than a manifest can be")
                } else {
                    checkManifest(desired, slots, reply.value, fromCache = false)
                }
                // Returns at once either way. A kept manifest is read back from the cache on the
                // next look.
                return 0L
            }
            is ApiResult.Failed -> return retryNetwork(reply.code, reply.message)
            is ApiResult.Refused -> return retryRefused(screen, desired, slots, reply.code, reply.message)
        }
    }

    private fun openSession(
        screen: String,
        desired: AcceptedDesired,
        slots: Slots,
        stage: StageRecord,
        manifest: ManifestSummary,
        manifestFile: File,
    ): Opened {
        val manifestSha256 = desired.document.`package`.manifestSha256
        // Every session opening counts, including reopenings after the Shell went away or a file
        // was refused. The seventh opening for one version records a terminal failure.
        stageRounds++
        if (stageRounds > MAX_STAGE_ROUNDS) {
            // A bounded transition to a terminal fault, not a retry.
            fail(desired, "staging-failed", "staging was started $MAX_STAGE_ROUNDS times and did not complete")
            return Opened.Later(0L)
        }

        val distinct = manifest.distinct.map { it.sha256 }
        val known = linkedSetOf<String>()
        // Queries in batches of 500: 1 200 hashes go as 500, 500 and 200.
        for (batch in distinct.chunked(MAX_HASHES_PER_QUERY)) {
            // Only hashes from this batch are kept, so extra names in the answer are ignored.
            when (val held = shell.queryFiles(batch)) {
                is ShellReply.Ok -> known.addAll(held.value.intersect(batch.toSet()))
                is ShellReply.Unavailable -> return Opened.Later(SHELL_RETRY_MILLIS)
                is ShellReply.Refused -> return Opened.Later(
                    blockedOnShell(screen, desired, "shell-unsupported", held.reason, SLOW_RETRY_MILLIS),
                )
                is ShellReply.Error -> {
                    // An inventory fault is not worth abandoning staging for: at worst
                    // bytes we already own are fetched again.
                    log.warn("reconcile: the Shell could not say which files it holds: ${held.message}")
                }
            }
        }

        return when (val reply = shell.stageBegin(stage.stageId, manifestSha256, manifestFile)) {
            is ShellReply.Unavailable -> Opened.Later(SHELL_RETRY_MILLIS)
            is ShellReply.Refused -> Opened.Later(
                blockedOnShell(screen, desired, "shell-unsupported", reply.reason, SLOW_RETRY_MILLIS),
            )
            is ShellReply.Error -> {
                // freshStageId is set only when this engine created the stage id. A stage id
                // loaded from the store after a restart or restored() does not match, so a Shell
                // error there means the old staging is gone rather than a rules refusal.
                if (freshStageId != stage.stageId) {
                    // The staging id came from an earlier run: start over under a fresh one.
                    startOver(desired, slots, "the Shell did not take up the earlier staging: ${reply.message}")
                } else {
                    // A fresh staging the Shell refused: its package rules rejected the manifest.
                    refuse(desired, slots, "package-manifest", "package-rules", reply.message)
                }
                Opened.Later(0L)
            }
            is ShellReply.Ok -> {
                val wanted = distinct.toSet()
                val holds = reply.value.intersect(wanted)
                if (holds.size != reply.value.size) {
                    log.warn("reconcile: the Shell asked for files the manifest does not list; ignored")
                }
                // An answer at the query bound may be cut short: every file the Shell
                // is not known to hold is fetched too.
                val confirmed = if (reply.value.size >= MAX_HASHES_PER_QUERY) {
                    // At the query bound the Shell's list may be cut short, so anything the
                    // inventory query did not confirm is fetched too. With wanted {a,b,c,d}, known
                    // {a} and holds {b}, confirmed is {b,c,d}.
                    holds + (wanted - known)
                } else {
                    holds
                }
                // Counts files already on the device, clamped at 0. With 10 distinct and 3
                // confirmed, 7 are reused.
                val reused = (distinct.size - confirmed.size).coerceAtLeast(0).toLong()
                // Reuse is counted only on the first round for a version, so reopened sessions do
                // not add the same files again.
                if (stageRounds == 1) {
                    totals.filesReused.addAndGet(reused)
                    latest.filesReused.addAndGet(reused)
                }
                log.info("reconcile: staging ${desired.document.`package`.id} ${desired.document.`package`.version}: ${confirmed.size} of ${distinct.size} files to download")
                // Files to fetch keep the manifest's order. fetchAndHandOver() always takes the
                // head and removes it only after the Shell took it.
                Opened.Ok(
                    Session(
                        stageId = stage.stageId,
                        manifestSha256 = manifestSha256,
                        missing = ArrayDeque(manifest.distinct.filter { it.sha256 in confirmed }),
                    ),
                )
            }
        }
    }

    private fun startOver(desired: AcceptedDesired, slots: Slots, why: String) {
        log.warn("reconcile: staging starts over: $why")
        session = null
        val stage = StageRecord(desired.document.`package`.manifestSha256, ulids.next("stg_", clock.wallMillis()))
        store.saveStage(stage)
        freshStageId = stage.stageId
    }

    private fun fetchAndHandOver(
        screen: String,
        desired: AcceptedDesired,
        slots: Slots,
        current: Session,
        next: ManifestFile,
    ): Long {
        val manifestSha256 = desired.document.`package`.manifestSha256
        val deviceApi = api() ?: return blocked(
            screen, desired, slots, "not-provisioned", "no Controller address is stored", SLOW_RETRY_MILLIS,
        )

        // Asked while the file downloads: true stops it, for an interrupt, a different
        // Desired State, or a requested download hold.
        val changedWhileWorking = {
            absorbInbox(screen)
            interrupt() ||
                receiver.current(screen)?.document?.`package`?.manifestSha256 != manifestSha256 ||
                (hold.at("download") && downloader.hasPartial())
        }

        // The stop check absorbs new envelopes, so a Desired State that arrives mid-download ends
        // this download.
        val verified = when (val fetched = downloader.fetch(deviceApi, next.sha256, next.size, listOf(totals, latest), changedWhileWorking)) {
            is BlobDownloader.Result.Stopped -> return 0L
            is BlobDownloader.Result.Retry -> return retryNetwork(fetched.code, fetched.message)
            is BlobDownloader.Result.Refused -> return retryRefused(screen, desired, slots, fetched.code, fetched.message)
            is BlobDownloader.Result.Mismatch -> {
                refuse(desired, slots, "package-file", fetched.reason, fetched.detail, sha256 = next.sha256)
                return 0L
            }
            is BlobDownloader.Result.Verified -> {
                networkBackoff.reset()
                transientError = null
                fetched
            }
        }

        // The download hold comes after verification, before the file is handed to the Shell.
        if (hold.at("download")) return holding("download")

        return when (val reply = shell.stageFile(current.stageId, next.sha256, verified.file)) {
            is ShellReply.Unavailable -> {
                // The verified file is kept on disk.
                session = null
                SHELL_RETRY_MILLIS
            }
            is ShellReply.Refused -> blockedOnShell(screen, desired, "shell-unsupported", reply.reason, SLOW_RETRY_MILLIS)
            is ShellReply.Error -> {
                // The rejected file is deleted, so it is downloaded again.
                verified.file.delete()
                session = null
                log.warn("reconcile: the Shell did not take ${next.sha256}: ${reply.message}")
                SHELL_RETRY_MILLIS
            }
            is ShellReply.Ok -> {
                verified.file.delete()
                // Removes the head, which is the file just handed over.
                current.missing.removeFirst()
                current.handedOver++
                totals.filesDownloaded.incrementAndGet()
                latest.filesDownloaded.incrementAndGet()
                0L
            }
        }
    }

    /** Network-class failures: retries under the network backoff. */
    private fun retryNetwork(code: String, message: String): Long {
        // Never retries sooner than 250 ms, whatever the backoff says.
        val wait = networkBackoff.nextDelayMillis().coerceAtLeast(MIN_NETWORK_RETRY_MILLIS)
        nextNetworkAt = clock.monotonicMillis() + wait
        transientError = error(DeviceCodes.kebab(code), message)
        log.warn("reconcile: $code: $message; trying again in ${wait / 1_000} s")
        publish(getReported().copy(errors = listOf(transientError!!)))
        return wait
    }

    /** Refused requests block with their code and are retried no sooner than five seconds. */
    private fun retryRefused(
        screen: String,
        desired: AcceptedDesired,
        slots: Slots,
        code: String,
        message: String,
    ): Long {
        // Refusals share the network backoff with other failures but wait at least 5 s.
        val wait = networkBackoff.nextDelayMillis().coerceAtLeast(REFUSED_RETRY_MILLIS)
        nextNetworkAt = clock.monotonicMillis() + wait
        return blocked(screen, desired, slots, DeviceCodes.kebab(code), message, wait)
    }

    private fun blocked(
        screen: String,
        desired: AcceptedDesired,
        slots: Slots,
        code: String,
        message: String,
        retryAfter: Long,
    ): Long {
        transientError = error(code, message)
        setStatus("blocked")
        log.warn("reconcile: blocked: $code: $message")
        publish(
            view(screen, desired, slots).copy(
                convergence = Convergence.BLOCKED,
                packageStatus = ComponentStatus.DOWNLOADING,
                errors = listOf(transientError!!),
            ),
        )
        return retryAfter
    }

    /**
     * The Shell cannot take the next step: say so in the next report and try again
     * after `retryAfter`.
     */
    private fun blockedOnShell(
        screen: String,
        desired: AcceptedDesired,
        code: String,
        message: String,
        retryAfter: Long,
    ): Long {
        // Built from the last published view, so slot versions from an earlier look are kept.
        session = null
        setStatus("blocked")
        publish(
            getReported().copy(
                desiredVersionSeen = receiver.highWater(screen),
                desiredVersionApplied = appliedVersion(desired),
                convergence = Convergence.BLOCKED,
                presetVersion = desired.document.preset.version,
                errors = listOf(error(code, message)),
                capabilities = capabilities(),
                heartbeatSeconds = desired.document.policy.heartbeatSeconds,
            ),
        )
        return retryAfter
    }

    /**
     * Ends a stored acquisition: asks the Shell to clean up, then drops partial
     * downloads, manifests no active or previous Slot needs, and the stage record.
     * Only an unreachable Shell leaves it for later.
     */
    private fun tidy(keepStaged: String?, slots: Slots): Tidy {
        // No stage record means nothing to clean, and the Shell is not called.
        val stage = store.loadStage() ?: return Tidy.NOTHING
        // Passing null keeps no staged Package. Error and Refused still go on with local clean-up.
        when (val reply = shell.cleanUp(keepStaged)) {
            is ShellReply.Unavailable -> return Tidy.SHELL_AWAY
            is ShellReply.Error -> log.warn("reconcile: the Shell's clean-up failed: ${reply.message}")
            is ShellReply.Refused -> log.warn("reconcile: the Shell refused the clean-up call (${reply.reason})")
            is ShellReply.Ok -> Unit
        }
        downloader.clear()
        // Only the envelopes of the active and previous Slots survive. Every .json is deleted,
        // including the current one, and checkManifest() rewrites it on the next load.
        val protected = listOfNotNull(slots.active, slots.previous)
            .map { "${it.manifestSha256}.envelope" }
            .toSet()
        files.manifests.listFiles()?.forEach { if (it.name !in protected) it.delete() }
        store.clearStage()
        session = null
        // Only the stage this engine minted clears the fresh-stage marker.
        if (freshStageId == stage.stageId) freshStageId = null
        return Tidy.DONE
    }

    private fun holding(point: String): Long {
        // Logs and updates the status only when the hold point changes, so a long hold logs once.
        if (heldAt != point) {
            // A marker line for automation that watches the log.
            log.info("SYTAVEX_HOLD $point")
            heldAt = point
            statusRef.set(statusRef.get().copy(holdingAt = point))
        }
        holdingNow = true
        return HOLD_POLL_MILLIS
    }

    private fun absorbInbox(screen: String) {
        while (true) {
            val envelope = inbox.poll() ?: break
            // Each envelope is offered in arrival order. Accepted ones become current inside the
            // receiver.
            val outcome = receiver.offer(screen, envelope)
            if (outcome is DesiredStateReceiver.Outcome.Refused) {
                val reason = outcome.reason
                val detail = outcome.detail
                val message = "a Desired State was refused: $reason${detail?.let { " ($it)" } ?: ""}"
                log.warn(message)
                // Nothing was stored, so no state changes - but the verification fault is raised.
                statusRef.set(statusRef.get().copy(lastRefusal = Refusal("desired-state", reason, Rfc3339.format(clock.wallMillis()))))
                // The fault carries the active Slot from the last snapshot, which may be absent.
                faults.raise(
                    "verification-failure",
                    buildJsonObject {
                        put("document", "desired-state")
                        put("reason", reason)
                        outcome.keyId?.let { put("keyId", it) }
                    },
                    statusRef.get().slots?.active,
                )
            }
        }
    }

    private fun view(screen: String, desired: AcceptedDesired, slots: Slots) = ReportedView(
        desiredVersionSeen = receiver.highWater(screen),
        desiredVersionApplied = appliedVersion(desired),
        convergence = Convergence.CONVERGING,
        presetVersion = desired.document.preset.version,
        packageActive = slots.active?.version,
        packagePrevious = slots.previous?.version,
        packageStaged = slots.staged?.version,
        packageStatus = ComponentStatus.UNKNOWN,
        errors = emptyList(),
        capabilities = capabilities(),
        heartbeatSeconds = desired.document.policy.heartbeatSeconds,
    )

    // An applied record newer than the current Desired State is reported as 0. With applied 7 and
    // desired 5 the report says 0. With applied 4 and desired 5 it says 4.
    private fun appliedVersion(desired: AcceptedDesired): Long =
        (store.loadApplied()?.desiredVersion?.takeIf { it <= desired.document.version } ?: 0)

    private fun withTransient(view: ReportedView) = transientError?.let { view.copy(errors = listOf(it)) } ?: view

    private fun error(code: String, message: String) =
        ReportedError(code, message.take(1_000), Rfc3339.format(clock.wallMillis()))

    private fun firstView(): ReportedView {
        val minimal = ReportedView(capabilities = capabilities())
        val screen = screenId() ?: return minimal
        val highWater = store.highWater(screen)
        // A high-water of 0 or less means nothing was accepted for this screen yet, so only
        // capabilities are reported.
        if (highWater <= 0) return minimal

        return ReportedView(
            desiredVersionSeen = highWater,
            desiredVersionApplied = (store.loadApplied()?.desiredVersion?.takeIf { it <= highWater } ?: 0),
            convergence = Convergence.CONVERGING,
            errors = emptyList(),
            capabilities = capabilities(),
        )
    }

    private fun publish(view: ReportedView) {
        // onReportedChanged runs only when the new view differs from the last published one.
        if (viewRef.getAndSet(view) != view) onReportedChanged()
    }

    private fun setStatus(step: String) {
        val current = statusRef.get()
        if (current.step != step) statusRef.set(current.copy(step = step))
    }

    private sealed class Manifest {
        class Ready(val summary: ManifestSummary) : Manifest()
        data object Absent : Manifest()
        data object Refused : Manifest()
    }

    private sealed class Opened {
        class Ok(val session: Session) : Opened()
        class Later(val millis: Long) : Opened()
    }

    private class Session(
        val stageId: String,
        val manifestSha256: String,
        val missing: ArrayDeque<ManifestFile>,
    ) {
        var handedOver = 0
    }

    private class ReadyWait(
        val manifestSha256: String,
        val deadline: Long,
    )

    private class IdleWait(
        val manifestSha256: String,
        val startedAt: Long,
    ) {
        var toldConnection = -1L
        /**
         * Combined with toldConnection -1, a new wait has never told any connection.
         */
        var toldAt = Long.MIN_VALUE
    }

    private enum class Tidy { NOTHING, DONE, SHELL_AWAY }

    private data class ContentKey(
        val connection: Long,
        val desiredVersion: Long,
        val manifestSha256: String,
    )

    private data class AnalyticsKey(
        val connection: Long,
        val desiredVersion: Long,
    )

    companion object {
        /** Staging rounds per Desired State version before staging fails. */
        private const val MAX_STAGE_ROUNDS = 6

        /** Desired State envelopes kept waiting; the oldest are dropped beyond this. */
        private const val MAX_INBOX = 8

        /** The largest manifest envelope read or accepted. */
        private const val MAX_MANIFEST_ENVELOPE_BYTES = 8L * 1024 * 1024

        /** Hashes per file query to the Shell; an answer this long may be cut short. */
        const val MAX_HASHES_PER_QUERY = 500

        /** Pause after a step failed with an exception. */
        private const val FAILURE_PAUSE_MILLIS = 5_000L

        /** Retry after the Shell was unreachable or failed a call. */
        private const val SHELL_RETRY_MILLIS = 2_000L

        /** Retry after the Shell refused a call it does not support. */
        private const val SLOW_RETRY_MILLIS = 60_000L

        /** Longest wait between checks while waiting for the Visitor Session to end. */
        private const val IDLE_POLL_MILLIS = 2_000L

        private const val READY_POLL_MILLIS = 1_000L

        private const val HOLD_POLL_MILLIS = 500L

        /** How long an idle or settled engine waits before looking again. */
        const val RECHECK_MILLIS = 300_000L

        /** Longest wait before checking the maintenance window again. */
        private const val WINDOW_POLL_MILLIS = 60_000L

        private const val MAX_SHELL_ERRORS = 3

        private const val MIN_NETWORK_RETRY_MILLIS = 250L

        /** The least wait after the Controller refused a request. */
        private const val REFUSED_RETRY_MILLIS = 5_000L

        /**
         * How long a staged Package is held while waiting for the Visitor Session
         * to end, when the policy names no maximum.
         */
        const val DEFAULT_MAX_IDLE_WAIT_SECONDS = 900L

        /** The upper bound of maxIdleWaitSeconds, applied where the value is read. */
        const val MAX_IDLE_WAIT_SECONDS = 24 * 60 * 60L

        /** How often the update-pending notice may repeat on one connection. */
        private const val UPDATE_PENDING_REPEAT_MILLIS = 60_000L

        /** The readiness timeout used when none is given. */
        const val DEFAULT_READY_TIMEOUT_SECONDS = 60L

        /** The Player API assumed while the Shell has reported none. */
        const val DEFAULT_PLAYER_API = "0.1.0"

        /** The upper bound of the readiness timeout, applied where the value is used. */
        const val MAX_READY_TIMEOUT_SECONDS = 3_600L
    }
}
