package dev.sytavex.player.agent.boot

import dev.sytavex.player.agent.AgentClock
import dev.sytavex.player.agent.AgentError
import dev.sytavex.player.agent.AgentLog
import dev.sytavex.player.agent.Rfc3339
import dev.sytavex.player.agent.enroll.AgentStore
import dev.sytavex.player.agent.enroll.Backoff
import dev.sytavex.player.agent.enroll.ControllerApi
import dev.sytavex.player.agent.enroll.EnrollmentMachine
import dev.sytavex.player.agent.enroll.EnrollmentRecord
import dev.sytavex.player.agent.enroll.EnrollmentStep
import dev.sytavex.player.agent.enroll.ProvisioningConfig
import dev.sytavex.player.agent.enroll.ScreenFactsSource
import dev.sytavex.player.agent.heartbeat.HealthSource
import dev.sytavex.player.agent.heartbeat.Messages
import dev.sytavex.player.agent.heartbeat.PlayerVersions
import dev.sytavex.player.agent.identity.CertificateRenewal
import dev.sytavex.player.agent.identity.DeviceIdentity
import dev.sytavex.player.agent.identity.KeySetVerifier
import dev.sytavex.player.agent.identity.KeyStatus
import dev.sytavex.player.agent.identity.Pem
import dev.sytavex.player.agent.identity.PrivilegedVerifier
import dev.sytavex.player.agent.identity.RenewalOutcome
import dev.sytavex.player.agent.identity.RenewalSchedule
import dev.sytavex.player.agent.identity.RevokedRecord
import dev.sytavex.player.agent.identity.RevokedStore
import dev.sytavex.player.agent.identity.TlsProvider
import dev.sytavex.player.agent.identity.TrustConfig
import dev.sytavex.player.agent.identity.TrustNotConfiguredException
import dev.sytavex.player.agent.reconcile.ReportedView
import dev.sytavex.player.agent.transport.BrokerSession
import dev.sytavex.player.agent.transport.LinkException
import dev.sytavex.player.agent.transport.MqttLink
import dev.sytavex.player.agent.transport.ScreenTopic
import dev.sytavex.player.agent.transport.Sending
import dev.sytavex.player.agent.transport.UnsupportedTransportException
import dev.sytavex.schemas.Presence
import java.io.IOException
import java.security.GeneralSecurityException
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

/**
 * The connection and enrollment state machine: enrolls the Screen through [EnrollmentMachine],
 * renews its certificate through [CertificateRenewal], and keeps one [BrokerSession] up while
 * enrolled, serving the reported state, the outbox, live frames and heartbeats over it.
 *
 * [tick] runs on the engine thread only, and so does [shutdown]; the `on…` signals may come from
 * any thread and only set a flag and [wake] the engine. [status] is a snapshot that is meaningful
 * from construction; listeners hear every change of it on the thread that made it.
 *
 * The constructor is internal because [ScreenFactsSource] is.
 */
class AgentEngine internal constructor(
    private val store: AgentStore,
    private val identity: DeviceIdentity,
    trust: TrustConfig,
    private val tls: TlsProvider,
    /** Builds the Controller API for a controller URL; called once per URL. */
    private val connect: (controllerUrl: String) -> ControllerApi,
    private val link: MqttLink,
    private val facts: ScreenFactsSource,
    private val health: HealthSource,
    private val playerVersions: () -> PlayerVersions,
    private val clock: AgentClock,
    private val log: AgentLog,
    private val agentVersion: String,
    private val model: String,
    private val dispatch: BrokerDuties,
    /** Verifies the revocation statement a renewal refusal carries. */
    private val revocations: PrivilegedVerifier,
    /** Where a proven revocation is recorded; read once at construction for [AgentStatus.revokedAt]. */
    private val revokedStore: RevokedStore,
) {
    /** The Controller reached at one URL, with the enrollment and renewal built on it. */
    private class Controller(val url: String, val machine: EnrollmentMachine, val renewal: CertificateRenewal)

    /** A live frame handed to the link; [settledAt] is set from the link's thread. */
    private class FrameInFlight(val startedAt: Long) {
        @Volatile var settledAt = -1L
        var sending: Sending? = null
    }

    /** What one renewal pass leaves: the current record (null once it is gone) and the wait. */
    private class RenewalPass(val record: EnrollmentRecord?, val waitMillis: Long)

    private val keySets = KeySetVerifier(trust, clock)

    /** Asked for an early tick; set by the owner. */
    @Volatile
    var wake: () -> Unit = {}

    private val listeners = CopyOnWriteArrayList<(AgentStatus) -> Unit>()
    private val statusLock = Any()

    // Signals from other threads, taken by the next tick.
    private val outgoing = AtomicBoolean(false)
    private val reportedChanged = AtomicBoolean(false)
    private val connectivityChanged = AtomicBoolean(false)
    private val networkLost = AtomicBoolean(false)
    /** A loss reported by the link for the session of [generation]. */
    private val pendingLoss = AtomicReference<LinkException?>(null)
    /** Bumped for each session, so a late loss of an earlier one is ignored. */
    private val generation = AtomicInteger()

    // Engine-thread state.
    private var controller: Controller? = null
    private var session: BrokerSession? = null
    private var sessionScreenId: String? = null
    private var connectedAt = -1L
    private var frameInFlight: FrameInFlight? = null

    /** Monotonic instants at which the next enrollment step, connect and heartbeat are due. */
    private var enrollDueAt = 0L
    private var enrollMayRetryEarly = true
    private var connectDueAt = 0L
    private var nextHeartbeatAt = 0L
    private var lastHeartbeatSentAt = 0L

    /** Set when the broker refused the certificate: renewal probes whatever the schedule says. */
    private var renewProbe = false
    /** Whether the last connect failed on the certificate, so a renewal reconnects at once. */
    private var lastConnectRefused = false
    private var renewRetryAt = 0L

    private val connectBackoff = Backoff()
    /** Spaces renewal retries and probes; its floor and cap suit a Controller call. */
    private val renewBackoff = Backoff(baseMillis = 5_000, capMillis = 15 * 60_000)
    /** Spaces enrollment steps that threw (storage, key generation I/O). */
    private val enrollTroubleBackoff = Backoff()
    /** Spaces retries after a failure no other backoff covers (storage, unexpected exceptions). */
    private val troubleBackoff = Backoff()

    /** The heartbeat interval from the reported view last read; null until one is read. */
    private var viewHeartbeatSeconds: Long? = null

    /** The last certificate parsed, keyed by its PEM, so status and schedule do not re-parse. */
    private var parsedPem: String? = null
    private var parsed: X509Certificate? = null

    /** The serial label, keyed by the provisioned serial it was resolved from. */
    private var serialMemo: Pair<String?, String>? = null

    /** A revocation recorded but not yet given up on (the clean-up failed or was cut short). */
    private var pendingGiveUp: RevokedRecord? = null

    /** The current status; replaced whole on each change. */
    @Volatile
    var status: AgentStatus = AgentStatus(model = model, agentVersion = agentVersion)
        private set

    init {
        status = initialStatus()
    }

    /** Adds [listener] (once, by identity) and hands it the current status at once. */
    fun addListener(listener: (AgentStatus) -> Unit) {
        synchronized(listeners) { if (listeners.none { it === listener }) listeners.add(listener) }
        deliver(listener, status)
    }

    /** Removes [listener], matched by identity. */
    fun removeListener(listener: (AgentStatus) -> Unit) {
        synchronized(listeners) {
            val at = listeners.indexOfFirst { it === listener }
            if (at >= 0) listeners.removeAt(at)
        }
    }

    /** A message was queued or a frame is ready; called with LiveViewEngine's lock held. */
    fun onOutgoing() = signal(outgoing)

    /** The reported view changed: it is published on the next tick while connected. */
    fun onReportedChanged() = signal(reportedChanged)

    /** A network became available: connect and retry enrollment now where the wait allows it. */
    fun onConnectivityChanged() = signal(connectivityChanged)

    /** The network went away: the session is torn down on the next tick. */
    fun onNetworkLost() = signal(networkLost)

    /**
     * One pass of the state machine. Returns the wait until the next pass: ≤0 for at once,
     * [Long.MAX_VALUE] for "until woken". Only an InterruptedException escapes.
     */
    fun tick(): Long = try {
        val wait = step()
        troubleBackoff.reset()
        wait.coerceAtLeast(0L)
    } catch (e: InterruptedException) {
        throw e
    } catch (e: Exception) {
        // Storage failures and programming errors alike: logged, and retried after a pause that
        // grows, so a persistent failure never spins.
        log.warn("the agent engine step failed (${e.javaClass.simpleName}); trying again", e)
        troubleBackoff.nextDelayMillis().coerceAtLeast(MIN_TROUBLE_WAIT_MILLIS)
    }

    /**
     * Ends the broker session: presence offline best-effort (a clean disconnect suppresses the
     * will), disconnect, live view told, DISCONNECTED. Idempotent and never throws; a later
     * start reconnects at once.
     */
    fun shutdown() {
        try {
            dropSession(sayOffline = true)
            dispatch.frames?.onBroker(false)
        } catch (e: Exception) {
            log.warn("the broker session did not close cleanly (${e.javaClass.simpleName})", e)
        }
        connectDueAt = 0L
        connectBackoff.reset()
        try {
            update { it.copy(connection = ConnectionPhase.DISCONNECTED) }
        } catch (e: RuntimeException) {
            log.warn("a status listener failed during shutdown", e)
        }
    }

    // region The pass

    private fun step(): Long {
        pendingGiveUp?.let(::giveUp)
        val record = store.loadEnrollment()
        val config = store.loadProvisioning()
        val mono = clock.monotonicMillis()
        // Losses first, so a connectivity change in the same pass reconnects after them.
        pendingLoss.getAndSet(null)?.let { if (session != null) linkFailed(it) }
        if (networkLost.getAndSet(false) && session != null) {
            // An OTHER link failure reads as `network` with its message.
            linkFailed(LinkException(LinkException.Kind.OTHER, NETWORK_GONE))
        }
        if (connectivityChanged.getAndSet(false)) {
            connectDueAt = mono
            if (enrollMayRetryEarly) enrollDueAt = mono
        }
        return if (record != null) enrolled(record, config) else enrolling(config)
    }

    /** No record: UNPROVISIONED without provisioning, else ENROLLING or PAIRING. */
    private fun enrolling(config: ProvisioningConfig?): Long {
        // The enrollment went away under a live session (another path cleared it).
        if (session != null) dropSession(sayOffline = true)
        if (config == null) {
            // The conversation ends with the provisioning; the service's start() wakes us again.
            controller?.machine?.reset()
            controller = null
            update { notEnrolled(it, EnrollmentPhase.UNPROVISIONED, null) }
            return Long.MAX_VALUE
        }
        val current = controllerFor(config.controllerUrl)
        if (clock.monotonicMillis() >= enrollDueAt) {
            val outcome = try {
                current.machine.step()
            } catch (e: IOException) {
                log.warn("an enrollment step failed (${e.javaClass.simpleName}: ${e.message})")
                enrollDueAt = clock.monotonicMillis() + enrollTroubleBackoff.nextDelayMillis()
                enrollMayRetryEarly = true
                null
            }
            val key = identity.status()
            when (outcome) {
                null -> update { it.copy(key = key) }
                EnrollmentStep.Unprovisioned -> {
                    // The provisioning vanished between our read and the step: derive again.
                    enrollDueAt = 0L
                    return 0L
                }
                is EnrollmentStep.Wait -> {
                    enrollTroubleBackoff.reset()
                    enrollDueAt = clock.monotonicMillis() + outcome.millis.coerceAtLeast(0L)
                    enrollMayRetryEarly = outcome.mayRetryEarly
                    update { it.copy(key = key) }
                }
                is EnrollmentStep.Enrolled -> {
                    log.info("enrolled as ${outcome.record.screenId}")
                    enrollTroubleBackoff.reset()
                    enrollDueAt = 0L
                    connectDueAt = 0L
                    connectBackoff.reset()
                    renewBackoff.reset()
                    renewRetryAt = 0L
                    // A new screen id: the revocation on file, if any, was of an earlier one.
                    update { enrolledStatus(it, outcome.record, config).copy(key = key, revokedAt = null) }
                    return 0L
                }
            }
        }
        val pairing = current.machine.pairing
        val phase = if (pairing != null) EnrollmentPhase.PAIRING else EnrollmentPhase.ENROLLING
        update {
            notEnrolled(it, phase, config).copy(
                pairingCode = pairing?.code,
                pairingCodeExpiresAt = pairing?.expiresAt,
            )
        }
        return enrollDueAt - clock.monotonicMillis()
    }

    /** A record is stored: renew when due, connect when due, serve the session when connected. */
    private fun enrolled(stored: EnrollmentRecord, config: ProvisioningConfig?): Long {
        if (session != null && sessionScreenId != stored.screenId) {
            dropSession(sayOffline = true)
            connectDueAt = 0L
        }
        update { enrolledStatus(it, stored, config) }
        val pass = renewIfDue(stored, config)
        val record = pass.record ?: return 0L
        val s = session
        if (s == null) {
            val mono = clock.monotonicMillis()
            if (mono < connectDueAt) return minOf(pass.waitMillis, connectDueAt - mono)
            return minOf(pass.waitMillis, connectSession(record))
        }
        return try {
            minOf(pass.waitMillis, serve(s, record))
        } catch (e: LinkException) {
            linkFailed(e)
        }
    }

    // endregion

    // region Renewal

    /** Renews when the schedule (⅔ of validity) says so or the broker asked for a probe. */
    private fun renewIfDue(record: EnrollmentRecord, config: ProvisioningConfig?): RenewalPass {
        val wall = clock.wallMillis()
        // An unreadable stored certificate is due at once: only a renewal can mend it.
        val renewAt = certificateOf(record)?.let { RenewalSchedule.renewAtMillis(it) } ?: wall
        val scheduled = wall >= renewAt
        if (!scheduled && !renewProbe) {
            // Capped, so a wall-clock change is noticed within the hour.
            return RenewalPass(record, (renewAt - wall).coerceAtMost(MAX_RENEWAL_WAIT_MILLIS))
        }
        val mono = clock.monotonicMillis()
        if (mono < renewRetryAt) return RenewalPass(record, renewRetryAt - mono)
        val url = config?.controllerUrl
        if (url == null) {
            log.warn("the certificate is due for renewal but no Controller is provisioned")
            renewRetryAt = mono + MAX_RENEWAL_WAIT_MILLIS
            return RenewalPass(record, MAX_RENEWAL_WAIT_MILLIS)
        }
        val probe = !scheduled
        renewProbe = false
        val outcome = try {
            controllerFor(url).renewal.attempt(record)
        } catch (e: IOException) {
            log.warn("a renewal could not be completed (${e.javaClass.simpleName}: ${e.message})")
            renewRetryAt = clock.monotonicMillis() + renewBackoff.nextDelayMillis()
            return RenewalPass(record, renewRetryAt - clock.monotonicMillis())
        }
        val after = clock.monotonicMillis()
        return when (outcome) {
            is RenewalOutcome.Renewed -> {
                log.info("the certificate was renewed (renewal ${outcome.record.renewals})")
                // A probe that renewed is spaced like a retry, so a broker that keeps refusing
                // never makes the Controller mint certificates in a loop.
                if (probe) {
                    renewRetryAt = after + renewBackoff.nextDelayMillis()
                } else {
                    renewBackoff.reset()
                    renewRetryAt = 0L
                }
                if (lastConnectRefused) {
                    lastConnectRefused = false
                    connectDueAt = 0L
                }
                update { enrolledStatus(it, outcome.record, config).copy(key = identity.status()) }
                RenewalPass(outcome.record, 0L)
            }
            is RenewalOutcome.Retry -> {
                noteError(outcome.code, outcome.message)
                val wait = outcome.retryAfterSeconds?.let { it * 1_000L } ?: renewBackoff.nextDelayMillis()
                renewRetryAt = after + wait
                RenewalPass(record, wait)
            }
            is RenewalOutcome.Revoked -> {
                revoked(record, outcome)
                RenewalPass(null, 0L)
            }
            is RenewalOutcome.IdentityDeleted -> {
                log.warn("the certificate can no longer be renewed (${outcome.code}); enrolling again")
                dropSession(sayOffline = true)
                controller?.machine?.reset()
                enrollDueAt = 0L
                val error = agentError(outcome.code, outcome.message)
                update {
                    notEnrolled(it, EnrollmentPhase.ENROLLING, config)
                        .copy(lastError = error, key = identity.status())
                }
                RenewalPass(null, 0L)
            }
        }
    }

    /**
     * A proven revocation: recorded, the session torn down, then given up on. Provisioning stays,
     * so the machine starts a fresh conversation (back in PAIRING with a code).
     */
    private fun revoked(record: EnrollmentRecord, outcome: RenewalOutcome.Revoked) {
        log.warn("this Screen was revoked at ${outcome.revokedAt}: ${outcome.message}")
        val learned = RevokedRecord(record.screenId, outcome.revokedAt, Rfc3339.format(clock.wallMillis()))
        if (!revokedStore.save(learned)) log.warn("the revocation could not be recorded")
        pendingGiveUp = learned
        dropSession(sayOffline = true)
        val error = agentError("screen_revoked", outcome.message)
        update {
            notEnrolled(it, EnrollmentPhase.ENROLLING, store.loadProvisioning()).copy(
                lastError = error,
                key = KeyStatus.ABSENT,
                revokedAt = outcome.revokedAt,
            )
        }
        giveUp(learned)
    }

    /**
     * Drops the key and the enrollment, forgets the conversation, marks [revoked] given up and
     * tells the work. Repeated from the next pass if a step throws; each step is idempotent.
     */
    private fun giveUp(revoked: RevokedRecord) {
        identity.delete()
        store.clearEnrollment()
        controller?.machine?.reset()
        enrollDueAt = 0L
        if (!revokedStore.save(revoked.copy(givenUp = true))) log.warn("the revocation could not be marked given up")
        pendingGiveUp = null
        dispatch.onRevoked()
    }

    // endregion

    // region Broker

    /** Opens a session: CONNECTING is announced first, as connect blocks. */
    private fun connectSession(record: EnrollmentRecord): Long {
        update { it.copy(connection = ConnectionPhase.CONNECTING) }
        val gen = generation.incrementAndGet()
        pendingLoss.set(null)
        var opened: BrokerSession? = null
        val failure: AgentError = try {
            val s = BrokerSession(link, record.screenId)
            opened = s
            // Before connect, so the retained desired state is not missed.
            s.onMessage { topic, payload -> dispatch.onMessage(topic, payload) }
            s.connect(
                record.broker, tls.brokerSocketFactory(),
                Messages.presence(Presence.State.OFFLINE, clock.wallMillis()),
            ) { failure -> lost(gen, failure) }
            s.subscribe(ScreenTopic.DESIRED)
            s.subscribe(ScreenTopic.COMMANDS)
            s.publish(Messages.presence(Presence.State.ONLINE, clock.wallMillis()))
            val view = dispatch.reported()
            reportedChanged.set(false)
            publishReported(s, record, view)
            val (at, interval) = heartbeat(s, record, view)
            session = s
            sessionScreenId = record.screenId
            connectedAt = clock.monotonicMillis()
            lastConnectRefused = false
            renewBackoff.reset()
            log.info("connected to the broker as ${record.screenId}")
            // One change: CONNECTED with its first heartbeat.
            update {
                it.copy(
                    connection = ConnectionPhase.CONNECTED, heartbeatSeconds = interval,
                    heartbeatsSent = it.heartbeatsSent + 1, lastHeartbeatAt = at,
                )
            }
            dispatch.frames?.onBroker(true)
            return 0L
        } catch (e: LinkException) {
            if (e.mayBeRevoked) {
                renewProbe = true
                lastConnectRefused = true
            }
            linkError(e)
        } catch (e: UnsupportedTransportException) {
            agentError("unsupported-transport", e.message ?: "the broker transport is not supported")
        } catch (e: TrustNotConfiguredException) {
            agentError("trust-not-configured", e.message ?: "no trust is configured")
        } catch (e: IOException) {
            agentError("network", "${e.javaClass.simpleName}: ${e.message ?: "no detail"}".take(300))
        } catch (e: GeneralSecurityException) {
            agentError("network", "${e.javaClass.simpleName}: ${e.message ?: "no detail"}".take(300))
        } catch (e: RuntimeException) {
            log.warn("the broker session could not be opened (${e.javaClass.simpleName})", e)
            agentError("network", "the broker session could not be opened (${e.javaClass.simpleName})")
        }
        // Failed: close what was opened without a word, so no loss of it is reported later.
        generation.incrementAndGet()
        try {
            opened?.disconnect()
        } catch (e: RuntimeException) {
            log.warn("a failed broker session did not close cleanly", e)
        }
        log.warn("the broker connection failed: ${failure.code}: ${failure.message}")
        val mono = clock.monotonicMillis()
        connectDueAt = mono + connectBackoff.nextDelayMillis()
        update { it.copy(connection = ConnectionPhase.DISCONNECTED, lastError = failure) }
        return connectDueAt - mono
    }

    /** A loss reported by the link; ignored unless it is of the current session. */
    private fun lost(gen: Int, failure: LinkException) {
        if (generation.get() != gen) return
        pendingLoss.set(failure)
        wake()
    }

    /**
     * The session broke (loss, a failed publish, or the network gone): torn down without a word,
     * the error recorded, reconnect backed off. Returns the wait until the reconnect.
     */
    private fun linkFailed(failure: LinkException): Long {
        val mono = clock.monotonicMillis()
        // A session that stood long enough counts as a success: the next try starts quick again.
        if (connectedAt >= 0 && mono - connectedAt >= STABLE_SESSION_MILLIS) connectBackoff.reset()
        dropSession(sayOffline = false)
        if (failure.mayBeRevoked) {
            // The broker alone never proves revocation: renewal asks the Controller.
            renewProbe = true
            lastConnectRefused = true
        }
        val error = linkError(failure)
        log.warn("the broker session ended: ${error.code}: ${error.message}")
        connectDueAt = mono + connectBackoff.nextDelayMillis()
        update { it.copy(connection = ConnectionPhase.DISCONNECTED, lastError = error) }
        return connectDueAt - mono
    }

    /** Closes the current session, if any; a later loss of it is ignored. */
    private fun dropSession(sayOffline: Boolean) {
        val s = session ?: return
        session = null
        sessionScreenId = null
        connectedAt = -1L
        frameInFlight = null
        generation.incrementAndGet()
        pendingLoss.set(null)
        if (sayOffline) {
            try {
                s.publish(Messages.presence(Presence.State.OFFLINE, clock.wallMillis()))
            } catch (e: LinkException) {
                log.info("presence offline was not published (${e.message})")
            }
        }
        try {
            s.disconnect()
        } catch (e: RuntimeException) {
            log.warn("the broker session did not close cleanly", e)
        }
        dispatch.frames?.onBroker(false)
    }

    /**
     * One pass over a connected session: the reported state when marked, the outbox, live
     * frames, and the heartbeat when due. Returns the nearest deadline.
     */
    @Throws(LinkException::class)
    private fun serve(s: BrokerSession, record: EnrollmentRecord): Long {
        if (reportedChanged.getAndSet(false)) {
            try {
                val view = dispatch.reported()
                publishReported(s, record, view)
                rescheduleHeartbeat(record)
            } catch (e: Exception) {
                // Marked again, so the change goes out once the session (or the view) is back.
                reportedChanged.set(true)
                throw e
            }
        }
        var wait = drainOutbox(s)
        wait = minOf(wait, serveFrames(s))
        val mono = clock.monotonicMillis()
        if (mono >= nextHeartbeatAt) {
            val (at, interval) = heartbeat(s, record, dispatch.reported())
            update {
                it.copy(heartbeatSeconds = interval, heartbeatsSent = it.heartbeatsSent + 1, lastHeartbeatAt = at)
            }
        }
        return minOf(wait, nextHeartbeatAt - clock.monotonicMillis())
    }

    /** Publishes queued messages in order; a failure leaves the head for after reconnecting. */
    @Throws(LinkException::class)
    private fun drainOutbox(s: BrokerSession): Long {
        outgoing.set(false)
        val outbox = dispatch.outbox
        repeat(OUTBOX_BATCH) {
            val message = outbox.peek() ?: return Long.MAX_VALUE
            if (message.topic != ScreenTopic.COMMAND_RESULTS && message.topic != ScreenTopic.FAULTS) {
                // Only these two go out as bytes; anything else would block the queue for good.
                log.warn("dropped an outbox message for ${message.topic.leaf} (${message.label})")
            } else {
                s.publish(message.topic, message.payload)
            }
            outbox.delivered(message)
        }
        // More is queued: come back at once, after the other duties had their turn.
        return if (outbox.peek() != null) 0L else Long.MAX_VALUE
    }

    /** One live frame in flight at a time: settle or expire it, then hand out the next. */
    @Throws(LinkException::class)
    private fun serveFrames(s: BrokerSession): Long {
        val frames = dispatch.frames ?: return Long.MAX_VALUE
        val flight = frameInFlight
        if (flight != null) {
            val settled = flight.settledAt
            val mono = clock.monotonicMillis()
            when {
                settled >= 0 -> {
                    frameInFlight = null
                    val left = flight.sending?.let { it.done && !it.failed } ?: false
                    frames.frameLeft((settled - flight.startedAt).coerceAtLeast(0L), left)
                }
                mono - flight.startedAt >= frames.stuckMillis -> {
                    frameInFlight = null
                    frames.frameLost()
                }
                else -> return flight.startedAt + frames.stuckMillis - mono
            }
        }
        val frame = frames.takeFrame() ?: return Long.MAX_VALUE
        val fresh = FrameInFlight(clock.monotonicMillis())
        frameInFlight = fresh
        fresh.sending = s.publishFrame(frame) {
            fresh.settledAt = clock.monotonicMillis()
            wake()
        }
        return frames.stuckMillis
    }

    @Throws(LinkException::class)
    private fun publishReported(s: BrokerSession, record: EnrollmentRecord, view: ReportedView) {
        viewHeartbeatSeconds = view.heartbeatSeconds
        s.publish(
            Messages.reportedState(
                record.screenId, clock.wallMillis(), playerVersions(),
                facts.facts(record.provisioningPath), view,
            ),
        )
    }

    /** Sends a heartbeat and schedules the next; returns its stamp and the interval in force. */
    @Throws(LinkException::class)
    private fun heartbeat(s: BrokerSession, record: EnrollmentRecord, view: ReportedView): Pair<String, Long> {
        viewHeartbeatSeconds = view.heartbeatSeconds
        val interval = heartbeatSeconds(record)
        val wall = clock.wallMillis()
        s.publish(
            Messages.heartbeat(
                wall, clock.monotonicMillis() / 1_000, health.read(), view.desiredVersionApplied,
                dispatch.visitorSessionActive(), dispatch.contentLiveness(),
            ),
        )
        lastHeartbeatSentAt = clock.monotonicMillis()
        nextHeartbeatAt = lastHeartbeatSentAt + interval * 1_000
        return Rfc3339.format(wall) to interval
    }

    /** A new reported view may carry a new interval: the next heartbeat moves with it. */
    private fun rescheduleHeartbeat(record: EnrollmentRecord) {
        val interval = heartbeatSeconds(record)
        nextHeartbeatAt = lastHeartbeatSentAt + interval * 1_000
        if (interval != status.heartbeatSeconds) update { it.copy(heartbeatSeconds = interval) }
    }

    // endregion

    // region Status

    private fun initialStatus(): AgentStatus {
        val base = AgentStatus(model = model, agentVersion = agentVersion)
        return try {
            val record = store.loadEnrollment()
            val config = store.loadProvisioning()
            val revoked = revokedStore.load()
            // A revocation of another screen id than the one enrolled now is history.
            val stale = revoked != null && record != null && record.screenId != revoked.screenId
            if (revoked != null && !revoked.givenUp && !stale) pendingGiveUp = revoked
            val shaped = when {
                record != null -> enrolledStatus(base, record, config)
                config == null -> notEnrolled(base, EnrollmentPhase.UNPROVISIONED, null)
                else -> notEnrolled(base, EnrollmentPhase.ENROLLING, config)
            }
            shaped.copy(key = identity.status(), revokedAt = revoked?.revokedAt?.takeUnless { stale })
        } catch (e: Exception) {
            log.warn("the starting status could not be read (${e.javaClass.simpleName})", e)
            base.copy(serial = try { serialFor(null) } catch (_: RuntimeException) { "" })
        }
    }

    /** The status fields an enrollment record decides. */
    private fun enrolledStatus(s: AgentStatus, record: EnrollmentRecord, config: ProvisioningConfig?): AgentStatus {
        val certificate = certificateOf(record)
        return s.copy(
            enrollment = EnrollmentPhase.ENROLLED,
            screenId = record.screenId,
            pairingCode = null,
            pairingCodeExpiresAt = null,
            serial = record.serial.ifEmpty { serialFor(config?.serial) },
            certificateSerial = certificate?.serialNumber?.toString(16),
            certificateNotBefore = certificate?.notBefore?.time?.let(Rfc3339::format),
            certificateNotAfter = certificate?.notAfter?.time?.let(Rfc3339::format),
            renewals = record.renewals,
            heartbeatSeconds = heartbeatSeconds(record),
            controllerUrl = config?.controllerUrl,
        )
    }

    /** The status without an enrollment: no screen id, certificate or connection. */
    private fun notEnrolled(s: AgentStatus, phase: EnrollmentPhase, config: ProvisioningConfig?): AgentStatus =
        s.copy(
            enrollment = phase,
            screenId = null,
            pairingCode = null,
            pairingCodeExpiresAt = null,
            serial = serialFor(config?.serial),
            connection = ConnectionPhase.DISCONNECTED,
            certificateSerial = null,
            certificateNotBefore = null,
            certificateNotAfter = null,
            renewals = 0,
            controllerUrl = config?.controllerUrl,
        )

    /** Replaces the status and, when it changed, tells every listener. */
    private fun update(change: (AgentStatus) -> AgentStatus) {
        val (before, after) = synchronized(statusLock) {
            val before = status
            val after = change(before)
            status = after
            before to after
        }
        if (after != before) listeners.forEach { deliver(it, after) }
    }

    private fun deliver(listener: (AgentStatus) -> Unit, current: AgentStatus) {
        try {
            listener(current)
        } catch (e: RuntimeException) {
            log.warn("a status listener failed", e)
        }
    }

    /** Records [code] as the last error; the engine never clears it (see standingError). */
    private fun noteError(code: String, detail: String) {
        val error = agentError(code, detail)
        update { it.copy(lastError = error) }
    }

    private fun agentError(code: String, message: String) = AgentError(code, message, Rfc3339.format(clock.wallMillis()))

    private fun linkError(e: LinkException): AgentError = when (e.kind) {
        LinkException.Kind.NOT_AUTHORIZED -> agentError("broker-refused", e.message ?: "the broker refused the Screen")
        LinkException.Kind.CERTIFICATE_REJECTED ->
            agentError("broker-certificate-rejected", e.message ?: "the broker rejected the Screen's certificate")
        LinkException.Kind.OTHER -> agentError("network", e.message ?: "the broker link failed")
    }

    // endregion

    // region Helpers

    /** The Controller for [url], built once per URL; a new URL ends the old conversation. */
    private fun controllerFor(url: String): Controller {
        controller?.takeIf { it.url == url }?.let { return it }
        controller?.machine?.reset()
        val api = connect(url)
        val machine = EnrollmentMachine(
            api = api, identity = identity, store = store, facts = facts, keySets = keySets,
            clock = clock, backoff = Backoff(),
            onError = { code, detail -> noteError(code, detail) },
        )
        val renewal = CertificateRenewal(
            api = api, store = store, identity = identity, keySets = keySets, revocations = revocations,
        )
        enrollDueAt = 0L
        return Controller(url, machine, renewal).also { controller = it }
    }

    /** The record's certificate, parsed once per PEM; null when it cannot be read. */
    private fun certificateOf(record: EnrollmentRecord): X509Certificate? {
        if (parsedPem == record.certificatePem) return parsed
        parsed = try {
            Pem.certificate(record.certificatePem)
        } catch (e: CertificateException) {
            log.warn("the stored certificate cannot be read (${e.message})")
            null
        }
        parsedPem = record.certificatePem
        return parsed
    }

    /** The reported view's interval, else the record's, else 60 seconds. */
    private fun heartbeatSeconds(record: EnrollmentRecord): Long =
        viewHeartbeatSeconds?.takeIf { it > 0 }
            ?: record.heartbeatSeconds.takeIf { it > 0 }
            ?: EnrollmentRecord.DEFAULT_HEARTBEAT_SECONDS

    private fun serialFor(provisioned: String?): String {
        serialMemo?.takeIf { it.first == provisioned }?.let { return it.second }
        return facts.serialLabel(provisioned).also { serialMemo = provisioned to it }
    }

    private fun signal(flag: AtomicBoolean) {
        flag.set(true)
        wake()
    }

    // endregion

    private companion object {
        /** The shortest pause after a failed pass, so a failure never spins the thread. */
        const val MIN_TROUBLE_WAIT_MILLIS = 1_000L

        /** The longest wait for a renewal check, so a wall-clock change is noticed. */
        const val MAX_RENEWAL_WAIT_MILLIS = 60 * 60_000L

        /** A session that stood this long resets the reconnect backoff when it ends. */
        const val STABLE_SESSION_MILLIS = 60_000L

        /** Outbox messages published per pass before the other duties get a turn. */
        const val OUTBOX_BATCH = 32

        /** The message ClientProblems recognises as the network going away. */
        const val NETWORK_GONE = "the network went away"
    }
}
