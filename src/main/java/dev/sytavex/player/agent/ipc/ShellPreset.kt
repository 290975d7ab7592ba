package dev.sytavex.player.agent.ipc

/**
 * The shell's answer to applying a named preset.
 *
 * [settings] maps each setting key to its [SettingReport]; [changed] is the
 * set of keys reported as changed.
 */
data class ShellPreset(
    val settings: Map<String, SettingReport>,
    val changed: Set<String> = emptySet(),
)
