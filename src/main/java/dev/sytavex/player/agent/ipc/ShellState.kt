package dev.sytavex.player.agent.ipc

/** The shell's state as the agent sees it. */
data class ShellState(
    val visitorSessionActive: Boolean,
    val pairingShowing: Boolean,
    val resumed: Boolean = false,
    val contentLiveness: String? = null,
    val playerApi: String? = null,
    val displayProfile: String? = null,
    val orientation: String? = null,
    /** The player-viewport fence as reported by the shell, or null if none. */
    val fence: String? = null,
)
