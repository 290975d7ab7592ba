package dev.sytavex.player.agent.setup

import dev.sytavex.player.agent.AgentClock
import dev.sytavex.player.agent.AgentLog
import dev.sytavex.player.agent.Rfc3339
import dev.sytavex.player.agent.device.DeviceApi
import dev.sytavex.player.agent.device.DeviceCodes
import dev.sytavex.player.agent.enroll.ApiResult
import dev.sytavex.player.agent.enroll.Backoff
import dev.sytavex.player.agent.ipc.SettingReport
import dev.sytavex.player.agent.ipc.ShellPort
import dev.sytavex.player.agent.ipc.ShellReply
import dev.sytavex.player.agent.reconcile.FaultSink
import dev.sytavex.player.agent.state.RecordFile
import dev.sytavex.player.agent.trust.Verified
import dev.sytavex.player.agent.util.AtomicFiles
import dev.sytavex.player.agent.util.Sha256
import dev.sytavex.schemas.DesiredState
import dev.sytavex.schemas.Preset
import dev.sytavex.schemas.ReportedState
import dev.sytavex.signing.BoundedJson
import java.io.File
import java.io.IOException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Fetches the Preset Desired State names, verifies it, applies it to the
 * Screen and reports, setting by setting, what took and what this Screen
 * does not do.
 */
class PresetEngine(
    private val screenId: () -> String?,
    private val desired: (String) -> DesiredState?,
    private val verify: (ByteArray) -> Verified,
    private val api: () -> DeviceApi?,
    private val shell: ShellPort,
    private val device: DeviceSettings,
    private val facts: () -> PresetFacts,
    private val faults: FaultSink,
    private val directory: File,
    private val clock: AgentClock,
    private val log: AgentLog = AgentLog.None,
    newBackoff: () -> Backoff = { Backoff() },
    liveViewSwitch: File = File(directory, LIVE_VIEW_FILE),
) {
    private val recordFile: RecordFile<PresetRecord> = RecordFile(File(directory, RECORD_FILE), PresetRecord.serializer(), log)
    private val liveViewSwitch = RecordFile(liveViewSwitch, LiveViewSwitchRecord.serializer(), log)
    private val envelopeFile = File(directory, ENVELOPE_FILE)
    private val backoff: Backoff = newBackoff()
    /** The last published state; onChanged fires when it changes. */
    @Volatile var view: PresetView = PresetView()
        private set
    @Volatile var onChanged: () -> Unit = {}

    /** The ready timeout of the Preset in force; null when none is. */
    @Volatile var readyTimeoutSeconds: Long? = null
        private set

    /** True when the Preset in force turns Live View off; kept across restarts. */
    @Volatile var liveViewOff: Boolean = this.liveViewSwitch.load()?.off == true
        private set

    /** Called when liveViewOff changes. */
    @Volatile var onLiveView: (Boolean) -> Unit = {}

    /** Silences or re-enables Live View: remembers it across restarts and announces it. */
    private fun applyLiveView(off: Boolean, manifestSha256: String) {
        // The method is a no-op when nothing changes, so onLiveView fires only on a real
        // transition.
        if (off == liveViewOff) return
        if (off) {
            // The flag turns on in memory even when the save fails; only the next start loses it.
            liveViewOff = true
            if (!liveViewSwitch.save(LiveViewSwitchRecord(off = true, manifestSha256 = manifestSha256))) {
                log.warn("preset: Live View is off, and that could not be recorded for the next start")
            }
        } else {
            // The record is cleared before the flag drops, so a restart does not bring Live View
            // off back.
            liveViewSwitch.clear()
            liveViewOff = false
        }
        log.info("preset: Live View is ${if (off) "off" else "no longer off"} by the Preset in force")
        onLiveView(off)
    }
    private var loaded: Pair<String, Preset>? = null
    private var nextNetworkAt = 0L
    private var answering: String? = null
    private var pendingDelay = 0L

    /** Forgets the Preset held in memory and publishes an empty view. */
    fun forget() {
        // This resets memory only; the files in the directory are left as they are.
        loaded = null
        readyTimeoutSeconds = null
        nextNetworkAt = 0L
        answering = null
        publish(PresetView())
    }

    /** One pass. Returns the delay until the next. */
    fun step(): Long {
        try {
            return run()
        } catch (e: IOException) {
            log.warn("preset: storage failed; trying again shortly", e)
        } catch (e: RuntimeException) {
            log.warn("preset: a step failed and will be tried again", e)
        }
        // After any failure the next pass comes in 5 seconds.
        return FAILURE_PAUSE_MILLIS
    }

    private fun run(): Long {
        val screen = screenId()
        if (screen == null) return idle(PresetView())
        val ref = desired(screen)?.preset
        // This is set before the null check, so every published view carries the hash being
        // answered, or null when Desired State names no Preset.
        answering = ref?.manifestSha256
        if (ref == null) return idle(PresetView())

        var record = recordFile.load()
        // the all-zero manifest means no Preset
        if (ref.manifestSha256 == UNMANAGED) return unmanaged(ref, record)

        // The refusal this exact Preset already earned needs no repeat fetch.
        val refused = record?.refused
        // A refusal is keyed by the manifest hash: a Desired State that names any other hash goes
        // on to fetch.
        if (record?.manifestSha256 == ref.manifestSha256 && refused != null) {
            return idle(refusedView(ref, refused, record?.message ?: "The Preset was refused"))
        }

        val preset = load(ref)
        if (preset == null) return pendingDelay

        // only an explicit false turns Live View off
        applyLiveView(off = preset.liveView?.enabled == false, manifestSha256 = ref.manifestSha256)
        // This is set before apply(), so the timeout holds even while the Shell is unreachable.
        readyTimeoutSeconds = preset.timing.readyTimeoutSeconds
        // drift is reported against what was applied, once: a settled record
        // for this Preset names the settings it had to reassert
        val current = record?.takeIf { it.manifestSha256 == ref.manifestSha256 }
        // "Settled" counts only for a record of this exact hash; a record of any other Preset
        // gives no known drift.
        val settled = current?.settled == true
        return apply(ref, preset, settled = settled, knownDrift = current?.drifted?.toSet() ?: emptySet())
    }

    /** Fetches, proves, and shape-checks the Preset — or refuses it in the record and says why, or returns null to wait. */
    private fun load(ref: DesiredState.PresetRef): Preset? {
        // A verified document is kept in memory beside its hash.
        loaded?.let { if (it.first == ref.manifestSha256) return it.second }

        var bytes = AtomicFiles.read(envelopeFile, MAX_ENVELOPE_BYTES)
        var stored = bytes != null
        if (bytes == null) {
            if (clock.monotonicMillis() < nextNetworkAt) {
                pendingDelay = nextNetworkAt - clock.monotonicMillis()
                return null
            }
            publish(PresetView(version = ref.version, status = ReportedState.ComponentStatus.DOWNLOADING, id = ref.id, manifestSha256 = ref.manifestSha256))
            val api = api()
            if (api == null) return later("not-provisioned", "no Controller address is stored")
            when (val result = api.manifest(ref.manifestSha256)) {
                is ApiResult.Ok -> bytes = result.value
                is ApiResult.Failed -> return later(result.code, result.message)
                is ApiResult.Refused -> return later(DeviceCodes.kebab(result.code), result.message)
            }
            // An oversized download is refused outright rather than retried, since the same hash
            // always names the same bytes.
            if (bytes.size > MAX_ENVELOPE_BYTES) {
                return refuse(ref, "malformed", "the Preset envelope is larger than a Preset can be")
            }
            stored = false
        }
        when (val v = verify(bytes)) {
            is Verified.Ok -> {
                // The bytes the hash names are the document; the envelope
                // that carried them is not trusted past this line.
                if (Sha256.hex(v.payload) != ref.manifestSha256) {
                    // Stored bytes that no longer hash right are damage, not
                    // a verdict: clear them, refetch.
                    if (stored) {
                        // pendingDelay 0 makes the next pass refetch at once. nextNetworkAt still
                        // gates it if a backoff is pending.
                        envelopeFile.delete()
                        pendingDelay = 0
                        return null
                    }
                    return refuse(ref, "hash-mismatch", "the Preset is not the one Desired State names")
                }
                // The identity and model checks below run on the parsed payload, after its hash
                // matched, never on anything outside it.
                val preset = parse(v.payload)
                    ?: return refuse(ref, "schema-invalid", "the Preset does not have the shape of one")
                if (preset.id != ref.id || preset.version != ref.version) {
                    return refuse(ref, "wrong-preset",
                        "the document is ${preset.id} version ${preset.version}; Desired State names ${ref.id} version ${ref.version}")
                }
                // A Preset fitted for another model is refused.
                val model = facts().model
                // A Screen whose model cannot be read skips this check.
                if (model != null && preset.model != model) {
                    return refuse(ref, "wrong-model",
                        "the Preset is for the model ${preset.model}; this Screen is a $model")
                }
                // Stored only once signature, hash, shape, identity and model agree.
                if (!stored) {
                    // This record has no settled flag or drift list, so the first apply of a new
                    // hash is never taken as drift.
                    directory.mkdirs()
                    AtomicFiles.write(envelopeFile, bytes)
                    recordFile.save(PresetRecord(ref.id, ref.version, ref.manifestSha256))
                }
                // The backoff starts over only once a Preset fully checks out, so repeated
                // failures keep lengthening the wait.
                backoff.reset()
                // Kept beside the hash it was verified against.
                return preset.also { loaded = ref.manifestSha256 to it }
            }
            is Verified.Refused -> {
                // A stored envelope that no longer verifies is dropped and fetched again. Only a
                // freshly fetched one earns a refusal.
                if (stored) {
                    envelopeFile.delete()
                    pendingDelay = 0
                    return null
                }
                return refuse(ref, v.reason, v.detail ?: "the Preset's signature does not verify", v.keyId)
            }
        }
    }

    /** Applies one verified Preset, path by path, and reports the truth about every one of them. */
    private fun apply(ref: DesiredState.PresetRef, preset: Preset, settled: Boolean, knownDrift: Set<String>): Long {
        val settings = LinkedHashMap<String, SettingReport>()
        val drifted = ArrayList<String>()
        val facts = this.facts()

        // A null wanted value means the Preset leaves the setting alone: it gets no entry here
        // and, if expected, becomes "not applied". An unreadable current value (null) never counts
        // as drift.
        fun <T> system(path: String, wanted: T?, current: () -> T?, set: (T) -> String?) {
            if (wanted == null) return
            val now = current()
            if (now == wanted) {
                settings[path] = SettingReport.applied
                return
            }
            // A settled Preset finding another value means something changed it since.
            if (settled && now != null) drifted += path
            // volumePercent can be set without being the Device Owner.
            if (!device.deviceOwner && path != "system.volumePercent") {
                settings[path] = SettingReport.unsupported("it is $now and the Agent cannot change it: it is not the Device Owner")
                return
            }
            val error = set(wanted)
            settings[path] = if (error == null) SettingReport.applied else SettingReport.failed(error)
        }

        val version = facts.webRuntimeMajor
        settings["webRuntime.minMajorVersion"] = when {
            version == null -> SettingReport.unsupported("the Web Runtime's version cannot be read")
            version < preset.webRuntime.minMajorVersion -> SettingReport.failed("the Web Runtime is version $version; the Preset needs ${preset.webRuntime.minMajorVersion} or newer")
            else -> SettingReport.applied
        }
        settings["webRuntime.updatePolicy"] = when (preset.webRuntime.updatePolicy) {
            Preset.WebRuntime.UpdatePolicy.SYSTEM -> SettingReport.applied
            Preset.WebRuntime.UpdatePolicy.HOLD ->
                SettingReport.unsupported("this Player cannot hold the Web Runtime at the version it has")
        }
        // The Player is the Agent and the shell together; the older one counts
        val playerVersion = listOf(facts.agentVersion, facts.shellVersion).minWithOrNull(Comparator(::compareVersions)) ?: facts.agentVersion
        settings["player.minVersion"] = if (compareVersions(playerVersion, preset.player.minVersion) < 0) {
            SettingReport.failed("the Player is version $playerVersion; the Preset needs ${preset.player.minVersion} or newer")
        } else {
            SettingReport.applied
        }
        preset.firmware?.let { fw ->
            val build = facts.firmware
            settings["firmware.build"] = when {
                build == null -> SettingReport.unsupported("the firmware build cannot be read")
                build == fw.build -> SettingReport.applied
                else -> SettingReport.failed("the Screen runs firmware ${build.take(120)}; the Preset expects ${fw.build.take(120)}")
            }
        }

        system("system.timezone", preset.system.timezone, device::timezone, device::setTimezone)
        system("system.stayAwake", preset.system.stayAwake, device::stayAwake, device::setStayAwake)
        system("system.volumePercent", preset.system.volumePercent?.toInt(), { device.volumePercent(preset.system.volumePercent?.toInt() ?: 0) }, device::setVolumePercent)
        system("system.brightnessPercent", preset.system.brightnessPercent?.toInt(), { device.brightnessPercent(preset.system.brightnessPercent?.toInt() ?: 0) }, device::setBrightnessPercent)

        // An empty list clears what a previous version set.
        val wantRestrictions = preset.kiosk.extraRestrictions.map(PresetSettings::restrictionName).toSet()
        settings["kiosk.extraRestrictions"] = when {
            device.extraRestrictions() == wantRestrictions -> SettingReport.applied
            // An empty wish counts as applied even without Device Owner rights, since there is
            // nothing to impose.
            !device.deviceOwner -> if (wantRestrictions.isEmpty()) SettingReport.applied else SettingReport.unsupported("the Agent is not the Device Owner and cannot restrict anything")
            else -> {
                if (settled) drifted += "kiosk.extraRestrictions"
                device.setExtraRestrictions(wantRestrictions)?.let { SettingReport.failed(it) } ?: SettingReport.applied
            }
        }

        // This Screen can always honour the ready timeout.
        settings["timing.readyTimeoutSeconds"] = SettingReport.applied
        preset.liveView?.let { settings["liveView.enabled"] = SettingReport.applied }

        // One call carries all shell keys.
        val shellKeys = PresetSettings.SHELL
        when (val res = shell.applyPreset(shellJson(preset).toString())) {
            is ShellReply.Ok -> {
                // A shell key missing from the reply is failed, not assumed applied.
                for (key in shellKeys) settings[key] = res.value.settings[key] ?: SettingReport.failed("the Shell did not say")
                if (settled) drifted += res.value.changed.filter { it in shellKeys }
            }
            // A shell without Preset support reports its settings unsupported.
            is ShellReply.Refused -> for (key in shellKeys) settings[key] = SettingReport.unsupported("the Shell on this Screen does not take a Preset (${res.reason})")
            is ShellReply.Error -> for (key in shellKeys) settings[key] = SettingReport.failed(res.message)
            // The Shell cannot be reached: stay staged and ask again shortly.
            is ShellReply.Unavailable -> {
                // Returning here skips the drift fault and the record write, so nothing about this
                // pass is kept until the Shell answers.
                publish(PresetView(version = ref.version, status = ReportedState.ComponentStatus.STAGED, id = ref.id, manifestSha256 = ref.manifestSha256))
                return SHELL_RETRY_MILLIS
            }
        }

        // A setting the Preset names that nothing answered for is reported failed.
        val expected = PresetSettings.expected(preset)
        val report = LinkedHashMap<String, SettingReport>()
        // The report holds exactly the expected paths, in their order. Entries set above for paths
        // not expected are dropped, and an expected path with no entry fails.
        for (path in expected) report[path] = settings[path] ?: SettingReport.failed("not applied")

        // Drift is faulted once per newly drifted setting, not on every pass.
        val driftedNow = drifted.distinct().filter { it !in knownDrift }
        // Only drift that is still not applied is remembered. For example, if the timezone drifted
        // and was set back, it leaves the list and is faulted again if it drifts again later. If
        // setting it back failed, it stays in the list, so the next pass finds it in knownDrift
        // and does not raise the fault again.
        val driftedAll = (knownDrift + drifted).filter { report[it]?.status != "applied" }
        if (driftedNow.isNotEmpty()) {
            log.warn("preset: ${driftedNow.joinToString()} had changed since the Preset was applied")
            faults.raise(FAULT_DRIFT, buildJsonObject {
                put("presetId", ref.id); put("presetVersion", ref.version)
                // At most 32 setting names go into one fault.
                put("settings", buildJsonArray { driftedNow.take(32).forEach { add(JsonPrimitive(it)) } })
            }, null)
        }

        // The record is written only when something changed.
        val dirty = !settled || driftedAll.toSet() != knownDrift
        if (dirty) recordFile.save(PresetRecord(ref.id, ref.version, ref.manifestSha256, settled = true, drifted = driftedAll))

        val failed = report.filterValues { it.status == "failed" }.keys
        // Unsupported settings leave the status APPLIED; only a failed one turns it FAILED.
        val state = if (failed.isEmpty()) ReportedState.ComponentStatus.APPLIED else ReportedState.ComponentStatus.FAILED
        // Only failed settings make an error; unsupported ones are just reported
        val error = if (failed.isNotEmpty()) {
            error("preset-setting-failed", "Preset ${ref.id} version ${ref.version}: ${failed.joinToString()} could not be applied")
        } else {
            null
        }
        return idle(PresetView(version = ref.version, status = state, id = ref.id, manifestSha256 = ref.manifestSha256, settings = report, error = error))
    }

    /** The Screen is on no Preset: undoes what a previous Preset set. */
    private fun unmanaged(ref: DesiredState.PresetRef, record: PresetRecord?): Long {
        applyLiveView(off = false, manifestSha256 = ref.manifestSha256)
        readyTimeoutSeconds = null
        loaded = null
        // Undoing happens only while a record or envelope remains, so an unmanaged Screen does not
        // call the Shell every pass once it is cleaned up.
        if (record != null || envelopeFile.exists()) {
            // An empty Preset puts the Shell back to its defaults; while the
            // Shell cannot hear it, the record stays.
            if (shell.applyPreset("{}") is ShellReply.Unavailable) {
                publish(PresetView(version = ref.version, status = ReportedState.ComponentStatus.STAGED))
                return SHELL_RETRY_MILLIS
            }
            // Only the Device Owner can lift restrictions.
            if (device.deviceOwner) device.setExtraRestrictions(emptySet())
            // The files are removed only after the Shell took the empty Preset, so an unreachable
            // Shell leaves the undo pending.
            envelopeFile.delete()
            recordFile.clear()
            log.info("preset: this Screen is on no Preset now; the built-in settings are back")
        }
        return idle(PresetView(version = ref.version, status = ReportedState.ComponentStatus.APPLIED))
    }

    private fun refuse(ref: DesiredState.PresetRef, reason: String, message: String, keyId: String? = null): Preset? {
        log.warn("preset: ${ref.id} version ${ref.version} refused: $reason ($message)")
        faults.raise("verification-failure", buildJsonObject {
            put("document", "preset"); put("reason", reason)
            put("sha256", ref.manifestSha256); if (keyId != null) put("keyId", keyId)
        }, null)
        directory.mkdirs()
        // The reason is stored kebab-cased and the message cut to 500 characters; the published
        // error is cut again to 1000.
        recordFile.save(PresetRecord(ref.id, ref.version, ref.manifestSha256, refused = DeviceCodes.kebab(reason), message = message.take(500)))
        publish(refusedView(ref, DeviceCodes.kebab(reason), message))
        // A refused Preset is looked at again only on the recheck interval.
        pendingDelay = RECHECK_MILLIS
        // Returning null makes load() return null, and run() then returns this recheck interval.
        return null
    }

    private fun refusedView(ref: DesiredState.PresetRef, reason: String, message: String) = PresetView(
        version = ref.version, status = ReportedState.ComponentStatus.FAILED, id = ref.id,
        manifestSha256 = ref.manifestSha256, error = error("preset-$reason", message),
    )

    private fun later(code: String, message: String): Preset? {
        // The wait is never under 2 seconds, whatever the backoff gives.
        val delay = backoff.nextDelayMillis().coerceAtLeast(MIN_RETRY_MILLIS)
        nextNetworkAt = clock.monotonicMillis() + delay
        log.warn("preset: waiting: $code: $message")
        pendingDelay = delay
        return null
    }

    private fun idle(next: PresetView): Long {
        publish(next)
        return RECHECK_MILLIS
    }

    private fun publish(next: PresetView) {
        val stamped = next.copy(wanted = answering)
        // The error carries a fresh timestamp on every pass, so views are compared without it and
        // then on code and message alone; otherwise onChanged would fire every pass for a state
        // that has not changed.
        if (view.copy(error = null) == stamped.copy(error = null) && view.error?.code == stamped.error?.code && view.error?.message == stamped.error?.message) return
        view = stamped
        onChanged()
    }

    // The code is cut to 63 characters and the message to 1000.
    private fun error(code: String, message: String) = ReportedState.ReportedError(
        code.take(63), message.take(1000), Rfc3339.format(clock.wallMillis()),
    )

    /** Strict: unknown keys, or a type other than "preset", refuse the document. */
    private fun parse(payload: ByteArray): Preset? {
        val root = BoundedJson.parseOrNull(payload, 32) as? JsonObject ?: return null
        return try {
            // kotlinx.serialization's SerializationException is an IllegalArgumentException, so
            // unknown keys and wrong types land in the catch and yield null.
            STRICT.decodeFromJsonElement(Preset.serializer(), root).takeIf { it.type == "preset" }
        } catch (e: IllegalArgumentException) {
            null
        }
    }

    companion object {
        const val RECORD_FILE = "preset.json"
        const val ENVELOPE_FILE = "preset.envelope"
        const val LIVE_VIEW_FILE = "live-view-switch.json"
        const val FAULT_DRIFT = "preset-drift"

        /** The manifest hash that means no Preset. */
        const val UNMANAGED = "0000000000000000000000000000000000000000000000000000000000000000"

        /**
         * Unknown keys make decoding throw instead of being skipped.
         */
        private val STRICT = Json { ignoreUnknownKeys = false }

        /** The largest Preset envelope accepted. */
        private const val MAX_ENVELOPE_BYTES = 256 * 1024L

        /** How often the Preset in force is applied again. */
        const val RECHECK_MILLIS = 60_000L

        /** How soon an unreachable Shell is asked again. */
        private const val SHELL_RETRY_MILLIS = 2_000L

        /** A broken store does not stop the kiosk; the next pass tries again. */
        private const val FAILURE_PAUSE_MILLIS = 5_000L

        /** The shortest wait before the network is tried again. */
        private const val MIN_RETRY_MILLIS = 2_000L

        /** "1.2.3" (optionally qualified) compared numerically part by part;
         *  anything that does not have three integers compares lowest, so a
         *  build that cannot name itself never satisfies a floor. */
        fun compareVersions(a: String, b: String): Int {
            // "1.2.3-rc1" and "1.2.3+b7" both read as 1.2.3, and "1.10.0" sorts above "1.9.9".
            // "1.2" or "1.x.3" has the wrong shape and reads as -1.-1.-1.
            fun parts(v: String) = v.substringBefore('-').substringBefore('+').split('.')
                .map { it.toLongOrNull() ?: -1L }.let { if (it.size == 3) it else listOf(-1L, -1L, -1L) }
            val pa = parts(a); val pb = parts(b)
            for (i in 0..2) if (pa[i] != pb[i]) return pa[i].compareTo(pb[i])
            return 0
        }

        /** The parts of the Preset the Shell applies, in the Shell's protocol shape. */
        fun shellJson(preset: Preset): JsonObject = buildJsonObject {
            put("displayProfile", buildJsonObject {
                put("id", preset.displayProfile.id)
                put("physicalWidth", preset.displayProfile.physicalWidth)
                put("physicalHeight", preset.displayProfile.physicalHeight)
                put("viewportWidth", preset.displayProfile.viewportWidth)
                put("viewportHeight", preset.displayProfile.viewportHeight)
                put("mechanism", PresetSettings.mechanismName(preset.displayProfile.mechanism))
                // Turn keys are left out when the Preset does not set them.
                preset.displayProfile.turn?.let { put("turn", PresetSettings.wireName(it.name)) }
                preset.displayProfile.turnMechanism?.let { put("turnMechanism", PresetSettings.wireName(it.name)) }
            })
            put("capture", buildJsonObject {
                put("enabled", preset.capture.enabled)
                put("intervalMs", preset.capture.intervalMs)
                put("longestSidePx", preset.capture.longestSidePx)
                put("jpegQuality", preset.capture.jpegQuality)
                put("maxBytes", preset.capture.maxBytes)
                put("maxAgeMs", preset.capture.maxAgeMs)
                put("pauseLimitMs", preset.capture.pauseLimitMs)
                put("screenshotLongestSidePx", preset.capture.screenshotLongestSidePx)
                put("screenshotJpegQuality", preset.capture.screenshotJpegQuality)
            })
            put("network", buildJsonObject {
                put("allowPrivateHosts", buildJsonArray { preset.network.allowPrivateHosts.forEach { add(JsonPrimitive(it)) } })
            })
            put("storage", buildJsonObject { put("quotaBytes", preset.storage.quotaBytes) })
        }
    }
}
