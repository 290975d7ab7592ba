package dev.sytavex.player.agent.ipc

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.Messenger
import dev.sytavex.player.agent.boot.AgentRuntime
import dev.sytavex.player.agent.kiosk.KioskLog
import dev.sytavex.player.agent.kiosk.KioskPolicy
import dev.sytavex.player.agent.kiosk.KioskWatchdogService
import dev.sytavex.player.shared.IpcGuard
import dev.sytavex.player.shared.PlayerIpc

/**
 * The Agent's receiving end of the Shell↔Agent IPC.
 *
 * Every call is checked first: the sender through `IpcGuard`, then the call against the
 * Shell-to-Agent allowlist. A refused call is logged and answered with an error reply. Accepted
 * reports update the `ShellReports` mirror and are handed on to the Agent's work.
 */
internal class AgentIpcEndpoint(private val context: Context) {

    /**
     * The Handler runs on the main looper, so calls are handled one at a time on the main thread.
     * Returning true marks each message as handled.
     */
    val messenger = Messenger(Handler(Looper.getMainLooper(), Handler.Callback { handle(it); true }))

    private fun handle(msg: Message) {
        val what = msg.what
        // A message with no data or no requestId is answered with requestId 0.
        val requestId = msg.data?.getLong("requestId", 0L) ?: 0L

        // The sender is checked before the allowlist, so an untrusted caller is always refused as
        // untrusted, whatever call it made.
        val verdict = IpcGuard.verifyCaller(context, msg.sendingUid, "dev.sytavex.player.shell")
        if (verdict is IpcGuard.Verdict.Refused) {
            KioskLog.refusal("ipc-refused", "refused a call from an untrusted caller",
                mapOf("what" to what, "uid" to msg.sendingUid, "reason" to verdict.reason))
            // A what of -1 marks an error reply. Only a request that set replyTo gets it.
            reply(msg, -1, requestId) { it.putString("error", "caller-not-trusted") }
            return
        }
        if (!IpcGuard.isAllowed(what, PlayerIpc.ShellToAgent.ALLOWLIST)) {
            KioskLog.refusal("ipc-refused", "refused a call that is not on the allowlist",
                mapOf("what" to what, "reason" to "not-on-allowlist"))
            reply(msg, -1, requestId) { it.putString("error", "not-on-allowlist") }
            return
        }

        // The payload is capped at 65536 characters before it reaches the mirror, the work or the
        // watchdog.
        val json = msg.data?.getString("json")?.take(65536)
        val work = AgentRuntime.get(context).work
        // Only KIOSK_STATUS is answered, with its own what. Reports get no reply. An allowlisted
        // what with no case here is dropped without a reply.
        when (what) {
            // the Shell's state
            PlayerIpc.ShellToAgent.STATE -> {
                if (json != null) {
                    ShellReports.setState(json)
                    work.onShellState(json)
                    KioskWatchdogService.shellReported(json)
                }
            }
            // a Fault the Shell raised
            PlayerIpc.ShellToAgent.FAULT -> {
                if (json != null) {
                    ShellReports.addFault(json)
                    KioskLog.info("shell-fault", "the Shell raised a Fault", mapOf("fault" to json.take(500)))
                    work.onShellFault(json)
                }
            }
            // a request for the kiosk state
            PlayerIpc.ShellToAgent.KIOSK_STATUS -> {
                reply(msg, what, requestId) { it.putString("json", KioskPolicy.status(context).toString()) }
            }
            // the Shell is ready
            PlayerIpc.ShellToAgent.READY -> {
                if (json != null) work.onShellReady(json)
            }
        }
    }

    /** Reply on the message's replyTo channel, when it has one. */
    private fun reply(to: Message, what: Int, requestId: Long, fill: (Bundle) -> Unit) {
        val replyTo = to.replyTo ?: return
        val out = Message.obtain(null, what)
        out.data = Bundle().apply { putLong("requestId", requestId); fill(this) }
        // A failed send is swallowed. That reply is lost, but handling goes on.
        try { replyTo.send(out) } catch (_: Exception) { }
    }
}
