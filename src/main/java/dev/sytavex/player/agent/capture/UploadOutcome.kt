package dev.sytavex.player.agent.capture

/**
 * What became of the bundle upload.
 */
sealed class UploadOutcome {
    /** [id] is the id the upload was stored under. */
    data class Ok(val id: String) : UploadOutcome()

    /**
     * [reason] is the failure code; [retryable] tells whether the upload may be tried again.
     */
    data class Failed(val reason: String, val message: String, val retryable: Boolean) : UploadOutcome()
}
