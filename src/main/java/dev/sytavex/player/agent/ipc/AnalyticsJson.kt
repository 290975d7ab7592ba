package dev.sytavex.player.agent.ipc

import dev.sytavex.schemas.DesiredState
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The kiosk-settings JSON for the Shell: the desired version, the screen id and the analytics
 * settings, or a JSON null when there are none.
 */
object AnalyticsJson {

    fun settings(desiredVersion: Long, screenId: String, analytics: DesiredState.Analytics?): JsonObject = buildJsonObject {
        put("desiredVersion", desiredVersion)
        put("screenId", screenId)
        // The analytics key is always written. With no settings its value is JSON null rather than
        // left out.
        if (analytics == null) {
            put("analytics", JsonNull)
        } else {
            put(
                "analytics",
                buildJsonObject {
                    put("posthog", buildJsonObject {
                        put("host", analytics.posthog.host)
                        put("projectKey", analytics.posthog.projectKey)
                        // A null autocapture leaves its key out, while replay is always written.
                        analytics.posthog.autocapture?.let { put("autocapture", it) }
                        put("replay", analytics.posthog.replay)
                    })
                    put("organizationId", analytics.organizationId)
                    put("siteId", analytics.siteId)
                },
            )
        }
    }

    /**
     * A Fault as JSON. The message is capped at [MAX_MESSAGE_CHARS] characters; a missing
     * message or ref is left out.
     */
    fun fault(id: String, kind: String, message: String?, ref: String?): JsonObject = buildJsonObject {
        put("id", id)
        put("kind", kind)
        // The cap counts UTF-16 characters. A 3000-character message is carried as its first 1024.
        if (message != null) put("message", message.take(MAX_MESSAGE_CHARS))
        if (ref != null) put("ref", ref)
    }

    /** The most characters of a Fault's message that are carried. */
    const val MAX_MESSAGE_CHARS = 1024
}
