package dev.sytavex.player.agent.identity

import dev.sytavex.signing.RootPolicy
import java.security.cert.X509Certificate
import dev.sytavex.signing.RootKey

/**
 * The trust of a build pinned to a controller: the trust anchors and root
 * keys come from [controller], and the channel is release.
 */
class PinnedTrust(override val controller: PinnedController) : TrustConfig {

    /** A pinned build never accepts a key-set it could not verify. */
    override val allowUnverifiedKeySet: Boolean = false

    /**
     * These are the anchors parse accepted: at least one, each a certificate authority.
     */
    override fun trustAnchors(): List<X509Certificate> = controller.trustAnchors

    /**
     * These are exactly ROOT_KEYS keys with distinct ids and public keys, none of them a
     * development key.
     */
    override fun rootKeys(): List<RootKey> = controller.rootKeys

    /** Pinned roots belong to the release channel. */
    override val channel: RootPolicy.Channel = RootPolicy.Channel.RELEASE
}
