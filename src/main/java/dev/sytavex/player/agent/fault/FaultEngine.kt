package dev.sytavex.player.agent.fault

import dev.sytavex.player.agent.AgentClock
import dev.sytavex.player.agent.AgentLog
import dev.sytavex.player.agent.Rfc3339
import dev.sytavex.player.agent.capture.CaptureBundle
import dev.sytavex.player.agent.capture.UploadOutcome
import dev.sytavex.player.agent.capture.Uploader
import dev.sytavex.player.agent.device.UploadKind
import dev.sytavex.player.agent.heartbeat.Messages
import dev.sytavex.player.agent.ipc.ShellPort
import dev.sytavex.player.agent.ipc.ShellReply
import dev.sytavex.player.agent.ipc.Slot
import dev.sytavex.player.agent.reconcile.FaultSink
import dev.sytavex.player.agent.state.AgentFiles
import dev.sytavex.player.agent.state.RecordFile
import dev.sytavex.player.agent.transport.BrokerOutbox
import dev.sytavex.player.agent.transport.Outgoing
import dev.sytavex.player.agent.transport.ScreenTopic
import dev.sytavex.player.agent.util.Patterns
import dev.sytavex.player.agent.util.Ulids
import dev.sytavex.schemas.Fault
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.io.File
import java.io.IOException
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * Turns raised Faults into published Fault messages.
 *
 * Each Fault is queued on disk, stamped with the active package and offered to
 * the outbox once. A capture bundle of the minutes before it, from the Shell and
 * the agent's own log, is uploaded and referenced from the Fault when possible.
 */
class FaultEngine(
    private val screenId: () -> String?,
    private val shell: ShellPort,
    private val uploader: Uploader,
    private val outbox: BrokerOutbox,
    /** The agent's own log between [fromMillis] and [toMillis]. */
    private val agentLog: (fromMillis: Long, toMillis: Long) -> ByteArray,
    private val activePackage: () -> Slot?,
    private val files: AgentFiles,
    private val clock: AgentClock,
    private val log: AgentLog = AgentLog.None,
    private val ulids: Ulids = Ulids(),
    private val limiter: FaultLimiter = FaultLimiter(clock),
    /** Whether the Shell may be told about Faults for analytics, read on every use; null while not known. */
    private val analyticsOn: () -> Boolean? = { false },
) : FaultSink {

    private var queue: MutableList<QueuedFault>? = null
    private var tellAt = 0L

    /** Fault notices owed to the Shell for analytics, oldest first. In memory only. */
    private val notices: ArrayDeque<Notice> = ArrayDeque()

    /** Raised from any thread; drained on the engine thread. */
    private val incoming = ConcurrentLinkedQueue<Incoming>()

    /**
     * Fault ids the broker has taken.
     *
     * The publish callback runs on another thread and only adds here; the
     * engine applies the mark to the queue on its next step.
     */
    private val delivered = ConcurrentLinkedQueue<String>()
    private val queueFile = RecordFile(
        File(files.state, "faults.json"),
        ListSerializer(QueuedFault.serializer()),
        log,
    )

    /** ids of Faults handed to the outbox; one offer each. */
    private val offered: MutableSet<String> = HashSet()

    /**
     * fault id -> the monotonic millis the next upload attempt may run.
     * Memory only: a restarted agent simply tries again now.
     */
    private val retryAt = HashMap<String, Long>()

    /** Called when there is new work: a Fault was raised or delivered. */
    @Volatile
    var wake: () -> Unit = {}

    @Volatile
    var status = FaultStatus()
        private set

    /** Each read-copy-write of [status] runs under the lock, so concurrent updates are not lost. */
    private fun updateStatus(change: (FaultStatus) -> FaultStatus) = synchronized(this) { status = change(status) }

    override fun raise(kind: String, detail: JsonObject, pkg: Slot?) {
        accept(clock.wallMillis(), kind, pkg, detail, fromShell = false)
    }

    /** The Shell reported a Fault. */
    fun onShellFault(json: String) {
        // kotlinx.serialization reports malformed text with a SerializationException, which is an
        // IllegalArgumentException.
        val obj = try {
            Json.parseToJsonElement(json) as? JsonObject
        } catch (e: IllegalArgumentException) {
            null
        }
        if (obj == null) {
            log.warn("the Shell reported a Fault that is not a JSON object; ignored")
            return
        }
        val kind = obj.text("kind")?.takeIf(Patterns.KEBAB::matches)
        if (kind == null) {
            log.warn("the Shell reported a Fault without a usable kind; ignored")
            return
        }
        // The Shell's clock is trusted only within reason: a time more than a few
        // seconds ahead or too far behind is replaced by now.
        val now = clock.wallMillis()
        // Example: with now at 10_000_000, a time of 10_004_000 is kept. Times of 10_006_000 or
        // 6_399_999 become now, as does one that does not parse.
        val at = obj.text("at")?.let(Rfc3339::parseMillis)
            ?.takeIf { it <= now + 5_000L && now - it <= MAX_SHELL_CLOCK_GAP_MILLIS }
            ?: now
        val pkg = (obj["package"] as? JsonObject)?.let {
            val id = it.text("id")?.takeIf(Patterns.PACKAGE_ID::matches)
            val version = it.text("version")?.takeIf(Patterns.PACKAGE_VERSION::matches)
            // Unless both id and version match their patterns, the Fault is stamped with the
            // active package instead.
            if (id != null && version != null) Slot(id, version, "") else null
        }
        // The replay session is taken only in the UUIDv7 shape.
        val replaySessionId = (obj["replay"] as? JsonObject)?.text("sessionId")
            ?.takeIf(UUID_V7::matches)
        // The agent takes the Shell's reference only in the Shell's own reference
        // shape, so no other key can leak into a public field.
        val shellRef = obj.text("ref")?.takeIf(SHELL_REF::matches)
        accept(
            at, kind, pkg, obj["detail"] as? JsonObject, fromShell = true,
            replaySessionId = replaySessionId, ref = shellRef,
        )
    }

    private fun accept(
        atMillis: Long,
        kind: String,
        pkg: Slot?,
        detail: JsonObject?,
        fromShell: Boolean,
        replaySessionId: String? = null,
        ref: String? = null,
    ) {
        // The limiter sees every Fault; a held-back one still counts in the status.
        val fingerprint = listOf(kind, detail?.text("document"), detail?.text("reason")).joinToString("|")
        val verdict = limiter.offer(fingerprint)
        if (verdict == FaultLimiter.Verdict.Coalesced) {
            updateStatus { it.copy(heldBack = it.heldBack + 1) }
            log.info("Fault $kind repeats one just raised; counted, not published")
            return
        }
        if (verdict == FaultLimiter.Verdict.OverLimit) {
            updateStatus { it.copy(heldBack = it.heldBack + 1) }
            log.warn("too many Faults this minute; $kind is counted, not published")
            return
        }
        // Any other verdict drops the Fault without counting it.
        if (verdict !is FaultLimiter.Verdict.Publish) return

        // A Fault dropped here has passed the limiter already and is not counted in heldBack.
        if (incoming.size >= MAX_QUEUED) {
            log.warn("too many Faults are waiting; $kind dropped")
            return
        }
        incoming.add(
            Incoming(
                atMillis, kind, pkg, boundDetail(detail, verdict.repeats), fromShell,
                replaySessionId = replaySessionId, ref = ref,
            ),
        )
        wake()
    }

    /**
     * Removes everything in the work directory that is not the bundle of a
     * queued Fault, and returns how many entries were removed.
     */
    fun clearWork(): Int {
        // Loads the queue the same way step does, so a later step reuses this list instead of
        // reading the file again.
        val pending = queue ?: (queueFile.load()?.toMutableList() ?: mutableListOf()).also { queue = it }
        val kept = pending.mapTo(HashSet()) { bundle(it.id).name }
        var removed = 0
        files.work.listFiles()?.forEach { file ->
            if (file.name !in kept || !file.isFile) {
                if (file.deleteRecursively()) {
                    removed++
                } else {
                    log.warn("a file an earlier run left in the work directory could not be removed")
                }
            }
        }
        if (removed > 0) {
            log.info("removed $removed files an earlier run left in the work directory")
        }
        return removed
    }

    /**
     * One pass: takes in raised Faults and delivery marks, tells the Shell, and
     * advances each queued Fault.
     *
     * Returns the millis until the next pass is wanted; 0 when more work arrived
     * meanwhile.
     */
    fun step(): Long {
        val screen = screenId()
        val pending = queue ?: (queueFile.load()?.toMutableList() ?: mutableListOf()).also { queue = it }

        var dirty = false
        while (true) {
            val raised = incoming.poll() ?: break
            val now = clock.wallMillis()
            // A Fault raised without a package is stamped with the package active when it is
            // drained, not when it was raised.
            val pkg = raised.pkg ?: activePackage()
            // The id is minted from the wall clock at drain time. atMillis keeps the raise time,
            // which may be an earlier Shell-reported time.
            val fault = QueuedFault(
                id = ulids.next("flt_", now),
                atMillis = raised.atMillis,
                kind = raised.kind,
                packageId = pkg?.id,
                packageVersion = pkg?.version,
                detail = raised.detail,
                fromShell = raised.fromShell,
                uploadId = uploader.newId(),
                replaySessionId = raised.replaySessionId,
            )
            // The analytics notice is owed for, and bounded by, every Fault that
            // really raised: whether it publishes never changes it.
            if (analyticsOn() != false) {
                // A null analytics switch still owes a notice; only a definite false skips it.
                // With 50 waiting, the oldest is dropped to make room.
                while (notices.size >= MAX_QUEUED) notices.removeFirst()
                notices.addLast(
                    Notice(
                        id = fault.id,
                        kind = fault.kind,
                        message = raised.detail?.let { it.text("message") ?: it.text("reason") },
                        ref = raised.ref,
                        sinceMillis = clock.monotonicMillis(),
                    ),
                )
            }
            // Bounded: a Fault storm fills the disk otherwise.
            while (pending.size >= MAX_QUEUED) {
                // The oldest Fault goes first, published or not, with its bundle.
                val dropped = pending.removeAt(0)
                bundle(dropped.id).delete()
                log.warn("the Fault queue is full; dropped ${dropped.id} (${dropped.kind})")
            }
            pending.add(fault)
            log.warn("Fault ${fault.id} raised: ${fault.kind}${fault.detail?.let { d -> d.text("reason")?.let { " ($it)" } } ?: ""}")
            updateStatus {
                it.copy(
                    last = Triple(fault.id, fault.kind, Rfc3339.format(fault.atMillis)),
                    raised = it.raised + 1,
                )
            }
            dirty = true
        }
        // Delivery marks land here, on the engine thread, in the queue.
        while (true) {
            val done = delivered.poll() ?: break
            // A mark for a Fault no longer queued, such as one dropped when the queue was full, is
            // ignored.
            val i = pending.indexOfFirst { it.id == done }
            if (i >= 0) {
                pending[i] = pending[i].copy(published = true)
                dirty = true
            }
        }
        // The raises and marks of one pass are saved with a single write.
        if (dirty) queueFile.save(pending)
        updateStatus { it.copy(queued = pending.size) }

        // Notices are told even without a screen id, and their wait bounds the returned delay.
        var nextStep = tell()

        // Without a screen id nothing can be published; the queue keeps the
        // Faults for a later pass.
        if (screen == null) return nextStep

        var index = 0
        while (index < pending.size) {
            val fault = pending[index]
            val (next, wait) = advance(screen, fault)
            if (next == null) {
                // Published and nothing left to upload: done.
                pending.removeAt(index)
                bundle(fault.id).delete()
                offered.remove(fault.id)
                retryAt.remove(fault.id)
                // Saved after each removal, so a restart cannot bring back a finished Fault.
                queueFile.save(pending)
                // The same index now holds the next Fault.
            } else {
                // Saved only when advance returned a changed Fault, so a pass with nothing to do
                // writes nothing.
                if (next != fault) {
                    pending[index] = next
                    queueFile.save(pending)
                }
                index++
            }
            nextStep = minOf(nextStep, wait)
        }
        updateStatus { it.copy(queued = pending.size) }
        // New work arrived meanwhile: run again at once.
        if (incoming.isNotEmpty() || delivered.isNotEmpty()) nextStep = 0L
        return nextStep
    }

    /**
     * Tells the Shell about raised Faults for analytics.
     *
     * Notices older than [NOTICE_MAX_AGE_MILLIS] are dropped. While analytics is
     * off they are discarded; while it is not known or no Shell is bound they
     * wait.
     *
     * Returns the millis until the next try is wanted, [Long.MAX_VALUE] when
     * nothing waits.
     */
    private fun tell(): Long {
        if (notices.isEmpty()) return Long.MAX_VALUE
        val now = clock.monotonicMillis()
        // Example: a notice made at monotonic 0 is dropped once now passes 600_000.
        while (notices.isNotEmpty() && now - notices.first().sinceMillis > NOTICE_MAX_AGE_MILLIS) {
            notices.removeFirst()
        }
        // Analytics off drops what is owed.
        if (analyticsOn() == false) notices.clear()
        if (notices.isEmpty()) return Long.MAX_VALUE
        // This gate holds back every send, including after an analytics-off or Unavailable reply.
        if (now < tellAt) return tellAt - now
        if (analyticsOn() == null || !shell.connected) {
            // Nothing to send now: wake again in a while instead of spinning.
            tellAt = now + NOTICE_RETRY_MILLIS
            return NOTICE_RETRY_MILLIS
        }
        while (notices.isNotEmpty()) {
            val notice = notices.first()
            when (val reply = shell.faultRaised(notice.id, notice.kind, notice.message, notice.ref)) {
                is ShellReply.Ok -> notices.removeFirst()
                is ShellReply.Error -> {
                    // The Shell's own switch is off: keep the notices and ask
                    // again later.
                    if (reply.message == "analytics-off") {
                        tellAt = now + NOTICE_RETRY_MILLIS
                        return NOTICE_RETRY_MILLIS
                    }
                    // Any other error costs only this notice; the rest are still sent in this
                    // pass.
                    log.warn("the Shell did not take Fault ${notice.id} for analytics: ${reply.message.take(200)}")
                    notices.removeFirst()
                }
                is ShellReply.Refused -> {
                    // The Shell does not take notices: stop asking.
                    log.info("the Shell does not take Faults for analytics (${reply.reason})")
                    // Only the notices owed now are cleared. Faults raised later still queue
                    // notices, and those are offered again.
                    notices.clear()
                    return Long.MAX_VALUE
                }
                is ShellReply.Unavailable -> {
                    tellAt = now + NOTICE_RETRY_MILLIS
                    return NOTICE_RETRY_MILLIS
                }
            }
        }
        return Long.MAX_VALUE
    }

    /**
     * Advances [fault]: capture, first upload, publish, then spaced late upload
     * attempts.
     *
     * The result is null when the Fault leaves the queue (published and bundle
     * handled), otherwise the Fault to keep, paired with the millis until it
     * next needs a pass.
     */
    private fun advance(screen: String, fault: QueuedFault): Pair<QueuedFault?, Long> {
        val zip = bundle(fault.id)
        var current = fault

        if (!current.captureTried) {
            // The capture is tried once, whatever its outcome.
            if (!current.published) capture(screen, current, zip)
            current = current.copy(captureTried = true)
        }

        // The first upload runs before publishing, so the Fault can carry the pointer.
        if (current.captureRef == null && zip.isFile && current.id !in offered && !current.published) {
            when (val result = upload(current, zip, FIRST_ATTEMPTS)) {
                is UploadOutcome.Ok -> {
                    // The bundle is up: the Fault goes out with the pointer.
                    current = current.copy(captureRef = result.id)
                    zip.delete()
                }
                is UploadOutcome.Failed -> if (result.retryable) {
                    // This failure does not count toward MAX_UPLOAD_RETRIES. The late attempts
                    // below start only after this spacing.
                    retryAt[fault.id] = clock.monotonicMillis() + RETRY_SPACING_MILLIS
                    log.warn("the capture of Fault ${fault.id} could not be uploaded (${result.reason}); the Fault goes out without it and the upload is tried again")
                } else {
                    zip.delete()
                    log.warn("the capture of Fault ${fault.id} was refused (${result.reason}); the Fault goes out without it")
                }
            }
        }

        // A Fault is offered to the outbox once.
        if (!current.published && current.id !in offered) {
            // offered lives in memory only, so after a restart a Fault not yet marked published is
            // offered again, now with any captureRef it gained.
            offered.add(current.id)
            publish(screen, current)
        }

        // A published Fault with nothing left to upload leaves the queue.
        fun keepOrClose(): Pair<QueuedFault?, Long> =
            if (current.published) null to Long.MAX_VALUE else current to Long.MAX_VALUE

        // No bundle waits for an upload.
        if (current.captureRef != null || !zip.isFile) return keepOrClose()

        val now = clock.monotonicMillis()
        val earliest = retryAt[fault.id] ?: 0L
        // retryAt is empty after a restart, so the first late attempt then runs at once.
        if (now < earliest) return current to earliest - now

        // After six late attempts the bundle is deleted. A published Fault then leaves the queue;
        // an unpublished one waits for its delivery mark.
        if (current.uploadRetries >= MAX_UPLOAD_RETRIES) {
            log.warn("giving up on the capture of Fault ${fault.id} after ${current.uploadRetries} more attempts")
            zip.delete()
            return keepOrClose()
        }

        // The attempt is counted before it runs, and step saves the changed copy, so an attempt
        // cut short by a restart still counts toward MAX_UPLOAD_RETRIES.
        current = current.copy(uploadRetries = current.uploadRetries + 1)
        when (val result = upload(current, zip, attemptsForThisCall = 1)) {
            is UploadOutcome.Ok -> {
                log.info("the capture of Fault ${fault.id} was uploaded late as ${result.id}")
                zip.delete()
                // An unpublished Fault keeps the pointer.
                if (!current.published) current = current.copy(captureRef = result.id)
                return keepOrClose()
            }

            is UploadOutcome.Failed -> {
                if (!result.retryable) {
                    zip.delete()
                    return keepOrClose()
                }
                // The wait doubles per retry, up to 32 times the spacing.
                val delay = RETRY_SPACING_MILLIS shl current.uploadRetries.coerceAtMost(5)
                retryAt[fault.id] = clock.monotonicMillis() + delay
                return current to delay
            }
        }
    }

    /**
     * Builds the capture bundle for [fault] at [into].
     *
     * The Shell exports its part into a scratch file, which is bundled with the
     * agent's own log. On any failure the Fault goes out without a capture.
     */
    private fun capture(screen: String, fault: QueuedFault, into: File) {
        // A bundle left by an earlier run goes first, so a failed export leaves no bundle and no
        // upload is tried.
        into.delete()
        if (!shell.connected) {
            // No Shell, no capture: say so now.
            log.info("no Shell is bound; Fault ${fault.id} goes out without a capture")
            return
        }
        // Example: a Fault at wall 1_000_000 captured at 1_020_000 asks for 700_000 to 1_020_000.
        // A Fault time ahead of the clock ends the window at that time.
        val from = fault.atMillis - CAPTURE_BEFORE_MILLIS
        val to = maxOf(fault.atMillis, clock.wallMillis())
        val shellZip = File(files.work, "fault-${fault.id}-shell.tmp")
        try {
            // The second isDirectory check counts a directory made meanwhile by someone else as
            // success.
            if (!files.work.isDirectory && !files.work.mkdirs() && !files.work.isDirectory) {
                throw IOException("the work directory could not be made")
            }
            // A partial file left by an earlier attempt would be zipped into the
            // new one.
            shellZip.delete()
            when (val reply = shell.exportCapture(from, to, fault.fromShell, true, shellZip)) {
                is ShellReply.Ok -> CaptureBundle.withAgentLog(
                    shellZip, into, agentLog(from, to), screen, "fault", 67_108_864L,
                )
                is ShellReply.Error -> {
                    log.warn("the Shell could not export the capture for Fault ${fault.id}: ${reply.message.take(200)}")
                }
                is ShellReply.Refused -> {
                    log.warn("the Shell does not export captures (${reply.reason}); Fault ${fault.id} goes out without one")
                }
                is ShellReply.Unavailable -> {
                    log.warn("the Shell did not answer (${reply.reason}); Fault ${fault.id} goes out without a capture")
                }
            }
        } catch (e: IOException) {
            // Publishing the Fault without its capture beats losing the Fault.
            log.warn("the capture bundle for Fault ${fault.id} could not be made: ${e.message}")
            // A bundle half written when the error hit is removed, so it is never uploaded.
            into.delete()
        } catch (e: RuntimeException) {
            log.warn("the capture bundle for Fault ${fault.id} could not be made", e)
            into.delete()
        } finally {
            // The scratch file never outlives the call.
            shellZip.delete()
        }
    }

    /** Uploads the capture bundle [zip] of [fault], with [attemptsForThisCall] attempts. */
    private fun upload(
        fault: QueuedFault,
        zip: File,
        attemptsForThisCall: Int,
    ): UploadOutcome = uploader.upload(
        file = zip,
        contentType = "application/zip",
        kind = UploadKind.CAPTURE_BUFFER,
        faultId = fault.id,
        id = fault.uploadId,
        attempts = attemptsForThisCall,
        sentBefore = true,
    )

    private fun bundle(faultId: String): File = File(files.work, "fault-$faultId.zip")

    private fun publish(screen: String, fault: QueuedFault) {
        val message = Messages.encode(
            Fault(
                id = fault.id,
                screenId = screen,
                at = Rfc3339.format(fault.atMillis),
                kind = fault.kind,
                `package` = if (fault.packageId != null && fault.packageVersion != null) {
                    Fault.Package(fault.packageId, fault.packageVersion)
                } else {
                    null
                },
                detail = fault.detail,
                replay = fault.replaySessionId?.let { Fault.Replay(it) },
                captureRef = fault.captureRef,
            ),
        )
        val faultId = fault.id
        outbox.offer(
            Outgoing(ScreenTopic.FAULTS, message, "fault ${fault.kind}") {
                // The callback runs off the engine thread, so it only queues the id for the next
                // step.
                delivered.add(faultId)
                wake()
            },
        )
    }

    /**
     * The detail as it is published: one longer than [MAX_DETAIL_CHARS] is
     * replaced by a truncation marker, and the limiter's repeat count is added.
     */
    private fun boundDetail(detail: JsonObject?, repeats: Int): JsonObject? {
        // A detail too big is replaced, not half-sent: half a report cannot say
        // what it means.
        val base = when {
            detail == null -> null
            // The length is that of the compact JSON text, keys and quotes included.
            detail.toString().length <= MAX_DETAIL_CHARS -> detail
            else -> buildJsonObject { put("truncated", true) }
        }
        // The limiter's count of repeats rides along with the detail.
        if (repeats <= 0) return base
        // repeats is added after the size check, so the published detail can exceed
        // MAX_DETAIL_CHARS by that field. It replaces any repeats key the detail had, and a null
        // detail becomes just {"repeats": n}.
        return buildJsonObject {
            base?.forEach { (name, value) -> put(name, value) }
            put("repeats", repeats)
        }
    }

    // Only string primitives are read: a number, boolean, JSON null or nested value gives null.
    private fun JsonObject.text(key: String): String? = (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content

    private class Incoming(
        val atMillis: Long,
        val kind: String,
        val pkg: Slot?,
        val detail: JsonObject?,
        val fromShell: Boolean,
        val replaySessionId: String? = null,
        val ref: String? = null,
    )

    /** A Fault the Shell is being told about for analytics. */
    private class Notice(
        val id: String,
        val kind: String,
        val message: String?,
        val ref: String?,
        /** Monotonic millis, for aging out notices that waited past their point. */
        val sinceMillis: Long,
    )

    // MAX_QUEUED bounds each of the three collections separately, 50 entries apiece.
    companion object {
        /** Bound on queued Faults, waiting raises and owed analytics notices. */
        const val MAX_QUEUED = 50

        /** How far the capture window reaches back from the Fault. */
        private const val CAPTURE_BEFORE_MILLIS = 300_000L

        /** How far back a Shell-reported time is believed. */
        private const val MAX_SHELL_CLOCK_GAP_MILLIS = 60 * 60 * 1_000L

        /** Upload attempts for a capture bundle before the Fault is first published. */
        private const val FIRST_ATTEMPTS = 2

        /**
         * Late upload attempts for a capture bundle; then the Fault stays, the
         * bundle does not.
         */
        const val MAX_UPLOAD_RETRIES = 6

        /** The wait after a failed upload; doubled for each late attempt. */
        const val RETRY_SPACING_MILLIS = 30_000L

        /** The detail is bounded before anything is shipped. */
        private const val MAX_DETAIL_CHARS = 4096

        /** A replay session id: a UUIDv7. */
        private val UUID_V7 = Regex("""^[0-9a-f]{8}-[0-9a-f]{4}-7[0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}$""")

        /** The Shell's own reference shape. */
        private val SHELL_REF = Regex("""^[0-9a-f]{24}$""")

        /**
         * Wait before telling the Shell again when it could not be told: the
         * notice stays owed, so this is a pause and never a decision to forget it.
         */
        const val NOTICE_RETRY_MILLIS = 5_000L

        /** How long an owed notice is kept. */
        const val NOTICE_MAX_AGE_MILLIS = 10 * 60 * 1_000L

        /** No wake wanted. */
        const val IDLE = Long.MAX_VALUE
    }
}
