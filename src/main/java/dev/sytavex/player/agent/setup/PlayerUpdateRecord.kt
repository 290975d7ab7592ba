package dev.sytavex.player.agent.setup

import kotlinx.serialization.Serializable

/**
 * The persisted record of one update cycle. Members past the first three carry defaults and may be absent
 * when decoding.
 */
@Serializable
data class PlayerUpdateRecord(
    /** The manifest's SHA-256. */
    val manifestSha256: String,
    /** The manifest's version name. */
    val version: String,
    /** Where the flow stands: one of the companion's phase constants. */
    val phase: String,
    val steps: List<Step> = emptyList(),
    val startedAt: String = "",
    val timeoutSeconds: Long = 600L,
    val starts: Int = 0,
    val code: String? = null,
    val message: String? = null,
    val presentedBefore: Boolean = true,
    /** Whether the cycle's fault has already been raised. */
    val faultRaised: Boolean = false,
    val waiting: Waiting? = null,
) {
    /** True when any step is a fresh install (no previous version) or a take-over. */
    val attendedSetup: Boolean
        get() = steps.any { it.previousVersion == null || it.takeOver }

    /** One role of the update cycle. */
    @Serializable
    data class Step(
        val role: String,
        val packageName: String,
        val apkSha256: String,
        val apkVersionCode: Long,
        val fallbackSha256: String,
        val fallbackVersionCode: Long,
        val previousVersion: String? = null,
        val takeOver: Boolean = false,
    )

    /** What the install waits for. */
    @Serializable
    data class Waiting(
        val reason: String,
        val role: String,
        val since: String = "",
        val attempts: Int = 0,
        val retryAt: Long = 0L,
        val rechecks: Int = 0,
    )

    /**
     * Phase is persisted as plain text, so renaming any of these values leaves older records
     * holding a phase that no constant matches.
     */
    companion object {
        /**
         * These are const, so callers compile the literal text in; changing a value only takes
         * effect where callers are rebuilt.
         */
        const val INSTALLING = "installing"
        const val PROBATION = "probation"
        const val APPLIED = "applied"
        /**
         * Unlike the others, this value contains a hyphen, and its exact text is what gets stored.
         */
        const val ROLLING_BACK = "rolling-back"
        const val FAILED = "failed"
    }
}
