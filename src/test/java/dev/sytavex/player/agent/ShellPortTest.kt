/*
 * Tests the MessengerShellPort that AgentRuntime builds, taken from the runtime by reflection once
 * the service has started. A binding Shell must be signed like the agent; each call carries a
 * request id, and its reply is matched on that id. The tests tell an Ok answer, a Refused answer
 * and an Unavailable outcome apart, and also replace the Shell with a raw Messenger that sends a
 * reply under a wrong id first. The device's status line is checked for whether the Shell is
 * bound.
 */
package dev.sytavex.player.agent

import android.content.ComponentName
import android.content.Intent
import android.content.pm.Signature
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Message
import android.os.Messenger
import dev.sytavex.player.agent.boot.AgentRuntime
import dev.sytavex.player.agent.ipc.MessengerShellPort
import dev.sytavex.player.agent.ipc.ShellReply
import dev.sytavex.standin.ShellStandIn
import dev.sytavex.standin.StandInDevice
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** The agent's port onto the Shell, as AgentRuntime builds it and AgentService starts it. */
@RunWith(RobolectricTestRunner::class)
class ShellPortTest {
    /**
     * Its root holds the StandInDevice's files.
     */
    @get:Rule val folder = TemporaryFolder()
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var device: StandInDevice

    @Before fun start() { device = StandInDevice(app, folder.root) }
    @After fun stop() = device.close()

    /** The port the runtime built (it keeps it private). */
    private val port: MessengerShellPort
        get() = AgentRuntime::class.java.getDeclaredField("shell").apply { isAccessible = true }
            .get(device.runtime) as MessengerShellPort

    @Test
    fun portBindsTheShellAndCallsItWithRequestIds() {
        device.startService()
        // Binding happens asynchronously after startService(), so the test waits for connected.
        assertTrue(StandInDevice.pump { port.connected })

        val state = port.state
        assertTrue(state is ShellReply.Ok)
        // The ShellStandIn reports itself resumed by default, and its display profile must come
        // through unchanged.
        assertTrue((state as ShellReply.Ok).value.resumed)
        assertEquals(device.shell.displayProfile, state.value.displayProfile)
        val call = device.shell.last(ShellStandIn.GET_STATE)!!
        // Request ids are at least 1, and the Shell sees the agent app's own uid as the sender.
        assertTrue(call.requestId >= 1)
        assertEquals(app.applicationInfo.uid, call.sendingUid)
        // The status line is matched as raw text, so a change in its JSON spacing breaks this
        // check.
        assertTrue(device.runtime.statusLine().contains("\"shellBound\":true"))
    }

    @Test
    fun shellSignedOtherwiseIsNotUsed() {
        // Signatures that differ from the agent's make the port refuse to use the Shell.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(ShellStandIn.PACKAGE).signatures =
            arrayOf(Signature(byteArrayOf(1, 2, 3)))
        device.startService()
        // The refusal is visible only in the log under AgentRuntime.TAG.
        assertTrue(StandInDevice.pump {
            ShadowLog.getLogsForTag(AgentRuntime.TAG).any { it.msg.contains("not signed with the Agent's key") }
        })
        assertFalse(port.connected)
        // With no binding, a call fails at once as "not-bound" and never reaches the Shell, so no
        // calls are recorded.
        assertEquals(ShellReply.Unavailable("not-bound"), port.hidePairing())
        assertTrue(device.shell.calls.isEmpty())
        assertTrue(device.runtime.statusLine().contains("\"shellBound\":false"))
    }

    @Test
    fun refusalsAndSilenceAreToldApart() {
        device.startService()
        assertTrue(StandInDevice.pump { port.connected })

        // A refusal is an answer carrying an error string, which the port returns as Refused with
        // that string.
        device.shell.refusals[ShellStandIn.HIDE_PAIRING] = "busy"
        assertEquals(ShellReply.Refused("busy"), port.hidePairing())

        device.shell.refusals.clear()
        // A silenced Shell receives the call but never answers; the port reports this as
        // Unavailable("timeout"), and the recorded call shows that the request was sent.
        device.shell.silences += ShellStandIn.HIDE_PAIRING
        assertEquals(ShellReply.Unavailable("timeout"), port.hidePairing())
        assertEquals(ShellStandIn.HIDE_PAIRING, device.shell.calls.last().what)
    }

    @Test
    fun answerWithAnotherRequestIdIsNotTaken() {
        // A Shell that first answers every call under a request id the port never gave out (with a
        // refusal), then under the right one.
        val thread = HandlerThread("shell-out-of-step").apply { start() }
        val shell = Messenger(Handler(thread.looper) { msg ->
            val id = msg.data.getLong("requestId")
            msg.replyTo.send(Message.obtain(null, -1).apply {
                // Adding 1_000_000 gives an id the port never issued; if the port took this reply,
                // hidePairing would return Refused("not-yours").
                data = Bundle().apply { putLong("requestId", id + 1_000_000); putString("error", "not-yours") }
            })
            msg.replyTo.send(Message.obtain(null, msg.what).apply {
                data = Bundle().apply { putLong("requestId", id); putBoolean("ok", true) }
            })
            // Returning true marks each incoming message as handled.
            true
        })
        // Makes Robolectric hand this Messenger's binder to any bind for the Shell's action and
        // class, in place of ShellStandIn.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            Intent(ShellStandIn.ACTION_BIND).setClassName(ShellStandIn.PACKAGE, ShellStandIn.SERVICE_CLASS),
            ComponentName(ShellStandIn.PACKAGE, ShellStandIn.SERVICE_CLASS),
            shell.binder,
        )
        try {
            device.startService()
            assertTrue(StandInDevice.pump { port.connected })
            // Ok(Unit) proves the port skipped the mismatched reply and waited for the one with
            // its own id.
            assertEquals(ShellReply.Ok(Unit), port.hidePairing())
        } finally {
            thread.quitSafely()
        }
    }
}
