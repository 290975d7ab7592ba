@file:JvmName("TrustConfigKt")

package dev.sytavex.player.agent.identity

import dev.sytavex.signing.RootPolicy

/**
 * Pins the carried signing-root set against the config's `channel`, failing closed: a set the
 * [RootPolicy] rejects yields [PinnedRoots.Refused]; no set yields [PinnedRoots.None].
 */
fun TrustConfig.pinnedRoots(): PinnedRoots {
    val roots = rootKeys()
    return when {
        // An empty set is None rather than a refusal, and RootPolicy.pin is never called for it.
        roots.isEmpty() -> PinnedRoots.None
        else -> try {
            PinnedRoots.Ok(RootPolicy.pin(channel, roots))
        } catch (e: IllegalArgumentException) {
            PinnedRoots.Refused(
                "root-policy: ${e.message ?: "a root of the wrong family"}",
            )
        }
    }
}
