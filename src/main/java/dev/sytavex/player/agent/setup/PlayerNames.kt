package dev.sytavex.player.agent.setup

/**
 * The names a person is shown for the Player's programs — not the package
 * names.
 *
 * One choice, said from one place — every screen says the same.
 */
object PlayerNames {

    /** The place a person taps to OPEN one. */
    const val APPS_SCREEN = "SytaVex Apps"

    /** The way there, as a person is told it — said wherever one must be opened. */
    val WAY_TO_APPS: String get() = "open $AGENT on the screen and tap $APPS_SCREEN"

    /**
     * The names in use — the shipped defaults until [use] sets others.
     */
    @Volatile var AGENT: String = "SytaVex Connect"; private set
    @Volatile var FENCE: String = "SytaVex Guard"; private set
    @Volatile var SHELL: String = "SytaVex Display"; private set

    /**
     * Each field is read again at every use, so WAY_TO_APPS, of and ofRole give the new names from
     * the next call on; the three are written one after another, not at once.
     */
    fun use(agent: String, fence: String, shell: String) {
        AGENT = agent
        FENCE = fence
        SHELL = shell
    }

    /** The name for a package; any other package is named as the Agent. */
    fun of(packageName: String): String = when (packageName) {
        "dev.sytavex.player.fence" -> FENCE
        "dev.sytavex.player.shell" -> SHELL
        else -> AGENT
    }

    /** The name for a role; any other role is named as the Agent. */
    fun ofRole(role: String): String = when (role) {
        "fence" -> FENCE
        "shell" -> SHELL
        else -> AGENT
    }
}
