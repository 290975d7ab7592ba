package dev.sytavex.player.agent.device

/** Upload kinds with their wire names. */
enum class UploadKind(val wire: String) {
    /**
     * CAPTURE_BUFFER's wire name uses a dash, so it differs from the lowercased enum name.
     */
    SCREENSHOT("screenshot"),
    CAPTURE_BUFFER("capture-buffer"),
    LOGS("logs"),
}
