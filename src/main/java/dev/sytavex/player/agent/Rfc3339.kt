package dev.sytavex.player.agent

import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException

/**
 * RFC 3339 times. [format] is fixed width (UTC, milliseconds), so two stamps compare as text.
 */
object Rfc3339 {
    private val OUT = DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)
    private val SHAPE =
        Regex("^\\d{4}-\\d{2}-\\d{2}[Tt]\\d{2}:\\d{2}:\\d{2}(\\.\\d{1,9})?([Zz]|[+-]\\d{2}:\\d{2})$")

    fun format(epochMillis: Long): String = OUT.format(Instant.ofEpochMilli(epochMillis))

    /**
     * Null for anything that is not an RFC 3339 date-time or names an impossible date; never throws.
     */
    fun parseMillis(text: String): Long? {
        if (!SHAPE.matches(text)) return null
        return try {
            OffsetDateTime.parse(text.uppercase(), DateTimeFormatter.ISO_OFFSET_DATE_TIME).toInstant().toEpochMilli()
        } catch (e: DateTimeParseException) {
            null
        } catch (e: ArithmeticException) {
            null
        }
    }
}
