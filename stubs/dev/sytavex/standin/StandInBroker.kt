// Stand-in for the Controller's MQTT side: runs Debian's real mosquitto (MQTT 5, TLS 1.3 only,
// client certificates required, the certificate's CN as user name, an ACL per screen, the
// stand-in's CA) and connects to it as the Controller's own Paho v5 client, which publishes
// desired states and commands and records what screens publish under usher/v1/screens/#.
package dev.sytavex.standin

import java.io.Closeable
import java.io.File
import java.math.BigInteger
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.KeyStore
import java.time.Duration
import java.time.Instant
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.eclipse.paho.mqttv5.client.IMqttToken
import org.eclipse.paho.mqttv5.client.MqttAsyncClient
import org.eclipse.paho.mqttv5.client.MqttCallback
import org.eclipse.paho.mqttv5.client.MqttConnectionOptions
import org.eclipse.paho.mqttv5.client.MqttDisconnectResponse
import org.eclipse.paho.mqttv5.client.persist.MemoryPersistence
import org.eclipse.paho.mqttv5.common.MqttException
import org.eclipse.paho.mqttv5.common.MqttMessage
import org.eclipse.paho.mqttv5.common.MqttSubscription
import org.eclipse.paho.mqttv5.common.packet.MqttProperties

/** One message a screen published, as the Controller's client received it. */
class Received(val screenId: String, val leaf: String, val payload: ByteArray, val retained: Boolean, val at: Instant) {
    /**
     * Runs mosquitto on a free loopback port with TLS 1.3 and required client certificates, after
     * writing its configuration, certificates, key and ACL into `dir`. It then connects a Paho v5
     * client under the controller user name, which publishes with QoS 1 and appends every
     * five-segment topic under `usher/v1/screens/#` to `received`. `start` must run before
     * `publish`. `revoke` rewrites the CRL and restarts the process, and the client's automatic
     * reconnect then subscribes again. `close` disconnects the client and stops the process.
     */
    val text: String get() = payload.toString(Charsets.UTF_8)
    override fun toString() = "$screenId/$leaf${if (retained) " (retained)" else ""}: $text"
}

class StandInBroker(private val dir: File, private val ca: StandInCa) : Closeable {
    val port: Int = freePort()
    private val serverKey = StandInCrypto.newKeyPair()
    private val serverCert = ca.issue(HOST, serverKey.public, Duration.ofDays(3650), sans = listOf(HOST))
    private val clientKey = StandInCrypto.newKeyPair()
    private val clientCert = ca.issue(CONTROLLER_USER, clientKey.public, Duration.ofDays(3650))
    private val revoked = linkedSetOf<BigInteger>()
    private var process: Process? = null
    private var client: MqttAsyncClient? = null

    /** Everything screens published, in arrival order. */
    val received = CopyOnWriteArrayList<Received>()

    fun start() {
        dir.mkdirs()
        File(dir, "ca.pem").writeText(ca.pem)
        File(dir, "server.pem").writeText(StandInCrypto.pem(serverCert) + ca.pem)
        File(dir, "server.key").writeText(StandInCrypto.pem("PRIVATE KEY", serverKey.private.encoded))
        // The Controller's client may do anything under the screens; a screen only its own leaves.
        File(dir, "acl").writeText(
            "user $CONTROLLER_USER\ntopic readwrite usher/v1/screens/#\n\n" +
                OUTBOUND.joinToString("") { "pattern write usher/v1/screens/%u/$it\n" } +
                INBOUND.joinToString("") { "pattern read usher/v1/screens/%u/$it\n" },
        )
        launch()
        connectClient()
    }

    /** Adds [serial] to the CRL and restarts mosquitto with it, which drops every session. */
    @Synchronized
    fun revoke(serial: BigInteger) {
        revoked += serial
        stopProcess()
        launch()
    }

    /** Publishes as the Controller (QoS 1), waiting for the broker's acknowledgement. */
    fun publish(topic: String, payload: ByteArray, retained: Boolean) {
        val c = client ?: error("the broker client is not started")
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(20)
        while (!c.isConnected && System.nanoTime() < deadline) Thread.sleep(50)
        c.publish(topic, payload, 1, retained).waitForCompletion(10_000)
    }

    override fun close() {
        client?.let { c ->
            try { if (c.isConnected) c.disconnect(0).waitForCompletion(2_000) } catch (_: MqttException) {}
            try { c.close(true) } catch (_: MqttException) {}
        }
        client = null
        stopProcess()
    }

    private fun launch() {
        val crl = File(dir, "revoked.crl")
        if (revoked.isNotEmpty()) crl.writeText(ca.crlPem(revoked))
        val conf = File(dir, "mosquitto.conf")
        conf.writeText(
            """
            |per_listener_settings false
            |allow_anonymous false
            |user ${System.getProperty("user.name")}
            |persistence true
            |persistence_location ${dir.absolutePath}/
            |log_dest file ${File(dir, "mosquitto.log").absolutePath}
            |log_type error
            |log_type warning
            |log_type notice
            |log_type information
            |connection_messages true
            |acl_file ${File(dir, "acl").absolutePath}
            |listener $port 127.0.0.1
            |protocol mqtt
            |cafile ${File(dir, "ca.pem").absolutePath}
            |certfile ${File(dir, "server.pem").absolutePath}
            |keyfile ${File(dir, "server.key").absolutePath}
            |tls_version tlsv1.3
            |require_certificate true
            |use_identity_as_username true
            |${if (revoked.isNotEmpty()) "crlfile ${crl.absolutePath}" else ""}
            |""".trimMargin(),
        )
        val started = ProcessBuilder(MOSQUITTO, "-c", conf.absolutePath)
            .redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.appendTo(File(dir, "mosquitto.out")))
            .start()
        process = started
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(15)
        while (System.nanoTime() < deadline) {
            if (!started.isAlive) error("mosquitto exited (${started.exitValue()}): " + File(dir, "mosquitto.out").readText().takeLast(2000))
            try {
                Socket().use { it.connect(InetSocketAddress("127.0.0.1", port), 500) }
                return
            } catch (_: java.io.IOException) {
                Thread.sleep(50)
            }
        }
        error("mosquitto did not listen on $port")
    }

    private fun stopProcess() {
        process?.let { p ->
            p.destroy()
            if (!p.waitFor(5, TimeUnit.SECONDS)) p.destroyForcibly().waitFor(5, TimeUnit.SECONDS)
        }
        process = null
    }

    private fun connectClient() {
        val keys = KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setKeyEntry("controller", clientKey.private, PASSWORD, arrayOf(clientCert, ca.certificate))
        }
        val anchors = KeyStore.getInstance("PKCS12").apply { load(null, null); setCertificateEntry("ca", ca.certificate) }
        val context = SSLContext.getInstance("TLS").apply {
            init(
                KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, PASSWORD) }.keyManagers,
                TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(anchors) }.trustManagers,
                null,
            )
        }
        val c = MqttAsyncClient("ssl://127.0.0.1:$port", CONTROLLER_USER, MemoryPersistence())
        c.setCallback(object : MqttCallback {
            override fun disconnected(response: MqttDisconnectResponse) {}
            override fun mqttErrorOccurred(exception: MqttException) {}
            override fun deliveryComplete(token: IMqttToken) {}
            override fun authPacketArrived(reasonCode: Int, properties: MqttProperties) {}
            override fun connectComplete(reconnect: Boolean, serverURI: String) {
                // A reconnect starts a clean session: subscribe again (not waited on: Paho's thread).
                if (reconnect) c.subscribe(arrayOf(subscription()))
            }

            override fun messageArrived(topic: String, message: MqttMessage) {
                val parts = topic.split('/')
                if (parts.size == 5) received += Received(parts[3], parts[4], message.payload ?: ByteArray(0), message.isRetained, Instant.now())
            }
        })
        val options = MqttConnectionOptions().apply {
            isCleanStart = true
            isAutomaticReconnect = true
            setAutomaticReconnectDelay(1, 2)
            keepAliveInterval = 30
            socketFactory = context.socketFactory
            // Connected by address, not by the name the certificate carries; the CA is still checked.
            isHttpsHostnameVerificationEnabled = false
        }
        c.connect(options).waitForCompletion(15_000)
        c.subscribe(arrayOf(subscription())).waitForCompletion(10_000)
        client = c
    }

    /** Everything under the screens, without the Controller's own publications echoed back. */
    private fun subscription() = MqttSubscription("usher/v1/screens/#", 1).apply { isNoLocal = true }

    companion object {
        const val HOST = "broker.standin.test"
        const val CONTROLLER_USER = "standin-controller"
        const val MOSQUITTO = "/usr/sbin/mosquitto"
        private val PASSWORD = "standin".toCharArray()
        private val OUTBOUND = listOf("presence", "reported", "heartbeat", "command-results", "faults", "live")
        private val INBOUND = listOf("desired", "commands")

        fun freePort(): Int = ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1")).use { it.localPort }
    }
}
