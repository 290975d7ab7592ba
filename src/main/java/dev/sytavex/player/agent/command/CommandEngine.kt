package dev.sytavex.player.agent.command

import dev.sytavex.player.agent.AgentClock
import dev.sytavex.player.agent.AgentLog
import dev.sytavex.player.agent.Rfc3339
import dev.sytavex.player.agent.capture.CaptureBundle
import dev.sytavex.player.agent.capture.UploadOutcome
import dev.sytavex.player.agent.capture.Uploader
import dev.sytavex.player.agent.device.UploadKind
import dev.sytavex.player.agent.heartbeat.Messages
import dev.sytavex.player.agent.ipc.ShellPort
import dev.sytavex.player.agent.ipc.ShellReply
import dev.sytavex.player.agent.liveview.LiveViewEngine
import dev.sytavex.player.agent.reconcile.FaultSink
import dev.sytavex.player.agent.reconcile.Refusal
import dev.sytavex.player.agent.setup.RestoreOutcome
import dev.sytavex.player.agent.setup.SoftRestore
import dev.sytavex.player.agent.state.AgentFiles
import dev.sytavex.player.agent.state.RecordFile
import dev.sytavex.player.agent.transport.BrokerOutbox
import dev.sytavex.player.agent.transport.Outgoing
import dev.sytavex.player.agent.transport.ScreenTopic
import dev.sytavex.player.agent.trust.DocumentVerifier
import dev.sytavex.player.agent.trust.Verified
import dev.sytavex.schemas.CommandResult
import dev.sytavex.signing.CommandPurpose
import dev.sytavex.signing.KeyPurpose
import java.io.File
import java.io.IOException
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Runs signed Commands addressed to this Screen.
 *
 * Each Command is verified, checked against the Screen and its Capabilities, and recorded
 * so that a replay is refused. Terminal results are kept on disk until they are delivered,
 * so they survive restarts.
 */
internal class CommandEngine(
    private val screenId: () -> String?,
    private val verifier: DocumentVerifier,
    private val shell: ShellPort,
    private val power: DevicePower,
    private val uploader: Uploader,
    private val outbox: BrokerOutbox,
    private val faults: FaultSink,
    private val agentLog: (sinceMillis: Long, untilMillis: Long) -> ByteArray,
    private val files: AgentFiles,
    private val clock: AgentClock,
    private val log: AgentLog = AgentLog.None,
    /** The Soft Restore operation, when this Screen has one. */
    private val restore: SoftRestore? = null,
    /** True while results are kept back (a development switch). */
    private val holdResults: () -> Boolean = { false },
    /** The Live View engine, if any. */
    private val liveView: LiveViewEngine? = null
) {

    // A result from a Live View session that arrives while the screen id is unknown is dropped.
    init {
        // Results of Live View sessions are published through this engine.
        liveView?.results = { commandId, status, reason, message ->
            val screen = screenId()
            if (screen != null) {
                result(screen, commandId, status, reason, message, null, null)
            }
        }
    }

    private val inbox = ArrayDeque<ByteArray>()
    private val unpublished = PendingResults(File(files.keep, "command-results.json"), log)
    private val seen = SeenCommands(File(files.keep, "commands-seen.json"), log)
    private val rebootFile = RecordFile(File(files.state, "pending-reboot.json"), PendingReboot.serializer(), log)
    private val runningFile = RecordFile(File(files.state, "running-command.json"), RunningCommand.serializer(), log)

    // The status is replaced as a whole through copy, so readers on other threads always see a
    // consistent snapshot.
    @Volatile
    var status: CommandStatus = CommandStatus()
        private set

    private var reboot: PendingReboot? = null
    private var recovered = false
    private var rebootAskedAt: Long? = null
    // These two flags are written by delivery callbacks and read on the agent thread.
    @Volatile private var acceptedDelivered = false
    @Volatile private var finalDelivered = false
    private var acceptedOffered = false
    private var doneOffered = false

    /**
     * Only stores the bytes; they are verified on the agent thread in [step].
     */
    fun onCommand(envelope: ByteArray) {
        synchronized(inbox) {
            // When the queue is full, the incoming envelope is dropped, not the oldest one.
            if (inbox.size >= MAX_WAITING) {
                log.warn("too many Commands are waiting; dropped one unread")
                return
            }
            inbox.addLast(envelope)
        }
        wake()
    }

    /** Wakes the agent thread; assigned once the worker exists. */
    @Volatile
    var wake: () -> Unit = {}

    fun step(): Long {
        // Without a screen id the inbox is not drained, and queued Commands wait for a later step.
        val screen = screenId() ?: return Long.MAX_VALUE

        // recover runs once, on the first step that has a screen id.
        if (!recovered) {
            recovered = true
            recover(screen)
        }

        while (true) {
            // The lock covers only the removal, so onCommand is never blocked while a Command is
            // handled.
            val next = synchronized(inbox) { inbox.removeFirstOrNull() } ?: break
            try {
                handle(screen, next)
            } catch (e: RuntimeException) {
                log.warn("a Command could not be handled", e)
            }
        }

        // Returns the milliseconds until the next step is due, or Long.MAX_VALUE (IDLE).
        return advanceReboot(screen)
    }

    private fun recover(screen: String) {
        for (pending in unpublished.all()) {
            log.info("Command ${pending.commandId}: its result (${pending.status}) was not acknowledged " +
                "before the restart; publishing it again")
            offerStored(pending)
        }

        // A Soft Restore cut short by a restart is finished now.
        val restore = this.restore
        val interrupted = restore?.pending()
        if (restore != null && interrupted != null) {
            log.warn("Command $interrupted (restore.soft) was cut short by a restart; carrying on")
            finishRestore(screen, interrupted, restore.finish())
        }

        // A Command that was running when the Agent died is reported as interrupted, unless
        // its result is already on disk or it is the Soft Restore finished above.
        val running = runningFile.load()
        if (running != null) {
            // A Command that already has a stored result, or that is the Soft Restore finished
            // above, is not reported twice.
            if (running.commandId != interrupted && !unpublished.has(running.commandId)) {
                log.warn("Command ${running.commandId} (${running.name}) was interrupted by a restart")
                result(
                    screen, running.commandId, CommandResult.Status.FAILED, "interrupted",
                    "The Agent restarted while the Command was running", null, null
                )
            }
            // The running record is cleared whether or not an interrupted result was published.
            runningFile.clear()
        }

        // acceptedOffered lives only in memory, so a reboot loaded here offers accepted again on
        // this run.
        reboot = rebootFile.load()?.also {
            log.info("Command ${it.commandId} (reboot) is pending from before the restart, phase ${it.phase}")
            show(it)
        }
    }

    private fun handle(screen: String, envelope: ByteArray) {
        // Oversized envelopes are refused before any verification work is done.
        if (envelope.size > MAX_ENVELOPE_BYTES) {
            refuseUnread(screen, null, "malformed", null, "the message is larger than a Command can be")
            return
        }

        val verified = verifier.verify(envelope, null)
        if (verified is Verified.Refused) {
            // Nothing from a refused envelope is trusted; its payload is read only to quote
            // the Command id in the refusal, never to act on.
            val candidateId = CommandRules.unverifiedPayload(envelope)?.let { CommandRules.peekId(it) }
            refuseUnread(screen, candidateId, verified.reason, verified.keyId, verified.detail)
            return
        }
        verified as Verified.Ok

        val (command, problems) = CommandRules.parse(verified.payload)
        if (command == null) {
            log.warn("refused a Command: schema-invalid (${problems.take(3).joinToString("; ")})")
            refuse(screen, CommandRules.peekId(verified.payload), "schema-invalid",
                problems.take(3).joinToString("; "))
            return
        }

        if (command.screenId != screen) {
            fault("wrong-screen", verified.keyId)
            refuse(screen, command.id, "wrong-screen", "The Command is addressed to another Screen")
            return
        }

        val purpose = CommandPurpose.of(command.name)
        if (purpose == null) {
            refuse(screen, command.id, "unknown-command", "This Player does not know ${command.name}")
            return
        }
        if (verified.purpose != purpose) {
            fault("wrong-key", verified.keyId)
            refuse(screen, command.id, "wrong-key", "${command.name} must be signed by a ${purpose.wire} key")
            return
        }

        val now = clock.wallMillis()
        // A Command whose expiry equals the current time is already expired.
        if (command.expiresAtMillis <= now) {
            refuse(
                screen, command.id, "expired",
                "The Command expired at " + Rfc3339.format(command.expiresAtMillis)
            )
            return
        }

        // Recorded only after verification, so an unverifiable message cannot claim an id;
        // ids are remembered together with the Command's expiry.
        if (seen.contains(command.id)) {
            refuse(screen, command.id, "replayed", "The Command was already received")
            return
        }
        // A failure to record the id is a FAILED result, not a refusal, so the refused counter
        // does not move.
        if (!seen.add(command.id, command.expiresAtMillis, now)) {
            result(screen, command.id, CommandResult.Status.FAILED, "storage-failed",
                "The Command could not be recorded", null, null)
            return
        }

        // Only restore.soft may carry a privileged signature, and only where this Player
        // has a Soft Restore.
        if (purpose == KeyPurpose.PRIVILEGED &&
            (command.name != "restore.soft" || restore == null)
        ) {
            refuse(screen, command.id, "not-supported", "${command.name} is not supported by this Player")
            return
        }

        // A Command that needs a capability the Screen does not have is refused, not
        // failed: the Screen simply cannot do it.
        val needed = when (command.name) {
            "reboot" -> "reboot".takeIf { !power.canReboot }
            "screenshot", "capture.upload", "logs.collect", "presentation.reload", "restore.soft" -> null
            "liveview.start", "liveview.continue" ->
                "live-view".takeIf { liveView?.allowed != true }
            "liveview.stop" -> "live-view".takeIf { liveView == null }
            else -> command.name.substringBefore('.')
        }
        if (needed != null) {
            refuse(screen, command.id, "capability-missing", "This Screen does not have the Capability $needed")
            return
        }

        val (work, argProblems) = CommandRules.work(command.name, command.args, now)
        if (work == null) {
            refuse(screen, command.id, "invalid-args", argProblems.take(3).joinToString("; "))
            return
        }

        run(screen, command, work)
    }

    private fun refuseUnread(
        screen: String,
        commandId: String?,
        reason: String,
        keyId: String?,
        detail: String?
    ) {
        // The verifier's detail is only logged. The published result carries the reason without a
        // message.
        log.warn("refused a Command: $reason${detail?.let { " ($it)" }.orEmpty()}")
        fault(reason, keyId)
        refuse(screen, commandId, reason, null)
    }

    private fun refuse(screen: String, commandId: String?, reason: String, message: String?) {
        // The refused counter rises even when no id is known and no result is published.
        status = status.copy(
            refused = status.refused + 1,
            lastRefusal = Refusal("command", reason, Rfc3339.format(clock.wallMillis()))
        )
        if (commandId != null) {
            log.info("Command $commandId rejected: $reason")
            result(screen, commandId, CommandResult.Status.REJECTED, reason, message, null, null)
        }
    }

    private fun fault(reason: String, keyId: String?) {
        faults.raise(
            "verification-failure",
            buildJsonObject {
                put("document", "command")
                put("reason", reason)
                keyId?.let { put("keyId", it) }
            },
            null
        )
    }

    private fun run(screen: String, command: ParsedCommand, work: CommandWork) {
        // Live View Commands are handed to the Live View engine and return at once; every
        // other Command finishes here.
        if (work is CommandWork.LiveViewStart) return liveViewStart(screen, command, work)
        if (work is CommandWork.LiveViewContinue) return liveViewContinue(screen, command, work)
        if (work is CommandWork.LiveViewStop) return liveViewStop(screen, command, work)

        status = status.copy(accepted = status.accepted + 1)
        log.info("Command ${command.id} (${command.name}) accepted")

        // The device restarts partway down this path, so "accepted" must be delivered
        // before anything destructive runs.
        if (work is CommandWork.Reboot) {
            // A reboot publishes accepted from advanceReboot, with a delivery callback, instead of
            // here.
            return startReboot(screen, command, work)
        }

        // Accepted is published before the running record is saved. A restart during the work then
        // reports the Command as interrupted.
        result(screen, command.id, CommandResult.Status.ACCEPTED, null, null, null, null)
        runningFile.save(RunningCommand(command.id, command.name))
        status = status.copy(pending = "${command.id} ${command.name} running")

        val outcome = try {
            when (work) {
                CommandWork.Screenshot -> screenshot(command)
                is CommandWork.CaptureUpload -> captureUpload(screen, command, work)
                is CommandWork.LogsCollect -> logsCollect(screen, command, work)
                CommandWork.PresentationReload ->
                    answer(shell.reloadPresentation()) { Done(null) }
                CommandWork.SoftRestore -> when (val outcome = restore?.run(command.id)) {
                    is RestoreOutcome.Done -> Done(null, outcome.message)
                    is RestoreOutcome.Failed -> Failed(outcome.reason, outcome.message)
                    // Unreachable: the capability gate above already refused without a restore.
                    null -> Failed("not-supported", "This Player has no Soft Restore")
                }
                // A Reboot returned earlier; Live View returned into its engine above.
                is CommandWork.Reboot, is CommandWork.LiveViewStart, is CommandWork.LiveViewContinue,
                is CommandWork.LiveViewStop -> Failed("internal-error", "unreachable")
            }
        } catch (e: IOException) {
            // The IOException message is cut to 200 characters. Without a message, the exception's
            // class name is used.
            Failed("storage-failed", e.message?.take(200) ?: e.javaClass.simpleName)
        } catch (e: RuntimeException) {
            log.warn("Command ${command.id} (${command.name}) failed unexpectedly", e)
            Failed("internal-error", e.javaClass.simpleName)
        }

        when (outcome) {
            is Done -> {
                log.info("Command ${command.id} (${command.name}) done${outcome.artifactRef?.let { ", artifact $it" } ?: ""}")
                result(screen, command.id, CommandResult.Status.DONE, null, outcome.message,
                    outcome.artifactRef, null)
            }
            is Failed -> {
                log.warn("Command ${command.id} (${command.name}) failed: ${outcome.reason} (${outcome.message})")
                result(screen, command.id, CommandResult.Status.FAILED, outcome.reason,
                    outcome.message, null, null)
            }
        }
        // The running record is cleared only after the terminal result has been stored or offered.
        runningFile.clear()
        // If a reboot is still pending, the summary goes back to describing it.
        status = status.copy(pending = reboot?.let { describe(it) })
    }

    private fun finishRestore(screen: String, commandId: String, outcome: RestoreOutcome) {
        when (outcome) {
            is RestoreOutcome.Done ->
                result(screen, commandId, CommandResult.Status.DONE, null, outcome.message, null, null)
            is RestoreOutcome.Failed ->
                result(screen, commandId, CommandResult.Status.FAILED, outcome.reason, outcome.message, null, null)
        }
    }

    /** Starts a Live View session, or refuses it on the spot when one is already open or the Screen
     *  is not allowed it. The session runs in the Live View engine; its terminal result is
     *  published later, so this returns without effects of its own. */
    private fun liveViewStart(screen: String, command: ParsedCommand, work: CommandWork.LiveViewStart) {
      // These handlers are reached only with an engine, because handle refuses Live View Commands
      // earlier when there is none.
      val view = liveView ?: return
      // A false return from start means either that a session is already open or that the Screen
      // is not allowed Live View.
      val busy = !view.start(command.id, work.sessionId, work.maxSeconds, work.intervalMillis)
      when {
        busy && !view.allowed ->
          refuse(screen, command.id, "capability-missing", "This Screen does not have the Capability live-view")
        busy ->
          refuse(screen, command.id, "busy", "A Live View session is already open on this Screen")
        else -> {
          status = status.copy(accepted = status.accepted + 1)
          log.info("Command ${command.id} (${command.name}) accepted")
        }
      }
    }

    /** Extends an open session. The result is published here on the agent thread. */
    private fun liveViewContinue(screen: String, command: ParsedCommand, work: CommandWork.LiveViewContinue) {
      val view = liveView ?: return
      if (!view.continueSession(work.sessionId, work.maxSeconds)) {
        if (!view.allowed) {
          refuse(screen, command.id, "capability-missing", "This Screen does not have the Capability live-view")
        } else {
          refuse(screen, command.id, "no-session", "No such Live View session is open on this Screen")
        }
        return
      }
      status = status.copy(accepted = status.accepted + 1)
      // Continue publishes DONE directly, without a separate accepted result.
      log.info("Command ${command.id} (${command.name}) done")
      result(screen, command.id, CommandResult.Status.DONE, null, null, null, null)
    }

    /** Ends a session. Idempotent, so stopping a session that already ended still reports done. */
    private fun liveViewStop(screen: String, command: ParsedCommand, work: CommandWork.LiveViewStop) {
      val view = liveView ?: return
      status = status.copy(accepted = status.accepted + 1)
      val open = view.stop(work.sessionId)
      log.info("Command ${command.id} (${command.name}) done${if (open) "" else ": no such session"}")
      // Stopping a session that is not open is still DONE, with the reason "no-session".
      result(screen, command.id, CommandResult.Status.DONE, if (open) null else "no-session", null, null, null)
    }

    /** Turns the Shell's reply into this Command's outcome. A Shell unreachable or
     *  refusing is a failed Command, never a silent success. */
    private fun <T> answer(reply: ShellReply<T>, onOk: (T) -> Outcome): Outcome = when (reply) {
        is ShellReply.Ok -> onOk(reply.value)
        is ShellReply.Error -> Failed("shell-error", reply.message.take(300))
        is ShellReply.Refused -> Failed("shell-unsupported", "The Shell does not accept this call: ${reply.reason}".take(300))
        is ShellReply.Unavailable -> Failed("shell-unavailable", "The Shell did not answer: ${reply.reason}".take(300))
    }

    private fun screenshot(command: ParsedCommand): Outcome {
        // The staged file is deleted in the finally block whatever the outcome.
        val staged = workFile("screenshot-${command.id}")
        try {
            return answer(shell.screenshot(staged)) { image ->
                if (image.contentType !in IMAGE_TYPES) {
                    Failed("shell-error", "The Shell returned a screenshot of an unexpected type")
                } else if (staged.length() == 0L) {
                    Failed("shell-error", "The Shell returned an empty screenshot")
                } else {
                    val note = if (image.captureState == "paused")
                        "Capture is paused: the frame is blank" else null
                    upload(command, staged, image.contentType, UploadKind.SCREENSHOT, note)
                }
            }
        } finally {
            staged.delete()
        }
    }

    private fun captureUpload(screen: String, command: ParsedCommand, work: CommandWork.CaptureUpload): Outcome {
        val fromShell = workFile("capture-${command.id}-shell")
        val bundle = workFile("capture-${command.id}")
        try {
            return answer(
                shell.exportCapture(work.fromMillis, work.toMillis, false, true, fromShell)
            ) {
                try {
                    // The bundle is limited to 64 MiB. Only an IOException becomes invalid-bundle;
                    // other exceptions reach run's handler.
                    CaptureBundle.withAgentLog(
                        fromShell, bundle, agentLog(work.fromMillis, work.toMillis), screen,
                        "command", Uploader.MAX_UPLOAD_BYTES
                    )
                } catch (e: IOException) {
                    return@answer Failed("invalid-bundle",
                        "The Shell's bundle could not be read: ${e.message}".take(300))
                }
                upload(command, bundle, "application/zip", UploadKind.CAPTURE_BUFFER, null)
            }
        } finally {
            fromShell.delete()
            bundle.delete()
        }
    }

    private fun logsCollect(screen: String, command: ParsedCommand, work: CommandWork.LogsCollect): Outcome {
        val fromShell = workFile("logs-${command.id}-shell")
        val bundle = workFile("logs-${command.id}")
        try {
            // The Shell's log is included only when the reply is Ok, the file exists and it is at
            // most MAX_SHELL_LOG_BYTES. Otherwise the bundle is still uploaded with a note saying
            // the log is missing.
            val shellLogs = shell.collectLogs(work.fromMillis, work.toMillis, fromShell)
                .takeIf { it is ShellReply.Ok && fromShell.isFile && fromShell.length() <= MAX_SHELL_LOG_BYTES }
                ?.let { fromShell }
            val problem = if (shellLogs == null) "The Shell's log is not included" else null
            if (shellLogs == null) {
                log.warn("the Shell's log could not be collected for Command ${command.id}")
            }
            CaptureBundle.logsOnly(
                bundle, screen, work.fromMillis, work.toMillis, "command",
                agentLog(work.fromMillis, work.toMillis), shellLogs
            )
            return upload(command, bundle, "application/zip", UploadKind.LOGS, problem)
        } finally {
            fromShell.delete()
            bundle.delete()
        }
    }

    private fun upload(command: ParsedCommand, file: File, contentType: String, kind: UploadKind, note: String?): Outcome = when (
        val outcome = uploader.upload(
            file, contentType, kind, command.id,
            deadlineMillis = command.expiresAtMillis
        )
    ) {
        is UploadOutcome.Ok -> Done(outcome.id, note)
        is UploadOutcome.Failed -> Failed(outcome.reason, outcome.message)
    }

    private fun workFile(name: String): File {
        // isDirectory is checked again after mkdirs fails, in case the directory was created by
        // someone else in between.
        if (!files.work.isDirectory && !files.work.mkdirs() && !files.work.isDirectory) {
            throw IOException("the work directory could not be made")
        }
        // Any leftover file with the same name from an earlier run is removed first.
        return File(files.work, "$name.tmp").also { it.delete() }
    }

    // ---- reboot ----------------------------------------------------------

    private fun startReboot(screen: String, command: ParsedCommand, work: CommandWork.Reboot) {
        // Only one reboot can be pending. A second reboot is failed, not rejected, because its id
        // is already recorded as seen.
        if (reboot != null) {
            result(screen, command.id, CommandResult.Status.FAILED, "reboot-pending",
                "Another reboot is already pending", null, null)
            return
        }
        val pending = PendingReboot(command.id, command.expiresAtMillis, work.force, "waiting")
        // The pending reboot must be on disk before anything restarts.
        if (!rebootFile.save(pending)) {
            result(screen, command.id, CommandResult.Status.FAILED, "storage-failed",
                "The pending reboot could not be recorded", null, null)
            return
        }
        reboot = pending
        acceptedDelivered = false
        acceptedOffered = false
        show(pending)
    }

    private fun advanceReboot(screen: String): Long {
        val pending = reboot ?: return Long.MAX_VALUE

        // finalDelivered is set by the delivery callback, possibly on another thread. All reboot
        // state is reset only after that, so a restart before delivery reloads the reboot from
        // disk.
        if (finalDelivered) {
            rebootFile.clear()
            reboot = null
            finalDelivered = false
            doneOffered = false
            acceptedOffered = false
            acceptedDelivered = false
            rebootAskedAt = null
            status = status.copy(pending = null)
            return Long.MAX_VALUE
        }

        // Once the final result is queued, nothing more happens until it is delivered.
        if (doneOffered) {
            return Long.MAX_VALUE
        }

        val now = clock.wallMillis()

        if (pending.phase == "rebooting") {
            return afterRebootAsked(screen, pending)
        }

        // Accepted must be delivered before the device restarts. It is offered once per
        // run, so a restarted Agent offers it again.
        if (!acceptedOffered) {
            acceptedOffered = true
            result(screen, pending.commandId, CommandResult.Status.ACCEPTED, null, null, null) {
                acceptedDelivered = true
                wake()
            }
        }
        // Nothing destructive happens until accepted is delivered. Expiry is checked every
        // POLL_MILLIS.
        if (!acceptedDelivered) {
            if (now >= pending.expiresAtMillis) {
                return failReboot(screen, pending, "not-delivered",
                    "The Screen could not tell the Controller before the Command expired")
            }
            // Keep waiting for delivery until the Command expires.
            return POLL_MILLIS
        }

        // A forced reboot skips the Visitor Session check.
        if (!pending.force) {
            when (visitorSession()) {
                true -> {
                    if (now >= pending.expiresAtMillis) {
                        return failReboot(screen, pending, "visitor-session-active",
                            "A Visitor Session outlasted the Command")
                    }
                    return POLL_MILLIS
                }
                null -> {
                    // The Shell could not answer: keep asking until the Command expires.
                    if (now >= pending.expiresAtMillis) {
                        return failReboot(screen, pending, "shell-unavailable",
                            "The Shell did not say whether a Visitor Session is active")
                    }
                    return POLL_MILLIS
                }
                false -> Unit
            }
        }

        // The rebooting phase and boot count are on disk before the restart is asked for.
        val asking = pending.copy(phase = "rebooting", bootCount = power.bootCount())
        if (!rebootFile.save(asking)) {
            return failReboot(screen, pending, "storage-failed", "The reboot could not be recorded")
        }
        reboot = asking
        show(asking)

        log.info("rebooting for Command ${pending.commandId}${if (pending.force) " (forced)" else ""}")
        // The grace period is measured on the monotonic clock, so a wall-clock change does not
        // shorten or stretch it.
        rebootAskedAt = clock.monotonicMillis()
        val asked = try {
            power.reboot()
        } catch (e: RuntimeException) {
            log.warn("the system refused to reboot", e)
            false
        }
        if (!asked) {
            return failReboot(screen, asking, "reboot-failed", "The system refused to reboot")
        }
        return REBOOT_GRACE_MILLIS
    }

    private fun afterRebootAsked(screen: String, pending: PendingReboot): Long {
        val askedAt = rebootAskedAt
        // A null askedAt means this run started after the reboot was asked for; the device
        // counts as restarted unless the boot count shows the same boot.
        val bootCount = power.bootCount()
        // The device counts as not restarted only when both boot counts are known and the current
        // one is not higher. If either count is missing, sameBoot is false and a run that did not
        // itself ask for the reboot reports done.
        val sameBoot = pending.bootCount != null && bootCount != null && bootCount <= pending.bootCount

        if (askedAt == null && !sameBoot) {
            // The restart itself is the proof.
            doneOffered = true
            log.info("Command ${pending.commandId} (reboot) done: the device restarted")
            result(screen, pending.commandId, CommandResult.Status.DONE, null, null, null,
                ::finalResultDelivered)
            return Long.MAX_VALUE
        }

        // This run did not ask for the reboot, but the boot count shows the same boot, so the
        // grace period starts now. A restarted Agent can therefore wait up to a further
        // REBOOT_GRACE_MILLIS before failing.
        val started = askedAt ?: clock.monotonicMillis().also { rebootAskedAt = it }
        val elapsed = clock.monotonicMillis() - started
        if (elapsed < REBOOT_GRACE_MILLIS) {
            // This returns the time left in the grace period. For example, 15000 ms elapsed gives
            // a wait of 45000 ms.
            return REBOOT_GRACE_MILLIS - elapsed
        }
        return failReboot(screen, pending, "reboot-failed", "The device did not restart")
    }

    // The final result carries a delivery callback, so result() does not store it. It survives
    // restarts through the reboot file, which is cleared only after delivery.
    private fun failReboot(screen: String, pending: PendingReboot, reason: String, message: String): Long {
        log.warn("Command ${pending.commandId} (reboot) failed: $reason")
        doneOffered = true
        result(screen, pending.commandId, CommandResult.Status.FAILED, reason, message, null,
            ::finalResultDelivered)
        return Long.MAX_VALUE
    }

    internal fun finalResultDelivered() {
        finalDelivered = true
        wake()
    }

    /** true or false, or null when the Shell could not answer; a disconnected or refusing
     *  Shell counts as no Visitor Session. */
    private fun visitorSession(): Boolean? {
        if (!shell.connected) return false
        return when (val state = shell.state) {
            is ShellReply.Ok -> state.value.visitorSessionActive
            is ShellReply.Refused -> false
            else -> null
        }
    }

    private fun show(pending: PendingReboot) {
        status = status.copy(pending = describe(pending))
    }

    private fun describe(pending: PendingReboot): String =
        "${pending.commandId} reboot ${pending.phase}"

    // ---- results ---------------------------------------------------------

    private fun result(
        screen: String,
        commandId: String,
        status: CommandResult.Status,
        reason: String?,
        message: String?,
        artifactRef: String?,
        onDelivered: (() -> Unit)?
    ) {
        val result = CommandResult(
            commandId = commandId,
            screenId = screen,
            at = Rfc3339.format(clock.wallMillis()),
            status = status,
            reason = reason?.takeIf { it.matches(REASON) } ?: reason?.let { "error" },
            message = message?.take(1024)?.takeIf { it.isNotEmpty() },
            artifactRef = artifactRef
        )
        val label = "command-result ${status.name.lowercase()}${reason?.let { " $it" }.orEmpty()}"
        val payload = Messages.encode(result)

        // Results without their own delivery callback, other than accepted, are stored
        // before they are offered; a Command's stored result is never replaced.
        if (onDelivered == null && status != CommandResult.Status.ACCEPTED &&
            !unpublished.has(commandId)
        ) {
            val pending = PendingResult(commandId, status.name.lowercase(), String(payload), label)
            if (unpublished.add(pending)) {
                offerStored(pending)
                return
            }
        }

        outbox.offer(Outgoing(ScreenTopic.COMMAND_RESULTS, payload, label, onDelivered))
    }

    private fun offerStored(stored: PendingResult) {
        // A held result stays on disk and is offered again only by recover on a later run.
        if (holdResults()) {
            log.warn("Command ${stored.commandId}: its result (${stored.status}) is kept back " +
                "(development switch); it is on disk")
            return
        }
        outbox.offer(
            Outgoing(
                ScreenTopic.COMMAND_RESULTS,
                stored.payload.toByteArray(),
                stored.label
            ) { unpublished.remove(stored.commandId) }
        )
    }

    /** Where a Command ended. */
    private sealed class Outcome
    private class Done(val artifactRef: String?, val message: String? = null) : Outcome()
    private class Failed(val reason: String, val message: String) : Outcome()

    companion object {
        /**
         * The limit is 64 KiB.
         */
        private const val MAX_ENVELOPE_BYTES = 64 * 1024

        /** How often a pending reboot is checked. */
        private const val POLL_MILLIS = 1_000L

        /** The wait after asking for a restart before declaring it failed. */
        const val REBOOT_GRACE_MILLIS = 60_000L

        /** Returned by [step] when nothing is due. */
        const val IDLE = Long.MAX_VALUE

        /** Queued Commands beyond this are dropped unread. */
        private const val MAX_WAITING = 64

        /** The largest Shell log that goes into a bundle. */
        private const val MAX_SHELL_LOG_BYTES = 32L * 1024 * 1024

        private const val ZIP = "application/zip"
        private val IMAGE_TYPES = setOf("image/jpeg", "image/png")
        /**
         * A reason must start with a lowercase letter and be at most 63 characters long, using
         * lowercase letters, digits and hyphens.
         */
        private val REASON = Regex("^[a-z][a-z0-9-]{0,62}$")

        /** Reasons and capability names used in results. */
        const val NO_SESSION = "no-session"
        const val LIVE_VIEW = "live-view"
        const val BUSY = "busy"
    }
}
