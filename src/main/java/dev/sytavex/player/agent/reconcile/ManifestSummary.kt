package dev.sytavex.player.agent.reconcile

/**
 * A checked manifest's content. Class identity (not data equality): callers
 * read fields, never compare.
 */
class ManifestSummary(val id: String, val version: String, val files: List<ManifestFile>, val playerApi: String = "") {
    /** The first file for each distinct sha256, in list order. */
    val distinct: List<ManifestFile> = files.distinctBy { it.sha256 }
}
