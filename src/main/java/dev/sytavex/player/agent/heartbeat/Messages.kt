/*
 * Turns raw health readings and reconcile state into the schema objects the agent sends to the
 * Hub, then serializes them. The builders take the caller's epoch milliseconds and format them
 * through Rfc3339. They clamp counters and versions to at least 0, so negative inputs never reach
 * the wire. The view-based reportedState copies the reconcile view and removes duplicate
 * capabilities. The four-argument overload reports BLOCKED with versions at 0 and a single
 * no-desired-state error. All encoders share one Json configuration and return UTF-8 bytes.
 */
package dev.sytavex.player.agent.heartbeat

import dev.sytavex.player.agent.Rfc3339
import dev.sytavex.player.agent.ipc.SettingReport
import dev.sytavex.player.agent.reconcile.ReportedView
import dev.sytavex.schemas.CommandResult
import dev.sytavex.schemas.Fault
import dev.sytavex.schemas.Heartbeat
import dev.sytavex.schemas.Presence
import dev.sytavex.schemas.ReportedState
import dev.sytavex.schemas.ScreenFacts
import kotlinx.serialization.json.Json

/**
 * Builds the agent→Hub messages: Presence, Heartbeat and ReportedState,
 * and encodes them, as well as CommandResult and Fault, to UTF-8 JSON.
 * Timestamps come from caller-supplied clocks.
 */
object Messages {

    /**
     * encodeDefaults writes fields even when they hold their default value, while explicitNulls =
     * false leaves out null properties, so a null temperatureC or missing preset id is absent from
     * the JSON rather than sent as null.
     */
    private val json = Json {
        encodeDefaults = true
        explicitNulls = false
    }

    /**
     * Presence carries only the state and a timestamp formatted from the caller's milliseconds.
     */
    fun presence(
        state: Presence.State,
        atMillis: Long,
    ): Presence = Presence(state = state, at = Rfc3339.format(atMillis))

    /**
     * Sanitises before building: negative uptime, applied version or byte counts become 0, and a
     * temperature outside -50..150 °C becomes null (for example, 200.0 is dropped).
     * contentLiveness maps "ok", "late" and "lost" to their enum values, while null or any other
     * string reports NO_PRESENTATION.
     */
    fun heartbeat(
        atMillis: Long,
        uptimeSeconds: Long,
        health: HealthReading,
        desiredVersionApplied: Long = 0L,
        visitorSessionActive: Boolean = false,
        contentLiveness: String? = null,
    ): Heartbeat = Heartbeat(
        at = Rfc3339.format(atMillis),
        uptimeSeconds = uptimeSeconds.coerceAtLeast(0L),
        desiredVersionApplied = desiredVersionApplied.coerceAtLeast(0L),
        health = Heartbeat.Health(
            storageFreeBytes = health.storageFreeBytes.coerceAtLeast(0L),
            memoryFreeBytes = health.memoryFreeBytes.coerceAtLeast(0L),
            temperatureC = health.temperatureC?.takeIf { it in -50.0..150.0 },
            network = health.network,
            contentLiveness = when (contentLiveness) {
                "ok" -> Heartbeat.Health.ContentLiveness.OK
                "late" -> Heartbeat.Health.ContentLiveness.LATE
                "lost" -> Heartbeat.Health.ContentLiveness.LOST
                else -> Heartbeat.Health.ContentLiveness.NO_PRESENTATION
            },
            visitorSessionActive = visitorSessionActive,
        ),
    )

    /**
     * The seen/applied report built from the
     * reconcile [view] plus current device [facts].
     */
    fun reportedState(
        screenId: String,
        atMillis: Long,
        versions: PlayerVersions,
        facts: ScreenFacts,
        view: ReportedView,
    ): ReportedState = ReportedState(
        screenId = screenId,
        at = Rfc3339.format(atMillis),
        desiredVersionSeen = view.desiredVersionSeen.coerceAtLeast(0L),
        desiredVersionApplied = view.desiredVersionApplied.coerceAtLeast(0L),
        convergence = view.convergence,
        components = ReportedState.Components(
            preset = ReportedState.Components.Preset(
                version = view.presetVersion.coerceAtLeast(0L),
                status = view.presetStatus,
                id = view.presetId,
                manifestSha256 = view.presetManifestSha256,
                settings = view.presetSettings?.mapValues { (_, s) ->
                    ReportedState.PresetSetting(
                        status = when (s.status) {
                            // Only APPLIED and UNSUPPORTED map directly, and any other setting
                            // status reports FAILED. The message is cut to 300 characters, and an
                            // empty one becomes null so that it is left out of the JSON.
                            SettingReport.APPLIED -> ReportedState.PresetSetting.Status.APPLIED
                            SettingReport.UNSUPPORTED -> ReportedState.PresetSetting.Status.UNSUPPORTED
                            else -> ReportedState.PresetSetting.Status.FAILED
                        },
                        message = s.message?.take(300)?.takeIf { m -> m.isNotEmpty() },
                    )
                },
            ),
            player = ReportedState.Components.Player(
                agent = versions.agent,
                shell = versions.shell,
                playerApi = view.playerApi,
                status = view.playerStatus,
                fence = versions.fence,
            ),
            `package` = ReportedState.Components.Package(
                active = view.packageActive,
                previous = view.packagePrevious,
                staged = view.packageStaged,
                status = view.packageStatus,
            ),
        ),
        facts = facts,
        capabilities = view.capabilities.distinct(),
        errors = view.errors,
    )

    /** A minimal first ReportedState before any Desired State is known. */
    fun reportedState(
        screenId: String,
        atMillis: Long,
        versions: PlayerVersions,
        facts: ScreenFacts,
    ): ReportedState = ReportedState(
        screenId = screenId,
        at = Rfc3339.format(atMillis),
        desiredVersionSeen = 0L,
        desiredVersionApplied = 0L,
        convergence = ReportedState.Convergence.BLOCKED,
        components = ReportedState.Components(
            preset = ReportedState.Components.Preset(
                version = 0L,
                status = ReportedState.ComponentStatus.UNKNOWN,
            ),
            player = ReportedState.Components.Player(
                agent = versions.agent,
                shell = versions.shell,
                status = ReportedState.ComponentStatus.APPLIED,
                fence = versions.fence,
            ),
            `package` = ReportedState.Components.Package(
                status = ReportedState.ComponentStatus.UNKNOWN,
            ),
        ),
        facts = facts,
        capabilities = emptyList(),
        errors = listOf(
            ReportedState.ReportedError(
                code = "no-desired-state",
                message = "No Desired State received yet",
            ),
        ),
    )

    // Encoders -----------------------------------------------------------

    fun encode(presence: Presence): ByteArray =
        utf8Bytes(json.encodeToString(Presence.serializer(), presence))

    /**
     * Each encoder serializes with the shared json settings above, so default and null handling is
     * the same across all five message types.
     */
    fun encode(heartbeat: Heartbeat): ByteArray =
        utf8Bytes(json.encodeToString(Heartbeat.serializer(), heartbeat))

    fun encode(reported: ReportedState): ByteArray =
        utf8Bytes(json.encodeToString(ReportedState.serializer(), reported))

    /**
     * CommandResult and Fault are not built in this object; callers construct them, and these
     * overloads only serialize them.
     */
    fun encode(result: CommandResult): ByteArray =
        utf8Bytes(json.encodeToString(CommandResult.serializer(), result))

    fun encode(fault: Fault): ByteArray =
        utf8Bytes(json.encodeToString(Fault.serializer(), fault))

    /**
     * The charset is named explicitly, so the bytes are UTF-8 regardless of any platform default.
     */
    private fun utf8Bytes(text: String): ByteArray = text.toByteArray(Charsets.UTF_8)
}
