package dev.sytavex.schemas

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Bridge request envelope. [params] is the method's params object, kept as a [JsonObject].
 */
@Serializable
public data class BridgeRequest(
    public val v: Long = 1L,
    public val id: Long,
    public val method: String,
    public val params: JsonObject,
)
