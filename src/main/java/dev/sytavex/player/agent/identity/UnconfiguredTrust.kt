package dev.sytavex.player.agent.identity

import dev.sytavex.signing.RootKey
import dev.sytavex.signing.RootPolicy
import java.security.cert.X509Certificate

/**
 * The default for a build that pins nothing. [trustAnchors] throws with a reason naming the cause
 * rather than returning an empty list.
 */
object UnconfiguredTrust : TrustConfig {
    @Throws(TrustNotConfiguredException::class)
    override fun trustAnchors(): List<X509Certificate> =
        throw TrustNotConfiguredException("this build carries no trust anchors for a Controller; it cannot enroll")
    override fun rootKeys(): List<RootKey> = emptyList()
    /**
     * With no root keys, pinnedRoots returns None, so this channel is never consulted.
     */
    override val channel: RootPolicy.Channel = RootPolicy.Channel.RELEASE
    /**
     * False, so this build never adopts an unverified signing-key set.
     */
    override val allowUnverifiedKeySet: Boolean = false
}
