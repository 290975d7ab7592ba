/*
 * Serializable list of package signatures, each pairing a signer role and algorithm with a key id
 * and signature string.
 */
package dev.sytavex.schemas

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PackageSignatures(
    val signatures: List<Signature>
) {
    @Serializable
    data class Signature(
        val role: Role,
        val keyId: String,
        val alg: Alg,
        val sig: String
    ) {
        @Serializable
        enum class Role {
            /**
             * Encoded as lowercase "publisher" and "release"; any other role string fails
             * decoding.
             */
            @SerialName("publisher") PUBLISHER,
            @SerialName("release") RELEASE
        }

        /**
         * ES256 is the only accepted algorithm, encoded under its constant name.
         */
        @Serializable
        enum class Alg { ES256 }
    }
}
