package dev.sytavex.player.agent.ipc

import java.util.concurrent.CopyOnWriteArrayList

/**
 * The agent's registry of the shell's unprompted reports: the last state
 * JSON and a bounded queue of fault JSONs, with listeners told of each fault.
 */
object ShellReports {
    interface FaultListener {
        fun onFault(json: String)
    }

    private const val MAX_FAULTS = 200

    private val faults = ArrayDeque<String>()
    /**
     * Copy-on-write lets listeners be added while a fault is being delivered.
     */
    private val listeners = CopyOnWriteArrayList<FaultListener>()

    /** The shell's last reported state JSON, or null before any report. */
    @Volatile
    private var state: String? = null

    fun getState(): String? = state

    fun setState(json: String) {
        state = json
    }

    fun addFault(json: String) {
        synchronized(faults) {
            // At 200 the oldest fault is dropped before adding, so the queue never exceeds 200.
            if (faults.size == MAX_FAULTS) faults.removeFirst()
            faults.addLast(json)
        }
        // Listeners run outside the lock on the caller's thread. One that throws does not stop the
        // rest.
        listeners.forEach {
            try {
                it.onFault(json)
            } catch (_: Exception) {
            }
        }
    }

    fun faults(): List<String> = synchronized(faults) { faults.toList() }

    fun addFaultListener(listener: FaultListener) {
        listeners.add(listener)
    }
}
