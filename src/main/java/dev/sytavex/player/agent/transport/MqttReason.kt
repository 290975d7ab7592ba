package dev.sytavex.player.agent.transport

/** MQTT 5 reason codes relevant to the Agent. */
object MqttReason {
    /** Not authorized. */
    const val NOT_AUTHORIZED = 0x87
    /** Banned. */
    const val BANNED = 0x8A

    /** Either rejection may mean the enrollment was revoked. */
    fun mayMeanRevoked(reasonCode: Int): Boolean = reasonCode == NOT_AUTHORIZED || reasonCode == BANNED
}
