/*
 * Checks PlayerApiVersion.includes, whose first argument is the required version and second the
 * version offered. Cases pass only for the same major, an offered version not below the required
 * one, a 0.x minor that matches, and a release that is not older than a required prerelease; text
 * and an overflowing major are rejected.
 */
package dev.sytavex.player.agent

import dev.sytavex.player.shared.PlayerApiVersion
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The Player API rule ReconcileEngine applies before staging a package. */
class SharedRulesTest {
    @Test
    fun playerApiCoversSameMajorAtLeastTheRequiredVersion() {
        assertTrue(PlayerApiVersion.includes("0.1.0", "0.1.0"))
        assertTrue(PlayerApiVersion.includes("1.2.0", "1.4.1"))
        // A release counts as newer than its own prerelease, so "1.0.0" satisfies "1.0.0-rc.1".
        assertTrue(PlayerApiVersion.includes("1.0.0-rc.1", "1.0.0"))
        assertFalse(PlayerApiVersion.includes("0.1.2", "0.1.0"))
        // A 0.x minor may break the API.
        assertFalse(PlayerApiVersion.includes("0.1.0", "0.2.0"))
        assertFalse(PlayerApiVersion.includes("1.0.0", "2.0.0"))
        assertFalse(PlayerApiVersion.includes("1.0.0", "1.0.0-rc.1"))
        // Unparseable text is rejected rather than raising an error.
        assertFalse(PlayerApiVersion.includes("any", "0.1.0"))
        // The major does not fit in a Long; the expected result is false, not an exception.
        assertFalse(PlayerApiVersion.includes("99999999999999999999.0.0", "0.1.0"))
    }
}
