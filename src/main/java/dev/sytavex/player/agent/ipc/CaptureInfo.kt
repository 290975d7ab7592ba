package dev.sytavex.player.agent.ipc

/** A capture's count of frames and of the bytes they took. */
data class CaptureInfo(val frames: Long, val bytes: Long)
