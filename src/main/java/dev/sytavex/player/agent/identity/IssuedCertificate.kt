package dev.sytavex.player.agent.identity

/** An issued certificate and its CA chain, as PEM. */
data class IssuedCertificate(
    val certificatePem: String,
    val caChainPem: List<String>,
)
