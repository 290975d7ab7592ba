package dev.sytavex.schemas

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Model of player-release.json: a release version and its apps, each with
 * role, package, signer digest, IPC versions, APK and fallback APK.
 *
 * - `type` defaults to "player-release"; `health` and `notes` are optional.
 * - Every field of an app is required, including `fallback`.
 */
@Serializable
data class PlayerRelease(
    val type: String = "player-release",
    val version: String,
    val createdAt: String,
    val apps: List<App>,
    val health: Health? = null,
    val notes: String? = null,
) {
    @Serializable
    data class App(
        val role: Role,
        val `package`: String,
        val signerSha256: String,
        val ipc: Ipc,
        val apk: Apk,
        val fallback: Apk,
    )

    @Serializable
    enum class Role {
        /**
         * JSON carries these lowercase names, so any other role string fails decoding. Renaming a
         * constant leaves its wire value unchanged.
         */
        @SerialName("agent") AGENT,
        @SerialName("shell") SHELL,
        @SerialName("fence") FENCE,
    }

    @Serializable
    data class Ipc(
        val speaks: Long,
        val accepts: Long,
    )

    /**
     * Both `apk` and `fallback` use this type, so a field added here without a default becomes
     * required in both.
     */
    @Serializable
    data class Apk(
        val versionCode: Long,
        val versionName: String,
        val sha256: String,
        val size: Long,
    )

    @Serializable
    data class Health(
        val timeoutSeconds: Long,
    )
}
