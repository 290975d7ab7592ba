package dev.sytavex.player.agent.liveview

/**
 * Budget + frame-cadence settings.
 *
 * - [maxBytesPerMinute]/[maxSeconds]: per-session ceilings.
 * - [frameSide]/[frameQuality]: what the agent asks to capture + encode; a frame should fit
 *   [maxFrameBytes].
 * - [maxSide]: the hard ceiling on a frame's longest side.
 * - [slowFramesInARow]/[awayMillis]: terminal heuristics.
 */
internal data class LiveViewLimits(
    val maxFrameBytes: Int = 96 * 1024,
    val maxSide: Int = 1280,
    val maxBytesPerMinute: Long = 8L * 1024 * 1024,
    val maxSeconds: Long = 300,
    val slowFrameMillis: Long = 2_000,
    val slowFramesInARow: Int = 3,
    val stuckFrameMillis: Long = 5_000,
    val failedFramesInARow: Int = 10,
    val awayMillis: Long = 10_000,
    val frameSide: Int = 960,
    val frameQuality: Int = 60,
)
