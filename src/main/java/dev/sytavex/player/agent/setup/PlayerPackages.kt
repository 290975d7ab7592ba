package dev.sytavex.player.agent.setup

import dev.sytavex.schemas.PlayerRelease

/**
 * The Player's software — its package names.
 */
object PlayerPackages {
    /**
     * PlayerNames.of matches these same strings itself; a package name changed here must be
     * changed there too, or that package is named as the Agent.
     */
    const val FENCE = "dev.sytavex.player.fence"
    const val SHELL = "dev.sytavex.player.shell"
    const val AGENT = "dev.sytavex.player.agent"

    /** Every package the Player's APK set may carry. */
    val ALL = setOf(AGENT, SHELL, FENCE)

    /**
     * The installation order of the Player's software: the fence, then the
     * Shell, then the Agent.
     */
    val ORDER = listOf(
        PlayerRelease.Role.FENCE,
        PlayerRelease.Role.SHELL,
        PlayerRelease.Role.AGENT,
    )

    /** The Player's package for a role. */
    fun of(role: PlayerRelease.Role): String = when (role) {
        PlayerRelease.Role.AGENT -> AGENT
        PlayerRelease.Role.SHELL -> SHELL
        PlayerRelease.Role.FENCE -> FENCE
    }
}
