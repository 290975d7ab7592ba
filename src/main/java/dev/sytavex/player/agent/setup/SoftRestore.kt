package dev.sytavex.player.agent.setup

import dev.sytavex.player.agent.AgentClock
import dev.sytavex.player.agent.AgentLog
import dev.sytavex.player.agent.Rfc3339
import dev.sytavex.player.agent.ipc.ShellPort
import dev.sytavex.player.agent.ipc.ShellReply
import dev.sytavex.player.agent.state.AgentFiles
import dev.sytavex.player.agent.state.RecordFile
import java.io.File

/**
 * Soft restore: clears the Shell's data, then the Agent's own state, downloads,
 * manifests and work files. By default the faults, a pending reboot and the
 * running-command record survive, as do fault files in the work directory.
 *
 * The Shell is asked to clear itself first; only when that does not happen is
 * [wipeShell] used. When the Shell cannot be cleared at all, the Agent's files
 * are left as they were. Everything happens inside [exclusive].
 */
internal class SoftRestore(
    private val files: AgentFiles,
    private val shell: ShellPort,
    private val wipeShell: (() -> Boolean)?,
    private val exclusive: (() -> Unit) -> Unit,
    private val heldDesired: () -> ByteArray?,
    private val afterClearing: (ByteArray?) -> Unit,
    private val clock: AgentClock,
    private val log: AgentLog = AgentLog.None,
    private val sleep: (Long) -> Unit = { Thread.sleep(it) },
) {
    // The record lives under files.keep, which clearAgent never touches, so it outlasts the clear
    // it describes.
    private val recordFile = RecordFile(
        File(files.keep, RECORD_FILE),
        RestoreRecord.serializer(),
        log,
    )

    /** A restore recorded before the process died, if any — to be finished. */
    fun pending(): String? = recordFile.load()?.commandId

    /** Accepts a restore: records the Command, then clears. */
    fun run(commandId: String): RestoreOutcome {
        // The record is saved before anything is removed. If it cannot be saved, nothing is
        // cleared.
        if (!recordFile.save(RestoreRecord(commandId, Rfc3339.format(clock.wallMillis())))) {
            return RestoreOutcome.Failed("storage-failed", "The restore could not be recorded")
        }
        return finish()
    }

    /** Carries out the recorded restore, whether it came from [run] or a restart. */
    fun finish(): RestoreOutcome {
        // With no record, for example when another finish already dropped it, nothing is cleared.
        val record = recordFile.load() ?: return RestoreOutcome.Failed(
            "internal-error",
            "No restore is pending",
        )
        log.info("soft restore for Command ${record.commandId}: clearing")
        // Stays the result if exclusive never runs the block.
        var outcome: RestoreOutcome = RestoreOutcome.Failed("internal-error", "The restore did not run")
        exclusive {
            // Taken before clearing and handed back once the Agent's files are gone.
            val held = heldDesired()
            val shellCleared = clearShell()
            if (shellCleared == null) {
                // Nothing of the Agent's own is removed when the Shell was not cleared.
                outcome = RestoreOutcome.Failed(
                    "shell-unavailable",
                    "The Shell could not be cleared; the Agent's state was left as it was",
                )
                return@exclusive
            }
            clearAgent()
            afterClearing(held)
            outcome = RestoreOutcome.Done("Cleared; the Shell's data $shellCleared")
        }
        // The record is dropped whatever the outcome.
        recordFile.clear()
        // Because the record was cleared just above, pending() returns null from here on, so a
        // failed restore is not tried again at the next start.
        log.info(
            "soft restore for Command ${record.commandId}: " +
                if (outcome is RestoreOutcome.Done) "done" else "failed",
        )
        return outcome
    }

    /**
     * The teardown after losing the enrolment: clears the Shell, then all of the
     * Agent's files, faults and records included. Nothing of the Agent's is
     * removed when the Shell could not be cleared. Returns whether the clear
     * happened.
     */
    fun clearForRevocation(): Boolean {
        var cleared = false
        exclusive {
            // A null here leaves cleared false and every file of the Agent in place.
            val shellCleared = clearShell() ?: return@exclusive
            clearAgent(includeFaults = true)
            // No desired state is handed back after a revocation.
            afterClearing(null)
            log.info("revoked: cleared; the Shell's data $shellCleared")
            cleared = true
        }
        return cleared
    }

    /**
     * Asks the Shell to clear itself, up to [SHELL_ATTEMPTS] times, waiting
     * between tries and giving up early when the Shell refuses. After the Shell
     * accepts, waits up to [SHELL_GONE_MILLIS] for it to disconnect. Otherwise
     * falls back to [wipeShell]. Returns how the data was cleared, or null when
     * it was not.
     */
    private fun clearShell(): String? {
        for (attempt in 1..SHELL_ATTEMPTS) {
            var refused = false
            when (val reply = shell.softRestore()) {
                is ShellReply.Ok -> {
                    var alive = 0L
                    // This polls at most 5,000 / 100 = 50 times. A Shell still connected after
                    // that is still reported as cleared.
                    while (shell.connected && alive < SHELL_GONE_MILLIS) {
                        sleep(SHELL_POLL_MILLIS)
                        alive += SHELL_POLL_MILLIS
                    }
                    return "was cleared by the Shell"
                }
                is ShellReply.Refused -> {
                    log.warn("soft restore: the Shell does not take the call (${reply.reason})")
                    refused = true
                }
                is ShellReply.Error ->
                    log.warn("soft restore: the Shell failed to clear itself: ${reply.message}")
                is ShellReply.Unavailable ->
                    log.warn("soft restore: the Shell did not answer (${reply.reason})")
            }
            // A refusal stops the retries. Errors and no answer are retried. With 5 attempts, that
            // is at most 4 waits of 2,000 ms.
            if (refused) break
            if (attempt < SHELL_ATTEMPTS) sleep(SHELL_RETRY_MILLIS)
        }
        // Without wipeShell there is no fallback, and the result is null.
        return wipeShell?.let { if (it()) "was cleared by the system" else null }
    }

    private fun clearAgent(includeFaults: Boolean = false) {
        // Everything under state/ goes except what is kept by default.
        files.state.listFiles()?.forEach { entry ->
            if (includeFaults || entry.name !in KEPT_IN_STATE) entry.deleteRecursively()
        }
        // These two directories are removed themselves. State and work keep their directories and
        // lose only entries.
        files.downloads.deleteRecursively()
        files.manifests.deleteRecursively()
        files.work.listFiles()?.forEach {
            // Unless includeFaults is set, work files named fault-* are kept.
            if (!includeFaults && it.name.startsWith("fault-")) return@forEach
            it.deleteRecursively()
        }
    }

    companion object {
        const val RECORD_FILE = "soft-restore.json"

        // What clearAgent keeps by default: the faults, a pending reboot and
        // the running-command record.
        val KEPT_IN_STATE = setOf(
            "faults.json",
            "pending-reboot.json",
            "running-command.json",
        )

        private const val SHELL_ATTEMPTS = 5
        private const val SHELL_RETRY_MILLIS = 2_000L
        private const val SHELL_POLL_MILLIS = 100L

        // How long a Shell that took the clear is given to disconnect.
        private const val SHELL_GONE_MILLIS = 5_000L
    }
}
