package dev.sytavex.player.agent.liveview

import dev.sytavex.player.agent.AgentClock
import dev.sytavex.player.agent.AgentLog
import dev.sytavex.player.agent.Rfc3339
import dev.sytavex.player.agent.ipc.LiveFrameShot
import dev.sytavex.player.agent.ipc.ShellPort
import dev.sytavex.player.agent.ipc.ShellReply
import dev.sytavex.schemas.CommandResult
import java.util.Base64
import kotlin.math.max
import kotlin.math.min

/**
 * Runs one Live View session at a time: takes frames from the Shell at a set interval and
 * holds each for the link to send.
 *
 * The Preset in force decides whether Live View is allowed at all; switching it off ends a
 * session still open.
 *
 * A session that loses the broker for too long ends as disconnected.
 *
 * @property clock The clock for deadlines and timestamps.
 * @property log Where the engine logs.
 * @property results Told about a session's command: accepted when it opens, and the outcome when it ends.
 * @property wake Called when the engine's next step may be due sooner.
 * @property frameReady Called after every frame held for sending.
 */
class LiveViewEngine internal constructor(
    private val shell: ShellPort,
    private val clock: AgentClock,
    private val log: AgentLog = AgentLog.None,
    private val limits: LiveViewLimits = LiveViewLimits(),
) : FrameSource {

    /** Guards all state below. */
    private val lock = Any()

    /** Whether the Preset in force allows Live View. */
    private var permitted = true

    /** The open session, if any. */
    private var session: Session? = null

    /** Whether the broker connection is up. */
    private var connected = false

    /**
     * One open Live View session.
     *
     * @property awaySince When the broker went away during this session (-1 if it is there).
     */
    private class Session(
        val sessionId: String,
        val commandId: String,
        val startedWall: Long,
        val intervalMillis: Long,
    ) {
        /**
         * The length of the latest grant after clamping, not the total granted over the session.
         */
        var maxSeconds = 0L

        /** When the grant runs out, on the monotonic clock. */
        var deadline = 0L

        /** When the grant runs out, on the wall clock. */
        var grantedUntilWall = 0L

        /**
         * Counts the opening grant too, so a session just opened reports 1.
         */
        var grants = 0

        /** When the next frame is due, on the monotonic clock. */
        var nextFrameAt = 0L

        /** An encoded frame held, not yet given out. */
        var pending: ByteArray? = null

        /** Whether a frame given out is still on its way. */
        var inFlight = false
        /**
         * JPEG size of the frame in flight; it is added to bytesSent only once the frame has left.
         */
        var inFlightBytes = 0
        /**
         * The JPEG size, not the size of the encoded message, which Base64 and JSON make larger.
         */
        var pendingBytes = 0
        /**
         * Goes up for every frame held, including frames later dropped when the broker goes away,
         * so numbers can skip.
         */
        var seq = 0L
        var awaySince = NO_AWAY_SINCE
        /**
         * Reset by the first acceptable frame.
         */
        var failedInARow = 0
        /**
         * Lost frames and slow frames both add to it; only a frame that left in time resets it.
         */
        var slowInARow = 0

        /** Bytes of the last minute: (time, size). */
        val window = ArrayDeque<Pair<Long, Int>>()
        /**
         * Running sum of the sizes in window, so the check does not have to add them up again.
         */
        var windowBytes = 0L
        /**
         * Per session; the fields below count across all sessions.
         */
        var framesSent = 0L
        var bytesSent = 0L
    }

    private var framesSent = 0L
    private var framesSkipped = 0L
    private var slowestFrameMillis = 0L
    /**
     * Only the most recent ending is kept.
     */
    private var lastEnd: LiveViewStatus.Ended? = null

    /**
     * Called with the lock held.
     */
    @Volatile
    var results: (commandId: String, status: CommandResult.Status, message: String?, payloadJson: String?) -> Unit =
        { _, _, _, _ -> }

    @Volatile
    var wake: () -> Unit = {}

    @Volatile
    var frameReady: () -> Unit = {}

    /**
     * Read as one snapshot under the lock.
     */
    val status: LiveViewStatus
        get() = synchronized(lock) {
            val open = session?.let {
                LiveViewStatus.Open(
                    sessionId = it.sessionId,
                    startedAt = Rfc3339.format(it.startedWall),
                    maxSeconds = it.maxSeconds,
                    grants = it.grants,
                    grantedUntil = Rfc3339.format(it.grantedUntilWall),
                    intervalMs = it.intervalMillis,
                    framesSent = it.framesSent,
                    bytesSent = it.bytesSent,
                )
            }
            LiveViewStatus(open, framesSent, framesSkipped, lastEnd, slowestFrameMillis)
        }

    /** Whether the Preset in force allows Live View. */
    val allowed: Boolean
        get() = synchronized(lock) { permitted }

    /**
     * Sets whether Live View is allowed, and ends a session still open if it is not.
     *
     * @return Whether anything changed.
     */
    fun allow(now: Boolean): Boolean {
        // Allowing Live View again does not reopen a session that was switched off.
        synchronized(lock) {
            if (permitted == now) return false
            permitted = now
            if (now) {
                log.info("Live View is allowed again by the Preset in force")
            } else {
                log.info("Live View is off by the Preset in force")
                // Switching off ends the session as done, not failed.
                session?.let { end(it, SWITCHED_OFF, status = CommandResult.Status.DONE) }
            }
        }
        // Called after the lock is released.
        wake()
        return true
    }

    /** Opens a session. @return Whether it opened; not if Live View is off or a session is open. */
    fun start(commandId: String, sessionId: String, maxSeconds: Long, intervalMillis: Long): Boolean {
        synchronized(lock) {
            if (!permitted || session != null) return false
            val now = clock.monotonicMillis()
            // The interval is clamped, e.g. 100 ms becomes 500 ms and 10 000 ms becomes 5 000 ms.
            val open = Session(sessionId, commandId, clock.wallMillis(), intervalMillis.coerceIn(MIN_INTERVAL_MILLIS, MAX_INTERVAL_MILLIS))
            grant(open, maxSeconds, now)
            open.nextFrameAt = now
            // The away time starts at once, so a session that never sees the broker ends as
            // disconnected.
            if (!connected) open.awaySince = now
            session = open
            results(commandId, CommandResult.Status.ACCEPTED, null, null)
            log.info("Live View $sessionId open, granted ${open.maxSeconds} s, a frame every ${open.intervalMillis} ms")
        }
        wake()
        return true
    }

    /**
     * Grants the open session more time.
     *
     * @return Whether that session was still open; one whose grant has run out ends instead.
     */
    fun continueSession(sessionId: String, maxSeconds: Long): Boolean {
        synchronized(lock) {
            if (!permitted) return false
            val open = session?.takeIf { it.sessionId == sessionId } ?: return false
            val now = clock.monotonicMillis()
            // A grant that has already run out cannot be renewed, even if step has not yet noticed
            // it.
            if (now >= open.deadline) {
                end(open, GRANT_EXPIRED, status = CommandResult.Status.DONE)
                return false
            }
            grant(open, maxSeconds, now)
            log.info("Live View $sessionId continued for ${open.maxSeconds} s (grant ${open.grants})")
        }
        wake()
        return true
    }

    private fun grant(open: Session, maxSeconds: Long, now: Long) {
        // For example, 0 becomes 1 s, and anything above limits.maxSeconds becomes that limit.
        val seconds = maxSeconds.coerceIn(1, limits.maxSeconds)
        open.maxSeconds = seconds
        // The deadline is on the monotonic clock, so changes to the wall clock do not move it.
        open.deadline = now + seconds * 1_000
        open.grantedUntilWall = clock.wallMillis() + seconds * 1_000
        open.grants += 1
    }

    /**
     * Ends the session with that id even while Live View is not allowed. Returns false if that
     * session is not open.
     */
    fun stop(sessionId: String): Boolean {
        synchronized(lock) {
            val open = session?.takeIf { it.sessionId == sessionId } ?: return false
            end(open, STOPPED, status = CommandResult.Status.DONE)
            return true
        }
    }

    /**
     * Follows the broker connection. While it is away, no frame is held or in flight; once it is
     * back, the next frame is due at once.
     */
    override fun onBroker(nowConnected: Boolean) {
        synchronized(lock) {
            this.connected = nowConnected
            val open = session ?: return
            val now = clock.monotonicMillis()
            if (nowConnected) {
                if (open.awaySince != NO_AWAY_SINCE) {
                    log.info("Live View ${open.sessionId} goes on: the broker connection is back after ${now - open.awaySince} ms")
                }
                open.awaySince = NO_AWAY_SINCE
                open.nextFrameAt = now
            } else {
                // A frame held or in flight will not get through any more.
                open.pending = null
                // Reports that still arrive for the dropped frame are ignored, because nothing is
                // in flight.
                open.inFlight = false
                if (open.awaySince == NO_AWAY_SINCE) open.awaySince = now
            }
        }
        wake()
    }

    /**
     * Does one step: takes a frame if one is due.
     *
     * @return How long until the next step is due; [IDLE] if there is no session.
     */
    fun step(): Long {
        // Kept so that the session can be compared by identity after the Shell call.
        val open: Session
        val wait = synchronized(lock) {
            open = session ?: return IDLE
            val now = clock.monotonicMillis()

            if (now >= open.deadline) {
                end(open, GRANT_EXPIRED, status = CommandResult.Status.DONE)
                return IDLE
            }
            if (!connected) {
                if (open.awaySince == NO_AWAY_SINCE) open.awaySince = now
                val gone = now - open.awaySince
                if (gone >= limits.awayMillis) {
                    end(open, DISCONNECTED, status = CommandResult.Status.FAILED)
                    return IDLE
                }
                // Wake when the away time runs out, or the grant, whichever comes first.
                return min(open.awaySince + limits.awayMillis, open.deadline) - now
            }
            // Never waits past the grant.
            if (now < open.nextFrameAt) return min(open.nextFrameAt, open.deadline) - now

            // Skip missed beats rather than catching up.
            open.nextFrameAt = (open.nextFrameAt + open.intervalMillis)
                .let { if (it <= now) now + open.intervalMillis else it }
            // The Shell is not asked while the last frame is still held or on its way.
            if (open.pending != null || open.inFlight) {
                framesSkipped += 1
                return min(open.nextFrameAt, open.deadline) - now
            }
            // The time left on the grant is what is passed to the Shell.
            open.deadline - now
        }
        // The lock is not held during the Shell call.
        val shot = shell.liveFrame(limits.frameSide, limits.frameQuality, limits.maxFrameBytes, wait)

        // The session may have changed while the Shell was asked.
        synchronized(lock) {
            // A new session with the same id is a different object. Returning 0 lets the caller
            // step it at once.
            if (session !== open) return 0L
            val now = clock.monotonicMillis()
            if (now >= open.deadline) {
                end(open, GRANT_EXPIRED, status = CommandResult.Status.DONE)
                return IDLE
            }
            val frame = (shot as? ShellReply.Ok)?.value?.takeIf { acceptable(it) }
            if (frame == null) {
                open.failedInARow += 1
                // Log only the first failure of a run.
                if (open.failedInARow == 1) log.warn("the Shell gave no Live View frame: ${describe(shot)}")
                if (open.failedInARow >= limits.failedFramesInARow) {
                    end(open, CAPTURE_FAILED, status = CommandResult.Status.FAILED)
                    return IDLE
                }
                // The Shell call may have run past nextFrameAt.
                return (min(open.nextFrameAt, open.deadline) - now).coerceAtLeast(0L)
            }
            open.failedInARow = 0
            // The broker went away during the call. The frame is dropped before it counts against
            // the byte window, and the next step runs at once to start timing the away period.
            if (!connected) return 0L

            // Bytes per sliding minute.
            while (open.window.isNotEmpty() && open.window.first().first <= now - 60_000) {
                open.windowBytes -= open.window.removeFirst().second
            }
            // Only JPEG bytes count toward the limit. Going over it ends the session rather than
            // skipping the frame.
            if (open.windowBytes + frame.jpeg.size > limits.maxBytesPerMinute) {
                end(open, BYTE_LIMIT, status = CommandResult.Status.FAILED)
                return IDLE
            }
            open.window.addLast(now to frame.jpeg.size)
            open.windowBytes += frame.jpeg.size

            // The timestamp is taken when the frame is held, not when it was captured.
            open.pending = encode(open.sessionId, open.seq++, clock.wallMillis(), frame)
            open.pendingBytes = frame.jpeg.size
            frameReady()
            return (min(open.nextFrameAt, open.deadline) - now).coerceAtLeast(0L)
        }
    }

    override fun takeFrame(): ByteArray? = synchronized(lock) {
        val open = session ?: return null
        // Checked here too, so no frame goes out once the grant has run out, even if step has not
        // run.
        if (clock.monotonicMillis() >= open.deadline) {
            end(open, GRANT_EXPIRED, status = CommandResult.Status.DONE)
            return null
        }
        if (open.inFlight) return null
        val pending = open.pending ?: return null
        open.pending = null
        open.inFlight = true
        open.inFlightBytes = open.pendingBytes
        pending
    }

    override val stuckMillis: Long get() = limits.stuckFrameMillis

    /** A lost frame counts as a slow one. */
    override fun frameLost() {
        synchronized(lock) {
            val open = session ?: return
            // A report with nothing in flight belongs to a frame already dropped, and is ignored.
            if (!open.inFlight) return
            open.inFlight = false
            open.slowInARow += 1
            // Losses while the broker is away add to the count but never end the session.
            if (connected && open.slowInARow >= limits.slowFramesInARow) {
                end(open, LINK_TOO_SLOW, status = CommandResult.Status.FAILED)
            }
        }
    }

    override fun frameLeft(tookMillis: Long, left: Boolean) {
        synchronized(lock) {
            val open = session ?: return
            if (!open.inFlight) return
            open.inFlight = false
            // A frame that did not leave ends the session at once; a lost frame only counts as
            // slow.
            if (!left) {
                end(open, LINK_TOO_SLOW, status = CommandResult.Status.FAILED)
                return
            }
            open.framesSent += 1
            open.bytesSent += open.inFlightBytes
            framesSent += 1
            slowestFrameMillis = max(slowestFrameMillis, tookMillis)
            // Slow means strictly over slowFrameMillis.
            open.slowInARow = if (tookMillis > limits.slowFrameMillis) open.slowInARow + 1 else 0
            if (open.slowInARow >= limits.slowFramesInARow) {
                end(open, LINK_TOO_SLOW, status = CommandResult.Status.FAILED)
            }
        }
    }

    /**
     * The caller must hold the lock.
     */
    private fun end(open: Session, message: String, status: CommandResult.Status) {
        // A session ends only once, so its command gets only one result.
        if (session !== open) return
        session = null
        // inFlight is left as it is. With session null, later reports return before they read it.
        open.pending = null
        lastEnd = LiveViewStatus.Ended(open.sessionId, message, Rfc3339.format(clock.wallMillis()), open.framesSent)
        log.info("Live View ${open.sessionId} ended: $message, ${open.framesSent} frames, ${open.bytesSent} bytes")
        results(open.commandId, status, message, null)
    }

    /**
     * Whether the Shell's frame is a whole JPEG within the limits, with a known capture state.
     */
    private fun acceptable(shot: LiveFrameShot): Boolean {
        val jpeg = shot.jpeg
        // Four bytes is the minimum: the FF D8 start marker and the FF D9 end marker.
        val wellbuilt = jpeg.size in 4..limits.maxFrameBytes &&
            jpeg[0] == 0xFF.toByte() && jpeg[1] == 0xD8.toByte() &&
            jpeg[jpeg.size - 2] == 0xFF.toByte() && jpeg[jpeg.size - 1] == 0xD9.toByte()
        return wellbuilt &&
            shot.width in 1..limits.maxSide && shot.height in 1..limits.maxSide &&
            shot.captureState in CAPTURE_STATES
    }

    /**
     * Ok here means the frame failed acceptable. Error text is cut to 200 characters.
     */
    private fun describe(reply: ShellReply<LiveFrameShot>): String = when (reply) {
        is ShellReply.Ok -> "not a frame a Player may send"
        is ShellReply.Refused -> "refused (${reply.reason})"
        is ShellReply.Error -> reply.message.take(200)
        is ShellReply.Unavailable -> "no answer (${reply.reason})"
    }

    companion object {
        const val MIN_INTERVAL_MILLIS = 500L
        const val MAX_INTERVAL_MILLIS = 5_000L

        /**
         * These are the messages passed to results and stored in lastEnd.
         */
        const val STOPPED = "stopped"
        const val SWITCHED_OFF = "switched-off"
        const val GRANT_EXPIRED = "grant-expired"
        const val DISCONNECTED = "disconnected"
        const val CAPTURE_FAILED = "capture-failed"
        const val BYTE_LIMIT = "byte-limit"
        const val LINK_TOO_SLOW = "link-too-slow"

        private const val NO_AWAY_SINCE = -1L

        /** Capture states a frame may be sent with. */
        private val CAPTURE_STATES = setOf("ok", "masked", "paused")

        /** No step is due. */
        const val IDLE = Long.MAX_VALUE

        /**
         * Encodes a frame as a JSON `live-frame` message, the JPEG in unpadded URL-safe Base64.
         */
        fun encode(sessionId: String, seq: Long, atMillis: Long, shot: LiveFrameShot): ByteArray {
            val data = Base64.getUrlEncoder().withoutPadding().encodeToString(shot.jpeg)
            // The extra 256 characters leave room for the fixed fields around the data.
            val json = StringBuilder(data.length + 256)
                .append("""{"type":"live-frame","sessionId":"""").append(sessionId)
                .append("""","seq":""").append(seq)
                .append(""","at":"""").append(Rfc3339.format(atMillis))
                .append("""","width":""").append(shot.width)
                .append(""","height":""").append(shot.height)
                .append(""","contentType":"image/jpeg","capture":"""")
                .append(shot.captureState).append("\",")
                .append(""""data":"""").append(data)
                .append("\"}")
            return json.toString().toByteArray(Charsets.UTF_8)
        }
    }
}
