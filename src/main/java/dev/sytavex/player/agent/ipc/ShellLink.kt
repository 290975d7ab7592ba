package dev.sytavex.player.agent.ipc

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger

/**
 * Agent → shell IPC client.
 *
 * Binds the shell's `ShellIpcService` and sends messages to its messenger,
 * matching each reply to its request through a `requestId` in the bundle.
 *
 * A missing shell, a failed send or a reply that does not arrive in time
 * all surface as a null reply to the caller; [onGone] is told when the
 * connection is lost.
 */
class ShellLink(
    private val context: Context,
    private val onGone: (reason: String) -> Unit,
) {
    private val main = Handler(Looper.getMainLooper())
    private var shell: Messenger? = null
    private var bound = false

    private var nextRequestId = 1L
    private val waiting = HashMap<Long, (Message?) -> Unit>()
    private val replies = Messenger(
        Handler(Looper.getMainLooper()) { msg ->
            val id = msg.data?.getLong("requestId", 0L) ?: 0L
            // Copy the message because the looper recycles msg after this returns, while the
            // callback may keep it. Ids start at 1, so a reply without requestId (0) matches no
            // waiter and is dropped.
            waiting.remove(id)?.invoke(Message.obtain(msg))
            true
        },
    )

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            shell = service?.let { Messenger(it) }
        }
        override fun onServiceDisconnected(name: ComponentName?) {
            shell = null
            onGone("process-died")
        }
        override fun onBindingDied(name: ComponentName?) {
            shell = null
            // Releasing the dead binding clears bound, so a later bind() binds afresh instead of
            // returning early.
            unbind()
            onGone("binding-died")
        }
    }

    /** Binds the shell service (no-op if already bound). */
    fun bind() {
        if (bound) return
        val intent = Intent("dev.sytavex.player.action.BIND_SHELL")
            .setClassName("dev.sytavex.player.shell", "dev.sytavex.player.shell.ShellIpcService")
        // A failed or refused bind leaves bound false, so the next call retries.
        bound = try {
            context.bindService(intent, connection, Context.BIND_AUTO_CREATE)
        } catch (_: SecurityException) {
            false
        }
    }

    fun unbind() {
        if (bound) {
            // Cleared first so the flag is false even if unbindService throws.
            bound = false
            try {
                context.unbindService(connection)
            } catch (_: Exception) {
            }
        }
    }

    val connected: Boolean get() = shell != null

    /** Polls the shell's state JSON (message 101). null = no usable reply. */
    fun getState(callback: (json: String?) -> Unit) {
        // A reply with another what counts as no reply.
        call(101) { reply ->
            callback(reply?.takeIf { it.what == 101 }?.data?.getString("json"))
        }
    }

    /** Asks the shell to reload its presentation (message 102). */
    fun reloadPresentation(callback: (applied: Boolean) -> Unit) {
        call(102) { reply ->
            callback(reply?.data?.getBoolean("ok") ?: false)
        }
    }

    /** Sends a request to the shell with a reply handler; without a shell
     *  connection it binds on demand and replies null. A reply timeout turns
     *  an absent reply into a null reply rather than a stuck waiter. */
    fun call(what: Int, json: String? = null, onReply: (Message?) -> Unit) {
        main.post {
            val target = shell
            if (target == null) {
                // Binding completes later, so this call still answers null. A later call can use
                // the new connection.
                bind()
                onReply(null)
                return@post
            }
            val id = nextRequestId
            nextRequestId += 1
            val msg = Message.obtain(null, what)
            msg.data = Bundle().apply {
                putLong("requestId", id)
                if (json != null) putString("json", json)
            }
            msg.replyTo = replies
            waiting[id] = onReply
            // Reply and timeout both run on the main looper and both remove the waiter first, so
            // onReply runs once. Whichever comes second finds nothing.
            main.postDelayed({ waiting.remove(id)?.invoke(null) }, REPLY_TIMEOUT_MS)
            try {
                target.send(msg)
            } catch (_: Exception) {
                // Drop the waiter so the pending timeout does not call onReply again.
                waiting.remove(id)
                shell = null
                onReply(null)
            }
        }
    }

    private companion object {
        const val REPLY_TIMEOUT_MS = 2500L
    }
}
