/*
 * Tests how the agent handles a signed Desired State: which documents it accepts, what it hands
 * the shell, and how it brings the package to the screen. Each test pairs a fresh `StandInDevice`
 * whose shell offers `PLAYER_API`, then publishes documents through the controller. It waits with
 * `StandInDevice.pump` for faults, for `reported` state or for the shell's recorded calls.
 * Documents are signed either through the controller or by hand with `wire` and `signed`, so
 * forged and refused cases can be published raw on the `desired` topic. One test also places a
 * partial download in the cache beforehand, to check that the agent resumes it.
 */
package dev.sytavex.player.agent

import dev.sytavex.schemas.DesiredState
import dev.sytavex.signing.KeyPurpose
import dev.sytavex.standin.ShellStandIn
import dev.sytavex.standin.StandInCrypto
import dev.sytavex.standin.StandInDevice
import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * A signed Desired State is accepted or refused, its content state and analytics reach the
 * Shell, its Package is downloaded (resuming a cut download) and staged, the Screen
 * converges and cleans up.
 */
@RunWith(RobolectricTestRunner::class)
class ContentJobsTest {
    @get:Rule val folder = TemporaryFolder()
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var device: StandInDevice
    private val controller get() = device.controller
    private val shell get() = device.shell

    /**
     * The shell's Player API must be set before the device starts, so every test runs with
     * `PLAYER_API` offered.
     */
    @Before fun start() { device = StandInDevice(app, folder.root).also { it.shell.playerApi = PLAYER_API } }
    @After fun stop() = device.close()

    private fun json(text: String) = Json.parseToJsonElement(text).jsonObject
    /**
     * `jsonPrimitive` throws if the member is an object or an array, so this is only for members
     * known to be primitives.
     */
    private fun JsonObject.text(name: String) = get(name)?.jsonPrimitive?.content
    /**
     * Only the latest `reported` message counts, since each one replaces the one before.
     */
    private fun reported(screenId: String) = controller.published(screenId, "reported").lastOrNull()?.let(::json)

    /** Waits for a Fault of [kind] on `faults` whose detail gives [field] as [value]. */
    private fun fault(screenId: String, kind: String, value: String, field: String = "reason") = StandInDevice.pump {
        controller.published(screenId, "faults").map(::json)
            .any { it.text("kind") == kind && it["detail"]?.jsonObject?.text(field) == value }
    }

    @Test
    fun signedDesiredStateIsAcceptedAndGivenToTheShellWhileBadOnesRaiseFaults() {
        val screenId = device.paired()
        val pkg = controller.servePackage(mapOf("index.html" to "<h1>hello</h1>".toByteArray()), playerApi = PLAYER_API)

        // A signature made over other bytes: refused, nothing accepted.
        val genuine = controller.sign(KeyPurpose.STATE, "{\"other\":1}".toByteArray())
        val forged = controller.desiredState(screenId, pkg, version = 7)
        val tampered = JsonObject(genuine + ("payload" to JsonPrimitive(StandInCrypto.b64url(wire(forged)))))
        // Published retained, like a real Desired State on `desired`.
        controller.publishRaw(screenId, "desired", tampered.toString().toByteArray(), retained = true)
        assertTrue(fault(screenId, "verification-failure", "bad-signature"))

        // Signed, but for another Screen.
        val other = controller.desiredState("scr_" + "0".repeat(26), pkg, version = 7)
        controller.publishRaw(screenId, "desired", signed(other), retained = true)
        assertTrue(fault(screenId, "verification-failure", "wrong-screen"))

        val analytics = DesiredState.Analytics(
            DesiredState.Analytics.Posthog("https://analytics.standin.test", "phc_standin_key", replay = false),
            StandInCrypto.id("org_"), StandInCrypto.id("site_"),
        )
        val state = controller.desiredState(screenId, pkg, version = 2, analytics = analytics,
            context = mapOf("store-name" to JsonPrimitive("Harbour Street")))
        controller.publishDesired(state)

        // The content state and the analytics settings of version 2 reach the Shell.
        assertTrue(StandInDevice.pump { shell.contentState?.get("desiredVersion")?.jsonPrimitive?.content == "2" })
        val content = shell.contentState!!
        assertEquals(pkg.manifestSha256, content.text("manifestSha256"))
        assertEquals("Harbour Street", content["context"]!!.jsonObject.text("store-name"))
        assertTrue(StandInDevice.pump { shell.analytics?.text("desiredVersion") == "2" })
        val given = shell.analytics!!
        assertEquals(screenId, given.text("screenId"))
        assertEquals("phc_standin_key", given["analytics"]!!.jsonObject["posthog"]!!.jsonObject.text("projectKey"))
        assertEquals(analytics.siteId, given["analytics"]!!.jsonObject.text("siteId"))
        // The agent reports version 2 as seen, not necessarily applied.
        assertTrue(StandInDevice.pump { reported(screenId)?.text("desiredVersionSeen") == "2" })

        // An older version is refused and changes nothing.
        controller.publishDesired(controller.desiredState(screenId, pkg, version = 1))
        assertTrue(fault(screenId, "verification-failure", "version-not-higher"))
        // The version seen stays at 2 after the older document.
        assertEquals("2", reported(screenId)?.text("desiredVersionSeen"))
        // Every content-state call carried version 2, so the refused version 1 was never passed
        // on.
        assertTrue(shell.calls(ShellStandIn.SET_CONTENT_STATE).all { it.body?.text("desiredVersion") == "2" })
    }

    @Test
    fun packageIsDownloadedStagedActivatedAndReportedConverged() {
        val screenId = device.paired()

        // A manifest listing one path twice breaks the package rules: refused, nothing staged.
        val bad = badPackage()
        controller.publishDesired(screenId, bad)
        assertTrue(fault(screenId, "verification-failure", "package-rules"))
        // A refused package is reported as failed convergence, not left pending.
        assertTrue(StandInDevice.pump { reported(screenId)?.text("convergence") == "failed" })
        assertTrue(shell.calls(ShellStandIn.STAGE_BEGIN).isEmpty())

        // A package needing a newer minor Player API than the Shell offers: refused before staging.
        controller.publishDesired(screenId, controller.servePackage(mapOf("index.html" to "<p>".toByteArray()), playerApi = "0.3.0"))
        assertTrue(fault(screenId, "player-api-unsupported", PLAYER_API, field = "offered"))
        assertTrue(shell.calls(ShellStandIn.STAGE_BEGIN).isEmpty())

        val page = "<video src=clip.bin>".toByteArray()
        // 300,000 bytes of a repeating pattern, large enough to be cut partway.
        val clip = ByteArray(300_000) { (it * 31).toByte() }
        val pkg = controller.servePackage(mapOf("index.html" to page, "clip.bin" to clip), version = "2.0.0", playerApi = PLAYER_API)
        // A download an earlier run cut short is resumed where it ended.
        val clipSha = StandInCrypto.sha256Hex(clip)
        val downloads = File(app.cacheDir, "downloads").apply { mkdirs() }
        // Puts the first 120,000 bytes under `<sha>.part` in the download cache, where the agent
        // looks for an unfinished download of that blob.
        File(downloads, "$clipSha.part").writeBytes(clip.copyOf(120_000))
        val state = controller.publishDesired(screenId, pkg)

        assertTrue(StandInDevice.pump(30_000) {
            // Converged alone is not enough: the applied version must be the one just published.
            reported(screenId)?.let { it.text("convergence") == "converged" && it.text("desiredVersionApplied") == "${state.version}" } == true
        })
        val components = reported(screenId)!!["components"]!!.jsonObject["package"]!!.jsonObject
        assertEquals("2.0.0", components.text("active"))
        assertEquals("applied", components.text("status"))

        // Staged and activated through the Shell, which now holds both files.
        assertEquals(pkg.manifestSha256, shell.active?.manifestSha256)
        assertTrue(shell.ready)
        assertArrayEquals(clip, shell.fileBytes(clipSha))
        assertArrayEquals(page, shell.fileBytes(StandInCrypto.sha256Hex(page)))
        for (what in listOf(ShellStandIn.QUERY_FILES, ShellStandIn.STAGE_BEGIN, ShellStandIn.STAGE_COMMIT, ShellStandIn.ACTIVATE)) {
            assertTrue("call $what", shell.calls(what).isNotEmpty())
        }
        // One `STAGE_FILE` call for each of the package's two files.
        assertEquals(2, shell.calls(ShellStandIn.STAGE_FILE).size)
        // A 206 (Partial Content) reply for the clip's blob shows the download resumed with a
        // range request rather than starting over.
        assertTrue(controller.calls.any { it.path == "/v1/blobs/$clipSha" && it.status == 206 })

        // Clean-up once converged: the Shell is asked, and no partial download is left.
        assertTrue(shell.calls(ShellStandIn.CLEAN_UP).isNotEmpty())
        // `listFiles` may return null, so `orEmpty` treats a missing directory as empty.
        assertFalse(downloads.listFiles().orEmpty().any { it.name.endsWith(".part") })
    }

    /**
     * Same encoder settings as the command tests, so the bytes that get signed match what the
     * controller produces.
     */
    private fun wire(state: DesiredState) =
        Json { encodeDefaults = true; explicitNulls = false }.encodeToString(DesiredState.serializer(), state).toByteArray()

    /**
     * Signs with the STATE key and returns the whole envelope as bytes, ready for `publishRaw`.
     */
    private fun signed(state: DesiredState) = controller.sign(KeyPurpose.STATE, wire(state)).toString().toByteArray()

    /** A signed manifest whose files list the same path twice. */
    private fun badPackage(): DesiredState.PackageRef {
        // A new package id for each call, so this manifest cannot clash with other served
        // packages.
        val id = StandInCrypto.id("pkg_")
        val one = "one".toByteArray()
        val two = "two".toByteArray()
        val manifest = buildJsonObject {
            put("manifestVersion", 1); put("id", id); put("version", "1.0.0"); put("name", "twice")
            put("createdAt", "2025-01-01T00:00:00Z"); put("playerApi", PLAYER_API); put("entry", "index.html")
            putJsonArray("displayProfiles") { add(JsonPrimitive("1920x1080")) }
            putJsonArray("files") {
                for (bytes in listOf(one, two)) {
                    // Each blob is served, and its returned hash is written into the entry, so the
                    // files themselves check out and only the duplicate path is wrong.
                    add(buildJsonObject { put("path", "index.html"); put("sha256", controller.serveBlob(bytes)); put("size", bytes.size) })
                }
            }
        }
        // The manifest is signed with the PACKAGE key, so the refusal comes from the package rules
        // and not from its signature.
        return DesiredState.PackageRef(id, "1.0.0", controller.serveDocument(manifest.toString().toByteArray(), KeyPurpose.PACKAGE))
    }

    private companion object {
        /** The Player API the stand-in Shell offers: not the agent's default, so it must be handed on. */
        const val PLAYER_API = "0.2.0"
    }
}
