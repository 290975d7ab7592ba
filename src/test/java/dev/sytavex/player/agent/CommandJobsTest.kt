/*
 * Tests how the agent handles signed commands sent to a paired device, from the moment they arrive
 * to the results it publishes. Each test builds a fresh `StandInDevice` on a temporary folder and
 * pairs it. It then sends commands through the device's controller, either as well-formed signed
 * envelopes or as hand-made raw bytes. It waits with `pump` for matching entries on
 * `command-results`, then checks the shell's recorded calls, the uploads and the files the agent
 * keeps. `restart` starts a new runtime over the same files, so tests can check state the agent
 * keeps across restarts.
 */
package dev.sytavex.player.agent

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import dev.sytavex.player.agent.boot.AgentService
import dev.sytavex.player.agent.boot.ConnectionPhase
import dev.sytavex.player.agent.kiosk.UsherDeviceAdminReceiver
import dev.sytavex.schemas.Command
import dev.sytavex.signing.KeyPurpose
import dev.sytavex.standin.ShellStandIn
import dev.sytavex.standin.StandInCrypto
import dev.sytavex.standin.StandInDevice
import java.io.File
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.zip.ZipInputStream
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.long
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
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

/**
 * Command intake, reboot, screenshot, capture.upload, logs.collect,
 * presentation.reload, restore.soft and live view: signed commands on `commands`,
 * their results on `command-results`.
 */
@RunWith(RobolectricTestRunner::class)
class CommandJobsTest {
    /**
     * Gives each test an empty root for the device's files, so nothing kept on disk leaks from one
     * test into the next.
     */
    @get:Rule val folder = TemporaryFolder()
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Set in `start` before each test and closed in `stop`, so every test gets a device of its
     * own.
     */
    private lateinit var device: StandInDevice
    /**
     * The id the paired device got, used to address commands and to read this screen's published
     * topics.
     */
    private lateinit var screenId: String
    private val controller get() = device.controller
    private val shell get() = device.shell

    @Before fun start() {
        device = StandInDevice(app, folder.root)
        screenId = device.paired()
    }

    @After fun stop() = device.close()

    /**
     * Delegates to `StandInDevice.pump`, which is expected to return true once `done` holds and
     * false if `timeoutMillis` runs out first, so callers wrap it in `assertTrue`.
     */
    private fun pump(timeoutMillis: Long = 30_000, done: () -> Boolean) = StandInDevice.pump(timeoutMillis, done)

    /**
     * Returns null both when the key is missing and when its value is not a primitive, so a nested
     * object or array reads as absent rather than throwing.
     */
    private fun JsonObject.text(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull

    /** The results published for command [id], oldest first. */
    private fun results(id: String): List<JsonObject> =
        controller.published(screenId, "command-results").map { Json.parseToJsonElement(it).jsonObject }
            .filter { it.text("commandId") == id }

    /** Waits for command [id]'s result with [status] and returns it. */
    private fun result(id: String, status: String, timeoutMillis: Long = 30_000): JsonObject {
        // The failure message lists every result seen for the id, so a wrong status or reason
        // shows up in the test output instead of as a bare timeout.
        assertTrue("no $status result for $id: ${results(id)}", pump(timeoutMillis) { results(id).any { it.text("status") == status } })
        return results(id).first { it.text("status") == status }
    }

    /**
     * Returns the new command's id, which the tests then pass to `result` and `results`.
     */
    private fun send(name: String, args: JsonObject = JsonObject(emptyMap())) = controller.sendCommand(screenId, name, args)

    /**
     * Uses the shared `WIRE` settings so the bytes that get signed match the encoding used
     * everywhere else.
     */
    private fun wire(command: Command): String = WIRE.encodeToString(Command.serializer(), command)

    /**
     * Publishes bytes as they are, skipping the controller's own signing path, so tests can put
     * forged, altered or repeated envelopes on the `commands` topic.
     */
    private fun publish(envelope: JsonObject) =
        controller.publishRaw(screenId, "commands", envelope.toString().toByteArray(), retained = false)

    /**
     * Reads entries until `nextEntry` returns null, and `readBytes` takes the current entry up to
     * its end. If two entries share a name, the later one wins in the map.
     */
    private fun unzip(bytes: ByteArray): Map<String, ByteArray> = ZipInputStream(bytes.inputStream()).use { zip ->
        generateSequence { zip.nextEntry }.associate { it.name to zip.readBytes() }
    }

    /** The process ends and starts again on the same files: a fresh runtime, its service created anew. */
    private fun restart() {
        StandInDevice.freshRuntime()
        // Creates the service by hand and hands it to the shell, because the fresh runtime has no
        // agent attached.
        shell.attachAgent(Robolectric.buildService(AgentService::class.java).create().get())
        // Allows 60 seconds for reconnecting, longer than the default 30, since the agent has to
        // start up again first.
        assertTrue(pump(60_000) { device.status.connection == ConnectionPhase.CONNECTED })
    }

    @Test
    fun refusedCommandsArePublishedWithTheirReasons() {
        // Signature: another payload under a valid signature.
        val forged = controller.command(screenId, "screenshot")
        // Builds a reboot command that reuses the screenshot's id, so a refusal is reported under
        // `forged.id` even though the payload bytes differ from the ones that were signed.
        val swapped = wire(controller.command(screenId, "reboot").copy(id = forged.id)).toByteArray()
        // Keeps the signature fields, which cover the screenshot bytes, and replaces only
        // `payload`; the signature check must then fail.
        publish(JsonObject(controller.sign(KeyPurpose.STATE, wire(forged).toByteArray()) +
            ("payload" to JsonPrimitive(StandInCrypto.b64url(swapped)))))
        // Schema: a member a command does not have.
        val extra = controller.command(screenId, "screenshot")
        // Strips the closing brace of the encoded object and appends an extra member. This relies
        // on `wire` output ending in `}`, and the signature is made over the altered bytes, so
        // only the schema check can catch it.
        publish(controller.sign(KeyPurpose.STATE, (wire(extra).dropLast(1) + ",\"priority\":1}").toByteArray()))
        // Screen: addressed to another screen, arriving on this one's topic.
        val elsewhere = controller.command(StandInCrypto.id("scr_"), "screenshot")
        publish(controller.sign(KeyPurpose.STATE, wire(elsewhere).toByteArray()))
        val unknown = send("dance")
        // The command itself is valid but is signed with the PACKAGE key, which screenshot does
        // not accept.
        val wrongKey = controller.sendCommand(controller.command(screenId, "screenshot"), KeyPurpose.PACKAGE)
        val now = Instant.now().truncatedTo(ChronoUnit.SECONDS)
        // Both times are in the past: issued 600 s ago, expired 300 s ago. Truncating to whole
        // seconds keeps the ISO strings free of fractions.
        val expired = controller.sendCommand(controller.command(screenId, "screenshot")
            .copy(issuedAt = now.minusSeconds(600).toString(), expiresAt = now.minusSeconds(300).toString()))
        // This agent is not Device Owner, so it cannot reboot.
        val reboot = send("reboot")
        // Bad arguments, then the very same envelope again.
        val badArgs = controller.command(screenId, "capture.upload", buildJsonObject { put("fromSeconds", 0) })
        val envelope = controller.sign(KeyPurpose.STATE, wire(badArgs).toByteArray())
        // The identical signed envelope is published twice. The first copy is refused for its
        // arguments and the second is reported as `replayed`, which shows a repeat is caught even
        // when the first copy was refused.
        publish(envelope)
        publish(envelope)

        mapOf(
            forged.id to "bad-signature", extra.id to "schema-invalid", elsewhere.id to "wrong-screen",
            unknown to "unknown-command", wrongKey to "wrong-key", expired to "expired", reboot to "capability-missing",
        ).forEach { (id, reason) -> assertEquals(id, reason, result(id, "rejected").text("reason")) }
        // Checks the full ordered list of reasons, so exactly two results exist for this id and in
        // this order.
        assertTrue(pump { results(badArgs.id).map { it.text("reason") } == listOf("invalid-args", "replayed") })
        assertTrue(results(badArgs.id).all { it.text("status") == "rejected" && it.text("screenId") == screenId })
        // Nothing refused ran.
        assertTrue(shell.calls(ShellStandIn.SCREENSHOT).isEmpty())
        // Uploads tied to a command have a non-null `commandId`, so none existing proves no
        // refused command produced an artifact.
        assertTrue(controller.uploads().none { it.commandId != null })
    }

    @Test
    fun resultNotYetDeliveredIsPublishedAfterARestart() {
        // The shell records the reload call but never answers it, so the command stays accepted
        // with no final result.
        shell.silences += ShellStandIn.RELOAD
        val id = send("presentation.reload")
        result(id, "accepted")
        // The broker session ends while the Shell has not answered; the result is kept on disk.
        StandInDevice.freshRuntime()
        val stored = File(app.filesDir, "keep/command-results.json")
        assertTrue(pump(45_000) { stored.isFile && stored.readText().contains(id) })
        // No failure may be published before the restart, only the kept record.
        assertTrue(results(id).none { it.text("status") == "failed" })

        restart()
        // After the restart, the kept command is finished as failed with `shell-unavailable`,
        // because the shell never answered.
        assertEquals("shell-unavailable", result(id, "failed").text("reason"))
        // The kept file is deleted once its result has gone out.
        assertTrue(pump { !stored.exists() })
    }

    @Test
    fun rebootIsAskedOfTheSystemAndDoneAfterTheRestart() {
        // Marks the admin receiver as Device Owner in Robolectric's shadow, which gives the agent
        // the reboot capability that the refusal test lacks.
        shadowOf(app.getSystemService(DevicePolicyManager::class.java))
            .setDeviceOwner(ComponentName(app, UsherDeviceAdminReceiver::class.java))
        val id = send("reboot")
        result(id, "accepted")
        val record = File(app.filesDir, "state/pending-reboot.json")
        // The pending-reboot record must exist and show the `rebooting` phase before any restart
        // happens.
        assertTrue(pump { record.isFile && record.readText().contains("\"rebooting\"") })
        // Only one reboot can be pending.
        assertEquals("reboot-pending", result(send("reboot"), "failed").text("reason"))
        // The second reboot's failure is published under its own id, so the first command still
        // has only its `accepted` result.
        assertTrue(results(id).map { it.text("status") } == listOf("accepted"))

        restart()
        // The `done` result for the reboot is published only after the process starts again, and
        // it carries no reason.
        assertNull(result(id, "done").text("reason"))
        assertTrue(pump { !record.exists() })
        // Exactly two results, in order, so `done` is neither repeated nor published before the
        // restart.
        assertEquals(listOf("accepted", "done"), results(id).map { it.text("status") })
    }

    @Test
    fun screenshotIsUploadedAndNamedInTheResult() {
        val id = send("screenshot")
        val done = result(id, "done")
        // `single` also checks that exactly one upload is tied to this command.
        val upload = controller.uploads().single { it.commandId == id }
        assertEquals(upload.id, done.text("artifactRef"))
        assertEquals("screenshot", upload.kind)
        assertEquals("image/png", upload.contentType)
        // Compares the first four bytes against the PNG file signature.
        assertArrayEquals(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte()), upload.bytes.copyOf(4))
        assertEquals(1, shell.calls(ShellStandIn.SCREENSHOT).size)

        // A Shell that cannot take the picture fails the command; nothing is uploaded.
        shell.failures[ShellStandIn.SCREENSHOT] = "no surface"
        val failed = send("screenshot")
        assertEquals("shell-error", result(failed, "failed").text("reason"))
        assertTrue(controller.uploads().none { it.commandId == failed })
    }

    @Test
    fun captureBufferIsBundledWithTheAgentLogAndUploaded() {
        val id = send("capture.upload", buildJsonObject { put("fromSeconds", 60) })
        val done = result(id, "done")
        val upload = controller.uploads().single { it.commandId == id }
        assertEquals(upload.id, done.text("artifactRef"))
        assertEquals("capture-buffer", upload.kind)
        assertEquals("application/zip", upload.contentType)
        val asked = shell.last(ShellStandIn.EXPORT_CAPTURE)!!.body!!
        // The window asked of the shell is `fromSeconds` in milliseconds: 60 × 1000 = 60,000
        // between `fromMs` and `toMs`.
        assertEquals(60_000L, asked.getValue("toMs").jsonPrimitive.long - asked.getValue("fromMs").jsonPrimitive.long)

        val bundle = unzip(upload.bytes)
        assertTrue(bundle.keys.containsAll(listOf("index.json", "logs/shell.log", "logs/agent.log")))
        assertTrue(bundle.keys.any { it.startsWith("frames/") })
        val index = Json.parseToJsonElement(bundle.getValue("index.json").decodeToString()).jsonObject
        assertEquals(screenId, index.text("screenId"))
        assertEquals("command", index.text("reason"))
        val agentLog = index.getValue("logs").jsonArray.map { it.jsonObject }.single { it.text("file") == "logs/agent.log" }
        // The size the index gives for `logs/agent.log` must equal the real length of that entry
        // in the zip.
        assertEquals(bundle.getValue("logs/agent.log").size.toLong(), agentLog.getValue("bytes").jsonPrimitive.long)
        assertTrue(bundle.getValue("logs/agent.log").decodeToString().contains("\"source\":\"agent\""))

        // More than seven days back is refused.
        val tooLong = send("capture.upload", buildJsonObject { put("fromSeconds", 604_801) })
        assertEquals("invalid-args", result(tooLong, "rejected").text("reason"))
    }

    @Test
    fun logsAreBundledFromTheShellAndTheAgentAndUploaded() {
        val id = send("logs.collect")
        val done = result(id, "done")
        val upload = controller.uploads().single { it.commandId == id }
        assertEquals(upload.id, done.text("artifactRef"))
        assertEquals("logs", upload.kind)
        assertEquals("application/zip", upload.contentType)
        val asked = shell.last(ShellStandIn.COLLECT_LOGS)!!.body!!
        // With no arguments, `logs.collect` asks the shell for one hour: 3,600,000 ms.
        assertEquals(3_600_000L, asked.getValue("toMs").jsonPrimitive.long - asked.getValue("fromMs").jsonPrimitive.long)

        val bundle = unzip(upload.bytes)
        // Unlike the capture bundle, this one holds exactly these three entries and no frames.
        assertEquals(setOf("index.json", "logs/agent.log", "logs/shell.log"), bundle.keys)
        assertTrue(bundle.getValue("logs/agent.log").decodeToString().contains("\"source\":\"agent\""))
        assertTrue(bundle.getValue("logs/shell.log").decodeToString().contains(" shell: call "))
        val index = Json.parseToJsonElement(bundle.getValue("index.json").decodeToString()).jsonObject
        assertEquals(screenId, index.text("screenId"))

        // A window that ends before it starts is refused.
        val now = Instant.now()
        // `to` is 60 seconds before `from`, which the args check refuses.
        val backwards = send("logs.collect", buildJsonObject {
            put("from", now.toString()); put("to", now.minusSeconds(60).toString())
        })
        assertEquals("invalid-args", result(backwards, "rejected").text("reason"))
    }

    @Test
    fun presentationReloadIsAskedOfTheShell() {
        val id = send("presentation.reload")
        result(id, "done")
        // `reloads` counts only calls the shell carried out.
        assertEquals(1, shell.reloads)

        // A Shell that refuses the call fails the command.
        shell.refusals[ShellStandIn.RELOAD] = "not-on-allowlist"
        assertEquals("shell-unsupported", result(send("presentation.reload"), "failed").text("reason"))
        assertEquals(1, shell.reloads)
    }

    @Test
    fun softRestoreClearsShellAndAgentThenReplaysTheDesiredState() {
        val pkg = controller.servePackage(mapOf("index.html" to "<html>restore</html>".toByteArray()), playerApi = shell.playerApi)
        controller.publishDesired(screenId, pkg)
        // Waits until the package is active and the shell is ready, so the restore later starts
        // from a converged screen.
        assertTrue(pump(60_000) { shell.active?.manifestSha256 == pkg.manifestSha256 && shell.ready })
        // The number of blob downloads so far, used as a baseline to prove the replay fetches
        // blobs again.
        val blobsFetched = controller.calls.count { it.path.startsWith("/v1/blobs/") }

        // A restore signed with an ordinary key is refused.
        val ordinary = controller.sendCommand(controller.command(screenId, "restore.soft"), KeyPurpose.STATE)
        assertEquals("wrong-key", result(ordinary, "rejected").text("reason"))
        assertEquals(0, shell.softRestores)

        val id = send("restore.soft")
        // Given 60 seconds, since the restore also waits on the shell.
        val done = result(id, "done", 60_000)
        assertEquals(1, shell.softRestores)
        assertTrue(done.text("message")!!.contains("was cleared by the Shell"))
        // The held desired state is replayed: the package is fetched again and staged on the wiped Shell.
        assertTrue(pump(60_000) { shell.active?.manifestSha256 == pkg.manifestSha256 })
        // Two commits: the first staging plus the one replayed after the wipe.
        assertEquals(2, shell.calls(ShellStandIn.STAGE_COMMIT).size)
        assertTrue(controller.calls.count { it.path.startsWith("/v1/blobs/") } > blobsFetched)
    }

    @Test
    fun liveViewSendsFramesUntilStoppedOrItsGrantRunsOut() {
        val session = StandInCrypto.id("lvs_")
        // Both limits are required: a start without intervalMs is refused, naming it.
        val bare = result(send("liveview.start", buildJsonObject { put("sessionId", session); put("maxSeconds", 60) }), "rejected")
        assertEquals("invalid-args", bare.text("reason"))
        // The message gives a JSON path into the command (`$.args.intervalMs`), followed by the
        // rule that was broken.
        assertEquals("\$.args.intervalMs: is required", bare.text("message"))
        val start = send("liveview.start", buildJsonObject { put("sessionId", session); put("maxSeconds", 60); put("intervalMs", 500) })
        result(start, "accepted")
        // At least two frames are awaited to show frames repeat rather than arriving once.
        assertTrue(pump { controller.published(screenId, "live").size >= 2 })
        val frame = Json.parseToJsonElement(controller.published(screenId, "live").first()).jsonObject
        assertEquals("live-frame", frame.text("type"))
        assertEquals(session, frame.text("sessionId"))
        // Frame data is URL-safe base64. The first two bytes must be the JPEG start-of-image
        // marker.
        val jpeg = Base64.getUrlDecoder().decode(frame.text("data"))
        assertArrayEquals(byteArrayOf(0xFF.toByte(), 0xD8.toByte()), jpeg.copyOf(2))
        assertTrue(shell.calls(ShellStandIn.LIVE_FRAME).size >= 2)

        // `continue` extends the running session by `maxSeconds` and finishes as `done` itself,
        // while the session keeps going.
        result(send("liveview.continue", buildJsonObject { put("sessionId", session); put("maxSeconds", 30) }), "done")
        assertNull(result(send("liveview.stop", buildJsonObject { put("sessionId", session) }), "done").text("reason"))
        // Stopping also finishes the original start command, with the reason `stopped`.
        assertEquals("stopped", result(start, "done").text("reason"))

        // The ended session cannot be continued.
        val late = send("liveview.continue", buildJsonObject { put("sessionId", session); put("maxSeconds", 30) })
        assertEquals("no-session", result(late, "rejected").text("reason"))

        // A 5-second grant with 1-second frames ends well within `result`'s default 30-second
        // wait.
        val short = send("liveview.start", buildJsonObject { put("sessionId", StandInCrypto.id("lvs_")); put("maxSeconds", 5); put("intervalMs", 1000) })
        result(short, "accepted")
        // With no stop sent, the start finishes on its own with `grant-expired`.
        assertEquals("grant-expired", result(short, "done").text("reason"))
    }

    companion object {
        /**
         * `encodeDefaults` writes members that still have their default values, and `explicitNulls
         * = false` leaves null members out. Signed bytes therefore depend on these exact settings.
         */
        private val WIRE = Json { encodeDefaults = true; explicitNulls = false }
    }
}
