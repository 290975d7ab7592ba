package dev.sytavex.player.agent.transport

import dev.sytavex.player.agent.AgentLog

/**
 * The broker outbox -- what the Agent publishes while the link is up. Bounded FIFO with drop-oldest: a queue
 * that grows without bound through a long outage would be a memory leak.
 *
 * [wake] announces a non-empty outbox to the session loop.
 */
class BrokerOutbox(private val capacity: Int = 200, private val log: AgentLog = AgentLog.None) {
    private val queue = ArrayDeque<Outgoing>()
    @Volatile var wake: () -> Unit = {}

    /** Append; at capacity, drop the oldest (logged). */
    fun offer(message: Outgoing) {
        synchronized(queue) {
            // With the default capacity of 200, the 201st pending offer evicts the first one
            // queued. The evicted message's onDelivered callback never runs.
            if (queue.size >= capacity) {
                val dropped = queue.removeFirst()
                log.warn("the outbox is full; dropped the oldest message (${dropped.label})")
            }
            queue.addLast(message)
        }
        // Runs outside the lock, so a slow wake hook does not hold up other producers or [peek].
        wake()
    }

    /** The next message to send, or null if empty. Messages stay queued until explicitly [delivered]. */
    fun peek(): Outgoing? = synchronized(queue) { queue.firstOrNull() }

    /** Drop a delivered message and run its delivery callback. */
    fun delivered(message: Outgoing) {
        // If the message was already evicted, nothing is removed, yet its callback below still
        // runs.
        synchronized(queue) { queue.remove(message) }
        // A failing callback is only logged, so it never reaches the code that confirmed delivery.
        try {
            message.onDelivered?.invoke()
        } catch (e: RuntimeException) {
            log.warn("a delivery callback failed (${message.label})", e)
        }
    }

    val size: Int get() = synchronized(queue) { queue.size }
}
