package dev.sytavex.player.agent.device

/** Error codes the device client branches on. */
object DeviceCodes {
    const val MANIFEST_UNKNOWN = "manifest_unknown"
    const val BLOB_UNKNOWN = "blob_unknown"
    const val UPLOAD_EXISTS = "upload_exists"
    const val UPLOAD_TOO_LARGE = "upload_too_large"
    const val INVALID_REQUEST = "invalid_request"
    const val RANGE_NOT_SATISFIABLE = "range_not_satisfiable"

    /**
     * Render an error code in kebab form: lowercase, underscores → dashes,
     * then any remaining char that is not [a-z0-9-] dropped, clamped to 63
     * chars and forced to start with a letter (`error` otherwise).
     */
    fun kebab(code: String): String {
        // Underscores become dashes before filtering, or they would be dropped: "Blob_Unknown!"
        // gives "blob-unknown".
        val cleaned = code.lowercase().replace('_', '-')
            .filter { it in 'a'..'z' || it in '0'..'9' || it == '-' }
            .take(63)
        // Input that is empty, or that starts with a digit or dash after cleaning (for example
        // "9x" or "_a"), yields "error".
        return if (cleaned.isEmpty() || cleaned[0] !in 'a'..'z') "error" else cleaned
    }
}
