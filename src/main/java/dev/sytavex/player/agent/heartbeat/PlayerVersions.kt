package dev.sytavex.player.agent.heartbeat

import dev.sytavex.player.agent.util.Patterns

/** The three reported player versions (`components.player`). */
data class PlayerVersions(
    val agent: String,
    val shell: String,
    val fence: String? = null,
) {
    companion object {
        /** Placeholder for a missing or non-semver version. */
        const val NONE = "0.0.0"
        /**
         * Strict SemVer form with no leading zeros, plus an optional pre-release and build. For
         * example, "1.4.0-rc.1" passes, while "01.4.0" and "v1.4.0" become NONE.
         */
        fun semverOrNone(versionName: String?): String =
            versionName?.takeIf { Patterns.SEMVER.matches(it) } ?: NONE
    }
}
