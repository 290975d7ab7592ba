package dev.sytavex.player.agent.identity

import dev.sytavex.player.agent.enroll.EnrollmentRecord

/**
 * What one renewal pass concluded.
 */
sealed class RenewalOutcome {

    /** A fresh certificate was issued. */
    data class Renewed(val record: EnrollmentRecord) : RenewalOutcome()

    /** The screen has been revoked. */
    data class Revoked(val revokedAt: String, val message: String) : RenewalOutcome()

    /**
     * A failure that is not proof of revocation. [retryAfterSeconds] is optional.
     */
    data class Retry(val code: String, val message: String, val retryAfterSeconds: Long? = null) :
        RenewalOutcome()

    /**
     * No identity left to renew.
     */
    data class IdentityDeleted(val code: String, val message: String) : RenewalOutcome()
}
