package dev.sytavex.player.agent.transport

import dev.sytavex.player.agent.AgentLog
import java.util.concurrent.atomic.AtomicBoolean
import org.eclipse.paho.mqttv5.client.IMqttToken
import org.eclipse.paho.mqttv5.client.MqttActionListener
import org.eclipse.paho.mqttv5.client.MqttAsyncClient
import org.eclipse.paho.mqttv5.client.MqttCallback
import org.eclipse.paho.mqttv5.client.MqttConnectionOptions
import org.eclipse.paho.mqttv5.client.MqttDisconnectResponse
import org.eclipse.paho.mqttv5.client.persist.MemoryPersistence
import org.eclipse.paho.mqttv5.common.MqttException
import org.eclipse.paho.mqttv5.common.MqttMessage
import org.eclipse.paho.mqttv5.common.packet.MqttProperties

/**
 * The live transport — namely the link to the broker as **MQTT 5 over TLS**.
 *
 * The broker's reason code from a `MqttException` decides whether the authorisation
 * may have been withdrawn ([LinkException.Kind.NOT_AUTHORIZED]) or the client certificate
 * was rejected ([LinkException.Kind.CERTIFICATE_REJECTED]).
 *
 * **The TLS socket is produced by the factory** from the options, not by this link. An
 * abrupt close during the handshake is not reliably told apart from other TLS errors, so
 * [CertificateProbe.brokerRejectsCertificate] asks the broker directly.
 *
 * The callback runs on the Paho thread — the message is only handed to [handler], a loss
 * only reported once over `onLost`. The current connection is swapped under [lock].
 */
class PahoMqttLink(
    private val log: AgentLog = AgentLog.None,
) : MqttLink {

    // Guards the swap of the current [connection].
    private val lock = Any()

    @Volatile
    private var handler: (topic: String, payload: ByteArray) -> Unit = { _, _ -> }
    private var connection: Connection? = null

    override fun onMessage(handler: (topic: String, payload: ByteArray) -> Unit) {
        this.handler = handler
    }

    override fun connect(options: LinkOptions, onLost: (LinkException) -> Unit) {
        // Closes any earlier connection first, so a repeated connect never leaves an old client
        // running, and the old client's late callbacks are ignored through its own closing flag.
        disconnect()

        val brokerUri = "ssl://${uriHost(options.host)}:${options.port}"
        val client = try {
            MqttAsyncClient(brokerUri, options.clientId, MemoryPersistence())
        } catch (e: MqttException) {
            throw describe("the MQTT client could not be created", e)
        } catch (e: IllegalArgumentException) {
            throw LinkException(LinkException.Kind.OTHER, "the broker address is not usable", e)
        }
        // The callbacks capture this Connection rather than the field, so each one checks the
        // flags of the client that raised it.
        val connection = Connection(client)

        client.setCallback(object : MqttCallback {
            override fun disconnected(response: MqttDisconnectResponse) {
                // After close() callbacks are ignored; a loss is reported at most once.
                if (connection.closing.get() || !connection.lostReported.compareAndSet(false, true)) return
                val error = response.exception
                val reasonCode = response.returnCode
                val link = when {
                    // The broker may have withdrawn the authorisation.
                    MqttReason.mayMeanRevoked(reasonCode) ->
                        LinkException(
                            LinkException.Kind.NOT_AUTHORIZED,
                            "the broker closed the connection with reason 0x${reasonCode.toString(16)}",
                            error,
                        )
                    // A transport error — classify it.
                    error != null -> describe("the connection to the broker was lost", error)
                    else -> LinkException(
                        LinkException.Kind.OTHER,
                        "the broker closed the connection with reason 0x${reasonCode.toString(16)}",
                    )
                }
                onLost(link)
            }

            override fun mqttErrorOccurred(exception: MqttException) {
                // Logged only: a loss is reported through disconnected.
                log.warn("MQTT error ${exception.reasonCode}", exception.cause)
            }

            override fun messageArrived(topic: String, message: MqttMessage) {
                if (connection.closing.get()) return
                try {
                    // A null payload becomes an empty array, so the handler never receives null.
                    handler(topic, message.payload ?: ByteArray(0))
                } catch (e: RuntimeException) {
                    // A failing handler must not break the receiving thread of Paho.
                    log.warn("a message on ${topic.substringAfterLast('/')} could not be handed over", e)
                }
            }

            override fun deliveryComplete(token: IMqttToken) { /* nothing to do */ }
            override fun connectComplete(reconnect: Boolean, serverUri: String) { /* automaticReconnect=false */ }
            override fun authPacketArrived(reasonCode: Int, properties: MqttProperties) { /* no enhanced auth */ }
        })

        val connectOptions = MqttConnectionOptions().apply {
            // Every session starts clean.
            isCleanStart = true
            keepAliveInterval = options.keepAliveSeconds
            isAutomaticReconnect = false
            connectionTimeout = options.connectTimeoutSeconds
            // The *factory*, not this client, decides on the client certificate.
            socketFactory = options.socketFactory
            // The broker's host name is verified against its certificate.
            isHttpsHostnameVerificationEnabled = true
            // The broker publishes the will when this link is lost.
            setWill(
                options.will.topic,
                MqttMessage(options.will.payload).apply {
                    qos = options.will.qos
                    isRetained = options.will.retained
                },
            )
        }

        try {
            // Wait a little longer than Paho's own connect timeout.
            client.connect(connectOptions).waitForCompletion((options.connectTimeoutSeconds + 5) * 1_000L)
        } catch (e: MqttException) {
            // Closing first sets closing, so a disconnected callback from the failed attempt never
            // reaches onLost, and the client is not left open.
            close(connection)
            val link = describe("the broker did not accept the connection", e)
            // The probe runs only when neither the reason code nor the exception chain gave a
            // kind.
            if (link.kind == LinkException.Kind.OTHER &&
                TlsFailures.isAbruptClose(e) &&
                CertificateProbe.brokerRejectsCertificate(options.socketFactory, options.host, options.port)
            ) {
                // The abrupt close alone does not tell; the probe confirmed the rejection.
                throw LinkException(
                    LinkException.Kind.CERTIFICATE_REJECTED,
                    "the broker rejected the Screen's certificate",
                    e,
                )
            }
            throw link
        } catch (e: RuntimeException) {
            close(connection)
            throw LinkException(
                LinkException.Kind.OTHER,
                "the connection to the broker could not be started: ${e.javaClass.simpleName}",
                e,
            )
        }

        // The connection is published only after the broker accepted it; until then publish,
        // publishAsync and subscribe throw "not connected".
        synchronized(lock) { this.connection = connection }
    }

    override fun publish(topic: String, payload: ByteArray, qos: Int, retained: Boolean) {
        // The connection is read under the lock but used outside it, so a slow publish never
        // blocks disconnect.
        val connection = synchronized(lock) { this.connection }
            ?: throw LinkException(LinkException.Kind.OTHER, "not connected to the broker")
        try {
            val token = connection.client.publish(topic, payload, qos, retained)
            // Only QoS 1 and 2 wait for the broker's acknowledgement, for at most
            // PUBLISH_TIMEOUT_MILLIS; QoS 0 returns without waiting.
            if (qos > 0) token.waitForCompletion(PUBLISH_TIMEOUT_MILLIS)
        } catch (e: MqttException) {
            throw describe("a message could not be published", e)
        }
    }

    /**
     * Always sends with QoS 1 and never blocks; onSettled runs on the listener's thread once,
     * whether the send succeeds or fails.
     */
    override fun publishAsync(topic: String, payload: ByteArray, retained: Boolean, onSettled: () -> Unit): Sending {
        val connection = synchronized(lock) { this.connection }
            ?: throw LinkException(LinkException.Kind.OTHER, "not connected to the broker")
        val sending = PahoSending()
        try {
            connection.client.publish(
                topic,
                payload,
                1,
                retained,
                null,
                object : MqttActionListener {
                    override fun onSuccess(token: IMqttToken) {
                        // The flag is set before onSettled, so onSettled already sees the outcome.
                        sending.done = true
                        onSettled()
                    }

                    override fun onFailure(token: IMqttToken, exception: Throwable) {
                        sending.failed = true
                        onSettled()
                    }
                },
            )
        } catch (e: MqttException) {
            throw describe("a message could not be published", e)
        }
        return sending
    }

    override fun subscribe(topic: String, qos: Int) {
        val connection = synchronized(lock) { this.connection }
            ?: throw LinkException(LinkException.Kind.OTHER, "not connected to the broker")
        try {
            val token = connection.client.subscribe(topic, qos)
            token.waitForCompletion(PUBLISH_TIMEOUT_MILLIS)
            // Reason codes from 0x80 up mean the broker refused the subscription.
            val refused = token.reasonCodes?.firstOrNull { it >= 0x80 }
            if (refused != null) {
                throw LinkException(
                    LinkException.Kind.OTHER,
                    "the broker refused the subscription to ${topic.substringAfterLast('/')} with reason 0x${refused.toString(16)}",
                )
            }
        } catch (e: MqttException) {
            throw describe("a subscription could not be made", e)
        }
    }

    override fun disconnect() {
        // Taking the connection and clearing the field happen in one step under the lock, so a
        // second disconnect returns at once; close runs outside the lock because it can block.
        val connection = synchronized(lock) {
            val current = this.connection
            this.connection = null
            current
        } ?: return
        close(connection)
    }

    /**
     * Closes without throwing. [Connection.closing] is set first, so callbacks that still
     * arrive for this connection are ignored.
     */
    private fun close(connection: Connection) {
        connection.closing.set(true)
        val client = connection.client
        try {
            // Paho gets QUIESCE_MILLIS (1 s) for in-flight work, and the wait ends after
            // DISCONNECT_TIMEOUT_MILLIS (3 s) at the latest.
            if (client.isConnected) client.disconnect(QUIESCE_MILLIS).waitForCompletion(DISCONNECT_TIMEOUT_MILLIS)
        } catch (_: MqttException) {
            // The orderly disconnect failed — force it.
            try {
                // No quiesce time, and no DISCONNECT packet is sent.
                client.disconnectForcibly(0, DISCONNECT_TIMEOUT_MILLIS, false)
            } catch (_: MqttException) {
                // Nothing more to do.
            }
        }
        try {
            // Runs whether or not the disconnect worked, so the client's resources are always
            // released.
            client.close(true)
        } catch (_: MqttException) {
            // Nothing more to do.
        }
    }

    // region Error classification

    /** The link error for a [MqttException]; the broker reason code is crucial. */
    private fun describe(what: String, cause: MqttException): LinkException {
        val code = cause.reasonCode
        val kind = when {
            // The revoked reason codes are checked first, so they win over a rejected certificate
            // in the exception chain.
            MqttReason.mayMeanRevoked(code) -> LinkException.Kind.NOT_AUTHORIZED
            TlsFailures.isClientCertificateRejected(cause) -> LinkException.Kind.CERTIFICATE_REJECTED
            else -> LinkException.Kind.OTHER
        }
        val root = cause.cause
        val detail = when (root) {
            // The underlying exception tells more than the MQTT wrapper.
            null -> "reason $code"
            else -> "${root.javaClass.simpleName}: ${root.message ?: "no detail"}"
        }
        // The message is capped in length.
        return LinkException(kind, "$what ($detail)".take(300), cause)
    }

    /**
     * Turns the broker host into the URI host: IPv6 literals are wrapped in brackets,
     * everything else has to be a host name.
     */
    private fun uriHost(host: String): String = when {
        HOST_NAME.matches(host) -> host
        IPV6_LITERAL.matches(host) -> "[$host]"
        else -> throw LinkException(LinkException.Kind.OTHER, "the broker host name is not usable")
    }

    // endregion

    /** The live connection with the flags by which its callbacks are judged. */
    private class Connection(val client: MqttAsyncClient) {
        /** Set before the client is closed: callbacks from then on are ignored. */
        val closing: AtomicBoolean = AtomicBoolean(false)

        /** Only the first link loss is reported. */
        val lostReported: AtomicBoolean = AtomicBoolean(false)
    }

    private class PahoSending : Sending {
        @Volatile
        override var done: Boolean = false

        @Volatile
        override var failed: Boolean = false
    }

    private companion object {
        // A broker that no longer responds must not hold the agent for long.
        const val PUBLISH_TIMEOUT_MILLIS = 15_000L
        const val DISCONNECT_TIMEOUT_MILLIS = 3_000L

        // Time Paho gets to finish in-flight work before it disconnects.
        const val QUIESCE_MILLIS = 1_000L

        // Host names accepted for the broker URI.
        val HOST_NAME = Regex("^[A-Za-z0-9]([A-Za-z0-9.-]{0,251}[A-Za-z0-9])?$")
        /**
         * Only a shape check: hex digits, ':' and '.', 2 to 45 characters, the longest textual
         * IPv6 form with an embedded IPv4 address.
         */
        val IPV6_LITERAL = Regex("^[0-9A-Fa-f:.]{2,45}$")
    }
}
