/*
 * Tests the Player update jobs with the SystemInstallerSession shadow. Cases: a silent release as
 * Device Owner, held on probation until the Shell reports; a refused Agent install that rolls the
 * Shell back to its fallback build; the attended install through PlayerInstallActivity when the
 * agent is not Device Owner; and the start guard counting Agent starts on probation. Releases are
 * PlayerRelease documents whose APK facts come from SystemInstaller.builds. The Controller serves
 * them and publishes them in a desired state. Results are read from installed version codes,
 * published faults and the player component of the reported state.
 */
package dev.sytavex.player.agent

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.provider.Settings
import dev.sytavex.player.agent.boot.AgentService
import dev.sytavex.player.agent.kiosk.UsherDeviceAdminReceiver
import dev.sytavex.player.agent.setup.InstallScreen
import dev.sytavex.player.agent.setup.PlayerInstallActivity
import dev.sytavex.player.agent.setup.PlayerPackages
import dev.sytavex.player.agent.setup.PlayerUpdateRecord
import dev.sytavex.player.agent.state.RecordFile
import dev.sytavex.schemas.DesiredState
import dev.sytavex.schemas.PlayerRelease
import dev.sytavex.standin.ShellStandIn
import dev.sytavex.standin.StandInCrypto
import dev.sytavex.standin.StandInDevice
import dev.sytavex.standin.SystemInstaller
import dev.sytavex.standin.SystemInstallerSession
import java.io.File
import java.time.Instant
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The silent Player release (Device Owner), the attended install on the apps screen, the
 * agent's start guard. The system installer is [SystemInstaller] (see there why).
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SystemInstallerSession::class])
class PlayerJobsTest {
    @get:Rule val folder = TemporaryFolder()
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var device: StandInDevice

    private val agent = PlayerPackages.AGENT
    private val shell = PlayerPackages.SHELL
    /**
     * The default signer for release entries: the SHA-256 hex of the certificate the Shell is
     * signed with.
     */
    private val signer = StandInCrypto.sha256Hex(ShellStandIn.playerSigningCertificate)
    /**
     * The directory where the agent keeps release APKs and its update record. It is resolved again
     * from app on each use.
     */
    private val kept get() = File(app.filesDir, "keep/player")

    /**
     * SystemInstaller is reset before the device is built, so installs from earlier tests are
     * gone. The Shell then sits at build 1, the baseline the tests compare against.
     */
    @Before
    fun start() {
        SystemInstaller.reset()
        device = StandInDevice(app, folder.root)
        SystemInstaller.installed(app, shell, "1.0.0", 1)
    }

    @After fun stop() = device.close()

    private fun becomeDeviceOwner() = shadowOf(app.getSystemService(DevicePolicyManager::class.java))
        .setDeviceOwner(ComponentName(app, UsherDeviceAdminReceiver::class.java))

    /**
     * Builds one release entry. The IPC value is passed through as given, and the APK facts for
     * the main and fallback builds are read from SystemInstaller.
     */
    private fun entry(role: PlayerRelease.Role, apk: ByteArray, fallback: ByteArray, signedBy: String = signer) =
        PlayerRelease.App(role, PlayerPackages.of(role), signedBy, PlayerRelease.Ipc(2, 1), facts(apk), facts(fallback))

    private fun facts(apk: ByteArray): PlayerRelease.Apk {
        // getValue throws for bytes that SystemInstaller did not build, so every APK passed here
        // must come from SystemInstaller.apk.
        val build = SystemInstaller.builds.getValue(StandInCrypto.sha256Hex(apk))
        return PlayerRelease.Apk(build.longVersionCode, build.versionName!!, StandInCrypto.sha256Hex(apk), apk.size.toLong())
    }

    /** Serves release [version] of [apps] with its APKs, readable by the system where the agent keeps them. */
    private fun release(version: String, apps: List<Pair<PlayerRelease.App, List<ByteArray>>>): DesiredState.PlayerRef {
        val doc = PlayerRelease(version = version, createdAt = Instant.now().toString(), apps = apps.map { it.first },
            health = PlayerRelease.Health(30))
        val apks = apps.flatMap { it.second }
        // The release document is served as its JSON bytes together with every APK of every entry.
        // The returned reference carries the manifest hash used for the paths below.
        val ref = device.controller.serveRelease(Json.encodeToString(PlayerRelease.serializer(), doc).toByteArray(), *apks.toTypedArray())
        // Each APK is registered at keep/player/<manifest sha>/<apk sha>.apk, so SystemInstaller
        // can read it where the agent keeps it.
        apks.forEach { SystemInstaller.readableAt(File(kept, "${ref.manifestSha256}/${StandInCrypto.sha256Hex(it)}.apk"), it) }
        return ref
    }

    /** Release 2.0.0: the Shell and the Agent at build 20, each with its fallback at build 21. */
    private fun release2(shellSigner: String = signer): DesiredState.PlayerRef {
        // Index 0 is the release build at 20 and index 1 the fallback at 21, the order entry takes
        // them in.
        val shellApks = listOf(SystemInstaller.apk(shell, "2.0.0", 20), SystemInstaller.apk(shell, "1.0.0", 21))
        val agentApks = listOf(SystemInstaller.apk(agent, "2.0.0", 20), SystemInstaller.apk(agent, "1.0.0", 21))
        // Each entry is paired with both of its APKs, so release serves and registers all four.
        return release("2.0.0", listOf(
            entry(PlayerRelease.Role.AGENT, agentApks[0], agentApks[1]) to agentApks,
            entry(PlayerRelease.Role.SHELL, shellApks[0], shellApks[1], shellSigner) to shellApks,
        ))
    }

    /**
     * A fresh single-page package is served each time so that the desired state has content
     * alongside the player reference.
     */
    private fun publish(screenId: String, player: DesiredState.PlayerRef) {
        val pkg = device.controller.servePackage(mapOf("index.html" to "<h1>player</h1>".toByteArray()))
        device.controller.publishDesired(screenId, pkg, player = player)
    }

    /**
     * The player component of the most recent reported state, or null before any report. The !!
     * calls fail the test if a report lacks components or player.
     */
    private fun player(screenId: String): JsonObject? = device.controller.published(screenId, "reported").lastOrNull()
        ?.let { Json.parseToJsonElement(it).jsonObject["components"]!!.jsonObject["player"]!!.jsonObject }

    private fun faults(screenId: String): List<JsonObject> =
        device.controller.published(screenId, "faults").map { Json.parseToJsonElement(it).jsonObject }

    private fun JsonObject.text(key: String): String? = this[key]?.jsonPrimitive?.content

    @Test
    fun silentReleaseInstallsTheShellAndIsAppliedOnceProbationFindsItHealthy() {
        becomeDeviceOwner()
        // The Agent already runs release 2.0.0; the Shell is at 1.0.0.
        SystemInstaller.installed(app, agent, "2.0.0", 20)
        // Pairing happens after the Agent is at build 20, so it already matches the release's
        // Agent entry and only the Shell has to move.
        val screenId = device.paired()

        // A release whose Shell is signed with another certificate is refused.
        publish(screenId, release2(shellSigner = "ab".repeat(32)))
        assertTrue(StandInDevice.pump(60_000) { faults(screenId).any { it.text("kind") == "verification-failure" } })
        // The signer string differs from the Shell's certificate hash, so the detail names the
        // player-release document with reason wrong-signer.
        val refused = faults(screenId).single { it.text("kind") == "verification-failure" }["detail"]!!.jsonObject
        assertEquals("player-release", refused.text("document"))
        assertEquals("wrong-signer", refused.text("reason"))
        // The Shell stays at build 1, so the refusal came before any install.
        assertEquals(1L, SystemInstaller.versionCode(app, shell))

        publish(screenId, release2())
        // Installed without a person; the release is then on probation: the Shell has not said its
        // Fence is absent yet.
        assertTrue(StandInDevice.pump(60_000) { SystemInstaller.versionCode(app, shell) == 20L })
        // The phase is read from the agent's player job directly, while the Controller sees the
        // status as staged.
        assertTrue(StandInDevice.pump { device.runtime.work.players.phase == "probation" })
        assertTrue(StandInDevice.pump { player(screenId)?.text("status") == "staged" })
        // This Shell report is what probation waits for. Only after it does the status become
        // applied.
        device.shell.fence = "absent"
        assertTrue(StandInDevice.pump(30_000) { player(screenId)?.text("status") == "applied" })
        assertEquals("2.0.0", player(screenId)?.text("shell"))
        // The Agent was already at 20, so applying the release leaves it there.
        assertEquals(20L, SystemInstaller.versionCode(app, agent))
    }

    @Test
    fun refusedAgentInstallTakesTheShellBackToItsFallback() {
        becomeDeviceOwner()
        // The Agent starts at build 10 and every install of it is refused, so the release cannot
        // be completed.
        SystemInstaller.installed(app, agent, "1.0.0", 10)
        SystemInstaller.refused += agent
        val screenId = device.paired()

        publish(screenId, release2())
        assertTrue(StandInDevice.pump(60_000) { faults(screenId).any { it.text("kind") == "player-update-rollback" } })
        val detail = faults(screenId).single { it.text("kind") == "player-update-rollback" }["detail"]!!.jsonObject
        // undone true with previousVersion 1.0.0 reports that the change was reversed to what was
        // installed before.
        assertEquals("true", detail.text("undone"))
        assertEquals("1.0.0", detail.text("previousVersion"))
        // The Shell went in first and was taken back to the fallback build; the Agent never moved.
        assertEquals(21L, SystemInstaller.versionCode(app, shell))
        // The Agent is still at 10 because its install was refused.
        assertEquals(10L, SystemInstaller.versionCode(app, agent))
        assertTrue(StandInDevice.pump { player(screenId)?.text("status") == "failed" })
    }

    @Test
    fun appsScreenAsksForTheAllowThenUpdatesOnlyOnTheTapAndAndroidsAnsweredQuestion() {
        // Not the Device Owner: the Shell was installed by hand.
        SystemInstaller.installed(app, agent, "2.0.0", 20)
        // setCanRequestPackageInstalls(false) means the agent may not install until the person
        // allows it as a source, the case the awaited error code names.
        shadowOf(app.packageManager).setInstallSourceInfo(shell, "com.android.packageinstaller", "com.android.packageinstaller")
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        // installConfirmer makes SystemInstaller ask for the confirmation of an attended install
        // and hold the install until confirm() is called.
        SystemInstaller.installConfirmer(app)
        val screenId = device.paired()
        publish(screenId, release2())
        assertTrue(StandInDevice.pump(60_000) {
            device.runtime.work.players.view.error?.code == "player-needs-person-source-not-allowed"
        })

        // The enrolment screen offers the apps screen.
        val enrolment = device.screen!!
        assertTrue(StandInDevice.pump { StandInDevice.texts(enrolment).contains(app.getString(R.string.apps_screen)) })
        StandInDevice.button(enrolment, app.getString(R.string.apps_screen)).performClick()
        // The apps screen is built from the intent the enrolment screen started on the click.
        val apps = Robolectric.buildActivity(PlayerInstallActivity::class.java, shadowOf(enrolment).nextStartedActivity).setup().get()
        fun shows(text: String) = StandInDevice.pump { StandInDevice.texts(apps).contains(text) }

        assertTrue(shows(InstallScreen.Button.ALLOW.label))
        StandInDevice.button(apps, InstallScreen.Button.ALLOW.label).performClick()
        // ALLOW opens the platform's unknown-app-sources settings for the person.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(apps).nextStartedActivity.action)
        // The person allows it; the screen then offers the update, and nothing is installed before the tap.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        assertTrue(shows(InstallScreen.Button.UPDATE.label))
        assertTrue(shows("One tap needed to update"))
        // Still build 1, so offering UPDATE does not start an install.
        assertEquals(1L, SystemInstaller.versionCode(app, shell))

        // The tap starts the install at once; Android's question is put on the screen, and the
        // install waits for its answer.
        StandInDevice.button(apps, InstallScreen.Button.UPDATE.label).performClick()
        var asked: Intent? = null
        // The confirmation activity is caught inside the pump because it is started only once the
        // install asks for it.
        assertTrue(StandInDevice.pump(10_000) { shadowOf(apps).nextStartedActivity?.also { asked = it } != null })
        assertEquals(SystemInstaller.confirmer, asked!!.component)
        // Until confirm() is called the Shell remains at build 1.
        assertEquals(1L, SystemInstaller.versionCode(app, shell))
        SystemInstaller.confirm()
        assertTrue(StandInDevice.pump { SystemInstaller.versionCode(app, shell) == 20L })
        // After the attended install, the agent is recorded as the installer of the Shell.
        assertEquals(app.packageName, app.packageManager.getInstallSourceInfo(shell).installingPackageName)
    }

    @Test
    fun agentStartsOnProbationAreCountedAndTheFifthPutsTheFallbackBack() {
        becomeDeviceOwner()
        // Release 2.0.0's Agent (build 20) is on probation after three starts; its fallback is kept.
        SystemInstaller.installed(app, agent, "2.0.0", 20)
        val fallback = SystemInstaller.apk(agent, "1.0.0", 21)
        // Used both as the directory name under kept and as the record's manifest field, so the
        // two agree.
        val manifest = "5a".repeat(32)
        val fallbackSha = StandInCrypto.sha256Hex(fallback)
        // The fallback APK is written where the agent keeps release APKs, for the rollback to
        // install from.
        File(kept, "$manifest/$fallbackSha.apk").apply { parentFile!!.mkdirs() }.writeBytes(fallback)
        val record = RecordFile(File(kept, "player-update.json"), PlayerUpdateRecord.serializer())
        // The saved record puts release 2.0.0 on probation with three starts already counted and
        // one Agent step: from build 20, with fallback build 21.
        record.save(PlayerUpdateRecord(manifest, "2.0.0", PlayerUpdateRecord.PROBATION, starts = 3, steps = listOf(
            PlayerUpdateRecord.Step("agent", agent, "11".repeat(32), 20, fallbackSha, 21, previousVersion = "1.0.0"),
        )))

        // The fourth start is within the budget.
        freshProcess()
        device.startService()
        // Each start while on probation adds one to starts.
        assertTrue(StandInDevice.pump { record.load()?.starts == 4 })
        assertEquals(PlayerUpdateRecord.PROBATION, record.load()?.phase)
        assertEquals(20L, SystemInstaller.versionCode(app, agent))

        // The fifth start marks the release rolling back and installs the kept fallback Agent.
        freshProcess()
        // Only create() is called here, and the start is still counted and acted on.
        Robolectric.buildService(AgentService::class.java).create()
        assertTrue(StandInDevice.pump { SystemInstaller.versionCode(app, agent) == 21L })
        val back = record.load()!!
        assertEquals(PlayerUpdateRecord.ROLLING_BACK, back.phase)
        assertEquals(5, back.starts)
        assertEquals("player-not-healthy", back.code)
    }

    /** A new process: no runtime yet, and the start guard not yet run in it. */
    private fun freshProcess() {
        // Drops the runtime, then clears the private static guarded flag by reflection so the
        // start guard runs again as it would in a new process.
        StandInDevice.freshRuntime()
        (AgentService::class.java.getDeclaredField("guarded").apply { isAccessible = true }.get(null) as AtomicBoolean).set(false)
    }
}
