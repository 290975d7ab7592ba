package dev.sytavex.player.agent.setup

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import dev.sytavex.player.agent.R
import dev.sytavex.player.agent.boot.AgentRuntime
import dev.sytavex.player.agent.boot.AgentService
import dev.sytavex.player.agent.enroll.EnrollmentActivity
import dev.sytavex.player.agent.identity.BuildTrust
import dev.sytavex.player.agent.identity.PinnedController
import dev.sytavex.player.shared.ui.Panel
import dev.sytavex.player.shared.ui.PanelView

/**
 * Says one of three things:
 *
 *  - the signed build offers a Controller: here it is, and a button to use it;
 *  - this tablet is already in use: onward, to enrolment;
 *  - the build offers nothing usable: a sentence saying so.
 */
class ControllerSetupActivity : Activity() {

    private lateinit var view: PanelView
    private var details = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        view = PanelView(this)
        setContentView(view)
    }

    override fun onResume() {
        super.onResume()
        // The offer is worked out again on every resume, so provisioning or enrolment stored while
        // this page was away is reflected when it returns.
        show()
    }

    /** What the build offers, given what is stored about provisioning and enrolment. */
    private fun offer(): ControllerSetup.Offer {
        val store = AgentRuntime.get(this).store
        return ControllerSetup.offer(
            BuildTrust.built,
            store.loadProvisioning(),
            store.loadEnrollment()?.screenId,
        )
    }

    private fun show() {
        when (val offer = offer()) {
            is ControllerSetup.Offer.Nothing -> {
                // The page shows only a general sentence, so the reason is kept in the log.
                Log.w(TAG, "nothing is offered: ${offer.why}")
                view.show(
                    Panel(
                        title = getString(R.string.setup_unusable_title),
                        mark = Panel.Mark.ATTENTION,
                        lines = listOf(getString(R.string.setup_unusable_line)),
                    ),
                )
            }

            is ControllerSetup.Offer.Enrol -> view.show(
                Panel(
                    title = getString(R.string.setup_title),
                    lines = listOf(
                        getString(R.string.setup_nothing_sent),
                        getString(R.string.setup_what_happens),
                    ),
                    primary = Panel.Action(getString(R.string.setup_button)) { use() },
                    secondary = Panel.Action(
                        getString(
                            if (details) R.string.setup_details_hide else R.string.setup_details_show
                        ),
                    ) {
                        // The details flag is a plain field that onCreate does not restore, so the
                        // details start hidden again if the activity is recreated.
                        details = !details
                        show()
                    },
                    more = listOf(
                        getString(R.string.setup_undo, getString(dev.sytavex.player.shared.R.string.usher_app_agent)),
                    ) + if (details) details(offer.controller) else emptyList(),
                ),
            )

            is ControllerSetup.Offer.InUse -> onward()
        }
    }

    /**
     * Take the build's offered Controller into use and continue.  The offer is
     * asked for again rather than carried over from the last [show], so a tap
     * on a stale page only repaints it.
     */
    private fun use() {
        val offer = offer()
        // A stale page, such as one still showing Enrol after provisioning was stored elsewhere,
        // only repaints instead of saving anything.
        if (offer !is ControllerSetup.Offer.Enrol) {
            show()
            return
        }
        // The provisioning is stored before the service is started and before this page hands on
        // to enrolment.
        AgentRuntime.get(this).store.saveProvisioning(ControllerSetup.provisioning(offer.controller))
        Log.i(TAG, "the Controller in the build was taken into use by a tap")
        AgentService.start(this, "dev.sytavex.player.agent.action.PROVISIONED")
        onward()
    }

    private fun onward() {
        startActivity(Intent(this, EnrollmentActivity::class.java))
        // Finishing means Back from enrolment does not return to this page.
        finish()
    }

    /** What exactly is pinned, for someone who wants to see it. */
    private fun details(controller: PinnedController): List<String> = listOf(
        "Controller: ${controller.controllerUrl}",
        "Trusted through (SHA-256): ${controller.anchorsSha256.joinToString(", ") { it.chunked(16).joinToString(" ") }}",
        "Signing roots: ${controller.rootKeys.joinToString { it.keyId }}",
    )

    companion object {
        private const val TAG = "UsherAgentSetup"
    }
}
