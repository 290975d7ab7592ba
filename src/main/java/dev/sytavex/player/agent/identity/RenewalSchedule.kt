package dev.sytavex.player.agent.identity

import java.security.cert.X509Certificate

/**
 * The renewal cadence: **2/3 of the issued validity window**. Not a hardcoded day count, so the
 * cadence follows whatever TTL the issuer mints.
 *
 * ```
 * renewAt = notBefore + 2 * (notAfter - notBefore) / 3
 * ```
 */
object RenewalSchedule {

    /** Epoch millis at which to renew, for a certificate valid from [notBeforeMillis] to [notAfterMillis]. */
    fun renewAtMillis(notBeforeMillis: Long, notAfterMillis: Long): Long {
        // A window ending before it starts counts as zero, so renewal falls at notBefore. Example:
        // validity 10 gives 10/3*2 = 6 plus 1*2/3 = 0, so notBefore + 6.
        val validity = (notAfterMillis - notBeforeMillis).coerceAtLeast(0L)
        // Divide before multiplying so large windows do not overflow.
        return notBeforeMillis + validity / 3L * 2L + validity % 3L * 2L / 3L
    }

    /** The renewal instant for an issued certificate. */
    fun renewAtMillis(certificate: X509Certificate): Long =
        renewAtMillis(certificate.notBefore.time, certificate.notAfter.time)

    /** True once [nowMillis] has reached the renewal instant. */
    fun isDue(certificate: X509Certificate, nowMillis: Long): Boolean =
        nowMillis >= renewAtMillis(certificate)
}
