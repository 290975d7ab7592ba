package dev.sytavex.player.agent.boot

import dev.sytavex.player.agent.liveview.FrameSource
import dev.sytavex.player.agent.reconcile.ReportedView
import dev.sytavex.player.agent.transport.BrokerOutbox
import dev.sytavex.player.agent.transport.ScreenTopic

/**
 * What the broker session asks of the agent beyond its own files.
 *
 * `frames` is null where live view is absent.
 */
interface BrokerDuties {
    /** The live view source; null where live view is absent. */
    val frames: FrameSource? get() = null

    /** Live content status for a heartbeat; null by default. */
    fun contentLiveness(): String? = null

    /** Whether a visitor session is active; false by default. */
    fun visitorSessionActive(): Boolean = false

    fun reported(): ReportedView

    /** Outbound messages land here. */
    val outbox: BrokerOutbox

    /**
     * Messages arrive here with their topic and raw payload bytes.
     */
    fun onMessage(topic: ScreenTopic, payload: ByteArray)
    /**
     * Does nothing by default, so implementers override it only when revocation needs handling.
     */
    fun onRevoked() {}
}
