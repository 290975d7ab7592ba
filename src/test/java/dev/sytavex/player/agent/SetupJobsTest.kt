/*
 * Drives the agent on a StandInDevice under Robolectric and checks two setup jobs only through
 * what the device publishes for a screen. Each test pairs a screen and publishes a desired state
 * with a served package; the first test also serves Preset documents. It then pumps the device
 * until the newest parsed "reported" document or a "faults" entry shows the expected outcome. A
 * fresh device is built in a temporary folder before each test and closed after it, so no state
 * carries between tests.
 */
package dev.sytavex.player.agent

import android.app.KeyguardManager
import android.media.AudioManager
import android.os.Build
import dev.sytavex.player.agent.setup.AndroidDeviceSettings
import dev.sytavex.schemas.DesiredState
import dev.sytavex.schemas.Preset
import dev.sytavex.standin.StandInCrypto
import dev.sytavex.standin.StandInDevice
import java.time.Instant
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Presets and the keyguard watch. */
@RunWith(RobolectricTestRunner::class)
class SetupJobsTest {
    /**
     * Gives each test an empty directory, whose root becomes the StandInDevice's storage.
     */
    @get:Rule val folder = TemporaryFolder()
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Rebuilt in start() for every test and closed in stop(), so each test begins with an unpaired
     * device.
     */
    private lateinit var device: StandInDevice

    @Before fun start() { device = StandInDevice(app, folder.root) }
    @After fun stop() = device.close()

    /**
     * One instance both encodes the served Preset and builds the expected capture element, so both
     * sides carry default values and leave out nulls in the same way.
     */
    private val json = Json { encodeDefaults = true; explicitNulls = false }

    /**
     * Returns only the newest "reported" message for the screen, or null before any has been
     * published.
     */
    private fun reported(screenId: String): JsonObject? =
        device.controller.published(screenId, "reported").lastOrNull()?.let { Json.parseToJsonElement(it).jsonObject }

    /**
     * Returns every fault published for the screen, oldest first, so the single() calls below fail
     * if a kind appears twice.
     */
    private fun faults(screenId: String): List<JsonObject> =
        device.controller.published(screenId, "faults").map { Json.parseToJsonElement(it).jsonObject }

    /**
     * getValue throws when the key is absent, so a missing section fails the test at that point
     * instead of yielding null.
     */
    private fun JsonObject.obj(key: String): JsonObject = getValue(key).jsonObject
    /**
     * Gives null when the key is absent, which lets the pump conditions run before a report
     * exists.
     */
    private fun JsonObject.text(key: String): String? = this[key]?.jsonPrimitive?.content

    /**
     * Each call makes a new id, so two Presets built here never share one; the model is the only
     * input, and volumePercent 40 is checked at the AudioManager below.
     */
    private fun preset(model: String) = Preset(
        id = StandInCrypto.id("prs_"), version = 1, model = model, createdAt = Instant.now().toString(),
        displayProfile = Preset.DisplayProfile("fhd", 1920, 1080, 1920, 1080, Preset.DisplayProfile.Mechanism.NONE),
        webRuntime = Preset.WebRuntime(1, Preset.WebRuntime.UpdatePolicy.HOLD),
        player = Preset.Player("0.1.0"), // the pom's version, the agent's own versionName
        system = Preset.System(volumePercent = 40),
        kiosk = Preset.Kiosk(emptyList()),
        timing = Preset.Timing(60),
        capture = Preset.Capture(true, 1_000, 640, 70, 1_000_000, 300_000, 60_000, 1280, 80),
        network = Preset.Network(emptyList()),
        storage = Preset.Storage(1_000_000_000),
    )

    /**
     * Serializes the Preset with the shared json instance, serves the bytes and publishes a
     * desired state that names both the package and the served Preset.
     */
    private fun publish(screenId: String, pkg: DesiredState.PackageRef, preset: Preset) = device.controller.publishDesired(
        screenId, pkg, device.controller.servePreset(json.encodeToString(Preset.serializer(), preset).toByteArray()),
    )

    @Test
    fun presetIsAppliedSettingBySettingAndItsDriftIsAFault() {
        val screenId = device.paired()
        val controller = device.controller
        val pkg = controller.servePackage(mapOf("index.html" to "<h1>preset</h1>".toByteArray()))

        // A Preset made for another model is refused.
        publish(screenId, pkg, preset("another-model"))
        // The refusal shows up only as a fault, so the test waits for the fault rather than for a
        // report.
        assertTrue(StandInDevice.pump(60_000) { faults(screenId).any { it.text("kind") == "verification-failure" } })
        // single() also proves the wrong-model Preset was refused exactly once.
        val refusal = faults(screenId).single { it.text("kind") == "verification-failure" }.obj("detail")
        assertEquals("preset", refusal.text("document"))
        assertEquals("wrong-model", refusal.text("reason"))

        // Robolectric's Build.MODEL is the model the agent compares against, so this Preset passes
        // the model check.
        val preset = preset(Build.MODEL)
        publish(screenId, pkg, preset)
        fun component() = reported(screenId)?.obj("components")?.obj("preset")
        // Both the id and the status must match, so a report still describing the earlier, refused
        // Preset cannot end the wait.
        assertTrue(StandInDevice.pump(60_000) { component()?.text("id") == preset.id && component()?.text("status") == "applied" })
        // Settings are keyed by section ("capture") or by dotted path ("system.volumePercent"),
        // each with its own status.
        val settings = component()!!.obj("settings")
        // The Shell took its part (121); the device took the volume; the Web Runtime cannot be held.
        assertEquals("applied", settings.obj("capture").text("status"))
        assertEquals("applied", settings.obj("system.volumePercent").text("status"))
        assertEquals("unsupported", settings.obj("webRuntime.updatePolicy").text("status"))
        // The Shell must hold the capture section exactly as encoded from the Preset.
        assertEquals(json.encodeToJsonElement(Preset.Capture.serializer(), preset.capture), device.shell.presetSettings["capture"])
        val audio = app.getSystemService(AudioManager::class.java)!!
        // The expected index comes from the same stepOf conversion of 40 percent against the
        // stream's maximum, so the test does not hard-code any rounding.
        assertEquals(AndroidDeviceSettings.stepOf(40, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)),
            audio.getStreamVolume(AudioManager.STREAM_MUSIC))

        // The capture settings change behind the agent's back; the next pass (here on the next
        // desired state) puts them back and raises a drift Fault.
        device.shell.drift("capture", buildJsonObject { put("enabled", false) })
        // Publishing the unchanged Preset again starts a new pass, which is what notices the
        // drift.
        publish(screenId, pkg, preset)
        assertTrue(StandInDevice.pump(60_000) { faults(screenId).any { it.text("kind") == "preset-drift" } })
        val drift = faults(screenId).single { it.text("kind") == "preset-drift" }.obj("detail")
        // Only "capture" was changed, so it must be the only setting named.
        assertEquals(listOf(JsonPrimitive("capture")), drift.getValue("settings").jsonArray.toList())
        // The pass writes the Preset's capture values back over the drifted ones.
        assertEquals(json.encodeToJsonElement(Preset.Capture.serializer(), preset.capture), device.shell.presetSettings["capture"])
    }

    @Test
    fun lockScreenInFrontOfTheShellBlocksConvergenceUntilUnlocked() {
        val screenId = device.paired()
        val controller = device.controller
        controller.publishDesired(screenId, controller.servePackage(mapOf("index.html" to "<h1>lock</h1>".toByteArray())))
        fun convergence() = reported(screenId)?.text("convergence")
        // The screen must first converge so that "blocked" below is a change of state.
        assertTrue(StandInDevice.pump(60_000) { convergence() == "converged" })

        // The lock screen comes up: the Shell is paused behind it.
        val keyguard = shadowOf(app.getSystemService(KeyguardManager::class.java))
        // Both the locked keyguard and the paused Shell are set; the state only reaches the agent
        // when reportState() runs.
        keyguard.setKeyguardLocked(true)
        device.shell.resumed = false
        device.shell.reportState()
        assertTrue(StandInDevice.pump(60_000) { convergence() == "blocked" })
        // Exactly one error with this code must be in the report.
        val error = reported(screenId)!!.getValue("errors").jsonArray.map { it.jsonObject }.single { it.text("code") == "keyguard-showing" }
        // Not the Device Owner: the person is told to remove the screen lock.
        assertTrue(error.text("message")!!.contains("remove its screen lock"))
        // Uses pump's default limit, since the fault follows the report already seen.
        assertTrue(StandInDevice.pump { faults(screenId).any { it.text("kind") == "keyguard-showing" } })

        // Undoing both conditions and reporting again must bring convergence back without a new
        // desired state.
        keyguard.setKeyguardLocked(false)
        device.shell.resumed = true
        device.shell.reportState()
        assertTrue(StandInDevice.pump(60_000) { convergence() == "converged" })
    }
}
