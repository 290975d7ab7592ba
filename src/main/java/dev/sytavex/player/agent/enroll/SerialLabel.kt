package dev.sytavex.player.agent.enroll

import java.security.MessageDigest

/**
 * The serial-label precedence: a PROVISIONED label wins, then the hardware serial,
 * then an UNMANAGED digest of the `ANDROID_ID`.
 */
object SerialLabel {

    /**
     * Resolve the serial label.
     *
     * @param provisioned operator/controller-provisioned label — wins when non-blank.
     * @param hardwareSerial reads the device serial lazily; treated as absent when it
     *   throws [SecurityException] or returns a blank/"unknown" value.
     * @param androidId the `ANDROID_ID` digest source; a null id still yields a
     *   stable-shaped UNMANAGED label.
     */
    fun resolve(
        provisioned: String?,
        hardwareSerial: () -> String?,
        androidId: String?,
    ): String {
        // Blank or whitespace-only labels fall through to the hardware serial; a kept label is
        // trimmed, then capped at 128 chars.
        provisioned?.trim()?.takeIf { it.isNotEmpty() }?.let { return it.take(MAX_LENGTH) }
        val hw = try {
            hardwareSerial()?.trim()
        } catch (_: SecurityException) {
            null
        }
        // The literal "unknown", in any letter case, counts as no serial, the same as blank.
        if (!hw.isNullOrEmpty() && !hw.equals("unknown", ignoreCase = true)) {
            return hw.take(MAX_LENGTH)
        }
        return unmanaged(androidId)
    }

    /**
     * `UNMANAGED-` + the first 12 hex chars of SHA-256(ANDROID_ID), keeping the raw id
     * out of the serial.
     */
    fun unmanaged(androidId: String?): String {
        // A null id hashes the empty string, so the label keeps its UNMANAGED-plus-12-hex shape.
        val digest = MessageDigest.getInstance("SHA-256")
            .digest((androidId ?: "").toByteArray(Charsets.UTF_8))
        // Two uppercase hex chars per byte, so 12 chars are the first 6 digest bytes.
        val hex = digest.joinToString("") { "%02X".format(it) }
        return "UNMANAGED-${hex.take(12)}"
    }

    private const val MAX_LENGTH = 128
}
