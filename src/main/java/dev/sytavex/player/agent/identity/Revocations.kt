package dev.sytavex.player.agent.identity

import dev.sytavex.player.agent.trust.Verified
import dev.sytavex.schemas.ScreenRevocation
import dev.sytavex.signing.KeyPurpose

import java.security.MessageDigest
import java.security.PublicKey

import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

/**
 * Judges a signed revocation statement.
 *
 * Three separate questions:
 *  1. AUTHENTIC  — is the statement signed by a privileged key? ([PrivilegedVerifier])
 *  2. REVOCATION — does it prove THIS screen is revoked? (the payload type, the screen_id, and the
 *     fingerprint of the device key.)
 *  3. IDENTITY   — is there a device key at all?
 */
object Revocations {

    // Strict decoding: unknown keys are rejected.
    private val json = Json { ignoreUnknownKeys = false }

    /** SHA-256 of a public key's encoding, lowercase hex. */
    fun keyFingerprint(key: PublicKey): String =
        MessageDigest.getInstance("SHA-256").digest(key.encoded)
            .joinToString("") { "%02x".format(it) }

    /**
     * Returns Proven only when every check below passes; each failure yields Unproven with a short
     * reason code, and decoding failures never escape as exceptions.
     */
    fun judge(
        statement: JsonElement?,
        offeredKeySet: JsonElement?,
        screenId: String,
        deviceKey: PublicKey?,
        verifier: PrivilegedVerifier,
    ): RevocationCheck {
        if (statement == null) return RevocationCheck.Unproven("no-statement")
        val verified = verifier.verify(statement, offeredKeySet, KeyPurpose.PRIVILEGED)
        val ok = when (verified) {
            is Verified.Refused -> return RevocationCheck.Unproven(verified.reason)
            is Verified.Ok -> verified
        }
        // The purpose reported back is checked again instead of relying on the one requested.
        if (ok.purpose != KeyPurpose.PRIVILEGED) return RevocationCheck.Unproven("wrong-purpose")
        val revocation = try {
            // Any unknown key in the payload fails decoding, so extended statements are not
            // accepted.
            json.decodeFromString(ScreenRevocation.serializer(), ok.payload.toString(Charsets.UTF_8))
        } catch (_: SerializationException) {
            return RevocationCheck.Unproven("not-a-revocation")
        } catch (_: IllegalArgumentException) {
            return RevocationCheck.Unproven("not-a-revocation")
        }
        // The type discriminator is what makes the payload a revocation.
        if (revocation.type != "screen-revocation") return RevocationCheck.Unproven("not-a-revocation")
        if (revocation.screenId != screenId) return RevocationCheck.Unproven("another-screen")
        if (deviceKey == null) return RevocationCheck.Unproven("no-device-key")
        // Both sides are hex ASCII and compared in constant time; keyFingerprint is lowercase, so
        // an uppercase fingerprint in the statement never matches.
        if (!MessageDigest.isEqual(
                revocation.keyFingerprint.toByteArray(Charsets.US_ASCII),
                keyFingerprint(deviceKey).toByteArray(Charsets.US_ASCII))) {
            // The statement names a key other than this device's key.
            return RevocationCheck.Unproven("another-key")
        }
        return RevocationCheck.Proven(revocation.revokedAt, ok.keyId)
    }
}
