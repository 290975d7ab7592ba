/*
 * Keeps four download tallies as AtomicLongs that callers update directly; snapshot copies them
 * into a map, and reset zeroes them.
 */
package dev.sytavex.player.agent.device

import java.util.concurrent.atomic.AtomicLong

/** Download counters. */
class DownloadCounters {
    val bytesDownloaded = AtomicLong(0)
    val filesDownloaded = AtomicLong(0)
    /** Files that were reused instead of downloaded. */
    val filesReused = AtomicLong(0)
    val resumes = AtomicLong(0)

    /**
     * The counters are read one by one, so a snapshot taken during updates may mix values;
     * linkedMapOf keeps the keys in this order.
     */
    fun snapshot(): Map<String, Long> = linkedMapOf(
        "bytesDownloaded" to bytesDownloaded.get(),
        "filesDownloaded" to filesDownloaded.get(),
        "filesReused" to filesReused.get(),
        "resumes" to resumes.get(),
    )

    fun reset() {
        bytesDownloaded.set(0)
        filesDownloaded.set(0)
        filesReused.set(0)
        resumes.set(0)
    }
}
