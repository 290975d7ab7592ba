package dev.sytavex.player.agent.setup

import dev.sytavex.player.agent.AgentClock
import dev.sytavex.player.agent.AgentLog
import dev.sytavex.player.agent.state.RecordFile
import java.io.File
import kotlinx.serialization.Serializable

/**
 * Whether a store install for a package may be asked for again yet.
 *
 * Attempts are remembered on the monotonic clock within this process and on
 * the wall clock in [file], so the spacing also holds across a restart.
 */
class InstallPacing(
    private val file: File,
    private val clock: AgentClock,
    log: AgentLog = AgentLog.None,
) {

    @Serializable
    data class Record(
        /** When each package was last asked for, on the wall clock.  Absent: never. */
        val lastAttempt: Map<String, Long> = emptyMap(),
    )

    private val records = RecordFile(file, Record.serializer(), log)

    /** Milliseconds until [packageName] may be asked for again, or zero. */
    @Synchronized
    fun remaining(packageName: String): Long {
        // Within this process the monotonic clock is used.
        inThisProcess[packageName]?.let { up ->
            return (UnmanagedInstall.SPACING_MILLIS - (clock.monotonicMillis() - up)).coerceAtLeast(0)
        }
        /**
         * No record file, an unreadable one or no entry for the package means it may be asked for
         * now.
         */
        val last = records.load()?.lastAttempt?.get(packageName) ?: return 0
        // Negative means the wall clock went backwards: wait the whole interval.
        val elapsed = clock.wallMillis() - last
        if (elapsed < 0) return UnmanagedInstall.SPACING_MILLIS
        return (UnmanagedInstall.SPACING_MILLIS - elapsed).coerceAtLeast(0)
    }

    private val inThisProcess = HashMap<String, Long>()

    /** Record that [packageName] was just asked for. */
    @Synchronized
    fun mark(packageName: String): Boolean {
        // The in-process time is set even if the save below fails, and the result reports only the
        // file write.
        inThisProcess[packageName] = clock.monotonicMillis()
        // The stored map is reloaded so other packages' entries are kept. A failed load starts
        // from empty and drops them.
        val existing = records.load()?.lastAttempt.orEmpty()
        file.parentFile?.mkdirs()
        // Adding the pair replaces any earlier entry for the same package.
        return records.save(Record(existing + (packageName to clock.wallMillis())))
    }

    companion object {
        const val FILE = "install-pacing.json"
    }
}
