package dev.sytavex.player.agent.enroll

import dev.sytavex.schemas.ScreenFacts

/**
 * Source for `screen-facts` field values: the facts skeleton for a given
 * provisioning path, and the serial label.
 */
internal interface ScreenFactsSource {
    /**
     * Returns the locally available [ScreenFacts]. The [provisioningPath] argument is
     * supplied by the caller, which owns the provisioning state.
     */
    fun facts(provisioningPath: ScreenFacts.ProvisioningPath): ScreenFacts

    /**
     * Resolve `serial`, preferring [provisioned] when given.
     */
    fun serialLabel(provisioned: String?): String
}
