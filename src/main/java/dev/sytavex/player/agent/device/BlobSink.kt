package dev.sytavex.player.agent.device

import java.io.IOException
import java.io.OutputStream

/**
 * Where a streaming blob download writes its bytes. [open] returns the stream
 * to write into, starting at [startOffset].
 */
fun interface BlobSink {
    /**
     * Declared so Java implementations may throw IOException when the stream cannot open.
     */
    @Throws(IOException::class)
    fun open(startOffset: Long): OutputStream
}
