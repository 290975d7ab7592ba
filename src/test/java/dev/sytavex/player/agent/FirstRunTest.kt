/*
 * Walks the first-run path under Robolectric. The launcher activity forwards to
 * ControllerSetupActivity, whose button stores the provisioning, starts AgentService with the
 * PROVISIONED action and reopens EnrollmentActivity. A build whose pinned Controller values are
 * Invalid gets a page without that button. A service start with provisioning already saved goes to
 * the foreground and moves the engine out of UNPROVISIONED. Each test begins from
 * StandInDevice.freshRuntime(), so AgentRuntime.get builds a new runtime inside the test instead
 * of reusing one from an earlier test.
 */
package dev.sytavex.player.agent

import android.content.Intent
import dev.sytavex.player.agent.boot.AgentRuntime
import dev.sytavex.player.agent.boot.AgentService
import dev.sytavex.player.agent.enroll.EnrollmentActivity
import dev.sytavex.player.agent.identity.BuildTrust
import dev.sytavex.player.agent.identity.PinnedController
import dev.sytavex.player.agent.setup.ControllerSetupActivity
import dev.sytavex.player.agent.boot.EnrollmentPhase
import dev.sytavex.player.agent.setup.ControllerSetup
import dev.sytavex.standin.ControllerStandIn
import dev.sytavex.standin.ShellStandIn
import dev.sytavex.standin.StandInDevice
import dev.sytavex.standin.StandInKeyStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** The launcher hands a new Screen to the setup page, whose button takes the Controller into use. */
@RunWith(RobolectricTestRunner::class)
class FirstRunTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Runs before every test so that no runtime is left over from an earlier test in the same
     * Robolectric process.
     */
    @Before
    fun fresh() = StandInDevice.freshRuntime()

    @Test
    fun launcherOpensSetupWhoseButtonProvisionsAndStartsTheAgent() {
        val launcher = Robolectric.buildActivity(EnrollmentActivity::class.java).setup().get()
        // nextStartedActivity takes a started intent off the recorded list, so a later call does
        // not see it again. The same intent is reused below to build the setup page.
        val setup = shadowOf(launcher).nextStartedActivity
        assertEquals(ControllerSetupActivity::class.java.name, setup.component!!.className)
        assertTrue(launcher.isFinishing)

        // Building the page from the launcher's intent gives it whatever extras the launcher put
        // there.
        val page = Robolectric.buildActivity(ControllerSetupActivity::class.java, setup).setup().get()
        assertTrue(StandInDevice.texts(page).contains(app.getString(R.string.setup_title)))
        // The click is handled synchronously. The assertions below expect the provisioning to be
        // stored, and the service and the next activity started, by the time it returns.
        StandInDevice.button(page, app.getString(R.string.setup_button)).performClick()

        // A null from loadProvisioning turns into null through the safe call, so a missing
        // provisioning also fails the comparison.
        assertEquals("https://devices.pilot.example:443", AgentRuntime.get(app).store.loadProvisioning()?.controllerUrl)
        val service = shadowOf(app).nextStartedService
        assertEquals(AgentService::class.java.name, service.component!!.className)
        assertEquals("dev.sytavex.player.agent.action.PROVISIONED", service.action)
        val next = shadowOf(page).nextStartedActivity
        assertEquals(EnrollmentActivity::class.java.name, next.component!!.className)

        // The engine has not ticked since the provisioning was stored: the screen waits for it.
        val enrolment = Robolectric.buildActivity(EnrollmentActivity::class.java, next).setup().get()
        assertTrue(StandInDevice.texts(enrolment).contains(app.getString(R.string.enroll_waiting_title)))
    }

    @Test
    fun buildWithInvalidPinnedValuesCannotBeSetUp() {
        // setBuilt replaces the pinned build result for the whole process. The finally block
        // restores it even when an assertion fails, so later tests do not see the Invalid build.
        ControllerStandIn.setBuilt(PinnedController.Built.Invalid("the device listener is not an https origin"))
        try {
            val page = Robolectric.buildActivity(ControllerSetupActivity::class.java).setup().get()
            assertTrue(StandInDevice.texts(page).contains(app.getString(R.string.setup_unusable_title)))
            // Checks every text on the page, so the setup button label must be absent from the
            // page entirely.
            assertTrue(StandInDevice.texts(page).none { it == app.getString(R.string.setup_button) })
        } finally {
            ControllerStandIn.unpinBuild()
        }
    }


    @Test
    fun provisionedStartBringsTheServiceForwardAndTheEngineOutOfUnprovisioned() {
        // The key store and the Shell are installed by hand because this test builds the runtime
        // itself instead of going through a StandInDevice.
        StandInKeyStore.install()
        ShellStandIn.install(app)
        val runtime = AgentRuntime.get(app)
        // The cast requires the test build's pinned values to be Ok. The provisioning is saved
        // before the service starts, so the PROVISIONED start finds it.
        runtime.store.saveProvisioning(ControllerSetup.provisioning((BuildTrust.built as PinnedController.Built.Ok).controller))
        val service = Robolectric.buildService(AgentService::class.java,
            Intent(app, AgentService::class.java).setAction("dev.sytavex.player.agent.action.PROVISIONED"))
            .create().startCommand(0, 1).get()

        assertTrue(AgentService.inForeground)
        assertNotNull(shadowOf(service).lastForegroundNotification)
        // The engine moves after the start command returns, so the check is repeated by pump until
        // it holds or its time runs out.
        assertTrue(StandInDevice.pump { runtime.engine.status.enrollment != EnrollmentPhase.UNPROVISIONED })
        // The pinned Controller is not reachable here: the engine says so with a network code.
        assertTrue(StandInDevice.pump { runtime.engine.status.lastError?.code == "network" })
        // The status line uses the same prefix that statusLine() produces in the enrolment test.
        assertTrue(ShadowLog.getLogsForTag(AgentRuntime.TAG).any { it.msg.startsWith("SYTAVEX_AGENT_STATUS {") })
    }
}
