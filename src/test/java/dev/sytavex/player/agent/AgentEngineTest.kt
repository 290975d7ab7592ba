package dev.sytavex.player.agent

import dev.sytavex.player.agent.boot.AgentEngine
import dev.sytavex.player.agent.boot.ConnectionPhase
import dev.sytavex.player.agent.boot.EnrollmentPhase
import dev.sytavex.player.agent.enroll.AndroidScreenFacts
import dev.sytavex.player.agent.enroll.ControllerClient
import dev.sytavex.player.agent.enroll.UrlConnectionTransport
import dev.sytavex.player.agent.heartbeat.AndroidHealthSource
import dev.sytavex.player.agent.identity.AgentTls
import dev.sytavex.player.agent.identity.BuildTrust
import dev.sytavex.player.agent.identity.FileRevokedStore
import dev.sytavex.player.agent.identity.IssuedCertificate
import dev.sytavex.player.agent.identity.KeystoreIdentity
import dev.sytavex.player.agent.identity.RevokedStore
import dev.sytavex.player.agent.state.AgentFiles
import dev.sytavex.player.agent.transport.LinkException
import dev.sytavex.player.agent.transport.LinkOptions
import dev.sytavex.player.agent.transport.MqttLink
import dev.sytavex.player.agent.transport.Sending
import dev.sytavex.standin.StandInDevice
import java.io.File
import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules of boot.AgentEngine that the enrolment job test does not reach, and the reconnect. */
@RunWith(RobolectricTestRunner::class)
class AgentEngineTest {
    @get:Rule val folder = TemporaryFolder()
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var device: StandInDevice

    @Before fun start() { device = StandInDevice(app, folder.root) }
    @After fun stop() = device.close()

    private fun pump(done: () -> Boolean) = StandInDevice.pump(60_000, done)

    @Test
    fun phaseIsDerivedFromWhatIsStored() {
        device.controller.refuseNext("/v1/enroll", 429, "rate_limited", retryAfterSeconds = 3)
        device.setUp()
        // Provisioned, the poll refused, no pairing answer yet: enrolling.
        assertTrue(pump { device.status.lastError?.code == "rate_limited" })
        assertEquals(EnrollmentPhase.ENROLLING, device.status.enrollment)
        // The pairing answer: the Controller's code is in the status.
        assertTrue(pump { device.status.enrollment == EnrollmentPhase.PAIRING })
        assertEquals(device.controller.pairingCodes(), listOf(device.status.pairingCode))

        device.controller.claim(device.status.pairingCode!!)
        assertTrue(pump { device.status.connection == ConnectionPhase.CONNECTED })
        assertEquals(EnrollmentPhase.ENROLLED, device.status.enrollment)
        // The record gone, the provisioning kept: the session ends and pairing starts over.
        device.runtime.store.clearEnrollment()
        device.runtime.onConnectivityChanged()
        assertTrue(pump { device.status.enrollment == EnrollmentPhase.PAIRING })
        assertEquals(ConnectionPhase.DISCONNECTED, device.status.connection)
        assertNull(device.status.screenId)
        // The provisioning gone as well: unprovisioned, no code.
        device.runtime.store.clearProvisioning()
        assertTrue(pump { device.status.enrollment == EnrollmentPhase.UNPROVISIONED })
        assertNull(device.status.pairingCode)
    }

    @Test
    fun enrolledScreenSubscribesAndAnnouncesPresenceBeforeItsReportedState() {
        val screenId = device.paired()
        val controller = device.controller
        assertTrue(pump { controller.published(screenId, "reported").isNotEmpty() })
        val leaves = controller.broker.received.filter { it.screenId == screenId }.map { it.leaf }
        assertEquals(listOf("presence", "reported"), leaves.take(2))
        assertTrue(controller.published(screenId, "presence").first().contains("\"online\""))

        // Subscribed to commands and to the desired state: what the Controller sends there arrives.
        val command = controller.sendCommand(screenId, "presentation.reload")
        assertTrue(pump { controller.published(screenId, "command-results").any { it.contains(command) } })
        controller.publishRaw(screenId, "desired", "{}".toByteArray(), retained = true)
        assertTrue(pump { controller.published(screenId, "faults").any { it.contains("desired-state") } })
    }

    @Test
    fun brokerRefusalIsReportedAndBackedOff() {
        // The device's own engine stops; one over the same store and key meets a broker that refuses it.
        device.paired()
        device.runtime.stop()
        val store = device.runtime.store
        val identity = KeystoreIdentity()
        val trust = BuildTrust.create(store)
        val tls = AgentTls(trust, identity) { store.loadEnrollment()?.let { IssuedCertificate(it.certificatePem, it.caChainPem) } }
        val link = RefusingLink()
        val clock = HeldClock()
        val engine = AgentEngine(
            store = store, identity = identity, trust = trust, tls = tls,
            connect = { url -> ControllerClient(url, UrlConnectionTransport(tls)) },
            link = link, facts = AndroidScreenFacts(app), health = AndroidHealthSource(app),
            playerVersions = { AndroidHealthSource.playerVersions(app, "dev.sytavex.player.shell") },
            clock = clock, log = AgentLog.None, agentVersion = "test", model = "test",
            dispatch = device.runtime.work, revocations = device.runtime.work.revocations,
            revokedStore = RevokedStore.Memory(),
        )
        // The renewal probe a refusal asks for finds the Controller busy (a renewal would reconnect at once).
        device.controller.refuseNext("/v1/certificates/renew", 503, "unavailable", times = 5)

        // The backoff's jitter may draw no wait at all (about once in a thousand tries): then it is tried again.
        val wait = generateSequence { engine.tick() }.take(3).firstOrNull { it > 0 }
        assertNotNull(wait)
        assertEquals("broker-refused", engine.status.lastError?.code)
        assertEquals(ConnectionPhase.DISCONNECTED, engine.status.connection)
        val tries = link.connects
        clock.mono += wait!! - 1
        engine.tick()
        assertEquals(tries, link.connects)
        // The broker alone proves nothing: the Controller was asked, and the enrollment is kept.
        assertTrue(device.controller.calls.any { it.path == "/v1/certificates/renew" })
        assertNotNull(store.loadEnrollment())
    }

    @Test
    fun screenReconnectsAfterTheBrokerRestarts() {
        val screenId = device.paired()
        val controller = device.controller
        fun onlineAt() = controller.published(screenId, "presence").map { Json.parseToJsonElement(it).jsonObject }
            .filter { it.getValue("state").jsonPrimitive.content == "online" }
            .map { it.getValue("at").jsonPrimitive.content }
        assertTrue(pump { onlineAt().isNotEmpty() })
        val before = onlineAt().max()

        controller.broker.close()
        controller.broker.start()
        // A new session announces itself online again (stamps are fixed-width RFC 3339).
        assertTrue(pump { onlineAt().any { it > before } })
        assertTrue(pump { device.status.connection == ConnectionPhase.CONNECTED })
        assertEquals("network", device.status.lastError?.code)
    }

    /** The monotonic clock moves only when the test moves it. */
    private class HeldClock : AgentClock {
        var mono = 1_000_000L
        override fun wallMillis() = System.currentTimeMillis()
        override fun monotonicMillis() = mono
    }

    /** A broker that refuses the Screen (MQTT reason 0x87). */
    private class RefusingLink : MqttLink {
        var connects = 0
        override fun connect(options: LinkOptions, onLost: (LinkException) -> Unit) {
            connects++
            throw LinkException(LinkException.Kind.NOT_AUTHORIZED, "the broker did not accept the connection (reason 135)")
        }
        override fun publishAsync(topic: String, payload: ByteArray, retained: Boolean, onSettled: () -> Unit): Sending = error("not connected")
        override fun subscribe(topic: String, qos: Int) = error("not connected")
        override fun publish(topic: String, payload: ByteArray, qos: Int, retained: Boolean) = error("not connected")
        override fun onMessage(handler: (topic: String, payload: ByteArray) -> Unit) = Unit
        override fun disconnect() = Unit
    }
}
