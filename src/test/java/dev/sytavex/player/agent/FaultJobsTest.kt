package dev.sytavex.player.agent

import dev.sytavex.player.agent.capture.CaptureBundle
import dev.sytavex.schemas.DesiredState
import dev.sytavex.signing.KeyPurpose
import dev.sytavex.standin.StandInCrypto
import dev.sytavex.standin.StandInDevice
import java.util.zip.ZipInputStream
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Faults (queue, limiter, capture upload, `faults`, the Shell's analytics notice) and the agent log ring. */
@RunWith(RobolectricTestRunner::class)
class FaultJobsTest {
    @get:Rule val folder = TemporaryFolder()
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var device: StandInDevice

    @Before fun start() { device = StandInDevice(app, folder.root) }
    @After fun stop() = device.close()

    private fun faults(screenId: String): List<JsonObject> =
        device.controller.published(screenId, "faults").map { Json.parseToJsonElement(it).jsonObject }

    private fun JsonObject.text(key: String): String? = this[key]?.jsonPrimitive?.content

    @Test
    fun shellFaultWaitsForTheScreenThenGoesOutWithItsRedactedCaptureAndTheShellHearsOfIt() {
        device.setUp()
        assertTrue(StandInDevice.pump { device.status.pairingCode != null })
        // A key-shaped value in the Shell's reason reaches the agent's own log line for the Fault.
        val secret = "sk_live_" + "Q2hhcmxpZTpzM2NyM3Q".repeat(3)
        // A standard Base64 key, whose slashes come more often than every forty characters.
        val standard = "MFkwEwYHKoZIzj0CAQYI/KoZIzj0DAQcDQgAE+".repeat(3)
        val detail = buildJsonObject { put("reason", "$secret $standard") }
        val faultEngine = device.runtime.work.faults
        // Raised before the Screen has an id: it waits in the queue.
        assertTrue(device.shell.raiseFault("presentation-crashed", detail))
        assertTrue(StandInDevice.pump { faultEngine.status.queued == 1 })

        val controller = device.controller
        val screenId = controller.claim(device.status.pairingCode!!)
        val pkg = controller.servePackage(mapOf("index.html" to "<h1>faults</h1>".toByteArray()))
        controller.publishDesired(controller.desiredState(screenId, pkg, analytics = DesiredState.Analytics(
            DesiredState.Analytics.Posthog("https://analytics.standin.test", "phc_standin_key", replay = false),
            StandInCrypto.id("org_"), StandInCrypto.id("site_"),
        )))

        assertTrue(StandInDevice.pump(60_000) { faults(screenId).isNotEmpty() })
        val fault = faults(screenId).single()
        assertEquals("presentation-crashed", fault.text("kind"))
        val faultId = fault.text("id")!!
        // The capture of the minutes before it was uploaded first and is referenced.
        val upload = controller.uploads().single { it.id == fault.text("captureRef") }
        assertEquals("capture-buffer", upload.kind)
        assertEquals(faultId, upload.faultId)
        // The bundle carries the agent's log, with the key-shaped value redacted.
        val entries = unzip(upload.bytes)
        assertTrue(entries.getValue(CaptureBundle.AGENT_LOG).contains("raised: presentation-crashed (<redacted> <redacted>)"))
        assertTrue(entries.values.none { it.contains(secret) || it.contains(standard) })
        // Analytics are on: the Shell is told of the Fault (119).
        assertTrue(StandInDevice.pump { device.shell.faultsRaised.any { it.text("id") == faultId } })

        // The same Fault again within the minute is counted, not published.
        assertTrue(device.shell.raiseFault("presentation-crashed", detail))
        assertTrue(StandInDevice.pump { faultEngine.status.heldBack == 1L })
        // An engine's Fault of another kind still goes out: a desired state signed with the wrong key.
        controller.publishDesired(controller.desiredState(screenId, pkg), KeyPurpose.PACKAGE)
        assertTrue(StandInDevice.pump(30_000) { faults(screenId).any { it.text("kind") == "verification-failure" } })
        val refused = faults(screenId).single { it.text("kind") == "verification-failure" }
        assertEquals("desired-state", refused["detail"]!!.jsonObject.text("document"))
        assertEquals(1, faults(screenId).count { it.text("kind") == "presentation-crashed" })
    }

    private fun unzip(bytes: ByteArray): Map<String, String> = buildMap {
        ZipInputStream(bytes.inputStream()).use { zip ->
            while (true) {
                val entry = zip.nextEntry ?: break
                put(entry.name, zip.readBytes().toString(Charsets.UTF_8))
            }
        }
    }
}
