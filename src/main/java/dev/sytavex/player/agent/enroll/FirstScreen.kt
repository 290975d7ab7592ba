package dev.sytavex.player.agent.enroll

import android.content.Context
import android.content.Intent
import dev.sytavex.player.agent.boot.AgentRuntime
import dev.sytavex.player.agent.identity.BuildTrust
import dev.sytavex.player.agent.setup.ControllerSetup
import dev.sytavex.player.agent.setup.ControllerSetupActivity

/**
 * Decides whether the agent opens the controller setup screen.
 *
 * [ControllerSetup] is what decides; this class only asks it whether the setup
 * is already in use.
 */
object FirstScreen {

    /** The screen to open, or null when it must not be opened. */
    fun intent(context: Context): Intent? {
        val runtime = AgentRuntime.get(context)
        // A missing enrollment record is passed on as a null screen id.
        val offer = ControllerSetup.offer(
            BuildTrust.built,
            runtime.store.loadProvisioning(),
            runtime.store.loadEnrollment()?.screenId,
        )

        // Every offer other than InUse opens the setup screen; this class does not tell the other
        // offers apart.
        if (offer is ControllerSetup.Offer.InUse) return null

        return Intent(context, ControllerSetupActivity::class.java)
    }
}
