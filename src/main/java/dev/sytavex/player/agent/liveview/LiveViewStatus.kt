/*
 * Holds a read-only live-view snapshot and turns it into a JSON object through toJson. The nested
 * Open and Ended records fill the session and lastEnd slots, and a null slot is still written as
 * JSON null, so every key is always present.
 */
package dev.sytavex.player.agent.liveview

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Read-only snapshot of live view: the open session (if any) plus the last session's end and
 * slow-frame telemetry.
 */
public data class LiveViewStatus(
    val session: Open? = null,
    val framesSent: Long = 0,
    val framesSkipped: Long = 0,
    val lastEnd: Ended? = null,
    val slowestFrameMs: Long = 0,
) {
    /**
     * Its time fields are plain strings, which toJson copies into the output without parsing or
     * reformatting.
     */
    public data class Open(
        val sessionId: String,
        val startedAt: String,
        val maxSeconds: Long,
        val grants: Int,
        val grantedUntil: String,
        val intervalMs: Long,
        val framesSent: Long,
        val bytesSent: Long,
    )

    public data class Ended(
        val sessionId: String,
        val reason: String,
        val at: String,
        val framesSent: Long,
    )

    /**
     * Keys are written in declaration order: the nested session object first, then the counters,
     * then lastEnd, then slowestFrameMs.
     */
    public fun toJson(): JsonObject = buildJsonObject {
        /**
         * With no open session this writes "session": null instead of leaving the key out.
         */
        put("session", session?.let { o ->
            buildJsonObject {
                put("sessionId", o.sessionId)
                put("startedAt", o.startedAt)
                put("maxSeconds", o.maxSeconds)
                put("grants", o.grants)
                put("grantedUntil", o.grantedUntil)
                put("intervalMs", o.intervalMs)
                put("framesSent", o.framesSent)
                put("bytesSent", o.bytesSent)
            }
        } ?: JsonNull)
        put("framesSent", framesSent)
        put("framesSkipped", framesSkipped)
        /**
         * Handled the same way as session, so a snapshot taken before any session has ended gives
         * "lastEnd": null.
         */
        put("lastEnd", lastEnd?.let { o ->
            buildJsonObject {
                put("sessionId", o.sessionId)
                put("reason", o.reason)
                put("at", o.at)
                put("framesSent", o.framesSent)
            }
        } ?: JsonNull)
        put("slowestFrameMs", slowestFrameMs)
    }
}
