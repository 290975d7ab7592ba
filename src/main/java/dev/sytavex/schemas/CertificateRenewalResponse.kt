/*
 * Serializable message holding a type tag, certificate, CA chain, and optional key set and
 * heartbeat seconds.
 */
package dev.sytavex.schemas

import kotlinx.serialization.Serializable

/**
 * When decoding, fields with defaults may be missing; the others are required.
 */
@Serializable
data class CertificateRenewalResponse(
    val type: String = "certificate-renewal-response",
    val screenId: String,
    val certificate: String,
    val caChain: List<String>,
    val keySet: SignedEnvelope? = null,
    val heartbeatSeconds: Long? = null
)
