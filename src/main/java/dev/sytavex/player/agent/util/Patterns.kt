package dev.sytavex.player.agent.util

/**
 * The anchored shapes of the ids and names the agent accepts from the Controller and the Shell.
 * Ids are a prefix and a Crockford ULID, so they are safe in file names and in JSON text.
 */
object Patterns {
    val SHA256 = Regex("^[a-f0-9]{64}$")
    val SCREEN_ID = Regex("^scr_[0-9A-HJKMNP-TV-Z]{26}$")
    val COMMAND_ID = Regex("^cmd_[0-9A-HJKMNP-TV-Z]{26}$")
    val LIVE_VIEW_SESSION_ID = Regex("^lvs_[0-9A-HJKMNP-TV-Z]{26}$")
    val PACKAGE_ID = Regex("^pkg_[0-9A-HJKMNP-TV-Z]{26}$")
    val PRESET_ID = Regex("^prs_[0-9A-HJKMNP-TV-Z]{26}$")
    val KEBAB = Regex("^[a-z][a-z0-9-]{0,62}$")
    val CONTEXT_NAME = KEBAB
    val SEMVER = Regex("""^(0|[1-9]\d*)\.(0|[1-9]\d*)\.(0|[1-9]\d*)(-[0-9A-Za-z.-]+)?(\+[0-9A-Za-z.-]+)?$""")
    val PACKAGE_VERSION = SEMVER
    val LOCAL_TIME = Regex("^([01][0-9]|2[0-3]):[0-5][0-9]$")
    val COMMAND_NAME = Regex("^[a-z][a-z0-9-]*(\\.[a-z][a-z0-9-]*)*$")
    /** Width x height in pixels, e.g. `1920x1200`. */
    val DISPLAY_PROFILE = Regex("^[1-9][0-9]{0,4}x[1-9][0-9]{0,4}$")
}
