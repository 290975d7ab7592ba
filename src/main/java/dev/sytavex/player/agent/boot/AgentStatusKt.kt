@file:JvmName("AgentStatusKt")

package dev.sytavex.player.agent.boot

import dev.sytavex.player.agent.AgentError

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
    val a = enrollment
    val c = connection
    // The timestamps are compared as strings, so the order only holds when both use the same
    // fixed-width format.
    if (a == EnrollmentPhase.ENROLLED && c == ConnectionPhase.CONNECTED && hb > e.at) return null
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
