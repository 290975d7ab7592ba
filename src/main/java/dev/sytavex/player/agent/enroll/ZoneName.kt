package dev.sytavex.player.agent.enroll

import java.time.ZoneId

/**
 * Zone ids in the name form the Controller accepts (`Europe/Berlin`).
 *
 * If the id does not pass as-is, the zone is reported absent.
 */
internal object ZoneName {

    // anchored: the whole id must consist of name segments separated by '/'
    private val NAME = Regex("^[A-Za-z0-9_+\\-]+(/[A-Za-z0-9_+\\-]+)*$")

    fun reportable(zone: ZoneId): String? {
        val id = zone.id
        // Offset ids such as "+01:00" fail on ':' and report null.
        return if (id.length in 1..64 && NAME.matches(id)) id else null
    }
}
