/*
 * Runs a Player update as a resumable state machine: each call to step does one slice of work and
 * returns how long to wait before the next call. The phase kept in the record file chooses the
 * path. prepare fetches the signed envelope, verifies it, checks it against what is installed and
 * downloads every APK with its fallback. install then moves the roles in order, probation judges
 * health until a timeout, and rollBack installs the fallbacks. Each record is saved before the
 * action it guards, so a restart resumes from disk. Without a Device Owner, every install also
 * passes unmanagedGate, which needs a person's permit and respects install pacing.
 */
package dev.sytavex.player.agent.setup

import dev.sytavex.player.agent.AgentClock
import dev.sytavex.player.agent.AgentLog
import dev.sytavex.player.agent.Rfc3339
import dev.sytavex.player.agent.device.BlobDownloader
import dev.sytavex.player.agent.device.DeviceApi
import dev.sytavex.player.agent.device.DeviceCodes
import dev.sytavex.player.agent.enroll.ApiResult
import dev.sytavex.player.agent.enroll.Backoff
import dev.sytavex.player.agent.reconcile.FaultSink
import dev.sytavex.player.agent.state.RecordFile
import dev.sytavex.player.agent.trust.Verified
import dev.sytavex.player.agent.util.AtomicFiles
import dev.sytavex.player.agent.util.Sha256
import dev.sytavex.schemas.DesiredState
import dev.sytavex.schemas.PlayerRelease
import dev.sytavex.schemas.ReportedState
import dev.sytavex.schemas.ReportedState.ComponentStatus
import dev.sytavex.signing.BoundedJson
import java.io.File
import java.io.IOException
import java.util.Locale
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Applies a signed Player release: every role of the Player at one version,
 * followed by a probation that either accepts the set or takes it back to
 * the fallbacks the release carries.
 *
 * Every step writes the record before it runs, so a restart resumes the
 * update where it stood.
 */
class PlayerUpdateEngine(
    private val screenId: () -> String?,
    private val desired: (screenId: String) -> DesiredState?,
    private val verify: (envelope: ByteArray) -> Verified,
    private val api: () -> DeviceApi?,
    private val installer: PlayerInstaller,
    private val health: () -> PlayerHealth,
    private val faults: FaultSink,
    private val directory: File,
    private val clock: AgentClock,
    private val log: AgentLog = AgentLog.None,
    /** The interface versions this running Agent speaks and accepts. */
    private val runningIpc: PlayerRelease.Ipc = PlayerRelease.Ipc(2, 1),
    /** Backoff for waiting on the network, injected so tests never wait. */
    newBackoff: () -> Backoff = { Backoff() },
    private val revoked: () -> Boolean = { false },
) {
    // run reads the record back from disk on every call, so this file, not memory, decides the
    // phase after a restart.
    private val recordFile = RecordFile(File(directory, RECORD_FILE), PlayerUpdateRecord.serializer(), log)
    // Fetched blobs land here first and are renamed into the release folder once the downloader
    // reports them verified.
    private val downloader = BlobDownloader(File(directory, "downloads"), log)
    // One backoff is shared by every network wait; prepare resets it once a release has verified
    // and passed its checks.
    private val backoff = newBackoff()
    // Keeps a per-package install time on disk; unmanagedGate waits out what remains, and mark is
    // written before an install is attempted.
    private val pacing = InstallPacing(File(directory, "install-pacing.json"), clock, log)
    // Hands out install permits only while the installer reports a person present; tapped,
    // seenThrough, left and close are how the engine drives it.
    private val person = InstallPermit.Gate(clock) { installer.personPresent() }

    /** When the device will next be allowed to ask the Controller anything. */
    private var nextNetworkAt = 0L

    /** The manifest the published view answers for. */
    private var answering: String? = null

    // The last record written; save skips a record equal to it, and startAgain and dropStaged
    // reset it after clearing the file so the next save is not skipped.
    private var lastSaved: PlayerUpdateRecord? = null
    // Together with probationSince, the monotonic start of the health timeout for the release this
    // names; both are held only in memory, so a restart begins the timeout again.
    private var probationFor: String? = null
    private var probationSince: Long? = null
    // Set by waitForPerson when a wait's retry time comes due, and consumed by install, which then
    // hashes the downloaded APKs again; rollBack clears it without looking.
    private var recheckDue = false
    // Makes the resume notice to the installer fire at most once per engine, on the first run that
    // has a screen id.
    private var resumed = false
    // The release for which an unknown-key refusal was last reported, so later passes over the
    // same release raise no second fault; it is kept only in memory.
    private var unknownKeyFor: String? = null

    /** What the device reports about the Player. */
    @Volatile
    var view: PlayerView = PlayerView()
        private set

    /** Raised after any change to [view]. */
    @Volatile
    var onChanged: () -> Unit = {}

    /** Shortens the wait before the next step. */
    @Volatile
    var wake: () -> Unit = {}

    /** Asked during downloads whether to stop early. */
    @Volatile
    var interrupt: () -> Boolean = { false }

    /** The phase word printed on the log lines. */
    @Volatile
    var phase: String = "idle"
        private set

    /** One slice of the work. Returns the delay until the next. */
    fun step(): Long = try {
        // Any exception from run is turned into a 5 s pause, and the next call starts again from
        // the record on disk.
        run()
    } catch (e: IOException) {
        // Storage failures include save and pacing writes that report false, and an APK that could
        // not be renamed into place.
        log.warn("player update: storage failed; trying again shortly", e)
        FAILURE_PAUSE_MILLIS
    } catch (e: RuntimeException) {
        // A step that crashes must not be the tick that crashes the Agent.
        log.warn("player update: a step failed and will be tried again", e)
        FAILURE_PAUSE_MILLIS
    }

    // Checks run in a fixed order: no screen, a one-time resume, a release already being judged or
    // taken back, then Desired State, then the stored phase for the same release, then the
    // capability to install at all.
    private fun run(): Long {
        val screen = screenId()
        if (screen == null) {
            // Without a screen id, staged files are deleted only when revoked reports true;
            // otherwise they stay for when the id returns.
            if (revoked()) dropStaged()
            // idle returns RECHECK_MILLIS, so a device with no screen looks again every five
            // minutes unless wake is raised.
            return idle(PlayerView())
        }

        val stored = recordFile.load()
        if (!resumed) {
            resumed = true
            // Something was under way when this process started.
            if (stored != null && stored.phase in UNDER_WAY) {
                // A phase under way at process start means an install may have been cut short, for
                // example the Agent replacing itself; the installer is told once.
                installer.afterInstall("player-update resumed")
            }
        }
        // An installed set being judged or taken back is finished whatever
        // Desired State says now.
        if (stored != null && (stored.phase == "rolling-back" || stored.phase == "probation")) {
            // The view names the release being judged, even if Desired State has since moved on to
            // another one.
            answering = stored.manifestSha256
            return if (stored.phase == "rolling-back") rollBack(stored) else probation(stored)
        }

        val state = desired(screen)
        val wanted = state?.player
        answering = wanted?.manifestSha256
        // No Player reference, or the UNMANAGED hash, leaves nothing to do; the record is not
        // cleared, and a failed one stays visible.
        if (wanted == null || wanted.manifestSha256 == UNMANAGED) {
            return idle(
                if (stored != null && stored.phase == "failed") {
                    failedView(stored)
                } else {
                    PlayerView()
                },
            )
        }

        // A stored record counts only for the same manifest hash; a different one falls through to
        // prepare, whose saves replace it.
        if (
            stored != null &&
            stored.manifestSha256 == wanted.manifestSha256
        ) {
            // For the same hash, "applied" and "failed" are final: a failed release is not tried
            // again until Desired State names another hash. Any other stored phase falls through
            // to prepare.
            when (stored.phase) {
                "installing" -> return install(stored)
                "applied" -> return idle(PlayerView())
                "failed" -> return idle(failedView(stored))
            }
        }

        // This check is made on every pass and reports a failed view without writing a record, so
        // it clears by itself once an installer becomes available.
        if (!installer.deviceOwner && installer.unmanaged() == null) {
            return idle(
                failed(
                    "capability-missing",
                    "This Screen does not have the Capability silent-update: the Agent is not the Device Owner",
                ),
            )
        }
        return prepare(wanted)
    }

    // Verifies the release and downloads it, then writes the "installing" record and starts the
    // install in the same call. Every network wait goes through later, which sets nextNetworkAt.
    private fun prepare(wanted: DesiredState.PlayerRef): Long {
        // Returns the time left; for example nextNetworkAt 12 000 and a clock of 10 500 gives 1
        // 500 ms. A cached envelope is not looked at until then either.
        if (clock.monotonicMillis() < nextNetworkAt) {
            return nextNetworkAt - clock.monotonicMillis()
        }

        // Each release has its own folder named by its manifest hash; cleanUp deletes these
        // folders by name.
        val staged = File(directory, wanted.manifestSha256)
        val envelopeFile = File(staged, ENVELOPE_FILE)
        // An envelope kept from an earlier pass is verified again rather
        // than fetched again.
        var envelope = AtomicFiles.read(envelopeFile, MAX_ENVELOPE_BYTES)
        // A cached envelope that stops verifying is deleted and fetched again, whereas a fresh one
        // that fails is refused.
        val fromCache = envelope != null

        if (envelope == null) {
            val deviceApi = api()
                ?: return later("not-provisioned", "no Controller address is stored")
            when (val fetched = deviceApi.manifest(wanted.manifestSha256)) {
                is ApiResult.Ok -> {
                    envelope = fetched.value
                    // A fetched envelope is size-checked here; one read from the cache is bounded
                    // by the read limit.
                    if (envelope.size > MAX_ENVELOPE_BYTES) {
                        return refuse(
                            wanted,
                            "malformed",
                            "the release envelope is larger than a release can be",
                        )
                    }
                }
                is ApiResult.Failed -> return later(fetched.code, fetched.message)
                is ApiResult.Refused ->
                    return later(DeviceCodes.kebab(fetched.code), fetched.message)
            }
        }

        val payload = when (val verified = verify(envelope)) {
            is Verified.Ok -> verified.payload
            is Verified.Refused -> {
                if (fromCache) {
                    // The kept envelope no longer verifies; fetch it again.
                    envelopeFile.delete()
                    // A zero delay asks for the next step at once; with the file gone, that step
                    // fetches the envelope from the Controller.
                    return 0L
                }
                return refuse(
                    wanted,
                    verified.reason,
                    verified.detail ?: "the release signature does not verify",
                    verified.keyId,
                )
            }
        }

        // The bytes must be the release the Controller named.
        if (Sha256.hex(payload) != wanted.manifestSha256) {
            // The hash is taken over the verified payload, not the envelope, and must equal the
            // hash Desired State names.
            return refuse(wanted, "hash-mismatch", "the release is not the one Desired State names")
        }
        val release = parse(payload)
            ?: return refuse(wanted, "schema-invalid", "the release manifest does not have the shape of one")

        // check also works out which roles need installing; an empty list means the device already
        // runs the release.
        val steps = when (val checked = check(wanted, release)) {
            is Checked.Ok -> checked.steps
            is Checked.Refused -> return refuse(wanted, checked.reason, checked.message)
        }

        // Only an envelope that has verified, matched its hash, parsed and passed check is kept,
        // so any cached envelope has passed once before.
        if (!fromCache) {
            staged.mkdirs()
            AtomicFiles.write(envelopeFile, envelope)
        }

        backoff.reset()

        // This path records "applied" without a probation and without deleting other staged
        // folders.
        if (steps.isEmpty()) {
            // Every app on this device is already the build it is asked for.
            log.info("player update: release ${release.version} is what is installed")
            save(
                PlayerUpdateRecord(
                    manifestSha256 = wanted.manifestSha256,
                    version = release.version,
                    phase = "applied",
                    startedAt = now(),
                ),
            )
            return idle(PlayerView())
        }

        publish(PlayerView(status = ComponentStatus.DOWNLOADING), phase = "downloading")
        val deviceApi = api()
            ?: return later("not-provisioned", "no Controller address is stored")

        // Both the APK and its fallback of each role that needs a step are downloaded before
        // anything is installed, so a later take-back finds the fallback on disk.
        for (entry in release.apps) {
            // Steps carry the lowercase role name, so the enum role is turned into the same form
            // before matching.
            val step = steps.firstOrNull { it.role == wireName(entry.role) } ?: continue
            for (apk in listOf(entry.apk, entry.fallback)) {
                val present = File(staged, "${apk.sha256}.apk")
                // A file already present is trusted here by its size alone; its hash is checked
                // again by intact just before it is installed.
                if (!present.isFile || present.length() != apk.size) {
                    // The downloader is given the expected hash and size, and polls interrupt so a
                    // download can be stopped between passes.
                    val result = downloader.fetch(
                        deviceApi,
                        apk.sha256,
                        apk.size,
                        emptyList(),
                    ) { interrupt() }

                    when (result) {
                        is BlobDownloader.Result.Verified -> {
                            // Any stale file of the same name is removed first; a rename that
                            // fails throws, and the step is retried after the failure pause.
                            present.delete()
                            if (!result.file.renameTo(present)) {
                                throw IOException("could not keep ${apk.sha256}.apk")
                            }
                        }
                        is BlobDownloader.Result.Retry ->
                            return later(result.code, result.message)
                        is BlobDownloader.Result.Refused ->
                            return later(DeviceCodes.kebab(result.code), result.message)
                        is BlobDownloader.Result.Mismatch ->
                            return refuse(wanted, result.reason, "an APK of the release is not the file its manifest lists (${result.detail})")
                        // A stopped download returns a short pause and leaves the backoff
                        // untouched, so the next pass resumes at once.
                        BlobDownloader.Result.Stopped -> return STOPPED_PAUSE_MILLIS
                    }
                }

                // What the manifest says about the APK must be what is in the file.
                val problem = apkProblem(present, step.packageName, apk, entry.signerSha256)
                // A file that contradicts its manifest entry is deleted and the whole release is
                // refused and recorded as failed.
                if (problem != null) {
                    present.delete()
                    return refuse(wanted, "apk-mismatch", problem)
                }

                // Without a Device Owner only builds that target API 33 or above are taken.
                if (unmanaged() != null) {
                    // The target API is read from both the APK and the fallback, since the
                    // fallback may have to be installed later on the same device.
                    val facts = installer.inspect(present)
                    val target = facts?.targetSdk
                    if (target == null || target < UnmanagedInstall.MIN_TARGET_SDK) {
                        return refuse(
                            wanted,
                            "target-api",
                            "${apk.sha256.take(12)} targets API ${target ?: "unknown"}; a Screen with no Device Owner takes only builds that target 33 or above",
                        )
                    }
                }
            }
        }

        // The record goes down before anything is installed.
        val record = PlayerUpdateRecord(
            manifestSha256 = wanted.manifestSha256,
            version = release.version,
            phase = "installing",
            steps = steps,
            startedAt = now(),
            timeoutSeconds = (release.health?.timeoutSeconds ?: DEFAULT_TIMEOUT_SECONDS)
                .coerceIn(MIN_TIMEOUT_SECONDS, MAX_TIMEOUT_SECONDS),
            presentedBefore = health().presenting,
        )
        // The record goes down before any install. The timeout is clamped: a manifest value of 10
        // s becomes 30, 7 200 s becomes 3 600, and no value gives 600. presentedBefore means
        // probation requires presenting only if the Player was presenting beforehand.
        save(record)
        log.info("player update: release ${release.version} verified; installing ${steps.joinToString { it.role }}")
        // The install begins in the same call rather than waiting for another step.
        return install(record)
    }

    // Checks the release against Desired State, the Agent's own certificate and the installed
    // packages, and builds the install steps in PlayerPackages.ORDER, not in manifest order.
    private fun check(
        wanted: DesiredState.PlayerRef,
        release: PlayerRelease,
    ): Checked {
        if (release.version != wanted.version) {
            return Checked.Refused(
                "wrong-version",
                "the release is version ${release.version}; Desired State names ${wanted.version}",
            )
        }
        // Every role must carry the Agent's own signing certificate; hex digests are compared
        // without regard to case.
        val signer = installer.ownSigner()
            ?: return Checked.Refused("signer-unknown", "the Agent could not read its own signing certificate")

        val roles = release.apps.map { it.role }
        // Duplicate roles are caught by comparing the size of the set of roles with the number of
        // entries.
        if (roles.toSet().size != release.apps.size) {
            return Checked.Refused("schema-invalid", "the release lists a role twice")
        }
        val agent = release.apps.firstOrNull { it.role == PlayerRelease.Role.AGENT }
        val shell = release.apps.firstOrNull { it.role == PlayerRelease.Role.SHELL }
        // A release needs at least an Agent and a Shell, since ipcProblem checks those two against
        // each other.
        if (agent == null || shell == null) {
            return Checked.Refused("schema-invalid", "the release does not have both an Agent and a Shell")
        }

        val steps = mutableListOf<PlayerUpdateRecord.Step>()
        val unmanaged = unmanaged()

        for (role in PlayerPackages.ORDER) {
            val entry = release.apps.firstOrNull { it.role == role } ?: continue
            val pkg = PlayerPackages.of(role)

            if (entry.`package` != pkg) {
                return Checked.Refused("wrong-package", "the ${wireName(role)} of this Player is $pkg, not ${entry.`package`}")
            }
            if (!entry.signerSha256.equals(signer, ignoreCase = true)) {
                return Checked.Refused("wrong-signer", "the ${wireName(role)} is signed with a certificate that is not this Player's")
            }
            if (entry.apk.versionName != release.version) {
                return Checked.Refused("wrong-version", "the ${wireName(role)} is version ${entry.apk.versionName}, not ${release.version}")
            }
            // The fallback must have a higher build than the release APK so that it installs over
            // it as an upgrade: APK 120 with fallback 121 passes, fallback 120 is refused.
            if (entry.fallback.versionCode <= entry.apk.versionCode) {
                return Checked.Refused(
                    "schema-invalid",
                    "the fallback of the ${wireName(role)} could not be installed over it",
                )
            }

            // An installed package that is not signed with the Agent's certificate could not be
            // updated with this release, so the release is refused.
            val installed = installer.installed(pkg)
            if (installed != null && !installed.signerSha256.equals(signer, ignoreCase = true)) {
                return Checked.Refused("wrong-signer", "the installed ${wireName(role)} is not signed with this Player's certificate")
            }
            // An installed build that is newer is a downgrade and is refused; an equal build
            // normally needs no step.
            if (installed != null && installed.versionCode > entry.apk.versionCode) {
                return Checked.Refused(
                    "downgrade",
                    "the installed ${wireName(role)} (${installed.versionName}, build ${installed.versionCode}) is newer than release ${release.version} (build ${entry.apk.versionCode})",
                )
            }

            // Without a Device Owner, a build already at this version that the
            // unmanaged installer does not own is installed again to take it over.
            val takeOver = unmanaged != null &&
                installed != null &&
                installed.versionCode == entry.apk.versionCode &&
                !unmanaged.owns(pkg)

            // Example: installed build 120 and release build 120 gives no step, unless the
            // unmanaged installer does not own the package, in which case takeOver makes a step.
            // Installed 119 or missing always gives a step.
            if (installed == null || installed.versionCode < entry.apk.versionCode || takeOver) {
                steps += PlayerUpdateRecord.Step(
                    role = wireName(role),
                    packageName = pkg,
                    apkSha256 = entry.apk.sha256,
                    apkVersionCode = entry.apk.versionCode,
                    fallbackSha256 = entry.fallback.sha256,
                    fallbackVersionCode = entry.fallback.versionCode,
                    previousVersion = installed?.versionName,
                    takeOver = takeOver,
                )
            }
        }

        // The interfaces are checked after the per-role checks, against the running Agent and the
        // Shell now installed, so a release that needs an intermediate one is refused up front.
        ipcProblem(agent.ipc, shell.ipc, runningIpc, installer.installed("dev.sytavex.player.shell"))?.let {
            return Checked.Refused("ipc-incompatible", it)
        }

        return Checked.Ok(steps)
    }

    /** What the manifest promises about one APK, against what the file says. */
    private fun apkProblem(
        file: File,
        expectedPackage: String,
        apk: PlayerRelease.Apk,
        releaseSigner: String,
    ): String? {
        // Returns the first mismatch as a sentence naming the first 12 characters of the APK hash,
        // or null when the file matches.
        val facts = installer.inspect(file) ?: return "${apk.sha256.take(12)} is not an APK the system can read"
        if (facts.packageName != expectedPackage) {
            return "${apk.sha256.take(12)} is ${facts.packageName}, not $expectedPackage"
        }
        if (facts.versionCode != apk.versionCode) {
            return "${apk.sha256.take(12)} is build ${facts.versionCode}; the manifest says ${apk.versionCode}"
        }
        if (facts.versionName != apk.versionName) {
            return "${apk.sha256.take(12)} is version ${facts.versionName}; the manifest says ${apk.versionName}"
        }
        // The manifest's signer for the entry has already been matched to the Agent's own
        // certificate in check, so this ties the file to that same certificate.
        if (facts.signerSha256 == null || !facts.signerSha256.equals(releaseSigner, ignoreCase = true)) {
            return "${apk.sha256.take(12)} is not signed with the certificate the manifest names"
        }
        return null
    }

    // Walks the steps in order, skipping roles already at the release build, so a resumed install
    // continues where it stopped. Once a role has moved, any failure takes the set back; when
    // every step is done the release goes into probation.
    private fun install(staged: PlayerUpdateRecord): Long {
        val unmanaged = unmanaged()
        // While an unmanaged wait is recorded, the waiting view stays as it is instead of being
        // replaced by a plain staged view on every pass.
        if (unmanaged == null || staged.waiting == null) {
            publish(PlayerView(status = ComponentStatus.STAGED), phase = "installing")
        }

        // Losing the Device Owner mid-update fails the release without a take-back, since no
        // installer remains to install fallbacks.
        if (!installer.deviceOwner && unmanaged == null) {
            return fail(staged, "capability-missing", "The Agent stopped being the Device Owner during the update")
        }

        val releaseDir = File(directory, staged.manifestSha256)
        var record = staged
        // Whether a role of this release is already on the device.
        var entered = false

        for (step in staged.steps) {
            val present = installer.installed(step.packageName)
            val needsTakeOver = unmanaged != null && step.takeOver && !unmanaged.owns(step.packageName)
            // A role already at the build counts as entered, which is what lets a restarted
            // install decide between failing and taking back.
            if (present != null && present.versionCode == step.apkVersionCode && !needsTakeOver) {
                entered = true
                continue
            }
            // A newer build appearing mid-update takes the set back if a role has moved, and
            // otherwise fails the release as a downgrade.
            if (present != null && present.versionCode > step.apkVersionCode) {
                if (entered) {
                    return startRollBack(
                        record,
                        code = "install-failed",
                        message = "the ${step.role} on this device is newer than the release",
                    )
                }
                return fail(record, "downgrade", "the ${step.role} on this device is newer than the release")
            }

            val apk = File(releaseDir, "${step.apkSha256}.apk")
            // A file is handed to the system only while it is still what was verified.
            if (unmanaged == null && !intact(apk, step.apkSha256)) {
                // startAgain deletes the file and clears the record, so the next step verifies the
                // cached envelope and downloads the file again.
                return startAgain(step, apk)
            }

            // The Agent replaces itself: the record says probation before the
            // install, so the restarted Agent resumes by judging the release.
            val current = if (step.packageName == "dev.sytavex.player.agent") {
                // The install may end this process, so the record says probation with the start
                // count at zero before the Agent's own package is installed.
                val probation = record.copy(phase = "probation", starts = 0)
                save(probation)
                probation
            } else {
                record
            }

            val permit = if (unmanaged != null) {
                // Each pass asks the gate afresh; a wait returns its delay and leaves the record
                // saved as it is.
                when (val leave = unmanagedGate(current, step, unmanaged, present != null)) {
                    is Leave.Wait -> {
                        // A due recheck looks for any role still below its build whose downloaded
                        // APK no longer hashes correctly, deletes that file and clears the record.
                        if (recheckDue) {
                            recheckDue = false
                            // While waiting, look for a downloaded APK that is no longer intact.
                            val broken = record.steps.firstOrNull { other ->
                                (installer.installed(other.packageName)?.versionCode ?: -1L) < other.apkVersionCode &&
                                    !intact(File(releaseDir, "${other.apkSha256}.apk"), other.apkSha256)
                            }
                            if (broken != null) {
                                File(releaseDir, "${broken.apkSha256}.apk").delete()
                                return startAgain(step, apk)
                            }
                        }
                        return leave.millis
                    }
                    is Leave.Granted -> {
                        // Hashed at the last moment, after the permit, so no file that changed
                        // while waiting for a person reaches the system.
                        if (!intact(apk, step.apkSha256)) {
                            return startAgain(step, apk)
                        }
                        // The install time must be on disk before the install, so that pacing
                        // holds across a restart; a failed write throws and the step is retried.
                        if (!pacing.mark(step.packageName)) {
                            throw IOException("the time of the install could not be written")
                        }
                        leave.permit
                    }
                }
            } else {
                null
            }

            log.info("player update: installing the ${step.role} (build ${step.apkVersionCode})")
            // The permit is null under a Device Owner and names the granted permission otherwise.
            val result = installer.install(step.packageName, apk, permit)
            // The installer is told after every attempt, whatever its result.
            installer.afterInstall("player-update ${step.packageName}")
            when (result) {
                InstallResult.Installed -> {
                    if (permit != null) {
                        person.seenThrough(permit)
                    }
                    // A successful install ends any wait recorded for the set, and the cleared
                    // record is saved at once.
                    if (record.waiting != null) {
                        record = record.copy(waiting = null)
                        save(record)
                    }
                    entered = true
                }
                is InstallResult.NeedsPerson -> return waitForPerson(current, step, result.reason, result.attempted)
                is InstallResult.Failed -> {
                    // The message is also kept in the record and, through finishFailed or
                    // rollBack, ends up in the fault evidence.
                    log.warn("player update: the ${step.role} was not installed: ${result.reason} (${result.message})")
                    val message = "The ${step.role} of release ${record.version} could not be installed: ${result.message}"
                    // Once a role has moved, the set is taken back rather than left mixed.
                    if (entered) {
                        return startRollBack(
                            record.copy(phase = "installing", waiting = null),
                            code = "install-failed",
                            message = message,
                        )
                    }
                    // Nothing has moved yet, so the release is only marked failed and no fallback
                    // is installed.
                    return fail(record.copy(waiting = null), "install-failed", message)
                }
            }
        }

        // With every role at its build, probation starts at once with the start count at zero and
        // no wait recorded.
        record = record.copy(phase = "probation", starts = 0, waiting = null)
        save(record)
        return probation(record)
    }

    /** Deletes an APK that is not what was verified and starts the release again. */
    private fun startAgain(step: PlayerUpdateRecord.Step, file: File): Long {
        // Returns zero so the next step re-enters prepare at once; the kept envelope is verified
        // again, not fetched.
        log.warn("player update: ${step.apkSha256.take(12)}.apk is not what was verified; starting the release again")
        file.delete()
        recordFile.clear()
        // Clearing lastSaved lets the next record be written even if it equals the one written
        // before.
        lastSaved = null
        return 0L
    }

    /** [installer]'s facility when this Agent is not the Device Owner. */
    private fun unmanaged(): UnmanagedInstaller? =
        if (installer.deviceOwner) null else installer.unmanaged()

    /** A person at the screen has tapped to let the update go on. */
    fun attend() {
        // A tap counts only while an update is under way on a device without a Device Owner, and
        // is tied to that release's hash; wake is raised in every case.
        val record = screenId()?.let { recordFile.load() }?.takeIf { it.phase in UNDER_WAY }
        if (record != null && unmanaged() != null) person.tapped(record.manifestSha256)
        wake()
    }

    fun lookNow() {
        // Only shortens the wait; whatever is due is decided by the next step.
        wake()
    }

    /** The person at the screen has gone. */
    fun left() {
        // After this the gate sees no one present, so unmanagedGate gets no permit until a person
        // comes back.
        person.left()
    }

    // Hashes the whole file on every call, so it is called only at the points just before a file
    // is handed to the system.
    private fun intact(file: File, sha256: String): Boolean =
        file.isFile && Sha256.ofFile(file) == sha256

    /** Whether an install may go ahead on a device without a Device Owner. */
    private fun unmanagedGate(
        record: PlayerUpdateRecord,
        step: PlayerUpdateRecord.Step,
        unmanaged: UnmanagedInstaller,
        installed: Boolean,
    ): Leave {
        // Checks in order: the install service is running, the install source is allowed, a
        // person's permit exists, then pacing; the first that holds the install back sets the
        // wait.
        val rollingBack = record.phase == "rolling-back"
        // A missing service returns the fixed look-again delay without recording a wait.
        if (!unmanaged.serviceRunning) {
            if (record.waiting == null && !rollingBack) {
                publish(PlayerView(status = ComponentStatus.STAGED), phase = "waiting-for-service")
            }
            return Leave.Wait(UnmanagedInstall.LOOK_AGAIN_MILLIS)
        }
        val inTheWay = UnmanagedInstall.inTheWay(unmanaged, step.packageName, installed)
        // A disallowed source is recorded as a wait even without a permit, because no permit helps
        // until the setting changes.
        if (inTheWay == "source-not-allowed") {
            return Leave.Wait(waitForPerson(record, step, inTheWay, false))
        }
        // A permit is tied to both the package and the release hash, so a tap for one release does
        // not let another install.
        val permit = person.permit(step.packageName, record.manifestSha256)
        if (permit == null) {
            // A reason the system already gave for this role stays the one shown.
            val earlier = record.waiting
                ?.takeIf { it.role == step.role && it.attempts > 0 }
                ?.reason
            // Reason chosen: a reason the system gave for this role after an attempt, else what
            // inTheWay reports, else "take-back" while rolling back, else "ready".
            val reason = earlier ?: inTheWay ?: if (rollingBack) "take-back" else "ready"
            return Leave.Wait(waitForPerson(record, step, reason, false))
        }
        // A permit in hand still waits out pacing; for example 40 000 ms left returns a 40 s wait
        // with no wait recorded.
        val remaining = pacing.remaining(step.packageName)
        if (remaining > 0L) {
            return Leave.Wait(remaining)
        }
        return Leave.Granted(permit)
    }

    // Records or updates the wait in the record, publishes it, and always returns the fixed
    // look-again delay; the retry schedule only decides when a recheck happens.
    private fun waitForPerson(
        record: PlayerUpdateRecord,
        step: PlayerUpdateRecord.Step,
        reason: String,
        attempted: Boolean,
    ): Long {
        // same holds only for the same role and reason with no fresh attempt, while since is kept
        // whenever the reason is unchanged, so the displayed time does not reset on each attempt.
        val earlier = record.waiting?.takeIf { it.role == step.role }
        val same = earlier?.takeIf { it.reason == reason && !attempted }
        val since = earlier?.takeIf { it.reason == reason }?.since ?: now()
        var recheck = false
        // Attempts grow only on a real install attempt; a new or changed wait gets a first retry
        // time of retryAfterMillis(1) from now.
        var waiting = PlayerUpdateRecord.Waiting(
            reason = reason,
            role = step.role,
            since = since,
            attempts = (earlier?.attempts ?: 0) + (if (attempted) 1 else 0),
            retryAt = same?.retryAt ?: (clock.wallMillis() + UnmanagedInstall.retryAfterMillis(1)),
            rechecks = same?.rechecks ?: 0,
        )
        if (same != null) {
            val left = waiting.retryAt - clock.wallMillis()
            // Due, or the wall clock has jumped: look the downloads over again.
            if (left <= 0L || left > UnmanagedInstall.LONGEST_RETRY_MILLIS) {
                waiting = waiting.copy(
                    retryAt = clock.wallMillis() + UnmanagedInstall.retryAfterMillis(waiting.rechecks + 2),
                    rechecks = waiting.rechecks + 1,
                )
                recheckDue = true
                log.info("player update: release ${record.version} still waits for a person at the screen ($reason); looked over again, nothing asked of the system")
                recheck = true
            }
        }
        val updated = record.copy(waiting = waiting)
        // The record is saved only when the wait changed; the warning is logged only when it is
        // not a routine recheck.
        if (updated != record) {
            save(updated)
            if (!recheck) {
                log.warn("player update: release ${record.version} waits for a person at the screen: $reason (the ${step.role})")
            }
        }
        // After a real attempt the gate is closed, so another attempt needs a fresh permit.
        if (attempted) {
            person.close()
        }
        // again forces onChanged on a recheck even if the view is the same, so the report is sent
        // again.
        publish(waitingView(updated), phase = "waiting-for-person", again = recheck)
        return UnmanagedInstall.LOOK_AGAIN_MILLIS
    }

    // "ready" gets its own code; any other reason is appended to the needs-person prefix, for
    // example a reason "take-back" gives "player-needs-person-take-back".
    private fun waitingView(record: PlayerUpdateRecord): PlayerView {
        val waiting = record.waiting ?: return PlayerView(status = ComponentStatus.STAGED)
        val status = if (record.phase == "rolling-back") ComponentStatus.FAILED else ComponentStatus.STAGED
        val code = if (waiting.reason == "ready") READY_FOR_PERSON else NEEDS_PERSON_PREFIX + waiting.reason
        val message = standing(record, waiting).take(1_000)
        // An empty since, as in a record without one, falls back to the current time.
        val since = waiting.since.ifEmpty { now() }
        return PlayerView(status = status, error = ReportedState.ReportedError(code, message, since))
    }

    /** The sentence shown while the update waits for a person. */
    private fun standing(record: PlayerUpdateRecord, waiting: PlayerUpdateRecord.Waiting): String {
        // Builds three sentences, drops the empty ones and joins them with spaces.
        val rollingBack = record.phase == "rolling-back"
        val notYet = stillToDo(record, unmanaged())
        // done is every step not still to do; for example steps for Agent and Shell with only the
        // Shell left gives done = Agent.
        val done = record.steps - notYet.toSet()
        val opening = if (rollingBack) {
            "Release ${record.version} did not prove healthy and waits for a person at the screen to be taken back."
        } else if (waiting.reason == "ready") {
            "Release ${record.version} is downloaded and verified, and is ready for a person at the screen."
        } else {
            "Release ${record.version} waits for a person at the screen."
        }
        // The mixed-set sentence appears only when some roles are done and some are not; when all
        // are done there is nothing to add.
        val mixed = if (done.isEmpty()) {
            if (rollingBack) "Nothing has been taken back yet." else "Nothing on the Screen has been changed yet."
        } else if (notYet.isEmpty()) {
            ""
        } else {
            "Until then the Screen runs a mixed set: ${if (rollingBack) "taken back" else "updated"}: " +
                done.joinToString { PlayerNames.ofRole(it.role) } +
                "; not yet: " + notYet.joinToString { PlayerNames.ofRole(it.role) } + "."
        }
        return listOf(opening, UnmanagedInstall.say(waiting.reason, waiting.role), mixed)
            .filter { it.isNotEmpty() }
            .joinToString(" ")
    }

    /** Facts for the install screen, or null when this Agent is the Device Owner. */
    fun installFacts(): InstallScreen.Facts? {
        // Null under a Device Owner tells the caller there is no install screen to show.
        val unmanaged = unmanaged() ?: return null
        val enrolled = screenId() != null
        // Only an update under way on an enrolled device feeds the screen's waiting, version and
        // take-back facts.
        val record = (if (enrolled) recordFile.load() else null)?.takeIf { it.phase in UNDER_WAY }
        val present = PlayerPackages.ALL.filter { installer.installed(it) != null }.toSet()
        val owned = PlayerPackages.ALL.filter { unmanaged.owns(it) }.toSet()
        // This reads the error code that probation publishes while a person's setup is unfinished.
        val setupIncomplete = enrolled && view.error?.code == "player-needs-person-setup-incomplete"
        val stillToInstall = record?.let { stillToDo(it, unmanaged).map { step -> step.packageName }.toSet() }
        return InstallScreen.Facts(
            unmanaged.sourceAllowed,
            present,
            owned,
            record?.waiting,
            record?.version,
            setupIncomplete,
            stillToInstall,
            record?.phase == "rolling-back",
            enrolled,
        )
    }

    /** The steps whose role is not yet where the current phase wants it. */
    private fun stillToDo(record: PlayerUpdateRecord, unmanaged: UnmanagedInstaller?): List<PlayerUpdateRecord.Step> {
        // While rolling back, a role is still to do while it is at the release build; otherwise
        // while it is not at that build, or while a take-over is still owed.
        val rollingBack = record.phase == "rolling-back"
        return record.steps.filter { step ->
            val installed = installer.installed(step.packageName)?.versionCode
            if (rollingBack) {
                installed == step.apkVersionCode
            } else {
                installed != step.apkVersionCode ||
                    (step.takeOver && unmanaged != null && !unmanaged.owns(step.packageName))
            }
        }
    }

    // Read from disk each time, so callers see a wait recorded by an earlier process too.
    fun waitingFor(): PlayerUpdateRecord.Waiting? = recordFile.load()
        ?.takeIf { it.phase in UNDER_WAY }?.waiting

    private fun probation(
        staged: PlayerUpdateRecord,
    ): Long {
        // A role still below the release goes back to installing.
        val unfinished = staged.steps.firstOrNull { step ->
            (installer.installed(step.packageName)?.versionCode ?: -1L) <
                step.apkVersionCode
        }
        // A role below its build sends probation back to installing; under the unmanaged installer
        // that phase is not saved, so the disk keeps probation and each pass re-enters this path.
        if (unfinished != null) {
            val installing = staged.copy(phase = "installing")
            if (unmanaged() == null) save(installing)
            return install(installing)
        }

        var staged = staged
        // Reaching here means every role is at its build, so any recorded wait is over and is
        // cleared.
        if (staged.waiting != null) {
            staged = staged.copy(waiting = null)
            save(staged)
        }

        // While a person's setup is recorded as under way on an unmanaged device, the plain staged
        // view is not published, so the setup message stays.
        val waitingForPerson = unmanaged() != null && staged.attendedSetup
        if (!waitingForPerson) {
            publish(PlayerView(status = ComponentStatus.STAGED), phase = "probation")
        }

        // The start count is compared strictly, so with MAX_STARTS 4 the take-back comes on the
        // fifth recorded start.
        if (staged.starts > MAX_STARTS) {
            return startRollBack(
                staged,
                code = "not-healthy",
                message = "The Agent of release ${staged.version} started ${staged.starts} times without becoming healthy",
            )
        }

        val results = health()
        // The Fence's tunnel may be absent only when its package is not installed; containment is
        // the installer's lockdown problem, or null.
        val problem = unhealthy(
            results,
            staged.presentedBefore,
            installer.installed("dev.sytavex.player.fence") != null,
            installer.containmentProblem(),
        )
        // Healthy: the release is recorded as applied and every staged folder is deleted,
        // fallbacks included, so no take-back is possible after this.
        if (problem == null) {
            log.info("player update: release ${staged.version} is healthy")
            save(staged.copy(phase = "applied", starts = 0, waiting = null))
            cleanUp(null)
            probationSince = null
            return idle(PlayerView())
        }

        // No timeout runs while the setup at the screen is unfinished; the release is polled every
        // 2 s until it turns healthy.
        if (waitingForPerson) {
            val message = "Release ${staged.version} is installed and the set-up at the screen is not finished: it $problem."
            publish(
                PlayerView(
                    status = ComponentStatus.STAGED,
                    error = error("player-needs-person-setup-incomplete", message),
                ),
                phase = "waiting-for-person",
            )
            return PROBATION_POLL_MILLIS
        }

        // Without a Device Owner only a person can bring the Shell to the front.
        if (unmanaged() != null && results.connected && results.answering && !results.inFront) {
            probationSince = null
            val message = "Release ${staged.version} is installed. ${PlayerNames.SHELL} is not in front, and on a Screen that is not managed only a person can put it there: press the Home button at the screen, or swipe up from its bottom edge, which shows it where it is the home app; otherwise open ${PlayerNames.SHELL}. The release is judged once it is in front."
            publish(
                PlayerView(
                    status = ComponentStatus.STAGED,
                    error = error("player-needs-person-setup-incomplete", message),
                ),
                phase = "waiting-for-person",
            )
            return PROBATION_POLL_MILLIS
        }

        val now = clock.monotonicMillis()
        // The timer starts on first sight of a release or after a reset.
        if (probationFor != staged.manifestSha256 || probationSince == null) {
            probationFor = staged.manifestSha256
            probationSince = now
        }
        // The timeout only runs while the network is up.
        if (!installer.networkUp()) {
            probationSince = now
            return PROBATION_POLL_MILLIS
        }
        // Example: a 30 s timeout with the timer started at 10 000 ms and a clock of 40 001 gives
        // 30 001 > 30 000, so the release is taken back.
        if (now - (probationSince ?: now) > staged.timeoutSeconds * 1_000) {
            return startRollBack(
                staged,
                code = "not-healthy",
                message = "Release ${staged.version} $problem within ${staged.timeoutSeconds} seconds",
            )
        }
        return PROBATION_POLL_MILLIS
    }

    // The code gets the player prefix and the message is capped at 500 characters; the record is
    // saved as rolling-back before any fallback is installed.
    private fun startRollBack(
        staged: PlayerUpdateRecord,
        code: String,
        message: String,
    ): Long {
        log.warn("player update: taking release ${staged.version} back: $message")
        val record = staged.copy(
            phase = "rolling-back",
            code = "player-$code",
            message = message.take(500),
        )
        save(record)
        return rollBack(record)
    }

    private fun rollBack(
        staged: PlayerUpdateRecord,
    ): Long {
        val unmanaged = unmanaged()
        // While a person's wait is recorded on an unmanaged device, the waiting view stays instead
        // of this failed one.
        if (unmanaged == null || staged.waiting == null) {
            publish(
                PlayerView(
                    status = ComponentStatus.FAILED,
                    error = error(
                        staged.code ?: "player-not-healthy",
                        staged.message ?: "The release was taken back",
                    ),
                ),
                phase = "rolling-back",
            )
        }

        val releaseDir = File(directory, staged.manifestSha256)
        var refusal: String? = null

        // Takes back each role still at the release build by installing its fallback, which has
        // the higher build; roles not moved are left alone.
        for (step in staged.steps) {
            val installed = installer.installed(step.packageName)
            // Only roles that are still at the release's build are taken back.
            if (installed == null || installed.versionCode != step.apkVersionCode) {
                continue
            }

            val apk = File(releaseDir, "${step.fallbackSha256}.apk")
            // An unmanaged take-back waits for a permit like an install does; any recheck pending
            // is dropped here.
            val permit = if (unmanaged != null) {
                when (val leave = unmanagedGate(staged, step, unmanaged, true)) {
                    is Leave.Granted -> leave.permit
                    is Leave.Wait -> {
                        recheckDue = false
                        return leave.millis
                    }
                }
            } else {
                null
            }

            // A missing or changed fallback is noted and the loop goes on to the other roles; only
            // the last problem noted is kept.
            if (!intact(apk, step.fallbackSha256)) {
                refusal = "the fallback of the ${step.role} is not on this device"
                continue
            }
            // Pacing is marked before the install, as in install; a failed write throws and the
            // pass is retried.
            if (unmanaged != null && !pacing.mark(step.packageName)) {
                throw IOException("the time of the install could not be written")
            }

            log.info("player update: installing the fallback of the ${step.role} (build ${step.fallbackVersionCode})")
            val result = installer.install(step.packageName, apk, permit)
            installer.afterInstall("player-rollback ${step.packageName}")
            // A needs-person answer records the wait and returns; the next pass retries this role,
            // since it is still at the release build.
            if (result is InstallResult.NeedsPerson) {
                return waitForPerson(staged, step, result.reason, result.attempted)
            }
            if (result is InstallResult.Installed && permit != null) person.seenThrough(permit)
            if (result is InstallResult.Failed) {
                refusal = "the fallback of the ${step.role} could not be installed: ${result.message}"
            }
        }

        // The take-back counts as undone only when no problem was noted; the problem is appended
        // to the message.
        val code = if (refusal == null) ROLLED_BACK else "player-rollback-failed"
        val message = (staged.message ?: "Release ${staged.version} was taken back") +
            (if (refusal == null) "" else "; $refusal")
        return finishFailed(
            staged.copy(code = code, message = message.take(500), waiting = null),
            rolledBack = true,
            undone = refusal == null,
        )
    }

    // Records the release as failed, raising a fault at most once per record through faultRaised,
    // then deletes every staged folder.
    private fun finishFailed(
        record: PlayerUpdateRecord,
        rolledBack: Boolean,
        undone: Boolean,
    ): Long {
        var staged = record.copy(phase = "failed")
        if (!staged.faultRaised) {
            // The evidence carries the version, hash, code and capped message, undone for a
            // take-back, and the first previous version found among the steps.
            val symptom = if (rolledBack) FAULT_ROLLBACK else FAULT_FAILED
            val evidence = buildJsonObject {
                put("version", record.version)
                put("manifestSha256", record.manifestSha256)
                put("code", record.code ?: "")
                put("message", (record.message ?: "").take(500))
                if (rolledBack) {
                    put("undone", undone)
                }
                record.steps.firstOrNull { it.previousVersion != null }?.previousVersion?.let { put("previousVersion", it) }
            }
            faults.raise(symptom, evidence, null)
            staged = staged.copy(faultRaised = true)
        }
        // The fault is raised before the downloads are deleted.
        save(staged)
        // Deleting every staged folder also removes the downloads folder and this release's
        // envelope.
        cleanUp(null)
        return idle(failedView(staged))
    }

    private fun refuse(
        wanted: DesiredState.PlayerRef,
        reason: String,
        message: String,
        keyId: String? = null,
    ): Long {
        // A refusal is either the unknown-key case, which is reported but not recorded, or any
        // other reason, which is recorded as a failed release.
        log.warn("player update: release ${wanted.version} refused: $reason ($message)")
        // A release signed with a key this Agent does not hold is reported
        // once per release and not recorded as failed.
        if (reason == "unknown-key") {
            val firstReport = unknownKeyFor != wanted.manifestSha256
            unknownKeyFor = wanted.manifestSha256
            if (firstReport) raiseRefusal(wanted, reason, keyId)
            // Nothing is saved, so after the recheck delay the release is verified again and may
            // pass once the key becomes known.
            return idle(failed(reason, message))
        }

        raiseRefusal(wanted, reason, keyId)
        // faultRaised is set because the fault was raised just above; the record makes run report
        // this release as failed until another hash is named.
        val staged = PlayerUpdateRecord(
            manifestSha256 = wanted.manifestSha256,
            version = wanted.version,
            phase = "failed",
            startedAt = now(),
            code = "player-${DeviceCodes.kebab(reason)}",
            message = message.take(500),
            faultRaised = true,
        )
        save(staged)
        cleanUp(null)
        return idle(failedView(staged))
    }

    private fun raiseRefusal(
        wanted: DesiredState.PlayerRef,
        reason: String,
        keyId: String?,
    ) {
        // The evidence names the document kind, reason and release hash, and the key id when
        // verification supplied one.
        faults.raise("verification-failure", buildJsonObject {
            put("document", "player-release")
            put("reason", reason)
            put("sha256", wanted.manifestSha256)
            if (keyId != null) put("keyId", keyId)
        }, null)
    }

    // Prefixes the code, caps the message and finishes without a take-back, with the set counted
    // as undone.
    private fun fail(
        staged: PlayerUpdateRecord,
        code: String,
        message: String,
    ): Long = finishFailed(staged.copy(code = "player-$code", message = message.take(500)), rolledBack = false, undone = true)

    // Only a view: nothing is saved, so the condition is evaluated again on the next pass.
    private fun failed(code: String, message: String) = PlayerView(
        status = ComponentStatus.FAILED,
        error = error("player-$code", message),
    )

    // The defaults cover a record written without a code or message.
    private fun failedView(staged: PlayerUpdateRecord): PlayerView = PlayerView(
        status = ComponentStatus.FAILED,
        error = error(
            staged.code ?: "player-failed",
            staged.message ?: "Player release ${staged.version} failed",
        ),
    )

    /** Waits on the backoff before the network is asked again. */
    private fun later(code: String, message: String): Long {
        // The wait is at least 2 s; for example a backoff of 500 ms gives 2 000. nextNetworkAt
        // then holds prepare until it passes.
        val wait = backoff.nextDelayMillis().coerceAtLeast(MIN_RETRY_MILLIS)
        nextNetworkAt = clock.monotonicMillis() + wait
        log.warn("player update: waiting: $code: $message")
        // The status stays DOWNLOADING while waiting on the network, and the phase word says
        // waiting.
        publish(PlayerView(status = ComponentStatus.DOWNLOADING), phase = "waiting")
        return wait
    }

    // Every idle outcome returns the five-minute recheck, and the phase word follows the view's
    // status.
    private fun idle(next: PlayerView): Long {
        publish(
            next,
            phase = if (next.status == ComponentStatus.FAILED) "failed" else "idle",
        )
        return RECHECK_MILLIS
    }

    /** Sets [view] and raises [onChanged] when it changed, or always when [again]. */
    private fun publish(next: PlayerView, phase: String, again: Boolean = false) {
        // The phase word is updated even when the view itself does not change.
        this.phase = phase
        // Every view names the release it answers for.
        val stamped = next.copy(wanted = answering)
        val current = view
        // error.since is left out of the comparison, so a new timestamp alone does not raise
        // onChanged.
        if (
            current.status == stamped.status &&
            current.wanted == stamped.wanted &&
            current.error?.code == stamped.error?.code &&
            current.error?.message == stamped.error?.message &&
            !again
        ) return
        view = stamped
        onChanged()
    }

    private fun save(record: PlayerUpdateRecord) {
        // An equal record is not written again, which is what lets callers save unconditionally on
        // every pass.
        if (record == lastSaved) return
        directory.mkdirs()
        // A write that reports failure throws, and step turns it into a short pause and a retry.
        if (!recordFile.save(record)) {
            throw IOException("the Player update record could not be written")
        }
        lastSaved = record
    }

    /**
     * Deletes what was fetched and not installed once this device is no
     * Screen any more. A release in probation or being taken back keeps its
     * files.
     */
    private fun dropStaged() {
        // A release in probation or being taken back keeps its folder so its fallbacks remain;
        // everything else, downloads included, is a stray.
        val record = recordFile.load()
        val guarded = record
            ?.takeIf { it.phase == "probation" || it.phase == "rolling-back" }
            ?.manifestSha256
        val strays = directory.listFiles()?.filter { it.isDirectory && it.name != guarded }.orEmpty()
        // An interrupted install has its record cleared as well as its files, so it starts again
        // from prepare if the screen id returns.
        if (record?.phase == "installing") {
            recordFile.clear()
            lastSaved = null
        } else if (strays.none { it.name != "downloads" || it.list()?.isNotEmpty() == true }) {
            // Nothing but an empty downloads folder.
            return
        }
        // Otherwise the strays are deleted only when there is more than an empty downloads folder,
        // which keeps the warning from repeating on every pass.
        strays.forEach { it.deleteRecursively() }
        log.warn("player update: this device is no Screen any more; the release it had fetched and not installed is deleted")
    }

    /** Deletes every staged release except [keep]. */
    private fun cleanUp(keep: String?) {
        // Deletes directories only; the record and pacing files at the top level stay.
        directory.listFiles()?.forEach { entry ->
            if (entry.isDirectory && entry.name != keep) entry.deleteRecursively()
        }
    }

    // The code is capped at 63 characters and the message at 1 000, stamped with the current wall
    // time.
    private fun error(code: String, message: String): ReportedState.ReportedError =
        ReportedState.ReportedError(code.take(63), message.take(1_000), now())

    // Wall time in RFC 3339 form, used for record start times and error timestamps.
    private fun now(): String = Rfc3339.format(clock.wallMillis())

    private fun parse(payload: ByteArray): PlayerRelease? {
        // Anything that does not parse within the bound or is not a JSON object yields null, which
        // prepare refuses as schema-invalid.
        val root = BoundedJson.parseOrNull(payload, 32) as? JsonObject ?: return null
        return try {
            // STRICT rejects unknown keys, so a manifest with extra fields fails to decode and is
            // treated as invalid.
            val release = STRICT.decodeFromJsonElement(PlayerRelease.serializer(), root)
            // The document type must be player-release and the release must list 2 to 8 apps.
            if (release.type != "player-release" || release.apps.size !in 2..8) {
                null
            } else {
                release
            }
        } catch (e: IllegalArgumentException) {
            // Missing or unknown field, or a bad enumeration value.
            null
        }
    }

    // Outcome of unmanagedGate: either a permit to install with, or a delay to wait before looking
    // again.
    private sealed class Leave {
        class Granted(val permit: InstallPermit) : Leave()
        class Wait(val millis: Long) : Leave()
    }

    // Outcome of check: the install steps, or a reason and message for refuse.
    private sealed class Checked {
        class Ok(val steps: List<PlayerUpdateRecord.Step>) : Checked()
        class Refused(val reason: String, val message: String) : Checked()
    }

    companion object {
        const val ATTENDED_MILLIS = 120_000L
        const val CAPABILITY_MISSING = "capability-missing"
        const val CODE_PREFIX = "player-"
        const val DEFAULT_TIMEOUT_SECONDS = 600L
        const val ENVELOPE_FILE = "release.envelope"
        private const val FAILURE_PAUSE_MILLIS = 5_000L
        const val FAULT_FAILED = "player-update-failed"
        const val FAULT_ROLLBACK = "player-update-rollback"
        /**
         * Envelopes above 256 KiB are refused when fetched.
         */
        private const val MAX_ENVELOPE_BYTES = 262_144L
        const val MAX_STARTS = 4
        const val MAX_TIMEOUT_SECONDS = 3_600L
        private const val MIN_RETRY_MILLIS = 2_000L
        const val MIN_TIMEOUT_SECONDS = 30L
        const val NEEDS_PERSON_PREFIX = "player-needs-person-"
        private const val PROBATION_POLL_MILLIS = 2_000L
        const val READY_FOR_PERSON = "player-ready-for-person"
        const val RECHECK_MILLIS = 300_000L

        /** The record this Agent keeps here. */
        const val RECORD_FILE = "player-update.json"
        const val ROLLED_BACK = "player-update-rolled-back"
        private const val STOPPED_PAUSE_MILLIS = 1_000L

        /** The manifest hash that stands for a Player that is not managed. */
        const val UNMANAGED = "0000000000000000000000000000000000000000000000000000000000000000"

        /**
         * Phases in which an install or take-back may be part done; attend, installFacts and
         * waitingFor look only at these.
         */
        private val UNDER_WAY = setOf("installing", "probation", "rolling-back")

        private val STRICT = Json { ignoreUnknownKeys = false }

        /**
         * Lowercases the enum name in the root locale, for example AGENT gives "agent", so the
         * result does not depend on the device's language.
         */
        fun wireName(role: PlayerRelease.Role): String = role.name.lowercase(Locale.ROOT)

        /** Why the Player is not healthy, or null when it is. */
        fun unhealthy(
            state: PlayerHealth,
            presentedBefore: Boolean,
            fenceInstalled: Boolean,
            containment: String?,
        ): String? {
            // Checks in a fixed order and returns the first failure as a phrase that completes
            // "Release … " in the messages of probation.
            if (!state.connected) return "did not reconnect to the Controller"
            if (!state.answering) return "had no answer from the Shell"
            if (!state.inFront) return "did not have the Shell in front"
            // "up" passes; "absent" passes only when the Fence package is not installed; any other
            // value, or none, fails.
            if (state.fence != "up" && (state.fence != "absent" || fenceInstalled)) {
                return "did not have the Fence's tunnel up (the Shell says: ${state.fence ?: "nothing"})"
            }
            if (containment != null) return "did not have the Fence's lockdown in force ($containment)"
            // Presenting is required only if the Player was presenting before the update.
            if (!state.presenting && presentedBefore) return "did not present"
            return null
        }

        /** Why the interfaces of the release cannot talk to what will run beside them, or null. */
        fun ipcProblem(
            agent: PlayerRelease.Ipc,
            shell: PlayerRelease.Ipc,
            running: PlayerRelease.Ipc,
            installedShell: InstalledApp?,
        ): String? {
            // A build whose lowest accepted version is above the one it speaks cannot talk even to
            // itself, so the manifest is rejected.
            if (agent.accepts > agent.speaks) return "a build of the release accepts only interface versions above its own"
            if (shell.accepts > shell.speaks) return "a build of the release accepts only interface versions above its own"
            // Two sides can talk when each speaks at least what the other accepts; for example
            // speaks 3, accepts 2 against speaks 2, accepts 1 gives 3 ≥ 1 and 2 ≥ 2, so they can.
            fun talk(a: PlayerRelease.Ipc, b: PlayerRelease.Ipc) =
                a.speaks >= b.accepts && b.speaks >= a.accepts
            if (!talk(agent, shell)) {
                return "the release's Agent (interface ${agent.speaks}) and Shell (interface ${shell.speaks}) cannot talk to each other"
            }
            // The new Shell may start while the old Agent still runs, so it must be able to talk
            // to the running Agent.
            if (!talk(running, shell)) {
                return "the release's Shell (interface ${shell.speaks}, accepts ${shell.accepts}) " +
                    "cannot talk to the Agent that is running (interface ${running.speaks}); " +
                    "an intermediate release is needed"
            }
            // The new Agent may start while the old Shell is still installed, so it must be able
            // to talk to that Shell too.
            if (installedShell != null && !talk(agent, PlayerRelease.Ipc(installedShell.ipcSpeaks, installedShell.ipcAccepts))) {
                return "the release's Agent (accepts ${agent.accepts}) " +
                    "cannot talk to the Shell that is installed (interface ${installedShell.ipcSpeaks}); " +
                    "an intermediate release is needed"
            }
            return null
        }
    }
}
