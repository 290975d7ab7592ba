package dev.sytavex.player.agent

import android.os.Build
import dev.sytavex.schemas.DesiredState
import dev.sytavex.schemas.DesiredState.Policy
import dev.sytavex.schemas.DesiredState.Policy.Activation
import dev.sytavex.standin.ControllerStandIn
import dev.sytavex.standin.ShellStandIn
import dev.sytavex.standin.StandInCrypto
import dev.sytavex.standin.StandInDevice
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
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

/** Activation per policy (now, when-idle, in-window), rollback when the new Package is never ready. */
@RunWith(RobolectricTestRunner::class)
class ActivationJobsTest {
    @get:Rule val folder = TemporaryFolder()
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var device: StandInDevice
    private val controller get() = device.controller
    private val shell get() = device.shell

    @Before fun start() { device = StandInDevice(app, folder.root) }
    @After fun stop() = device.close()

    private fun json(text: String) = Json.parseToJsonElement(text).jsonObject
    private fun JsonObject.text(name: String) = get(name)?.jsonPrimitive?.content
    /**
     * The last message published on the Screen's "reported" leaf, parsed, or null while nothing
     * has been reported yet.
     */
    private fun reported(screenId: String) = controller.published(screenId, "reported").lastOrNull()?.let(::json)
    /**
     * Reads components.package.status from that report; a missing level at any depth gives null,
     * so a pump on it just keeps waiting.
     */
    private fun packageStatus(screenId: String) = reported(screenId)?.get("components")?.jsonObject?.get("package")?.jsonObject?.text("status")

    /**
     * Each Package holds a single index.html whose heading carries the version, so two versions
     * serve different bytes.
     */
    private fun pkg(version: String) =
        controller.servePackage(mapOf("index.html" to "<h1>$version</h1>".toByteArray()), version = version, playerApi = PLAYER_API)

    /**
     * Polls for up to 30 000 ms until the report says converged and desiredVersionApplied equals
     * the state's version as text; the `== true` makes a missing report count as not yet
     * converged.
     */
    private fun converged(screenId: String, state: DesiredState) = StandInDevice.pump(30_000) {
        reported(screenId)?.let { it.text("convergence") == "converged" && it.text("desiredVersionApplied") == "${state.version}" } == true
    }

    /**
     * Returns the state it publishes so that callers can wait on its version; with no preset
     * given, ControllerStandIn.NO_PRESET is sent.
     */
    private fun publish(screenId: String, pkg: DesiredState.PackageRef, policy: Policy, preset: DesiredState.PresetRef? = null) =
        controller.desiredState(screenId, pkg, policy = policy, preset = preset ?: ControllerStandIn.NO_PRESET)
            .also { controller.publishDesired(it) }

    @Test
    fun stagedPackageIsActivatedAsThePolicySays() {
        val screenId = device.paired()
        val first = pkg("1.0.0")
        assertTrue(converged(screenId, publish(screenId, first, Policy(60, Activation.NOW))))
        assertEquals(first.manifestSha256, shell.active?.manifestSha256)

        // when-idle: staged, the Shell is told an update is pending, and the switch waits for the visitor.
        shell.visitorSessionActive = true
        // The visitor flag reaches the agent before the when-idle Package is published, so the
        // switch is held from the start.
        shell.reportState()
        val second = pkg("2.0.0")
        val idle = publish(screenId, second, Policy(60, Activation.WHEN_IDLE))
        assertTrue(StandInDevice.pump { shell.updatePending?.text("version") == "2.0.0" })
        assertTrue(StandInDevice.pump { packageStatus(screenId) == "waiting-for-idle" })
        assertEquals(second.manifestSha256, shell.staged?.manifestSha256)
        assertEquals(first.manifestSha256, shell.active?.manifestSha256)
        // Clearing the flag and reporting again is what releases the staged Package.
        shell.visitorSessionActive = false
        shell.reportState()
        assertTrue(converged(screenId, idle))
        assertEquals(second.manifestSha256, shell.active?.manifestSha256)

        // in-window: staged, but not switched outside the maintenance window.
        val hhmm = DateTimeFormatter.ofPattern("HH:mm")
        // The window opens two hours after now and closes an hour after that, so now lies outside
        // it. At 10:15 it runs from 12:15 to 13:15; at 22:30 it runs from 00:30 to 01:30.
        val now = LocalTime.now()
        val window = DesiredState.MaintenanceWindow(now.plusHours(2).format(hhmm), now.plusHours(3).format(hhmm))
        val third = pkg("3.0.0")
        publish(screenId, third, Policy(60, Activation.IN_WINDOW, window))
        assertTrue(StandInDevice.pump(30_000) { packageStatus(screenId) == "waiting-for-window" })
        assertEquals(third.manifestSha256, shell.staged?.manifestSha256)
        assertEquals(second.manifestSha256, shell.active?.manifestSha256)

        // in-window naming no window: blocked and said so, never switched.
        publish(screenId, third, Policy(60, Activation.IN_WINDOW))
        // The same Package is published again without a window, and it must be reported as blocked
        // with no-maintenance-window.
        assertTrue(StandInDevice.pump {
            reported(screenId)?.let { r ->
                r.text("convergence") == "blocked" &&
                    r["errors"]!!.jsonArray.any { it.jsonObject.text("code") == "no-maintenance-window" }
            } == true
        })
        assertEquals(second.manifestSha256, shell.active?.manifestSha256)
        // Only 1.0.0 and 2.0.0 were ever activated; neither in-window publication led to an
        // ACTIVATE call.
        assertEquals(2, shell.calls(ShellStandIn.ACTIVATE).size)
    }

    @Test
    fun packageNeverReadyIsRolledBackAndFaulted() {
        val screenId = device.paired()
        // The Preset in force keeps the ready timeout at one second.
        val preset = controller.servePreset(preset(readyTimeoutSeconds = 1).toByteArray())
        val first = pkg("1.0.0")
        assertTrue(converged(screenId, publish(screenId, first, Policy(60, Activation.NOW), preset)))
        // Waits until the agent's runtime holds the one-second timeout, so the timeout is in force
        // before the second Package arrives.
        assertTrue(StandInDevice.pump { device.runtime.work.presets.readyTimeoutSeconds == 1L })

        // The Shell now never reports a new Package ready, so activating 2.0.0 must time out and
        // roll back.
        shell.readyOnActivate = false
        val second = pkg("2.0.0")
        publish(screenId, second, Policy(60, Activation.NOW), preset)
        assertTrue(StandInDevice.pump(30_000) {
            controller.published(screenId, "faults").map(::json).any {
                it.text("kind") == "activation-rollback" &&
                    it["detail"]?.jsonObject?.text("manifestSha256") == second.manifestSha256
            }
        })
        assertTrue(StandInDevice.pump {
            reported(screenId)?.let { r ->
                r.text("convergence") == "failed" && r["errors"]!!.jsonArray.any { it.jsonObject.text("code") == "activation-rollback" }
            } == true
        })
        // Switched to the new Package, then back to the one that was showing, then cleaned up.
        assertEquals(second.manifestSha256, shell.last(ShellStandIn.ACTIVATE)?.body?.text("manifestSha256"))
        assertEquals(second.manifestSha256, shell.last(ShellStandIn.ROLLBACK)?.body?.text("manifestSha256"))
        assertEquals(first.manifestSha256, shell.active?.manifestSha256)
        // The clean-up must be recorded at or after the rollback, not only somewhere in the call
        // list.
        assertTrue(StandInDevice.pump { shell.last(ShellStandIn.CLEAN_UP)?.let { it.atMillis >= shell.last(ShellStandIn.ROLLBACK)!!.atMillis } == true })
    }

    /** A Preset for this model whose only point here is its ready timeout. */
    private fun preset(readyTimeoutSeconds: Int) = """
        {"type":"preset","id":"${StandInCrypto.id("prs_")}","version":1,"model":"${Build.MODEL}",
         "createdAt":"2025-01-01T00:00:00Z",
         "displayProfile":{"id":"fhd","physicalWidth":1920,"physicalHeight":1080,"viewportWidth":1920,"viewportHeight":1080,"mechanism":"none"},
         "webRuntime":{"minMajorVersion":1,"updatePolicy":"system"},"player":{"minVersion":"0.0.0"},
         "system":{},"kiosk":{"extraRestrictions":[]},"timing":{"readyTimeoutSeconds":$readyTimeoutSeconds},
         "capture":{"enabled":true,"intervalMs":1000,"longestSidePx":640,"jpegQuality":70,"maxBytes":200000,
           "maxAgeMs":60000,"pauseLimitMs":10000,"screenshotLongestSidePx":1280,"screenshotJpegQuality":80},
         "network":{"allowPrivateHosts":[]},"storage":{"quotaBytes":100000000}}
    """.trimIndent()

    /**
     * PLAYER_API is what `pkg` declares for each served Package.
     */
    private companion object {
        /** The Player API the stand-in Shell offers. */
        const val PLAYER_API = "0.1.0"
    }
}
