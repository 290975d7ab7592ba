package dev.sytavex.player.agent

import dev.sytavex.player.agent.boot.StatusDump
import dev.sytavex.standin.StandInDevice
import kotlinx.serialization.json.Json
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

/** Enrolment by pairing, the code on the Shell, the broker session, the status dump. */
@RunWith(RobolectricTestRunner::class)
class EnrollmentJobsTest {
    @get:Rule val folder = TemporaryFolder()
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var device: StandInDevice

    @Before fun start() { device = StandInDevice(app, folder.root) }
    @After fun stop() = device.close()

    private fun shows(text: String) = StandInDevice.pump { device.texts().contains(text) }

    @Test
    fun pairingCodeIsShownThenClaimedScreenConnectsAndReports() {
        // The first poll is refused as too frequent: the screen shows the problem with its code.
        device.controller.refuseNext("/v1/enroll", 429, "rate_limited", retryAfterSeconds = 1)
        device.setUp()
        assertTrue(shows(app.getString(R.string.problem_code, "S25")))

        assertTrue(StandInDevice.pump { device.status.pairingCode != null })
        val code = device.status.pairingCode!!
        assertTrue(shows(StatusDump.groupedPairingCode(code)))
        // The Shell is asked to show the same code.
        assertTrue(StandInDevice.pump { device.shell.pairing?.code == code })

        val screenId = device.controller.claim(code)
        assertTrue(shows(app.getString(R.string.enroll_done_title)))
        assertEquals(screenId, device.status.screenId)
        assertTrue(StandInDevice.pump { device.shell.pairing == null })

        // Presence online, the retained reported state and a heartbeat reach the Controller.
        val controller = device.controller
        assertTrue(StandInDevice.pump { controller.published(screenId, "heartbeat").isNotEmpty() })
        assertTrue(controller.published(screenId, "presence").last().contains("online"))
        val reported = Json.parseToJsonElement(controller.published(screenId, "reported").last()).jsonObject
        assertEquals(screenId, reported.getValue("screenId").jsonPrimitive.content)

        // The status line carries the same screen.
        val line = device.runtime.statusLine()
        assertTrue(line.startsWith("SYTAVEX_AGENT_STATUS {"))
        assertTrue(line.contains(screenId))
    }
}
