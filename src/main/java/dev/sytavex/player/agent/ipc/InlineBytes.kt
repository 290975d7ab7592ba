package dev.sytavex.player.agent.ipc

sealed class InlineBytes {
    /** The bytes, for the shape to carry as itself. */
    class Carried(val bytes: ByteArray) : InlineBytes()

    /** Not, and why in words fit to carry. */
    class Not(val why: String) : InlineBytes()

    companion object {
        /** Whether the bytes may be carried inline: present, not empty, and no more than maxBytes or 128 KiB. */
        fun check(present: Boolean, bytes: ByteArray?, maxBytes: Int): InlineBytes {
            // The 128 KiB ceiling holds whatever maxBytes says. A maxBytes of 200000 still allows
            // only 131072. A maxBytes of zero or less refuses every non-empty array.
            val most = minOf(maxBytes, 131072)
            return when {
                // An absent value is refused even if bytes were passed.
                !present -> Not("carries no bytes")
                bytes == null -> Not("carries something that is not bytes")
                bytes.isEmpty() -> Not("carries no bytes")
                bytes.size > most -> Not(
                    "carries ${bytes.size} bytes, more than the $most it may",
                )
                else -> Carried(bytes)
            }
        }
    }
}
