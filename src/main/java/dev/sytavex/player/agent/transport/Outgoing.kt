package dev.sytavex.player.agent.transport

/** A broker-destined message, with an optional callback run once it is delivered. */
class Outgoing(val topic: ScreenTopic, val payload: ByteArray, val label: String,
               val onDelivered: (() -> Unit)? = null)
