/*
 * Serializable enrollment request carrying a CSR, attestation strings, ScreenFacts and a serial;
 * the enrollment token and pairing session are optional and default to null.
 */
package dev.sytavex.schemas

import kotlinx.serialization.Serializable

@Serializable
data class EnrollmentRequest(
    val type: String = "enrollment-request",
    val csr: String,
    val attestation: List<String>,
    val facts: ScreenFacts,
    val serial: String,
    val enrollmentToken: String? = null,
    val pairingSession: String? = null,
)
