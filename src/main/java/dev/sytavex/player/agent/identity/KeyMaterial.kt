package dev.sytavex.player.agent.identity

import java.security.PublicKey

/** Everything that is true of one concrete key, produced by generating it. */
class KeyMaterial internal constructor(
    /** PKCS#10 PEM, signed by the key itself: proof of possession. */
    val csrPem: String,

    /** The attestation chain. */
    val attestation: List<String>,

    /** The key's own public half. */
    val publicKey: PublicKey,
)
