/*
 * Models a package manifest as kotlinx.serialization data classes, so one JSON document decodes
 * into a PackageManifest with nested generator, network, proxy and file records. The parameters
 * field stays an untyped JsonObject.
 */
package dev.sytavex.schemas

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Decoding fails if a property without a default is missing. When absent, manifestVersion falls
 * back to 1 and the nullable sections fall back to null.
 */
@Serializable
data class PackageManifest(
    val manifestVersion: Long = 1,
    val id: String,
    val version: String,
    val name: String,
    val createdAt: String,
    val generator: Generator? = null,
    val playerApi: String,
    val entry: String,
    val displayProfiles: List<String>,
    val parameters: JsonObject? = null,
    val network: Network? = null,
    val proxies: List<Proxy>? = null,
    val capabilities: List<String>? = null,
    val files: List<FileEntry>,
) {
    @Serializable
    data class Generator(
        val name: String,
        val version: String,
    )

    @Serializable
    data class Network(
        val allow: List<String>,
    )

    @Serializable
    data class Proxy(
        val path: String,
        val target: String,
        val methods: List<MethodsItem>,
        val cacheSeconds: Long? = null,
    ) {
        /**
         * Each constant is bound to its uppercase name through SerialName, so any method string
         * not listed here fails to decode.
         */
        @Serializable
        enum class MethodsItem {
            @SerialName("GET")
            GET,

            @SerialName("HEAD")
            HEAD,

            @SerialName("POST")
            POST,

            @SerialName("PUT")
            PUT,

            @SerialName("PATCH")
            PATCH,

            @SerialName("DELETE")
            DELETE,
        }
    }

    @Serializable
    data class FileEntry(
        val path: String,
        val sha256: String,
        val size: Long,
    )
}
