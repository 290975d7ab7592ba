package dev.sytavex.player.agent.boot

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The `SYTAVEX_AGENT_STATUS` status dump: one log line carrying the agent status as a JSON object.
 */
internal object StatusDump {

    /**
     * The trailing space separates the prefix from the JSON object that follows it.
     */
    const val PREFIX = "SYTAVEX_AGENT_STATUS "

    /** The full status line, ready for logcat. */
    fun line(status: AgentStatus, extras: JsonObject? = null): String = PREFIX + json(status, extras)

    /**
     * The dump as one JSON object. [extras] are non-overriding diagnostic fields — never
     * clobbering a [status] field of the same name.
     */
    fun json(status: AgentStatus, extras: JsonObject? = null): String {
        // Copying into a LinkedHashMap keeps the fixed fields in their declared order, with extras
        // appended after them.
        val base: LinkedHashMap<String, JsonElement> = LinkedHashMap(fixed(status))
        // putIfAbsent drops any extra whose key matches a status field, so the status value always
        // wins.
        extras?.forEach { (key, value) -> base.putIfAbsent(key, value) }
        return JsonObject(base).toString()
    }

    /** The fixed status fields; [json] folds the caller's extras in afterwards. */
    private fun fixed(status: AgentStatus): JsonObject = buildJsonObject {
        put("enrollment", status.enrollment.wire)
        put("screenId", status.screenId)
        put("pairingCode", status.pairingCode)
        put("pairingCodeExpiresAt", status.pairingCodeExpiresAt)
        put("serial", status.serial)
        put("connection", status.connection.wire)
        put("certificateSerial", status.certificateSerial)
        put("certificateNotBefore", status.certificateNotBefore)
        put("certificateNotAfter", status.certificateNotAfter)
        put("renewals", status.renewals)
        put("heartbeatSeconds", status.heartbeatSeconds)
        put("heartbeatsSent", status.heartbeatsSent)
        put("lastHeartbeatAt", status.lastHeartbeatAt)
        put("lastError", status.lastError?.let { error ->
            buildJsonObject {
                put("code", error.code)
                put("message", error.message)
                put("at", error.at)
            }
        } ?: JsonNull)
        put("key", buildJsonObject {
            put("present", status.key.present)
            put("insideSecureHardware", status.key.insideSecureHardware)
            put("securityLevel", status.key.securityLevel)
            put("attestationChainLength", status.key.attestationChainLength)
            put("exportable", status.key.exportable)
        })
        put("controllerUrl", status.controllerUrl)
        put("agentVersion", status.agentVersion)
        put("revokedAt", status.revokedAt)
    }

    /**
     * Grouped pairing code, e.g. `KT9P 4X2M 8Q7N`: chunks of four characters joined by single
     * spaces. Grouping is a pure rendering transform.
     */
    fun groupedPairingCode(code: String): String =
        code.chunked(4).joinToString(" ")
}
