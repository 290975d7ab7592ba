package dev.sytavex.player.agent.boot

import dev.sytavex.player.agent.AgentLog
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * A resident loop running one step per iteration, sleeping until the deadline (in milliseconds)
 * the step returns; or — when a step returns [IDLE] — until something calls [wake].
 *
 * The step runs on the loop thread and may take a while; [wake] arriving mid-step is remembered
 * and skips the next sleep, so a wake-up is never lost.
 */
class StepLoop(
    private val name: String,
    private val log: AgentLog,
    private val step: () -> Long,
) {
    private val lock = ReentrantLock()
    private val wakeUp = lock.newCondition()
    private var running = false
    private var woken = false
    private var thread: Thread? = null

    fun start() {
        lock.withLock {
            running = true
            // A restart after stop reuses a loop thread that is still alive; setting running first
            // keeps that thread from exiting.
            if (thread == null) {
                thread = Thread({ loop() }, name).apply {
                    isDaemon = true
                    start()
                }
            }
            // Wakes a sleeping loop so it runs its next step at once.
            wakeUp.signalAll()
        }
    }

    fun stop() {
        lock.withLock {
            running = false
            wakeUp.signalAll()
        }
    }

    fun wake() {
        lock.withLock {
            woken = true
            wakeUp.signalAll()
        }
    }

    private fun loop() {
        while (true) {
            val wait = try {
                step()
            } catch (t: RuntimeException) {
                // A throw here is a bug. Log and back off rather than spinning.
                log.warn("$name: a step failed", t)
                FAILURE_PAUSE_MILLIS
            }
            try {
                lock.withLock {
                    // A deadline of zero or less, or a wake that arrived during the step, skips
                    // the sleep and runs the next step immediately.
                    if (running && !woken && wait > 0) {
                        if (wait == IDLE) {
                            // IDLE waits with no timeout; only wake, start or stop ends it.
                            wakeUp.await()
                        } else {
                            wakeUp.await(wait, TimeUnit.MILLISECONDS)
                        }
                    }
                    // Cleared after every sleep, so one wake skips at most one sleep.
                    woken = false
                    if (!running) {
                        // Clearing the thread lets a later start spawn a new one.
                        thread = null
                        return
                    }
                }
            } catch (e: InterruptedException) {
                // An interrupt ends the loop even while running; clearing the thread lets start
                // spawn another.
                lock.withLock { thread = null }
                return
            }
        }
    }

    companion object {
        /** Nothing is scheduled and nothing will happen until woken. */
        const val IDLE: Long = Long.MAX_VALUE

        private const val FAILURE_PAUSE_MILLIS = 5_000L
    }
}
