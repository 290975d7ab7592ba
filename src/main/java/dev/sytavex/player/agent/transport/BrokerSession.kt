package dev.sytavex.player.agent.transport

import dev.sytavex.player.agent.heartbeat.Messages
import dev.sytavex.schemas.EnrollmentResponse
import dev.sytavex.schemas.Heartbeat
import dev.sytavex.schemas.Presence
import dev.sytavex.schemas.ReportedState
import javax.net.ssl.SSLSocketFactory

/**
 * The broker-side tier of the Agent: it maps a Screen's broker topics ([ScreenTopic]) onto an [MqttLink] under one Screen
 * id, and layers the encoded broker API over it.
 */
class BrokerSession(private val link: MqttLink, screenId: String) {
    private val topics = ScreenTopics(screenId)
    /**
     * The Screen id doubles as the MQTT client id. Under MQTT, a second connection with the same
     * id takes over the broker session of the first.
     */
    private val clientId = screenId

    /** Route inbound broker messages to [handler] as a resolved [ScreenTopic] + its bytes. */
    fun onMessage(handler: (ScreenTopic, ByteArray) -> Unit) {
        // Messages whose topic maps to no [ScreenTopic] are dropped without reaching [handler].
        link.onMessage { topic, payload -> topics.inbound(topic)?.let { handler(it, payload) } }
    }

    /** Subscribe to one of the Screen's inbound topics. */
    @Throws(LinkException::class)
    fun subscribe(topic: ScreenTopic) {
        // Outbound-only topics are refused here, so the link never subscribes to the Screen's own
        // publications.
        require(topic.inbound) { "the Screen publishes on ${topic.leaf}; it does not subscribe to it" }
        link.subscribe(topics.topic(topic), topic.qos)
    }

    /** Publish an opaque-bytes [ScreenTopic] (command results, faults) at its qos/retain. ONLY those two -- the typed
     *  overloads below own every other topic. */
    @Throws(LinkException::class)
    fun publish(topic: ScreenTopic, payload: ByteArray) {
        // Every other topic has a typed overload that encodes its payload. Raw bytes are accepted
        // only where no such encoding exists.
        require(topic == ScreenTopic.COMMAND_RESULTS || topic == ScreenTopic.FAULTS) {
            "only Command results and Faults are published as bytes"
        }
        send(topic, payload)
    }

    /** Connect over mqtts, presenting the Player certificate, with presence-offline as the last-will. */
    @Throws(LinkException::class, UnsupportedTransportException::class)
    fun connect(broker: EnrollmentResponse.BrokerAddress, socketFactory: SSLSocketFactory,
                lastWill: Presence, onLost: (LinkException) -> Unit) {
        // Checked before any connection attempt, so an unsupported transport never opens a link.
        if (broker.transport != EnrollmentResponse.BrokerAddress.Transport.MQTTS) {
            throw UnsupportedTransportException(
                "this Agent connects with mqtts only; the Controller named ${broker.transport.name.lowercase()}"
            )
        }
        // The broker publishes this will when the connection drops uncleanly. It must therefore
        // announce offline, never online.
        require(lastWill.state == Presence.State.OFFLINE) { "the last-will is presence offline" }
        link.connect(
            LinkOptions(
                host = broker.host,
                port = broker.port.toInt(),
                clientId = clientId,
                socketFactory = socketFactory,
                will = WillMessage(topics.topic(ScreenTopic.PRESENCE), Messages.encode(lastWill),
                    ScreenTopic.PRESENCE.qos, ScreenTopic.PRESENCE.retained),
            ),
            onLost,
        )
    }

    /** Publish the current presence at the presence topic's qos/retain. */
    @Throws(LinkException::class)
    fun publish(presence: Presence) = send(ScreenTopic.PRESENCE, Messages.encode(presence))

    /** Publish the reported state. */
    @Throws(LinkException::class)
    fun publish(reported: ReportedState) = send(ScreenTopic.REPORTED, Messages.encode(reported))

    /** Publish the liveness signal. */
    @Throws(LinkException::class)
    fun publish(heartbeat: Heartbeat) = send(ScreenTopic.HEARTBEAT, Messages.encode(heartbeat))

    /** Publish a live frame -- an acknowledged publish: [onSettled] fires once the publish settles. */
    @Throws(LinkException::class)
    fun publishFrame(payload: ByteArray, onSettled: () -> Unit): Sending {
        // publishAsync takes no qos argument. This check ensures LIVE still uses qos 1, so that
        // "settled" means the broker acknowledged the frame.
        check(ScreenTopic.LIVE.qos == 1) { "a frame is acknowledged" }
        return link.publishAsync(topics.topic(ScreenTopic.LIVE), payload, ScreenTopic.LIVE.retained, onSettled)
    }

    fun disconnect() {
        link.disconnect()
    }

    /**
     * All typed and raw publishes take qos and retain from the [ScreenTopic], so those flags are
     * set in one place.
     */
    @Throws(LinkException::class)
    private fun send(topic: ScreenTopic, payload: ByteArray) =
        link.publish(topics.topic(topic), payload, topic.qos, topic.retained)
}
