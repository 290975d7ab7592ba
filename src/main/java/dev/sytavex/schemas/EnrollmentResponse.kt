/*
 * Describes an enrollment reply that kotlinx.serialization converts to and from wire data: a
 * status plus optional certificate, broker, key-set, pairing and timing fields.
 */
package dev.sytavex.schemas

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class EnrollmentResponse(
    val type: String = "enrollment-response",
    val status: Status,
    val screenId: String? = null,
    val certificate: String? = null,
    val caChain: List<String>? = null,
    val broker: BrokerAddress? = null,
    val keySet: SignedEnvelope? = null,
    val pairingCode: String? = null,
    val pairingSession: String? = null,
    val pollAfterSeconds: Long? = null,
    val heartbeatSeconds: Long? = null,
    val pairingCodeExpiresAt: String? = null
) {
    @Serializable
    enum class Status {
        /**
         * Status values use these lowercase wire names, and any other string fails decoding.
         */
        @SerialName("enrolled") ENROLLED,
        @SerialName("pairing") PAIRING,
    }

    @Serializable
    data class BrokerAddress(
        val host: String,
        val port: Long,
        val transport: Transport
    ) {
        @Serializable
        enum class Transport {
            /**
             * The broker transport is likewise read from lowercase names.
             */
            @SerialName("mqtts") MQTTS,
            @SerialName("wss") WSS,
        }
    }
}
