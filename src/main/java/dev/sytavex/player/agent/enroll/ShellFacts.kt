package dev.sytavex.player.agent.enroll

import dev.sytavex.schemas.ScreenFacts

/**
 * Decorates an agent's [ScreenFactsSource] with the `display_profile` and
 * `orientation` the shell side knows:
 *
 *  - `display_profile` comes from [displayProfile]; `null` keeps the source's value.
 *  - `orientation` comes from [orientation]; `null` keeps the source's value.
 *
 * [serialLabel] delegates unchanged.
 */
internal class ShellFacts(
    private val base: ScreenFactsSource,
    private val displayProfile: () -> String?,
    private val orientation: () -> String? = { null },
) : ScreenFactsSource {

    // Both suppliers run on every call, so current shell values apply without rebuilding this
    // decorator.
    override fun facts(provisioningPath: ScreenFacts.ProvisioningPath): ScreenFacts {
        val facts = base.facts(provisioningPath)
        // Orientation is copied onto the profile-updated facts, so both overrides survive
        // together.
        val withProfile = displayProfile()?.let { facts.copy(displayProfile = it) } ?: facts
        return orientation()?.let { withProfile.copy(orientation = it) } ?: withProfile
    }

    override fun serialLabel(provisioned: String?): String = base.serialLabel(provisioned)
}
