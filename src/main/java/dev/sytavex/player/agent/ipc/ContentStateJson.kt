package dev.sytavex.player.agent.ipc

import dev.sytavex.schemas.DesiredState
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The content-state JSON for the Shell: the manifest hash, the desired version, the context,
 * the capabilities and, for each proxy credential, its target and headers.
 */
object ContentStateJson {

    fun of(
        manifestSha256: String,
        desiredVersion: Long,
        context: Map<String, JsonPrimitive>,
        capabilities: List<String>,
        proxyCredentials: List<DesiredState.ProxyCredential>,
    ): JsonObject = buildJsonObject {
        put("manifestSha256", manifestSha256)
        put("desiredVersion", desiredVersion)
        // The context values go through as given, keyed as in the map.
        put("context", JsonObject(context))
        // Capabilities keep their list order, and duplicates are kept.
        put("capabilities", JsonArray(capabilities.map { JsonPrimitive(it) }))
        put(
            "proxyCredentials",
            JsonArray(
                proxyCredentials.map { credential ->
                    buildJsonObject {
                        put("target", credential.target)
                        // Each header value becomes a JSON primitive. Credentials keep their list
                        // order, so an empty list gives an empty array.
                        put("headers", JsonObject(credential.headers.mapValues { JsonPrimitive(it.value) }))
                    }
                },
            ),
        )
    }
}
