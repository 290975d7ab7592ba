/*
 * Checks calls in the opposite direction: the Shell sends reports and requests to AgentService's
 * binder, and each caller is checked first. A trusted Shell's state report is stored verbatim in
 * ShellReports and its kiosk-status request is answered. A message code outside the allowlist, or
 * any call from a Shell with other signatures, gets an error reply and changes nothing.
 */
package dev.sytavex.player.agent

import android.content.pm.Signature
import dev.sytavex.player.agent.boot.AgentService
import dev.sytavex.player.agent.ipc.ShellReports
import dev.sytavex.standin.ShellStandIn
import dev.sytavex.standin.StandInDevice
import dev.sytavex.standin.StandInKeyStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The Shell reaches the agent through AgentService's binder; IpcGuard checks each caller. */
@RunWith(RobolectricTestRunner::class)
class ShellToAgentTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var shell: ShellStandIn

    @Before
    fun start() {
        // Setup order: a fresh runtime, the key store, the installed ShellStandIn, then an
        // AgentService created by Robolectric and attached to it.
        StandInDevice.freshRuntime()
        StandInKeyStore.install()
        shell = ShellStandIn.install(app)
        // With autoReport off, the Shell reports only when a test calls reportState().
        shell.autoReport = false
        shell.attachAgent(Robolectric.buildService(AgentService::class.java).create().get())
    }

    @Test
    fun serviceBinderTakesTheShellsReportsAndAnswersKioskStatus() {
        shell.reportState()
        shell.requestKioskStatus()
        assertTrue(StandInDevice.pump { shell.kioskStatus != null })
        // The stored state must be the exact string the Shell sent.
        assertEquals(shell.stateJson().toString(), ShellReports.getState())

        // A call the Shell may not make is refused.
        shell.sendToAgent(9, "{}")
        assertTrue(StandInDevice.pump { shell.fromAgent.any { it.error == "not-on-allowlist" } })
    }

    @Test
    fun callerSignedOtherwiseIsRefused() {
        shadowOf(app.packageManager).getInternalMutablePackageInfo(ShellStandIn.PACKAGE).signatures =
            arrayOf(Signature(byteArrayOf(1, 2, 3)))
        // Seeding "{}" makes any overwrite by the refused report visible at the end.
        ShellReports.setState("{}")
        shell.reportState()
        shell.requestKioskStatus()
        assertTrue(StandInDevice.pump { shell.fromAgent.any { it.error == "caller-not-trusted" } })
        assertNull(shell.kioskStatus)
        // The untrusted report was not stored.
        assertEquals("{}", ShellReports.getState())
    }
}
