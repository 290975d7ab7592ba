package dev.sytavex.player.agent.util

import dev.sytavex.player.agent.Rfc3339
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.longOrNull

/**
 * Close shape validation for the documents the agent authors and reads: every required field
 * present, every field known, every type as the wire says.
 */
class JsonShape(
    private val obj: JsonObject,
    private val path: String = "$",
    val problems: MutableList<String> = mutableListOf(),
) {
    /**
     * The problems list is shared with nested and item shapes, so a parent reports invalid
     * whenever any child has a problem.
     */
    val valid get() = problems.isEmpty()

    /** Closes the shape: any key outside [keys] is a problem, named, never silently carried. */
    fun only(vararg keys: String) {
        // A problem reads like "$.extra: is not a known field".
        for (key in obj.keys) if (key !in keys) problem(key, "is not a known field")
    }

    fun has(key: String): Boolean = key in obj

    /** A string matching [pattern], whose RAW length is within [minLength]..[maxLength] (defaults stated). */
    fun string(
        key: String,
        pattern: Regex? = null,
        required: Boolean = true,
        maxLength: Int = 4096,
        minLength: Int = 0,
    ): String? {
        val element = present(key, required) ?: return null
        // isString rejects a JSON number or boolean here, so 5 is refused where "5" is accepted.
        val text = (element as? JsonPrimitive)?.takeIf { it.isString }?.content
        if (text == null) {
            problem(key, "must be a string")
            return null
        }
        // String.length counts UTF-16 units, so a character outside the BMP counts as 2.
        if (text.length > maxLength || text.length < minLength) {
            problem(key, "must be $minLength to $maxLength characters")
            return null
        }
        if (pattern != null && !pattern.matches(text)) {
            problem(key, "does not have the required form")
            return null
        }
        return text
    }

    /** A string that must equal [value] when present. */
    fun constant(key: String, value: String) {
        // The key is always required. A wrong value adds a problem only when the value is a
        // well-formed string.
        val found = string(key)
        if (found != null && found != value) problem(key, "must be \"$value\"")
    }

    /** An integer inside [min]..[max]. Booleans are not numbers here and strings are not numbers. */
    fun integer(
        key: String,
        min: Long = Long.MIN_VALUE,
        max: Long = Long.MAX_VALUE,
        required: Boolean = true,
    ): Long? {
        val element = present(key, required) ?: return null
        val primitive = element as? JsonPrimitive
        // JsonNull is itself a JsonPrimitive, so it has to be excluded explicitly. isString turns
        // away quoted numbers like "7".
        if (primitive == null || primitive.isString || primitive is JsonNull) {
            problem(key, "must be an integer")
            return null
        }
        // This is null for a fraction such as 1.5 or for a value outside the Long range.
        val number = primitive.longOrNull
        if (number == null) {
            problem(key, "must be an integer")
            return null
        }
        // Both bounds are inclusive.
        if (number !in min..max) {
            problem(key, "must be between $min and $max")
            return null
        }
        return number
    }

    fun boolean(key: String, required: Boolean = true): Boolean? {
        val element = present(key, required) ?: return null
        val primitive = element as? JsonPrimitive
        if (primitive == null || primitive.isString || primitive is JsonNull) {
            problem(key, "must be true or false")
            return null
        }
        val value = primitive.booleanOrNull
        if (value == null) problem(key, "must be true or false")
        return value
    }

    /** An RFC 3339 instant, checked both for form and for a parseable value. */
    fun dateTime(key: String, required: Boolean = true): Long? {
        val text = string(key, maxLength = 64, required = required) ?: return null
        // Only text in the strict form below reaches the parser. A parse that returns null is
        // still a problem.
        val parsed = if (DATE_TIME.matches(text)) Rfc3339.parseMillis(text) else null
        if (parsed == null) problem(key, "must be an RFC 3339 timestamp")
        return parsed
    }

    /** A nested object, validated by its own closed [JsonShape] (path-qualified problems). */
    fun obj(key: String, required: Boolean = true): JsonShape? {
        val element = present(key, required) ?: return null
        if (element !is JsonObject) {
            problem(key, "must be an object")
            return null
        }
        // The nested shape shares this problem list and its cap, and it prefixes its path, e.g.
        // "$.a.b".
        return JsonShape(element, "$path.$key", problems)
    }

    /** The element at [key] as it stands, unchecked, or null when absent. */
    fun raw(key: String): JsonElement? = obj[key]

    /** An array with [minItems]..[maxItems] items; its items can be checked with [item]. */
    fun array(
        key: String,
        required: Boolean = true,
        minItems: Int = 0,
        maxItems: Int = Int.MAX_VALUE,
    ): JsonArray? {
        val element = present(key, required) ?: return null
        if (element !is JsonArray) {
            problem(key, "must be an array")
            return null
        }
        // Both bounds are inclusive.
        if (element.size !in minItems..maxItems) {
            problem(key, "must have $minItems to $maxItems items")
            return null
        }
        return element
    }

    /** One array item as its own closed shape (path-qualified by index). */
    fun item(key: String, index: Int, element: JsonElement): JsonShape? {
        if (element !is JsonObject) {
            problem("$key[$index]", "must be an object")
            return null
        }
        return JsonShape(element, "$path.$key[$index]", problems)
    }

    fun problem(key: String, what: String) {
        // At most 20 problems are kept and later ones are dropped. Since the list is already
        // non-empty, valid stays false.
        if (problems.size < MAX_PROBLEMS) problems += "$path.$key: $what"
    }

    private fun present(key: String, required: Boolean): JsonElement? {
        val element = obj[key]
        if (element == null) {
            // An absent optional key also returns null but records no problem. Use has() to tell
            // absent apart from invalid.
            if (required) problem(key, "is required")
            return null
        }
        return element
    }

    companion object {
        private const val MAX_PROBLEMS = 20
        /**
         * A fraction of 1 to 9 digits is allowed. The offset must be Z/z or ±hh:mm.
         */
        private val DATE_TIME =
            Regex("^\\d{4}-\\d{2}-\\d{2}[Tt]\\d{2}:\\d{2}:\\d{2}(\\.\\d{1,9})?([Zz]|[+-]\\d{2}:\\d{2})$")
    }
}
