package dev.sytavex.player.agent.capture

import dev.sytavex.player.agent.Rfc3339
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Rebuilds a capture zip with `logs/agent.log` added and listed in the manifest with its true byte
 * length.
 *
 * This copies every frame and every *valid* pre-existing log through unchanged, then inserts
 * `logs/agent.log`. A file the index names but the zip does not contain is skipped rather than
 * manifested wrong.
 */
object CaptureBundle {
    const val AGENT_LOG = "logs/agent.log"
    const val SHELL_LOG = "logs/shell.log"

    /**
     * Writes a bundle without frames: the index, the agent log and, when given, the shell log.
     */
    fun logsOnly(
        target: File,
        screenId: String,
        fromMillis: Long,
        toMillis: Long,
        reason: String,
        agentLog: ByteArray,
        shellLog: File?
    ) {
        val index = buildJsonObject {
            put("type", "capture-bundle")
            put("v", 1)
            put("screenId", screenId)
            put("from", Rfc3339.format(fromMillis))
            put("to", Rfc3339.format(toMillis))
            put("frozen", false)
            put("reason", reason)
            put("frames", JsonArray(emptyList()))
            put(
                "logs",
                buildJsonArray {
                    add(logEntry(AGENT_LOG, "agent", agentLog.size.toLong()))
                    if (shellLog != null) add(logEntry(SHELL_LOG, "shell", shellLog.length()))
                }
            )
        }
        ZipOutputStream(target.outputStream().buffered()).use { zip ->
            zip.putNextEntry(ZipEntry(INDEX))
            zip.write(index.toString().toByteArray(Charsets.UTF_8))
            zip.closeEntry()
            zip.putNextEntry(ZipEntry(AGENT_LOG))
            zip.write(agentLog)
            zip.closeEntry()
            if (shellLog != null) {
                zip.putNextEntry(ZipEntry(SHELL_LOG))
                shellLog.inputStream().use { it.copyTo(zip) }
                zip.closeEntry()
            }
        }
    }
    private const val INDEX = "index.json"

    private const val MAX_ENTRIES = 20_100

    /** Bounds what the parser reads. */
    private const val MAX_INDEX_BYTES = 4 * 1024 * 1024

    /**
     * Only 1 to 8 digits and a fixed extension are allowed, so no listed name can hold a directory
     * part or `..`.
     */
    private val FRAME = Regex("""^frames/[0-9]{1,8}\.(jpg|png|webp)$""")
    /**
     * The stem starts with a lowercase letter and has at most 31 characters.
     */
    private val LOG = Regex("""^logs/[a-z][a-z0-9-]{0,30}\.log$""")

    /** Thrown for a bundle that cannot be read or rebuilt. */
    class BundleException(message: String) : IOException(message)

    fun withAgentLog(
        source: File,
        target: File,
        agentLog: ByteArray,
        screenId: String,
        reason: String,
        maxBytes: Long
    ) {
        ZipFile(source).use { zip ->
            // The index is read and checked before `target` is opened.
            if (zip.size() > MAX_ENTRIES) throw BundleException("the bundle has too many entries")
            val indexEntry = zip.getEntry(INDEX) ?: throw BundleException("the bundle has no index.json")
            // A size of -1 means the header does not state it and passes here; readLimited then
            // enforces the cap on the bytes actually read.
            if (indexEntry.size > MAX_INDEX_BYTES) throw BundleException("the bundle's index.json is too large")
            // An index that fails to parse is treated the same as one that is not an object.
            val index = try {
                zip.getInputStream(indexEntry).use { readLimited(it, MAX_INDEX_BYTES) }
                    .let { Json.parseToJsonElement(it.toString(Charsets.UTF_8)) } as? JsonObject
            } catch (e: RuntimeException) {
                // A parse failure arrives as a RuntimeException, so it ends in the same
                // BundleException as valid JSON that is not an object.
                null
            } ?: throw BundleException("the bundle's index.json is not a JSON object")

            val claimed = mutableSetOf<String>()
            val frames = (index["frames"] as? JsonArray ?: JsonArray(emptyList()))
                .filter { element ->
                    val name = element.name()
                    // The set is shared with the logs filter below, so a name listed twice, or
                    // listed as both a frame and a log, is kept only once and never written as a
                    // second zip entry.
                    name != null && FRAME.matches(name) && zip.getEntry(name) != null && claimed.add(name)
                }
            val logs = (index["logs"] as? JsonArray ?: JsonArray(emptyList()))
                .filter { element ->
                    val name = element.name()
                    // The old agent log is always dropped because a fresh one is appended last;
                    // keeping it would repeat the entry name in the output zip.
                    name != null && name != AGENT_LOG && LOG.matches(name) && zip.getEntry(name) != null &&
                        claimed.add(name)
                }

            // Keys other than the four this method sets are carried over unchanged.
            val rebuilt = buildJsonObject {
                // These four keys are filtered out so the values set below replace them.
                index.filterKeys { it != "frames" && it != "logs" && it != "screenId" && it != "reason" }
                    .forEach { (key, value) -> put(key, value) }
                put("screenId", screenId)
                put("reason", reason)
                put("frames", JsonArray(frames))
                put(
                    "logs",
                    buildJsonArray {
                        logs.forEach { add(it) }
                        // The agent log is listed last, matching the order the entries are written
                        // in.
                        add(logEntry(AGENT_LOG, "agent", agentLog.size.toLong()))
                    }
                )
            }.toString().toByteArray(Charsets.UTF_8)

            // Opening the output stream creates or truncates `target`, so every check above runs
            // first and a rejected source leaves `target` untouched.
            ZipOutputStream(target.outputStream().buffered()).use { out ->
                out.putNextEntry(ZipEntry(INDEX))
                out.write(rebuilt)
                out.closeEntry()
                // The cap counts the bytes actually copied, not the sizes the entry headers claim.
                var written = agentLog.size.toLong()
                (frames + logs).forEach { element ->
                    val name = element.name() ?: return@forEach
                    val entry = zip.getEntry(name) ?: return@forEach
                    out.putNextEntry(ZipEntry(name))
                    zip.getInputStream(entry).use { input ->
                        val buffer = ByteArray(64 * 1024)
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            // The count starts at the agent log's size, so the cap covers the
                            // whole bundle. With maxBytes 1000, a 200-byte agent log and 500- and
                            // 400-byte frames, the second frame throws once it passes 800 of its
                            // bytes.
                            written += read
                            // The check runs before the write, so no chunk that crosses the cap
                            // reaches `out`.
                            if (written > maxBytes) throw BundleException("the bundle is larger than $maxBytes bytes")
                            out.write(buffer, 0, read)
                        }
                    }
                    out.closeEntry()
                }
                out.putNextEntry(ZipEntry(AGENT_LOG))
                out.write(agentLog)
                out.closeEntry()
            }
        }
    }

    /** Throws once more than [limit] bytes have been read; the stream's length is untrusted. */
    private fun readLimited(input: InputStream, limit: Int): ByteArray {
        val out = ByteArrayOutputStream()
        val buffer = ByteArray(8 * 1024)
        var size = 0
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            size += read
            if (size > limit) throw BundleException("the bundle's index.json is too large")
            out.write(buffer, 0, read)
        }
        return out.toByteArray()
    }

    private fun logEntry(file: String, source: String, bytes: Long): JsonObject =
        buildJsonObject {
            put("file", file)
            put("source", source)
            put("bytes", bytes)
        }

    /** The entry's `file` string, or null when the element is not an object with one. */
    private fun JsonElement.name(): String? {
        val primitive = (this as? JsonObject)?.get("file") as? JsonPrimitive ?: return null
        // A number or boolean under `file` is rejected even if its text would match.
        return if (primitive.isString) primitive.content else null
    }
}
