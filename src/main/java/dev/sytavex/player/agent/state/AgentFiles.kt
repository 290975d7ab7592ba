/*
 * Derives fixed File paths: keep, state, logs and debug under filesDir; downloads, manifests and
 * work under cacheDir. Constructing it creates nothing on disk.
 */
package dev.sytavex.player.agent.state

import java.io.File

/**
 * Every path under the Agent's own storage, named.
 */
class AgentFiles(
    filesDir: File,
    cacheDir: File,
) {
    val keep: File = File(filesDir, "keep")

    val state: File = File(filesDir, "state")

    val logs: File = File(filesDir, "logs")

    val debug: File = File(filesDir, "debug")

    val downloads: File = File(cacheDir, "downloads")

    val manifests: File = File(cacheDir, "manifests")

    val work: File = File(cacheDir, "work")
}
