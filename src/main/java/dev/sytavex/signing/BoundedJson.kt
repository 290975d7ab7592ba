package dev.sytavex.signing

import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Strict JSON for untrusted bytes: UTF-8 only, nesting bounded, and only the literals RFC 8259
 * has (`true`, `false`, `null`, numbers).
 *
 * The nesting bound is checked on the raw bytes before any parsing, so a deeply nested document
 * never reaches the recursive parser. Callers cap the byte size themselves.
 */
object BoundedJson {
    private val NUMBER = Regex("""^-?(0|[1-9][0-9]*)(\.[0-9]+)?([eE][+-]?[0-9]+)?$""")

    /**
     * The document in [bytes], or null when it is not JSON or nests objects and arrays
     * deeper than [maxDepth] (a top-level object is depth 1). Never throws.
     */
    fun parseOrNull(bytes: ByteArray, maxDepth: Int): JsonElement? {
        if (!scan(bytes, maxDepth)) return null
        val text = try {
            Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes))
                .toString()
        } catch (_: CharacterCodingException) {
            return null
        }
        // SerializationException is an IllegalArgumentException.
        val element = try {
            Json.parseToJsonElement(text)
        } catch (_: IllegalArgumentException) {
            return null
        }
        return element.takeIf(::literalsValid)
    }

    /**
     * Walks the raw bytes outside strings: false when the nesting passes [maxDepth]. In UTF-8 no
     * byte of a multi-byte character is ASCII, so a byte-wise walk cannot mistake one for a
     * bracket or a quote.
     */
    private fun scan(bytes: ByteArray, maxDepth: Int): Boolean {
        var depth = 0
        var inString = false
        var i = 0
        while (i < bytes.size) {
            when (bytes[i].toInt().toChar()) {
                '\\' -> if (inString) i++
                '"' -> inString = !inString
                '{', '[' -> if (!inString && ++depth > maxDepth) return false
                '}', ']' -> if (!inString) depth--
            }
            i++
        }
        return true
    }

    /** The parser reads any unquoted word as a literal; only JSON's own literals pass here. */
    private fun literalsValid(element: JsonElement): Boolean = when (element) {
        is JsonObject -> element.values.all(::literalsValid)
        is JsonArray -> element.all(::literalsValid)
        is JsonPrimitive -> element.isString || element.content.let {
            it == "true" || it == "false" || it == "null" || NUMBER.matches(it)
        }
    }
}
