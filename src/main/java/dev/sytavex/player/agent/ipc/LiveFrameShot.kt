package dev.sytavex.player.agent.ipc

/** A JPEG frame from the Shell, with its size. */
class LiveFrameShot(
    val jpeg: ByteArray,
    val width: Int,
    val height: Int,
    /** The capture state the Shell carried alongside the frame. */
    val captureState: String,
)
