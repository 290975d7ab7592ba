package dev.sytavex.player.agent.identity

import dev.sytavex.player.agent.AgentClock
import dev.sytavex.signing.KeySetLoader
import dev.sytavex.signing.LoadKeySetResult

import java.time.Instant

import kotlinx.serialization.json.JsonElement

/** Checks a manifest's published key set against the roots this build was shipped with. */
class KeySetVerifier(
    private val trust: TrustConfig,
    private val clock: AgentClock,
) {

    /**
     * [storedVersion] is the newest version already verified and persisted. This answer's may be it
     * (a re-served manifest) but may not be below it.
     */
    fun check(envelope: JsonElement?, storedVersion: Long? = null): KeySetCheck {
        // A missing key set is refused even when this build allows unverified key sets.
        if (envelope == null) {
            return KeySetCheck.Refused("the answer carries no key set")
        }

        // The stored version minus one is passed as the prior version, so that a re-served set is
        // not refused. For example, stored 7 goes in as 6. Without a stored version there is no
        // floor.
        return when (val roots = trust.pinnedRoots()) {
            is PinnedRoots.Ok -> when (val result = KeySetLoader.load(
                envelopeJson = envelope,
                rootKeys = roots.roots,
                now = Instant.ofEpochMilli(clock.wallMillis()),
                priorVersion = storedVersion?.minus(1),
            )) {
                is LoadKeySetResult.Ok -> KeySetCheck.Verified(result.keySet.version)
                is LoadKeySetResult.Refused -> KeySetCheck.Refused(
                    result.reason.wire + (result.detail?.let { ": $it" } ?: ""),
                )
            }
            is PinnedRoots.Refused -> KeySetCheck.Refused(roots.detail)
            // Unverified is reachable only when no roots are configured; a broken roots
            // configuration is always refused.
            PinnedRoots.None -> when {
                trust.allowUnverifiedKeySet -> KeySetCheck.Unverified
                else -> KeySetCheck.Refused("this build has no root keys to verify the key set against")
            }
        }
    }
}
