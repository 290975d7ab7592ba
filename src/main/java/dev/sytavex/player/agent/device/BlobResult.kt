package dev.sytavex.player.agent.device

/**
 * The outcome of [DeviceApi.blob].
 */
sealed class BlobResult {
    /** The download finished after writing [bytes] bytes. */
    data class Done(val startOffset: Long, val bytes: Long) : BlobResult()

    /**
     * The download stopped before the end; [bytes] is the number of bytes
     * already written.
     */
    data class Stopped(val bytes: Long) : BlobResult()

    /**
     * A device-side failure with an error [code] and [message]; [bytes]
     * already written.
     */
    data class Failed(val code: String, val message: String, val bytes: Long) : BlobResult()

    /** The service refused the request with HTTP [status]. */
    data class Refused(val status: Int, val code: String, val message: String) : BlobResult()

    /**
     * Already in the form DeviceCodes.kebab produces, so kebab returns it unchanged, unlike the
     * snake_case codes in DeviceCodes.
     */
    companion object {
        const val TOO_LONG = "too-long"
    }
}
