package dev.sytavex.player.agent.ipc

import dev.sytavex.schemas.DesiredState
import kotlinx.serialization.json.JsonPrimitive
import java.io.File

/**
 * The agent's port onto the shell — everything the agent asks of the shell,
 * behind one swap point.
 *
 * Results come back as [ShellReply]: a shell that cannot or will not do
 * something answers with [ShellReply.Unavailable], [ShellReply.Refused] or
 * [ShellReply.Error] rather than a thrown exception.
 */
interface ShellPort {
    /**
     * Read as a property but answered by the implementation, so each read may be a fresh query.
     * Read once where two uses must agree.
     */
    val slots: ShellReply<Slots>

    /**
     * This only reflects the link at the moment of reading. A true value does not promise that the
     * next call gets an Ok.
     */
    val connected: Boolean

    /** Number of connections to the shell; 0 unless the implementation tracks it. */
    val connections: Long get() = 0

    // --- Content staging -----------------------------------------------------

    fun stageBegin(stageId: String, manifestSha256: String, manifest: File): ShellReply<List<String>>

    fun stageFile(stageId: String, sha256: String, file: File): ShellReply<Unit>

    fun stageCommit(stageId: String): ShellReply<Unit>

    fun activate(manifestSha256: String): ShellReply<Unit>

    fun rollback(manifestSha256: String): ShellReply<Unit>

    fun setContentState(
        manifestSha256: String,
        desiredVersion: Long,
        context: Map<String, JsonPrimitive>,
        capabilities: List<String>,
        proxyCredentials: List<DesiredState.ProxyCredential>,
    ): ShellReply<Unit>

    fun setAnalytics(desiredVersion: Long, screenId: String, analytics: DesiredState.Analytics?): ShellReply<Unit>

    // --- Presentation collaborators ----------------------------------------------

    fun showPairing(code: String, expiresAt: String?, label: String): ShellReply<Unit>

    fun hidePairing(): ShellReply<Unit>

    fun notifyUpdatePending(version: String, deadlineSeconds: Long): ShellReply<Unit>

    // --- Evidence collection -------------------------------------------------

    fun liveFrame(maxSide: Int, quality: Int, maxBytes: Int, withinMillis: Long): ShellReply<LiveFrameShot>

    fun collectLogs(fromMillis: Long, toMillis: Long, into: File): ShellReply<Long>

    fun screenshot(into: File): ShellReply<ScreenshotInfo>

    fun exportCapture(
        fromMillis: Long,
        toMillis: Long,
        frozen: Boolean,
        includeLogs: Boolean,
        into: File,
    ): ShellReply<CaptureInfo>

    /**
     * Unless overridden, this refuses locally with "not-on-allowlist" and nothing reaches the
     * shell. That matches Refused, not Unavailable.
     */
    fun softRestore(): ShellReply<Unit> = ShellReply.Refused("not-on-allowlist")

    fun faultRaised(id: String, kind: String, message: String?, ref: String?): ShellReply<Unit>

    /**
     * As with slots, two reads may return different replies.
     */
    val state: ShellReply<ShellState>

    fun reloadPresentation(): ShellReply<Unit>

    fun queryFiles(hashes: List<String>): ShellReply<Set<String>>

    /** Applies a named preset; refused unless the implementation supports it. */
    fun applyPreset(json: String): ShellReply<ShellPreset> = ShellReply.Refused("not-on-allowlist")

    fun cleanUp(keepStaged: String?): ShellReply<Unit>

    companion object {
        /** Name of the preset that turns analytics off. */
        const val ANALYTICS_OFF = "analytics-off"
    }
}
