package dev.sytavex.player.agent.liveview

/**
 * Hands Live View frames to the link layer, one at a time, and learns how each of them went.
 *
 * @property stuckMillis How long a frame given out may stay unacknowledged before it counts as lost.
 */
interface FrameSource {

    /**
     * Takes the frame held for sending. Only one frame is in flight at a time.
     *
     * @return The encoded frame; `null` if there is nothing to send.
     */
    fun takeFrame(): ByteArray?

    /** Says: the frame given out last did not get through. */
    fun frameLost()

    /**
     * The longest a frame given out may go without frameLeft; past it, the frame counts as lost
     * and frameLost is the report for it.
     */
    val stuckMillis: Long

    /** Says whether the broker connection is up. */
    fun onBroker(nowConnected: Boolean)

    /**
     * Reports on the frame given out last.
     *
     * @param tookMillis How long the frame took to leave.
     * @param left Whether the frame left.
     */
    fun frameLeft(tookMillis: Long, left: Boolean)
}
