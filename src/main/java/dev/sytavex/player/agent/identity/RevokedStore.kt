package dev.sytavex.player.agent.identity

/**
 * Where the device keeps the record that it is revoked. The host supplies the backing; [Memory]
 * keeps it in memory only.
 */
interface RevokedStore {
    /**
     * Returns null when no record is stored, including after clear().
     */
    fun load(): RevokedRecord?

    /** Persists [record]; true when it was stored. */
    fun save(record: RevokedRecord): Boolean

    fun clear()

    /** In-memory store: holds the record for the life of the process. */
    class Memory : RevokedStore {
        // Volatile so a save on one thread is visible to a load on another.
        @Volatile private var record: RevokedRecord? = null

        override fun load(): RevokedRecord? = record

        override fun save(record: RevokedRecord): Boolean {
            this.record = record
            return true
        }

        override fun clear() {
            record = null
        }
    }
}
