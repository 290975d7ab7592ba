package dev.sytavex.player.agent.enroll

import android.app.Activity
import android.app.admin.DevicePolicyManager
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.WindowManager
import dev.sytavex.player.agent.R
import dev.sytavex.player.agent.boot.AgentRuntime
import dev.sytavex.player.agent.boot.AgentService
import dev.sytavex.player.agent.boot.AgentStatus
import dev.sytavex.player.agent.boot.ConnectionPhase
import dev.sytavex.player.agent.boot.EnrollmentPhase
import dev.sytavex.player.agent.boot.StatusDump
import dev.sytavex.player.agent.boot.disconnectedAt
import dev.sytavex.player.agent.boot.standingError
import dev.sytavex.player.agent.setup.InstallScreen
import dev.sytavex.player.agent.setup.PlayerInstallActivity
import dev.sytavex.player.shared.ui.NextApp
import dev.sytavex.player.shared.ui.Panel
import dev.sytavex.player.shared.ui.PanelView

/**
 * The enrollment screen of the agent. It waits for provisioning, shows the
 * pairing code the operator enters, and confirms the pairing once it completes.
 *
 * It renders the status snapshots the agent engine publishes and otherwise only
 * starts the service.
 */
class EnrollmentActivity : Activity() {

    private lateinit var view: PanelView
    private var last: AgentStatus? = null

    /**
     * Engine callbacks may arrive off the main thread. Keeping one lambda instance lets
     * removeListener in onStop match the one added in onStart.
     */
    private val listener: (AgentStatus) -> Unit = { status ->
        runOnUiThread { render(status) }
    }
    private val redraw = Handler(Looper.getMainLooper())
    /**
     * This runnable redraws the last status every REDRAW_MILLIS until onStop removes it. Each
     * render re-checks the device owner and which apps are present, so the next step updates
     * without a new status.
     */
    private val again = object : Runnable {
        override fun run() {
            last?.let { render(it) }
            redraw.postDelayed(this, REDRAW_MILLIS)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When another screen must come first, this activity hands off and finishes before the
        // view is set. The later isInitialized checks depend on that.
        FirstScreen.intent(this)?.let { startActivity(it); finish(); return }

        // Keep the screen on while this activity is shown. A window flag, not a
        // wake lock, so it cannot outlive this activity.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        view = PanelView(this)
        setContentView(view)

        // Start the service so the engine this screen renders is running.
        try {
            // A failed start is logged, and the screen still shows whatever status the engine
            // publishes.
            AgentService.start(this)
        } catch (e: RuntimeException) {
            Log.w(
                AgentRuntime.TAG,
                "the Agent service could not be started from the enrollment screen " +
                    "(${e.javaClass.simpleName})",
            )
        }
    }

    override fun onStart() {
        super.onStart()
        // The view is missing when onCreate handed off to another screen.
        if (::view.isInitialized) {
            AgentRuntime.get(this).engine.addListener(listener)
            // The redraw is posted once per onStart and removed in onStop, so only one runnable is
            // pending at a time.
            redraw.postDelayed(again, REDRAW_MILLIS)
        }
    }

    override fun onStop() {
        redraw.removeCallbacks(again)
        if (::view.isInitialized) AgentRuntime.get(this).engine.removeListener(listener)
        super.onStop()
    }

    private fun render(status: AgentStatus) {
        // This stores the status for the periodic redraw.
        last = status
        val next = nextStep()
        val problem = status.standingError()?.let { error ->
            val resolved = ClientProblems.of(error)
            Panel.Problem(
                checks = listOf(getString(resolved.message)) +
                    resolved.checks.map(::getString) +
                    listOfNotNull(resolved.afterwards?.let(::getString)),
                code = getString(R.string.problem_code, resolved.code),
            )
        }

        // The apps screen is not offered while unprovisioned, or when this app is the device
        // owner.
        val installHandoff = if (status.enrollment == EnrollmentPhase.UNPROVISIONED) null else appsScreen()
        // The hint needs the handoff, so it never points to an apps screen that is not offered.
        val runnersHint = installHandoff != null &&
            InstallScreen.asksForAPerson(AgentRuntime.get(this).work.players.installFacts())
        val panel = when (status.enrollment) {
            EnrollmentPhase.UNPROVISIONED -> {
                // A revoked device says so instead of waiting to be provisioned.
                if (status.revokedAt == null) {
                    Panel(
                        title = getString(R.string.enroll_waiting_title),
                        mark = Panel.Mark.WAITING,
                        lines = listOf(getString(R.string.enroll_waiting_line)),
                    )
                } else {
                    Panel(
                        title = getString(R.string.enroll_revoked_title),
                        mark = Panel.Mark.ATTENTION,
                        lines = listOf(getString(R.string.enroll_revoked_line)),
                    )
                }
            }
            EnrollmentPhase.ENROLLING -> Panel(
                title = getString(R.string.enroll_contacting_title),
                mark = Panel.Mark.WAITING,
                lines = listOf(getString(R.string.enroll_contacting_line)),
            )
            EnrollmentPhase.PAIRING -> {
                val code = status.pairingCode
                // In the pairing phase without a code yet, this shows the same contacting panel as
                // the enrolling phase.
                if (code == null) {
                    Panel(
                        title = getString(R.string.enroll_contacting_title),
                        mark = Panel.Mark.WAITING,
                        lines = listOf(getString(R.string.enroll_contacting_line)),
                    )
                } else {
                    Panel(
                        title = getString(R.string.enroll_code_title),
                        code = Panel.Code(
                            shown = StatusDump.groupedPairingCode(code),
                            spoken = code.toCharArray().joinToString(" "),
                        ),
                        lines = listOf(
                            getString(R.string.enroll_code_give),
                            getString(R.string.enroll_code_then),
                        ) + listOfNotNull(next?.waiting),
                        action = next?.action,
                    )
                }
            }
            EnrollmentPhase.ENROLLED -> if (status.connection == ConnectionPhase.CONNECTED) {
                Panel(
                    title = getString(R.string.enroll_done_title),
                    mark = Panel.Mark.DONE,
                    lines = listOf(
                        // Point to the apps screen when the install still asks for a person.
                        if (runnersHint) {
                            getString(R.string.enroll_done_apps_wait, getString(R.string.apps_screen))
                        } else {
                            getString(R.string.enroll_done_line)
                        },
                    ) + listOfNotNull(next?.done),
                    action = next?.action,
                )
            } else {
                Panel(
                    title = getString(R.string.enroll_reconnecting_title),
                    mark = Panel.Mark.WAITING,
                    lines = listOf(getString(R.string.enroll_reconnecting_line)),
                    action = next?.action,
                )
            }
        }

        // The tablet names itself, so the operator can see which tablet is being
        // paired.
        val unknown = getString(R.string.enroll_device_unknown)
        val device = getString(
            R.string.enroll_device,
            status.model.ifEmpty { unknown },
            status.serial.ifEmpty { unknown },
        )
        // When the device was disconnected, if it was.
        val gone = status.disconnectedAt()?.let { getString(R.string.enroll_revoked_at, it) }
        // A standing problem always overrides the panel's own mark with ATTENTION.
        view.show(
            panel.copy(
                mark = if (problem != null) Panel.Mark.ATTENTION else panel.mark,
                problem = problem,
                secondAction = installHandoff,
                detail = listOfNotNull(device, gone) + technical(status),
            ),
        )
    }

    /**
     * The action that opens the apps screen, or null when this app is the
     * device owner.
     */
    private fun appsScreen(): Panel.Action? {
        // A missing DevicePolicyManager counts as not the device owner.
        val owner = getSystemService(DevicePolicyManager::class.java)
            ?.isDeviceOwnerApp(packageName) == true
        // The device owner does not offer the apps screen.
        if (owner) return null

        return Panel.Action(getString(R.string.apps_screen)) {
            startActivity(Intent(this, PlayerInstallActivity::class.java))
        }
    }

    /**
     * What comes next: installing the fence, then the player, then opening the
     * player. Null when this app is the device owner.
     */
    private fun nextStep(): Next? {
        val owner = getSystemService(DevicePolicyManager::class.java)
            ?.isDeviceOwnerApp(packageName) == true
        if (owner) return null

        val player = getString(dev.sytavex.player.shared.R.string.usher_app_shell)
        // The fence is installed before the player.
        if (!NextApp.present(this, "dev.sytavex.player.fence")) {
            return nextStepInstall(getString(dev.sytavex.player.shared.R.string.usher_app_fence), 2)
        }
        if (!NextApp.present(this, "dev.sytavex.player.shell")) {
            return nextStepInstall(player, 3)
        }
        return Next(
            waiting = getString(R.string.next_open_while_waiting, player),
            done = getString(R.string.next_open, player),
            action = Panel.Action(getString(R.string.action_open_app, player)) {
                NextApp.open(this, "dev.sytavex.player.shell")
            },
        )
    }

    private fun nextStepInstall(name: String, step: Int): Next {
        val line = getString(R.string.next_install, name, step)
        // An install step shows the same line while pairing and once enrolled, and it has no
        // action.
        return Next(line, line, null)
    }

    private class Next(
        /** Shown while the device is still being paired. */
        val waiting: String,
        /** Shown once the device is enrolled. */
        val done: String,
        val action: Panel.Action?,
    )

    /** Extra technical lines under the device line; currently none. */
    private fun technical(status: AgentStatus): List<String> = emptyList()

    private companion object {
        /** How often this screen redraws the last status it received. */
        const val REDRAW_MILLIS = 3_000L
    }
}
