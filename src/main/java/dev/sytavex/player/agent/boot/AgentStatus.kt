package dev.sytavex.player.agent.boot

import dev.sytavex.player.agent.AgentError
import dev.sytavex.player.agent.enroll.EnrollmentRecord
import dev.sytavex.player.agent.identity.KeyStatus

/**
 * Everything the agent shows on its own screen, in one value.
 */
data class AgentStatus(
    /** Where enrollment stands. */
    val enrollment: EnrollmentPhase = EnrollmentPhase.UNPROVISIONED,

    /** The screen's identity once enrolled. */
    val screenId: String? = null,

    /** The pairing code while [EnrollmentPhase.PAIRING]. */
    val pairingCode: String? = null,

    /** When [pairingCode] stops being usable. */
    val pairingCodeExpiresAt: String? = null,

    /** Identity facts of the device. */
    val serial: String = "",
    val model: String = "",

    /** The broker session's socket phase. */
    val connection: ConnectionPhase = ConnectionPhase.DISCONNECTED,

    /** Certificate facts. */
    val certificateSerial: String? = null,
    val certificateNotBefore: String? = null,
    val certificateNotAfter: String? = null,
    val renewals: Int = 0,

    /** The heartbeat interval, in seconds. */
    val heartbeatSeconds: Long = EnrollmentRecord.DEFAULT_HEARTBEAT_SECONDS,
    val heartbeatsSent: Long = 0L,
    val lastHeartbeatAt: String? = null,

    /** The most recent failure, if any. */
    val lastError: AgentError? = null,

    /** The state of the device's key set. */
    val key: KeyStatus = KeyStatus.ABSENT,

    /** Where this screen reports. */
    val controllerUrl: String? = null,
    val agentVersion: String = "",

    /** When the controller revoked this screen, if it did. */
    val revokedAt: String? = null,
)

/**
 * The last error if it still stands as a problem to show, or null.
 *
 * - `key-set-unverified` always stands.
 * - `screen_revoked` does not stand while back in PAIRING with a
 *   pairing code on file.
 * - any other error stands until a later heartbeat arrives while the
 *   agent is enrolled and connected.
 */
fun AgentStatus.standingError(): AgentError? {
    val e = lastError ?: return null
    if (e.code == "key-set-unverified") return e
    if (e.code == "screen_revoked" &&
        enrollment == EnrollmentPhase.PAIRING &&
        pairingCode != null
    ) return null
    // With no heartbeat on file yet, nothing can clear the error.
    val hb = lastHeartbeatAt ?: return e
    // The timestamps are compared as strings, so the order only holds when both use the same
    // fixed-width format.
    if (enrollment == EnrollmentPhase.ENROLLED &&
        connection == ConnectionPhase.CONNECTED &&
        hb > e.at
    ) return null
    return e
}

/**
 * When this screen was revoked, unless it is back in PAIRING with a
 * pairing code on file.
 */
fun AgentStatus.disconnectedAt(): String? {
    val at = revokedAt ?: return null
    if (enrollment == EnrollmentPhase.PAIRING && pairingCode != null) return null
    return at
}
