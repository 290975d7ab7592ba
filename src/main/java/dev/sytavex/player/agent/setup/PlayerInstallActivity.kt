package dev.sytavex.player.agent.setup

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import dev.sytavex.player.agent.R
import dev.sytavex.player.agent.boot.AgentRuntime
import dev.sytavex.player.agent.boot.AgentService
import dev.sytavex.player.shared.ui.Panel
import dev.sytavex.player.shared.ui.PanelView

/**
 * The one screen of the install.
 *
 * It never writes a line of its own. It shows the one screen the installer
 * has decided ([InstallScreen]), and forwards the one press a direction
 * allows ([InstallScreen.button]).
 *
 * The screen is rebuilt from scratch every three seconds while this
 * Activity is in front.
 */
class PlayerInstallActivity : Activity() {

    private lateinit var view: PanelView
    private val main = Handler(Looper.getMainLooper())
    /**
     * Redraws, then posts itself again, so one run keeps a three-second loop going until onPause
     * removes it.
     */
    private val again = object : Runnable {
        override fun run() { show(); main.postDelayed(this, REDRAW_MILLIS) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        view = PanelView(this)
        setContentView(view)
    }

    override fun onResume() {
        super.onResume()
        try { AgentService.start(this) } catch (cause: RuntimeException) {
            // A refused start is only logged — this Activity still shows
            // everything this screen has to say.
            Log.w(TAG, "the Agent's service could not be started (${cause.javaClass.simpleName})")
        }
        // While this Activity is in front, screens the installer has to show
        // are started from here, on the main thread.
        AndroidPlayerInstaller.prompter = { intent ->
            main.post { runCatching { startActivity(intent) } }; true
        }
        AgentRuntime.get(this).work.players.lookNow()
        // The first redraw runs at once instead of after three seconds.
        again.run()
    }

    override fun onPause() {
        // With no screen in front, the installer has nowhere to show a prompt.
        AndroidPlayerInstaller.prompter = null
        AgentRuntime.get(this).work.players.left()
        // Stops the loop, so no redraw runs while another screen is in front.
        main.removeCallbacks(again)
        super.onPause()
    }

    private fun show() {
        // Each redraw builds the screen again from the installer's facts; nothing from an earlier
        // redraw is kept.
        val shown = InstallScreen.of(AgentRuntime.get(this).work.players.installFacts())
        view.show(Panel(
            headline = shown.headline,
            mark = when (shown.sign) {
                InstallScreen.Sign.NONE -> Panel.Mark.NONE
                InstallScreen.Sign.DONE -> Panel.Mark.DONE
                InstallScreen.Sign.WAITING -> Panel.Mark.WAITING
                InstallScreen.Sign.ATTENTION -> Panel.Mark.ATTENTION
            },
            // With a code set, the lines go below the code as the problem's
            // explanation instead of as progress lines.
            lines = if (shown.code == null) shown.lines else emptyList(),
            problem = shown.code?.let {
                Panel.Problem(shown.lines, getString(R.string.problem_code, it))
            },
            action = shown.button?.let { button -> Panel.Action(button.label) { tapped(button) } },
        ))
    }

    private fun tapped(button: InstallScreen.Button) {
        when (button) {
            // runCatching drops the failure when the settings screen cannot be started, so the
            // press then does nothing.
            InstallScreen.Button.ALLOW -> runCatching {
                startActivity(Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:$packageName")))
            }
            // All three presses go to the installer the same way; which of them was shown does not
            // change the call.
            InstallScreen.Button.INSTALL,
            InstallScreen.Button.UPDATE,
            InstallScreen.Button.RESTORE -> {
                AgentRuntime.get(this).work.players.attend()
            }
        }
    }

    private companion object { const val TAG = "UsherAgentInstall"; const val REDRAW_MILLIS = 3000L }
}
