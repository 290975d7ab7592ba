package dev.sytavex.player.agent.transport

/**
 * The broker link -- an mTLS MQTT connection to the broker. Platform-neutral: each platform binds its own client.
 */
interface MqttLink {
    /** Connect to the broker; a loss of the connection is reported through [onLost]. */
    @Throws(LinkException::class)
    fun connect(options: LinkOptions, onLost: (LinkException) -> Unit)

    /** Publish without waiting; [onSettled] fires once the publish settles. */
    @Throws(LinkException::class)
    fun publishAsync(topic: String, payload: ByteArray, retained: Boolean,
                     onSettled: () -> Unit): Sending

    /** Subscribe to a broker topic. */
    @Throws(LinkException::class)
    fun subscribe(topic: String, qos: Int)

    /** Publish one message to a broker topic. */
    @Throws(LinkException::class)
    fun publish(topic: String, payload: ByteArray, qos: Int, retained: Boolean)

    /** Register the handler invoked for every message arriving on a subscribed topic. */
    fun onMessage(handler: (topic: String, payload: ByteArray) -> Unit)

    fun disconnect()
}
