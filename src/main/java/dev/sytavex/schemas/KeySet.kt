package dev.sytavex.schemas

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Set of trusted keys. Only `type` has a default (`"key-set"`), which is left out
 * of the encoded form unless defaults are encoded.
 */
@Serializable
public data class KeySet(
    val type: String = "key-set",
    val version: Long,
    val issuedAt: String,
    val keys: List<TrustedKey>,
) {
    /** EC public key in JWK form; `kty` and `crv` default to `EC` and `P-256`. */
    @Serializable
    public data class EcPublicKeyJwk(
        val kty: String = "EC",
        val crv: String = "P-256",
        val x: String,
        val y: String,
    )

    /**
     * notAfter defaults to null and is left out unless defaults are encoded.
     */
    @Serializable
    public data class TrustedKey(
        val keyId: String,
        val purpose: Purpose,
        val alg: Alg,
        val publicKey: EcPublicKeyJwk,
        val notAfter: String? = null,
    ) {
        @Serializable
        public enum class Purpose {
            /**
             * Encoded by these lowercase names, not the constant names; any other string fails to
             * decode.
             */
            @SerialName("state") STATE,
            @SerialName("privileged") PRIVILEGED,
            @SerialName("package") PACKAGE,
            @SerialName("release") RELEASE,
        }

        /** Only ES256 is supported. */
        @Serializable
        public enum class Alg {
            /**
             * Without SerialName, the encoded form is the constant name "ES256".
             */
            ES256,
        }
    }
}
