package dev.sytavex.player.agent.identity

import dev.sytavex.player.agent.trust.Verified
import dev.sytavex.signing.KeyPurpose
import kotlinx.serialization.json.JsonElement

/**
 * Verifies a privileged statement's envelope, with an optionally offered
 * key-set, for one key purpose.
 */
fun interface PrivilegedVerifier {

    fun verify(
        envelope: JsonElement,
        offeredKeySet: JsonElement?,
        purpose: KeyPurpose,
    ): Verified

    companion object {
        /**
         * Refuses every statement, for an Agent built without a verifier for
         * revocation statements.
         */
        val None: PrivilegedVerifier = PrivilegedVerifier { _, _, _ ->
            Verified.Refused("no-verifier", null, "this Agent was built without a verifier for revocation statements")
        }
    }
}
