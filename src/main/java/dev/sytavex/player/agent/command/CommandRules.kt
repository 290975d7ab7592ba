/*
 * Validates commands in two stateless stages. parse checks the envelope fields of a command and
 * yields a ParsedCommand, and work turns the args of a named command into a CommandWork item. Both
 * collect problems through JsonShape and return either a value with an empty list or null with the
 * problems. peekId and unverifiedPayload read single fields leniently and give null on anything
 * malformed.
 */
package dev.sytavex.player.agent.command

import dev.sytavex.player.agent.liveview.LiveViewEngine
import dev.sytavex.player.agent.util.JsonShape
import dev.sytavex.player.agent.util.Patterns
import dev.sytavex.signing.BoundedJson

import java.util.Base64

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Stateless structural validation for command payloads and their per-command arguments. */
object CommandRules {
    /** The longest range the Agent accepts in one command. */
    private const val MAX_RANGE_SECONDS = 7L * 24 * 3600

    /**
     * These are the window lengths used when a capture or log command gives no start: one hour for
     * logs and five minutes for captures.
     */
    const val DEFAULT_LOG_SECONDS = 3600L
    const val DEFAULT_CAPTURE_SECONDS = 300L

    /** Structural validation of the command payload; returns a [ParsedCommand] or problems. */
    fun parse(payload: ByteArray): Pair<ParsedCommand?, List<String>> {
        // Anything that does not parse to a JSON object ends validation at once, with a single
        // problem at the root.
        val obj = parseObject(payload)
            ?: return null to listOf("$: is not a JSON object")
        val shape = JsonShape(obj)
        // Each check records its own problem and checking carries on, so one call can report
        // several problems together.
        shape.only("type", "id", "screenId", "name", "args", "issuedAt", "expiresAt")
        shape.constant("type", "command")
        val id = shape.string("id", Patterns.COMMAND_ID)
        val screenId = shape.string("screenId", Patterns.SCREEN_ID)
        val name = shape.string("name", Patterns.COMMAND_NAME, maxLength = 64)
        shape.obj("args")
        val issuedAt = shape.dateTime("issuedAt")
        val expiresAt = shape.dateTime("expiresAt")
        // Equal timestamps are rejected too, so every accepted command lives for longer than zero.
        if (issuedAt != null && expiresAt != null && expiresAt <= issuedAt) {
            shape.problem("expiresAt", "must be after issuedAt")
        }
        // The explicit null checks let the fields be used as non-null below.
        if (!shape.valid || id == null || screenId == null || name == null || issuedAt == null || expiresAt == null)
            return null to shape.problems
        // The cast relies on shape.obj having checked args, since valid is true here.
        return ParsedCommand(
            id = id,
            screenId = screenId,
            name = name,
            args = obj["args"] as JsonObject,
            issuedAtMillis = issuedAt,
            expiresAtMillis = expiresAt,
        ) to emptyList()
    }

    /** The command id of a payload; tolerant of anything malformed. */
    fun peekId(payload: ByteArray): String? {
        // Only a string id matching the command-id pattern is returned, however invalid the rest
        // of the payload is. Any other id, or none, gives null.
        val id = parseObject(payload)?.get("id")
        return (id as? JsonPrimitive)?.takeIf { it.isString }?.content
            ?.takeIf { Patterns.COMMAND_ID.matches(it) }
    }

    /** The envelope's claimed payload, decoded WITHOUT verifying the signature. */
    fun unverifiedPayload(envelope: ByteArray): ByteArray? = try {
        (BoundedJson.parseOrNull(envelope, 8) as? JsonObject)
            ?.get("payload")?.let { (it as? JsonPrimitive)?.takeIf { p -> p.isString }?.content }
            ?.let { Base64.getUrlDecoder().decode(it) }
    } catch (malformed: IllegalArgumentException) {
        // Base64url text that does not decode makes the decoder throw, and this becomes null like
        // any other malformed envelope.
        null
    }

    /** Validate the per-command arguments for [name] into a concrete work item, or problems. */
    fun work(name: String, args: JsonObject, nowMillis: Long): Pair<CommandWork?, List<String>> {
        val shape = JsonShape(args, path = "$.args")
        val work: CommandWork? = when (name) {
            "capture.upload" -> {
                shape.only("fromSeconds", "from", "to")
                val fromSeconds = shape.integer("fromSeconds", 1, MAX_RANGE_SECONDS, false)
                val from = shape.dateTime("from", false)
                val to = shape.dateTime("to", false)
                // A relative length and absolute bounds are mutually exclusive, and giving both is
                // a problem even though range alone would accept it.
                if (fromSeconds != null && (from != null || to != null)) {
                    shape.problem("fromSeconds", "cannot be combined with from or to")
                }
                range(shape, fromSeconds, from, to, nowMillis, DEFAULT_CAPTURE_SECONDS)
                    ?.let { CommandWork.CaptureUpload(it.first, it.second) }
            }
            "logs.collect" -> {
                shape.only("from", "to")
                range(shape, null, shape.dateTime("from", false), shape.dateTime("to", false), nowMillis, DEFAULT_LOG_SECONDS)
                    ?.let { CommandWork.LogsCollect(it.first, it.second) }
            }
            "screenshot" -> { shape.only(); CommandWork.Screenshot }
            "liveview.start" -> {
                shape.only("sessionId", "maxSeconds", "intervalMs")
                val session = shape.string("sessionId", Patterns.LIVE_VIEW_SESSION_ID)
                // Sessions last 5 to 300 seconds, and the frame interval must lie within
                // LiveViewEngine's limits.
                val maxSeconds = shape.integer("maxSeconds", 5, 300)
                val intervalMs = shape.integer("intervalMs", LiveViewEngine.MIN_INTERVAL_MILLIS, LiveViewEngine.MAX_INTERVAL_MILLIS)
                if (session != null && maxSeconds != null && intervalMs != null)
                    CommandWork.LiveViewStart(session, maxSeconds, intervalMs) else null
            }
            "liveview.continue" -> {
                shape.only("sessionId", "maxSeconds")
                val session = shape.string("sessionId", Patterns.LIVE_VIEW_SESSION_ID)
                val maxSeconds = shape.integer("maxSeconds", 5, 300)
                if (session != null && maxSeconds != null)
                    CommandWork.LiveViewContinue(session, maxSeconds) else null
            }
            "liveview.stop" -> {
                shape.only("sessionId")
                shape.string("sessionId", Patterns.LIVE_VIEW_SESSION_ID)
                    ?.let { CommandWork.LiveViewStop(it) }
            }
            "reboot" -> {
                shape.only("force")
                CommandWork.Reboot(shape.boolean("force", false) ?: false)
            }
            "restore.soft" -> { shape.only(); CommandWork.SoftRestore }
            "presentation.reload" -> { shape.only(); CommandWork.PresentationReload }
            else -> { shape.problem("", "this Player does not run $name"); null }
        }
        if (!shape.valid || work == null) return null to shape.problems
        return work to emptyList()
    }

    private fun range(
        shape: JsonShape, fromSeconds: Long?, from: Long?, to: Long?, now: Long, defaultSeconds: Long,
    ): Pair<Long, Long>? {
        // Missing bounds give a window that ends now. For example, a capture.upload with no args
        // at now = 1,000,000 ms gets end 1,000,000 and start 1,000,000 − 300 × 1000 = 700,000.
        val end = to ?: now
        val start = from ?: (end - (fromSeconds ?: defaultSeconds) * 1000)
        // An empty or reversed window is refused, with the problem filed under from even when to
        // is the bad value.
        if (start >= end) {
            shape.problem("from", "must be before to")
            return null
        }
        // This caps the window at seven days however it was built, which matters because explicit
        // from and to are not range-checked anywhere else.
        if (end - start > MAX_RANGE_SECONDS * 1000) {
            shape.problem("from", "the range is longer than $MAX_RANGE_SECONDS seconds")
            return null
        }
        return start to end
    }

    /**
     * parse and peekId share this helper, so both read payloads under the same BoundedJson limit.
     */
    private fun parseObject(bytes: ByteArray): JsonObject? =
        BoundedJson.parseOrNull(bytes, 32) as? JsonObject
}
