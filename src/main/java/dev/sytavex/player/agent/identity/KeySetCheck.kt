package dev.sytavex.player.agent.identity

/** What we made of a manifest's key set. */
sealed class KeySetCheck {

    /** Verified against the pinned roots; carries the key set's version. */
    data class Verified(val version: Long) : KeySetCheck()

    /** No roots to verify against, and this build allows it ([TrustConfig.allowUnverifiedKeySet]). */
    data object Unverified : KeySetCheck()

    /** It failed the check. */
    data class Refused(val detail: String) : KeySetCheck()
}
