package dev.sytavex.player.agent.identity

import dev.sytavex.signing.RootKey

/**
 * What the pinned roots come to.
 */
sealed class PinnedRoots {
    /** No roots are pinned. */
    data object None : PinnedRoots()

    /** The roots to verify against. */
    data class Ok(val roots: List<RootKey>) : PinnedRoots()

    /** The roots cannot be used; [detail] says why. */
    data class Refused(val detail: String) : PinnedRoots()
}
