package dev.sytavex.player.agent.setup

/**
 * What an APK says of itself.
 *
 * [signerSha256] is the SHA-256 of the signing certificate; null when the
 * platform would not say.
 */
data class ApkFacts(
    val packageName: String,
    val versionCode: Long,
    val versionName: String,
    val signerSha256: String?,
    /** `applicationInfo.targetSdkVersion` of the candidate, where it could be read. */
    val targetSdk: Int? = null,
)
