package dev.sytavex.player.agent.transport

// The Will the broker publishes for this connection if it drops.
class WillMessage(
    val topic: String,
    val payload: ByteArray,
    val qos: Int,
    val retained: Boolean,
)
