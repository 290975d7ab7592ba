/*
 * Holds a kotlinx-serializable string payload together with its signatures, each carrying a key
 * id, an algorithm and a signature string.
 */
package dev.sytavex.schemas

import kotlinx.serialization.Serializable

@Serializable
data class SignedEnvelope(
    val payload: String,
    val signatures: List<Signature>,
) {
    @Serializable
    data class Signature(
        val keyId: String,
        val alg: Alg,
        val sig: String,
    ) {
        /**
         * Decoding fails for any algorithm name other than ES256, since the enum has only that one
         * constant.
         */
        @Serializable
        enum class Alg { ES256 }
    }
}
