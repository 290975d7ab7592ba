package dev.sytavex.player.agent.identity

import dev.sytavex.signing.RootKey
import dev.sytavex.signing.RootPolicy
import java.security.GeneralSecurityException
import java.security.cert.X509Certificate

/**
 * What the build pins:
 *
 *  - [trustAnchors]: the pinned TLS trust anchors.
 *  - [rootKeys]: the carried signing-root set.
 *  - [controller]: a carried Controller, if any.
 *  - [channel]: the release channel the carried set is pinned against.
 *  - [allowUnverifiedKeySet]: whether a carried signing-key set may be adopted unverified.
 */
interface TrustConfig {
    /**
     * May throw instead of returning an empty list, as UnconfiguredTrust does.
     */
    @Throws(TrustNotConfiguredException::class, GeneralSecurityException::class)
    fun trustAnchors(): List<X509Certificate>

    fun rootKeys(): List<RootKey>

    /**
     * Defaults to null, so configs carrying no Controller need not override it.
     */
    val controller: PinnedController?
        get() = null

    /** The channel the carried set is pinned against. */
    val channel: RootPolicy.Channel

    /** Whether a carried signing-key set may be adopted without verification. */
    val allowUnverifiedKeySet: Boolean
}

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
