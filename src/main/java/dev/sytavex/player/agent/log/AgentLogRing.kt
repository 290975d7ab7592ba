package dev.sytavex.player.agent.log

import dev.sytavex.player.agent.AgentClock
import dev.sytavex.player.agent.Rfc3339
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * The Agent's own bounded log: two files, [maxBytes] in all, rolling from
 * `agent.log` to `agent.log.1`.
 *
 * Each entry is one JSON object per line carrying the wall time, the level,
 * the source and the scrubbed message.
 */
class AgentLogRing(
    private val directory: File,
    private val clock: AgentClock,
    private val maxBytes: Long = 512 * 1024L,
) {
    private val current = File(directory, "agent.log")
    private val older = File(directory, "agent.log.1")

    /**
     * Appends one entry. A failed write is swallowed: logging must not take
     * the Agent down.
     */
    @Synchronized
    fun append(level: String, message: String) {
        val at = clock.wallMillis()
        val line = buildJsonObject {
            put("at", Rfc3339.format(at))
            // read() filters on this numeric stamp; "at" is the readable form of the same instant.
            put("t", at)
            put("level", level)
            put("source", "agent")
            // Scrub before truncating. Cutting first could shorten a key-shaped run below forty
            // characters and let it through unredacted.
            put("msg", Redact.scrub(message).take(MAX_MESSAGE_CHARS))
        }.toString() + "\n"
        try {
            // The second isDirectory check covers the directory appearing between the first check
            // and mkdirs. If there is still no directory, the entry is dropped.
            if (!directory.isDirectory && !directory.mkdirs() && !directory.isDirectory) return
            // Each file rolls before it would pass half the cap, so both together stay near
            // maxBytes. With the default 512 KiB, a line that would take agent.log past 262,144
            // rolls it first.
            if (current.length() + line.length > maxBytes / 2) {
                // Rolling keeps at most maxBytes/2 per file, so the cap holds.
                older.delete()
                // If the rename fails, the current file is deleted instead. Its entries are lost,
                // but the new line still starts a fresh file within the cap.
                if (!current.renameTo(older)) current.delete()
            }
            current.appendText(line)
        } catch (_: IOException) {
        } catch (_: SecurityException) {
            // best effort — see above
        }
    }

    /**
     * Returns the retained entries stamped inside [fromMillis]..[toMillis],
     * oldest first, capped at [limitBytes] from the newest end.
     *
     * Stamps are the wall-clock field of each entry; each kept line is
     * returned as written, followed by a newline.
     */
    @Synchronized
    fun read(
        fromMillis: Long = Long.MIN_VALUE,
        toMillis: Long = Long.MAX_VALUE,
        limitBytes: Int = 1024 * 1024,
    ): ByteArray {
        val kept = ArrayList<ByteArray>()
        var size = 0
        // The older file is read first, so entries come out oldest first.
        for (file in listOf(older, current)) {
            if (!file.isFile) continue
            try {
                file.forEachLine { line ->
                    val at = stamp(line) ?: return@forEachLine
                    if (at < fromMillis || at > toMillis) return@forEachLine
                    val bytes = (line + "\n").toByteArray(Charsets.UTF_8)
                    kept.add(bytes)
                    size += bytes.size
                }
            } catch (_: IOException) {
                // a vanished file is an empty range, not a failure
            }
        }
        // Newest entries win a full bucket: drop from the front.
        var start = 0
        // If limitBytes is smaller than the newest line alone, everything is dropped and the
        // result is empty.
        while (size > limitBytes && start < kept.size) {
            size -= kept[start].size
            start++
        }
        val out = ByteArrayOutputStream(size.coerceAtLeast(0))
        for (i in start until kept.size) out.write(kept[i])
        return out.toByteArray()
    }

    private fun stamp(line: String): Long? = try {
        ((Json.parseToJsonElement(line) as? JsonObject)?.get("t") as? JsonPrimitive)?.longOrNull
    } catch (e: RuntimeException) {
        // A line that does not parse carries no stamp; skip it.
        null
    }

    private companion object {
        const val MAX_MESSAGE_CHARS = 2000
    }
}
