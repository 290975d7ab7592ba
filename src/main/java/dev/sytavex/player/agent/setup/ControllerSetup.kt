package dev.sytavex.player.agent.setup

import dev.sytavex.player.agent.enroll.ProvisioningConfig
import dev.sytavex.player.agent.identity.PinnedController
import dev.sytavex.schemas.ScreenFacts

/**
 * Decides what this build offers for setup. No network, no storage — only
 * facts in, an offer out.
 */
object ControllerSetup {

    /**
     * A build without a valid controller gets Nothing, whatever is stored. Otherwise, a stored
     * configuration or an enrolled screen id alone is enough for InUse, so screenId may be null
     * there. InUse always carries the built-in controller, not one read from storage.
     */
    sealed class Offer {
        /** This build cannot be set up; [why] says so. */
        data class Nothing(val why: String) : Offer()

        /** This Screen already has a stored configuration or an enrolled screen id. */
        data class InUse(val controller: PinnedController, val screenId: String?) : Offer()

        /** Nothing stored or enrolled yet: enrol with the built-in controller. */
        data class Enrol(val controller: PinnedController) : Offer()
    }

    /**
     * [stored] is the stored provisioning, [enrolledScreenId] the screen id
     * already enrolled, if any. Either one makes the Screen [Offer.InUse].
     */
    fun offer(built: PinnedController.Built, stored: ProvisioningConfig?, enrolledScreenId: String?): Offer = when (built) {
        is PinnedController.Built.None, is PinnedController.Built.Invalid -> Offer.Nothing(
            "This build of SytaVex cannot be set up. Ask whoever gave it to you for another."
        )
        is PinnedController.Built.Ok ->
            if (stored == null && enrolledScreenId == null) Offer.Enrol(built.controller)
            else Offer.InUse(built.controller, enrolledScreenId)
    }

    /** What to persist for the controller this build carries: pairing only. */
    fun provisioning(controller: PinnedController): ProvisioningConfig = ProvisioningConfig(
        controllerUrl = controller.controllerUrl,
        provisioningPath = ScreenFacts.ProvisioningPath.PAIRING_ONLY,
    )
}
