package dev.sytavex.player.agent.reconcile

/** One file entry of a manifest. */
data class ManifestFile(val path: String, val sha256: String, val size: Long)
