package dev.sytavex.player.agent.setup

/** An installed app, as the host reports it. */
data class InstalledApp(
    val versionCode: Long,
    val versionName: String,
    val signerSha256: String,
    val ipcSpeaks: Long = 1,
    val ipcAccepts: Long = 1,
)
