package dev.sytavex.player.agent.enroll

import dev.sytavex.schemas.ScreenFacts

/**
 * Resolves the screen's [ScreenFacts.ProvisioningPath] for `facts()`.
 *
 * A provisioned value wins. Without one, `UNKNOWN` is returned while an enrollment
 * token is present, else `PAIRING_ONLY`.
 */
internal object ProvisioningPaths {

    fun resolve(provisioned: ScreenFacts.ProvisioningPath?, hasEnrollmentToken: Boolean): ScreenFacts.ProvisioningPath {
        // A non-null provisioned path is returned unchanged; the token only decides between the
        // two fallbacks.
        return provisioned
            ?: if (hasEnrollmentToken) ScreenFacts.ProvisioningPath.UNKNOWN
            else ScreenFacts.ProvisioningPath.PAIRING_ONLY
    }
}
