// STAND-IN for the Shell — the player app `dev.sytavex.player.shell` that the agent binds over
// Messenger IPC (its service `.ShellIpcService`, action `dev.sytavex.player.action.BIND_SHELL`).
// It answers calls 101–122 as ipc/MessengerShellPort.kt and ipc/ShellLink.kt send them, doing the
// work for real: it stages the manifest and files it is handed into its own data directory
// (content-addressed, hashes checked), runs the slot life cycle (staged → active/previous →
// ready, rollback, clean-up), returns real encoded images and real zip/log files through file
// descriptors, and keeps what it was told (pairing, content state, analytics, faults, preset).
// It reports to the agent like the real Shell, through AgentService's binder (what 2 state,
// 1 fault, 3 kiosk status request, 4 ready), with the Shell's uid as the sending uid.
//
// Under Robolectric: the binding is registered with ShadowApplication for the agent's exact
// intent; a PackageInfo for the Shell is installed in the ShadowPackageManager with its own uid,
// signed with the same certificate as the agent's own package (which is given that signature
// too), so checkSignatures answers SIGNATURE_MATCH. Calls are handled on the Shell's own
// HandlerThread (the main looper is paused in tests). What a binder transaction would do is done
// by hand: the Shell gets its own copy of each message and its own duplicate of a passed
// descriptor, so the agent may close its copy as soon as send() returns, and a dead Shell's binder
// throws DeadObjectException.
//
// Every call received is recorded (what, json, sending uid, descriptor size) for tests.
package dev.sytavex.standin

import android.app.Application
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.content.pm.Signature
import android.os.Bundle
import android.os.DeadObjectException
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.ParcelFileDescriptor
import android.os.RemoteException
import android.os.UserHandle
import dev.sytavex.schemas.CaptureIndex
import dev.sytavex.schemas.PackageManifest
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.time.Instant
import java.util.Date
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBinder
import org.robolectric.shadows.ShadowInstrumentation

class ShellStandIn private constructor(
    private val app: Application,
    /** The Shell's uid; the agent's IpcGuard finds [PACKAGE] under it. */
    val uid: Int,
    /** The Shell's own data directory (its "app data"). */
    val dataDir: File,
) {
    // — Records for tests ————————————————————————————————————————————————————————————

    /** One call the Shell received. [fdBytes] is the size of a descriptor it was handed, if any. */
    data class Call(
        val what: Int,
        val name: String,
        val requestId: Long,
        val json: String?,
        val sendingUid: Int,
        val fdBytes: Long?,
        val atMillis: Long,
    ) {
        /** [json] parsed, or null. */
        val body: JsonObject? get() = json?.let { runCatching { Json.parseToJsonElement(it) as? JsonObject }.getOrNull() }
    }

    /** One message the Shell sent to the agent, and one the agent sent back. */
    data class ToAgent(val what: Int, val requestId: Long, val json: String?, val sent: Boolean)
    data class FromAgent(val what: Int, val requestId: Long, val json: String?, val error: String?)

    data class Slot(val id: String, val version: String, val manifestSha256: String)
    data class Pairing(val code: String, val expiresAt: String?, val label: String)

    private val received = CopyOnWriteArrayList<Call>()
    private val sentToAgent = CopyOnWriteArrayList<ToAgent>()
    private val agentAnswers = CopyOnWriteArrayList<FromAgent>()

    /** Every call received, in order. */
    val calls: List<Call> get() = received.toList()

    fun calls(what: Int): List<Call> = received.filter { it.what == what }

    fun last(what: Int): Call? = received.lastOrNull { it.what == what }

    fun clearCalls() = received.clear()

    /** Waits (without the main looper) until a call [what] has been received; null on timeout. */
    fun awaitCall(what: Int, timeoutMillis: Long = 5_000): Call? {
        val end = System.nanoTime() + timeoutMillis * 1_000_000
        while (System.nanoTime() < end) {
            last(what)?.let { return it }
            Thread.sleep(10)
        }
        return last(what)
    }

    /** What the Shell sent to the agent (what 1–4), in order. */
    val toAgent: List<ToAgent> get() = sentToAgent.toList()

    /** The agent's answers to the Shell (what 3 replies, refusals). */
    val fromAgent: List<FromAgent> get() = agentAnswers.toList()

    /** The last kiosk status JSON the agent answered a what-3 request with. */
    val kioskStatus: String? get() = agentAnswers.lastOrNull { it.what == KIOSK_STATUS }?.json

    // — Behaviour knobs for tests ——————————————————————————————————————————————————————

    /** Calls answered as refusals (what = -1, error = the value). */
    val refusals: MutableMap<Int, String> = java.util.concurrent.ConcurrentHashMap()

    /** Calls answered with an error (same what, error = the value). */
    val failures: MutableMap<Int, String> = java.util.concurrent.ConcurrentHashMap()

    /** Calls never answered (the agent times out). */
    val silences: MutableSet<Int> = java.util.concurrent.ConcurrentHashMap.newKeySet()

    @Volatile var resumed: Boolean = true
    @Volatile var visitorSessionActive: Boolean = false

    /** Null: "ok" with an active package, "no-presentation" without. */
    @Volatile var contentLiveness: String? = null
    @Volatile var playerApi: String = "0.1.0"
    @Volatile var displayProfile: String = "1920x1080"
    @Volatile var orientation: String = "landscape"
    @Volatile var fence: String? = null

    /** "ok", "masked" or "paused" (paused: pictures are blank). */
    @Volatile var captureState: String = "ok"

    /** After 108 (and 109 with a slot left), the presentation becomes ready on its own. */
    @Volatile var readyOnActivate: Boolean = true
    @Volatile var readyDelayMillis: Long = 0

    /** With an agent attached, state changes are reported (what 2) as they happen. */
    @Volatile var autoReport: Boolean = true

    // — What the Shell holds ———————————————————————————————————————————————————————————

    private val lock = Any()
    private var activeSlot: Slot? = null
    private var previousSlot: Slot? = null
    private var stagedSlot: Slot? = null
    private var isReady = false
    private var shownPairing: Pairing? = null
    private var lastContentState: JsonObject? = null
    private var lastUpdatePending: JsonObject? = null
    private var lastAnalytics: JsonObject? = null
    private val raised = mutableListOf<JsonObject>()
    private val preset = linkedMapOf<String, JsonElement>()
    private var reloadCount = 0
    private var restoreCount = 0
    private val sessions = mutableMapOf<String, Session>()
    private val logLines = mutableListOf<Pair<Long, String>>()

    private class Session(val stageId: String, val manifestSha256: String, val manifest: PackageManifest)

    val active: Slot? get() = synchronized(lock) { activeSlot }
    val previous: Slot? get() = synchronized(lock) { previousSlot }
    val staged: Slot? get() = synchronized(lock) { stagedSlot }
    val ready: Boolean get() = synchronized(lock) { isReady }
    val pairing: Pairing? get() = synchronized(lock) { shownPairing }
    val contentState: JsonObject? get() = synchronized(lock) { lastContentState }
    val updatePending: JsonObject? get() = synchronized(lock) { lastUpdatePending }
    val analytics: JsonObject? get() = synchronized(lock) { lastAnalytics }
    val faultsRaised: List<JsonObject> get() = synchronized(lock) { raised.toList() }
    val reloads: Int get() = synchronized(lock) { reloadCount }
    val softRestores: Int get() = synchronized(lock) { restoreCount }

    /** The Shell-side preset settings it holds, by setting name. */
    val presetSettings: Map<String, JsonElement> get() = synchronized(lock) { LinkedHashMap(preset) }

    /** Changes a held preset setting behind the agent's back (drift). */
    fun drift(setting: String, value: JsonElement) = synchronized(lock) { preset[setting] = value }

    private val files = File(dataDir, "files")
    private val manifests = File(dataDir, "manifests")
    private val tmp = File(dataDir, "tmp")

    /** The file hashes the Shell holds. */
    fun heldFiles(): Set<String> = files.list()?.filter { SHA256.matches(it) }?.toSet().orEmpty()

    /** A held file's bytes. */
    fun fileBytes(sha256: String): ByteArray? = File(files, sha256).takeIf { SHA256.matches(sha256) && it.isFile }?.readBytes()

    // — Threads and the binder ——————————————————————————————————————————————————————————

    private val thread = HandlerThread("shell-standin").apply { start() }
    private val work = Handler(thread.looper)
    private val main = Handler(Looper.getMainLooper())

    @Volatile private var ipc: IpcHandler
    @Volatile private var agent: Messenger? = null

    /** The Shell's reply channel for what it asks the agent (what 3). */
    private val agentReplies = Messenger(Handler(thread.looper) { message ->
        val data = message.data
        agentAnswers.add(
            FromAgent(message.what, data?.getLong("requestId", 0L) ?: 0L, data?.getString("json"), data?.getString("error")),
        )
        true
    })

    private val component = ComponentName(PACKAGE, SERVICE_CLASS)
    private val bindIntent = Intent(ACTION_BIND).setClassName(PACKAGE, SERVICE_CLASS)

    init {
        // The system stamps Message.sendingUid with the caller's uid; on this thread the caller is
        // the Shell.
        runOnShell {
            ShadowBinder.setCallingIdentityForCurrentThread(
                ShadowBinder.CallingIdentity.newBuilder()
                    .setUid(uid)
                    .setPid(uid)
                    .setUserHandle(UserHandle.getUserHandleForUid(uid))
                    .build(),
            )
        }
        listOf(files, manifests, tmp).forEach { it.mkdirs() }
        ipc = IpcHandler()
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindIntent, component, ipc.binder)
    }

    /**
     * The binder's receiving end. [sendMessageAtTime] runs on the caller's thread inside
     * Messenger.send, so it is where the transaction is copied, as the binder would.
     */
    private inner class IpcHandler : Handler(thread.looper) {
        @Volatile var dead = false
        val binder: IBinder = Messenger(this).binder

        override fun sendMessageAtTime(msg: Message, uptimeMillis: Long): Boolean {
            if (dead) throw DeadObjectException("the Shell's process has died")
            // Message.obtain(msg) gives the Shell a new Message with a new top-level Bundle, but
            // every value inside that Bundle (nested Bundles, arrays, Parcelables other than "fd")
            // is the same object the agent still holds. A real binder transaction parcels the
            // message instead, so the receiving side shares no object with the sender.
            val copy = Message.obtain(msg)
            copy.data?.let { data ->
                val fd = descriptor(data)
                if (fd != null) {
                    val dup = try {
                        fd.dup()
                    } catch (e: IOException) {
                        null
                    }
                    if (dup != null) data.putParcelable("fd", dup) else data.remove("fd")
                }
            }
            return super.sendMessageAtTime(copy, uptimeMillis)
        }

        override fun handleMessage(msg: Message) {
            if (dead) {
                descriptor(msg.data)?.closeQuietly()
                return
            }
            onCall(msg)
        }
    }

    // — Calls ————————————————————————————————————————————————————————————————————————————

    private class Answer(val what: Int, val fill: Bundle.() -> Unit)

    private fun ok(what: Int, fill: Bundle.() -> Unit = {}) = Answer(what) { putBoolean("ok", true); fill() }
    private fun withJson(what: Int, json: JsonObject) = Answer(what) { putString("json", json.toString()) }
    private fun error(what: Int, message: String) = Answer(what) { putString("error", message) }
    private fun refusal(message: String) = Answer(-1) { putString("error", message) }

    private class ShellFailure(message: String) : Exception(message)

    private fun onCall(msg: Message) {
        val what = msg.what
        val data = msg.data ?: Bundle()
        val requestId = data.getLong("requestId", 0L)
        val json = data.getString("json")
        val fd = descriptor(data)
        val fdBytes = fd?.let { runCatching { it.statSize }.getOrNull() }
        received.add(Call(what, NAMES[what] ?: "unknown", requestId, json, msg.sendingUid, fdBytes, System.currentTimeMillis()))
        log("call $what ${NAMES[what] ?: "?"} from uid ${msg.sendingUid}${json?.let { " " + it.take(200) } ?: ""}")

        val answer: Answer? = try {
            when {
                !trusted(msg.sendingUid) -> refusal("caller-not-trusted")
                what !in NAMES -> refusal("not-on-allowlist")
                what in silences -> null
                refusals[what] != null -> refusal(refusals.getValue(what))
                failures[what] != null -> error(what, failures.getValue(what))
                else -> handle(what, json?.let(::parseObject), json, fd)
            }
        } catch (e: ShellFailure) {
            error(what, e.message ?: "failed")
        } catch (e: IOException) {
            error(what, "the Shell could not read or write a file: ${e.message}")
        } catch (e: RuntimeException) {
            error(what, "the Shell failed (${e.javaClass.simpleName}: ${e.message})")
        } finally {
            fd?.closeQuietly()
        }
        if (answer == null) return
        val to = msg.replyTo ?: return
        val out = Message.obtain(null, answer.what)
        out.data = Bundle().apply {
            putLong("requestId", requestId)
            answer.fill(this)
        }
        try {
            // The reply is not copied the way incoming calls are in sendMessageAtTime: the agent's
            // handler gets this Message's own Bundle and the very ParcelFileDescriptor that
            // handOver opened. A binder transaction would give the agent its own duplicate while
            // this side kept the original. Here the Shell closes the descriptor only when send
            // throws.
            to.send(out)
        } catch (e: RemoteException) {
            descriptor(out.data)?.closeQuietly()
        }
    }

    /** The Shell serves only the agent's package, signed like itself (IpcGuard, from this side). */
    private fun trusted(sendingUid: Int): Boolean {
        if (sendingUid < 0) return false
        val pm = app.packageManager
        val packages = pm.getPackagesForUid(sendingUid) ?: return false
        return app.packageName in packages && pm.checkSignatures(PACKAGE, app.packageName) == PackageManager.SIGNATURE_MATCH
    }

    private fun handle(what: Int, body: JsonObject?, json: String?, fd: ParcelFileDescriptor?): Answer? {
        if (json != null && body == null) throw ShellFailure("the call's json is not a JSON object")
        return when (what) {
            GET_STATE -> withJson(what, stateJson())
            RELOAD -> {
                synchronized(lock) { reloadCount++ }
                ok(what)
            }
            GET_SLOTS -> withJson(what, slotsJson())
            QUERY_FILES -> {
                val asked = strings(body, "sha256") ?: throw ShellFailure("queryFiles needs a sha256 list")
                if (asked.size > 500) throw ShellFailure("too many hashes in one query")
                val held = heldFiles()
                withJson(what, buildJsonObject { put("have", JsonArray(asked.filter { it in held }.distinct().map(::JsonPrimitive))) })
            }
            STAGE_BEGIN -> stageBegin(what, body, fd)
            STAGE_FILE -> stageFile(what, body, fd)
            STAGE_COMMIT -> stageCommit(what, body)
            ACTIVATE -> activate(what, body)
            ROLLBACK -> rollback(what, body)
            CLEAN_UP -> cleanUp(what, body)
            SCREENSHOT -> screenshot(what)
            EXPORT_CAPTURE -> exportCapture(what, body)
            COLLECT_LOGS -> {
                val from = long(body, "fromMs") ?: 0L
                val to = long(body, "toMs") ?: Long.MAX_VALUE
                val text = logText(from, to)
                val out = handOver(text)
                Answer(what) { putParcelable("fd", out); putString("json", buildJsonObject { put("bytes", text.size) }.toString()) }
            }
            SHOW_PAIRING -> {
                val code = text(body, "code") ?: throw ShellFailure("showPairing needs a code")
                if (!PAIRING_CODE.matches(code)) throw ShellFailure("the pairing code is not in the pairing-code shape")
                synchronized(lock) { shownPairing = Pairing(code, text(body, "expiresAt"), text(body, "label").orEmpty()) }
                changed()
                ok(what)
            }
            HIDE_PAIRING -> {
                synchronized(lock) { shownPairing = null }
                changed()
                ok(what)
            }
            SET_CONTENT_STATE -> {
                val sha = text(body, "manifestSha256")?.takeIf(SHA256::matches)
                    ?: throw ShellFailure("setContentState needs a manifestSha256")
                if (long(body, "desiredVersion") == null) throw ShellFailure("setContentState needs a desiredVersion")
                if (body!!["context"] !is JsonObject) throw ShellFailure("setContentState needs a context object")
                log("content state for ${sha.take(12)}")
                synchronized(lock) { lastContentState = body }
                ok(what)
            }
            UPDATE_PENDING -> {
                text(body, "version") ?: throw ShellFailure("notifyUpdatePending needs a version")
                synchronized(lock) { lastUpdatePending = body }
                ok(what)
            }
            SET_ANALYTICS -> {
                text(body, "screenId") ?: throw ShellFailure("setAnalytics needs a screenId")
                synchronized(lock) { lastAnalytics = body }
                ok(what)
            }
            FAULT_RAISED -> {
                text(body, "id") ?: throw ShellFailure("faultRaised needs an id")
                text(body, "kind") ?: throw ShellFailure("faultRaised needs a kind")
                synchronized(lock) { raised.add(body!!) }
                ok(what)
            }
            LIVE_FRAME -> liveFrame(what, body)
            APPLY_PRESET -> withJson(what, applyPreset(body ?: JsonObject(emptyMap())))
            SOFT_RESTORE -> {
                synchronized(lock) { restoreCount++ }
                wipe()
                // Like the real Shell, it restarts once it has answered: the agent sees the link drop.
                work.post { crash(restartAfterMillis = RESTART_MILLIS) }
                ok(what)
            }
            else -> refusal("not-on-allowlist")
        }
    }

    // — Staging and the slots ——————————————————————————————————————————————————————————————

    private val manifestJson = Json { ignoreUnknownKeys = true }

    private fun stageBegin(what: Int, body: JsonObject?, fd: ParcelFileDescriptor?): Answer {
        val stageId = text(body, "stageId") ?: throw ShellFailure("stageBegin needs a stageId")
        val claimed = text(body, "manifestSha256")?.takeIf(SHA256::matches) ?: throw ShellFailure("stageBegin needs a manifestSha256")
        fd ?: throw ShellFailure("stageBegin needs the manifest")
        val bytes = readAll(fd, MAX_MANIFEST_BYTES)
        if (sha256(bytes) != claimed) throw ShellFailure("the manifest does not hash to $claimed")
        val manifest = try {
            manifestJson.decodeFromString(PackageManifest.serializer(), bytes.toString(Charsets.UTF_8))
        } catch (e: IllegalArgumentException) {
            throw ShellFailure("package-rules: the manifest is not a package manifest (${e.message?.take(200)})")
        }
        if (!PACKAGE_ID.matches(manifest.id)) throw ShellFailure("package-rules: the package id is not valid")
        if (!SEMVER.matches(manifest.version)) throw ShellFailure("package-rules: the package version is not valid")
        if (!dev.sytavex.player.shared.PlayerApiVersion.includes(manifest.playerApi, playerApi)) {
            throw ShellFailure("package-rules: the package needs Player API ${manifest.playerApi}; this Shell offers $playerApi")
        }
        for (file in manifest.files) {
            if (!SHA256.matches(file.sha256) || file.size < 0 || file.path.isEmpty() || file.path.startsWith("/") || ".." in file.path.split('/')) {
                throw ShellFailure("package-rules: the manifest lists a file it may not (${file.path.take(100)})")
            }
        }
        synchronized(lock) {
            val open = sessions[stageId]
            if (open != null && open.manifestSha256 != claimed) throw ShellFailure("staging $stageId is for another manifest")
            sessions[stageId] = Session(stageId, claimed, manifest)
        }
        File(manifests, "$claimed.json").writeBytes(bytes)
        val held = heldFiles()
        val missing = manifest.files.map { it.sha256 }.distinct().filter { it !in held }.take(500)
        log("staging $stageId: ${manifest.id} ${manifest.version}, ${missing.size} files missing")
        return withJson(what, buildJsonObject { put("missing", JsonArray(missing.map(::JsonPrimitive))) })
    }

    private fun stageFile(what: Int, body: JsonObject?, fd: ParcelFileDescriptor?): Answer {
        val stageId = text(body, "stageId") ?: throw ShellFailure("stageFile needs a stageId")
        val sha = text(body, "sha256")?.takeIf(SHA256::matches) ?: throw ShellFailure("stageFile needs a sha256")
        fd ?: throw ShellFailure("stageFile needs the file")
        val session = synchronized(lock) { sessions[stageId] } ?: throw ShellFailure("no staging under $stageId")
        val entry = session.manifest.files.firstOrNull { it.sha256 == sha }
            ?: throw ShellFailure("$sha is not in the manifest being staged")
        val part = File(tmp, "part-" + UUID.randomUUID())
        try {
            val digest = MessageDigest.getInstance("SHA-256")
            var size = 0L
            ParcelFileDescriptor.AutoCloseInputStream(fd.dup()).use { input ->
                FileOutputStream(part).use { output ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        val n = input.read(buffer)
                        if (n < 0) break
                        size += n
                        if (size > entry.size) throw ShellFailure("the file is larger than the manifest says (${entry.size} bytes)")
                        digest.update(buffer, 0, n)
                        output.write(buffer, 0, n)
                    }
                }
            }
            val got = digest.digest().joinToString("") { "%02x".format(it) }
            if (got != sha) throw ShellFailure("the file does not hash to $sha")
            if (size != entry.size) throw ShellFailure("the file is $size bytes; the manifest says ${entry.size}")
            if (!part.renameTo(File(files, sha))) throw IOException("could not store $sha")
        } finally {
            part.delete()
        }
        return ok(what)
    }

    private fun stageCommit(what: Int, body: JsonObject?): Answer {
        val stageId = text(body, "stageId") ?: throw ShellFailure("stageCommit needs a stageId")
        val session = synchronized(lock) { sessions[stageId] } ?: throw ShellFailure("no staging under $stageId")
        val held = heldFiles()
        val missing = session.manifest.files.map { it.sha256 }.distinct().filter { it !in held }
        if (missing.isNotEmpty()) throw ShellFailure("${missing.size} files of the manifest are not staged")
        synchronized(lock) {
            stagedSlot = Slot(session.manifest.id, session.manifest.version, session.manifestSha256)
            sessions.remove(stageId)
        }
        log("staged ${session.manifest.id} ${session.manifest.version}")
        changed()
        return ok(what)
    }

    private fun activate(what: Int, body: JsonObject?): Answer {
        val sha = text(body, "manifestSha256")?.takeIf(SHA256::matches) ?: throw ShellFailure("activate needs a manifestSha256")
        val switched = synchronized(lock) {
            when (sha) {
                activeSlot?.manifestSha256 -> false
                stagedSlot?.manifestSha256 -> {
                    previousSlot = activeSlot
                    activeSlot = stagedSlot
                    stagedSlot = null
                    isReady = false
                    true
                }
                else -> throw ShellFailure("nothing is staged under $sha")
            }
        }
        if (switched) {
            log("activated ${sha.take(12)}")
            changed()
            scheduleReady(sha)
        }
        return ok(what)
    }

    private fun rollback(what: Int, body: JsonObject?): Answer {
        val sha = text(body, "manifestSha256")?.takeIf(SHA256::matches) ?: throw ShellFailure("rollback needs a manifestSha256")
        val back = synchronized(lock) {
            if (activeSlot?.manifestSha256 != sha) throw ShellFailure("$sha is not the active package")
            activeSlot = previousSlot
            previousSlot = null
            isReady = false
            activeSlot
        }
        log("rolled back from ${sha.take(12)} to ${back?.manifestSha256?.take(12) ?: "nothing"}")
        changed()
        back?.let { scheduleReady(it.manifestSha256) }
        return ok(what)
    }

    private fun cleanUp(what: Int, body: JsonObject?): Answer {
        val keep = body?.get("keepStaged")?.let { (it as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content }
        val needed = synchronized(lock) {
            sessions.clear()
            if (stagedSlot != null && stagedSlot?.manifestSha256 != keep) stagedSlot = null
            listOfNotNull(activeSlot, previousSlot, stagedSlot).map { it.manifestSha256 }.toSet()
        }
        val keepFiles = needed.flatMap { sha ->
            File(manifests, "$sha.json").takeIf { it.isFile }?.let { file ->
                runCatching { manifestJson.decodeFromString(PackageManifest.serializer(), file.readText()).files.map { it.sha256 } }.getOrNull()
            }.orEmpty()
        }.toSet()
        files.listFiles()?.forEach { if (it.name !in keepFiles) it.delete() }
        manifests.listFiles()?.forEach { if (it.name.removeSuffix(".json") !in needed) it.delete() }
        tmp.listFiles()?.forEach { it.delete() }
        log("cleaned up, keeping ${needed.size} manifests")
        changed()
        return ok(what)
    }

    private fun scheduleReady(sha: String) {
        if (!readyOnActivate) return
        work.postDelayed({
            val now = synchronized(lock) {
                if (activeSlot?.manifestSha256 == sha && !isReady) {
                    isReady = true
                    true
                } else {
                    false
                }
            }
            if (now) {
                log("ready ${sha.take(12)}")
                if (agent != null) {
                    sendToAgent(READY, buildJsonObject { put("manifestSha256", sha) }.toString())
                    if (autoReport) reportState()
                }
            }
        }, readyDelayMillis)
    }

    /** Marks the active presentation ready now (or not), telling the agent (what 4) when ready. */
    fun setReady(ready: Boolean = true) {
        val sha = synchronized(lock) {
            isReady = ready && activeSlot != null
            activeSlot?.manifestSha256.takeIf { isReady }
        }
        if (sha != null) sendToAgent(READY, buildJsonObject { put("manifestSha256", sha) }.toString())
    }

    // — Pictures, captures and logs ——————————————————————————————————————————————————————

    private fun screenSize(): Pair<Int, Int> {
        val (w, h) = displayProfile.split('x').map { it.toIntOrNull() ?: 0 }.let { (it.getOrNull(0) ?: 0) to (it.getOrNull(1) ?: 0) }
        return if (w in 1..16384 && h in 1..16384) w to h else 1920 to 1080
    }

    private fun picture(width: Int, height: Int) =
        ShellPictures.draw(width, height, active?.manifestSha256, blank = captureState == "paused")

    private fun screenshot(what: Int): Answer {
        val (w, h) = screenSize()
        val longest = (presetNumber("capture", "screenshotLongestSidePx") ?: 0).toInt()
        val (sw, sh) = ShellPictures.fit(w, h, longest)
        val png = ShellPictures.png(picture(sw, sh))
        val out = handOver(png)
        val state = captureState
        return Answer(what) {
            putParcelable("fd", out)
            putString("json", buildJsonObject {
                put("contentType", "image/png")
                put("captureState", state)
                put("width", sw)
                put("height", sh)
            }.toString())
        }
    }

    private fun liveFrame(what: Int, body: JsonObject?): Answer {
        val maxSide = (long(body, "maxSide") ?: 640L).toInt().coerceIn(16, 16384)
        var quality = (long(body, "quality") ?: 70L).toInt().coerceIn(1, 100)
        val maxBytes = (long(body, "maxBytes") ?: INLINE_CEILING.toLong()).toInt()
        val most = minOf(maxBytes, INLINE_CEILING)
        if (most <= 0) throw ShellFailure("no frame fits in $maxBytes bytes")
        val (w, h) = screenSize()
        var (fw, fh) = ShellPictures.fit(w, h, maxSide)
        var jpeg = ShellPictures.jpeg(picture(fw, fh), quality)
        // Lower the quality, then the size, until the frame fits.
        while (jpeg.size > most) {
            if (quality > 10) quality -= 10 else if (maxOf(fw, fh) > 16) {
                val smaller = ShellPictures.fit(fw, fh, maxOf(fw, fh) * 3 / 4)
                fw = smaller.first
                fh = smaller.second
            } else {
                throw ShellFailure("no frame fits in $maxBytes bytes")
            }
            jpeg = ShellPictures.jpeg(picture(fw, fh), quality)
        }
        val state = captureState
        return Answer(what) {
            putByteArray("bytes", jpeg)
            putString("json", buildJsonObject {
                put("width", fw)
                put("height", fh)
                put("captureState", state)
                put("contentType", "image/jpeg")
            }.toString())
        }
    }

    private val indexJson = Json { encodeDefaults = true; explicitNulls = false }

    private fun exportCapture(what: Int, body: JsonObject?): Answer {
        val from = long(body, "fromMs") ?: throw ShellFailure("exportCapture needs fromMs")
        val to = long(body, "toMs") ?: throw ShellFailure("exportCapture needs toMs")
        if (to < from) throw ShellFailure("the capture window ends before it starts")
        val frozen = (body!!["frozen"] as? JsonPrimitive)?.booleanOrNull ?: false
        val includeLogs = (body["includeLogs"] as? JsonPrimitive)?.booleanOrNull ?: false
        val enabled = (presetSettings["capture"] as? JsonObject)?.get("enabled")?.let { (it as? JsonPrimitive)?.booleanOrNull } ?: true
        val count = when {
            !enabled || captureState == "paused" -> 0
            to == from -> 1
            else -> minOf(MAX_FRAMES.toLong(), (to - from) / 1_000 + 1).toInt()
        }
        val (w, h) = screenSize()
        val longest = (presetNumber("capture", "longestSidePx") ?: 640).toInt()
        val quality = (presetNumber("capture", "jpegQuality") ?: 70).toInt()
        val (fw, fh) = ShellPictures.fit(w, h, longest)
        val frameBytes = ShellPictures.jpeg(picture(fw, fh), quality)
        val frames = (0 until count).map { i ->
            val at = if (count <= 1) to else from + (to - from) * i / (count - 1)
            CaptureIndex.Frame(file = "frames/%08d.jpg".format(i + 1), at = iso(at), width = fw.toLong(), height = fh.toLong(), bytes = frameBytes.size.toLong())
        }
        val shellLog = if (includeLogs) logText(from, to) else null
        val index = CaptureIndex(
            screenId = text(analytics, "screenId"),
            from = iso(from),
            to = iso(to),
            frozen = frozen,
            frames = frames,
            pauses = emptyList(),
            logs = listOfNotNull(shellLog?.let { CaptureIndex.Log("logs/shell.log", CaptureIndex.Log.Source.SHELL, it.size.toLong()) }),
        )
        val zip = java.io.ByteArrayOutputStream()
        ZipOutputStream(zip).use { out ->
            out.putNextEntry(ZipEntry("index.json"))
            out.write(indexJson.encodeToString(CaptureIndex.serializer(), index).toByteArray(Charsets.UTF_8))
            out.closeEntry()
            for (frame in frames) {
                out.putNextEntry(ZipEntry(frame.file))
                out.write(frameBytes)
                out.closeEntry()
            }
            if (shellLog != null) {
                out.putNextEntry(ZipEntry("logs/shell.log"))
                out.write(shellLog)
                out.closeEntry()
            }
        }
        val fd = handOver(zip.toByteArray())
        return Answer(what) {
            putParcelable("fd", fd)
            putString("json", buildJsonObject { put("frames", frames.size) }.toString())
        }
    }

    private fun applyPreset(body: JsonObject): JsonObject {
        val wanted = linkedMapOf<String, JsonElement>()
        val unsupported = mutableListOf<String>()
        for ((key, value) in body) {
            when {
                key == "displayProfile" || key == "capture" -> wanted[key] = value
                key == "network" || key == "storage" -> (value as? JsonObject)?.forEach { (field, v) ->
                    val name = "$key.$field"
                    if (name in PRESET_FIELDS) wanted[name] = v else unsupported += name
                } ?: run { unsupported += key }
                else -> unsupported += key
            }
        }
        val changed = mutableListOf<String>()
        synchronized(lock) {
            // An empty preset puts the built-in settings back.
            if (body.isEmpty()) {
                changed += preset.keys
                preset.clear()
            }
            for ((name, value) in wanted) {
                if (preset[name] != value) changed += name
                preset[name] = value
            }
        }
        (wanted["displayProfile"] as? JsonObject)?.let { profile ->
            val w = (profile["viewportWidth"] as? JsonPrimitive)?.longOrNull
            val h = (profile["viewportHeight"] as? JsonPrimitive)?.longOrNull
            if (w != null && h != null && w in 1..16384 && h in 1..16384) displayProfile = "${w}x$h"
        }
        if (changed.isNotEmpty()) changed()
        return buildJsonObject {
            put("settings", buildJsonObject {
                for (name in wanted.keys) put(name, buildJsonObject { put("status", "applied") })
                for (name in unsupported.take(32)) put(name, buildJsonObject {
                    put("status", "unsupported")
                    put("message", "this Shell has no setting $name")
                })
            })
            put("changed", JsonArray(changed.distinct().map(::JsonPrimitive)))
        }
    }

    private fun presetNumber(setting: String, field: String): Long? =
        ((presetSettings[setting] as? JsonObject)?.get(field) as? JsonPrimitive)?.longOrNull

    private fun log(line: String) = synchronized(logLines) {
        logLines.add(System.currentTimeMillis() to line)
        if (logLines.size > 5_000) logLines.removeAt(0)
    }

    private fun logText(from: Long, to: Long): ByteArray = synchronized(logLines) {
        logLines.filter { it.first in from..to }.joinToString("") { "${iso(it.first)} shell: ${it.second}\n" }
    }.toByteArray(Charsets.UTF_8)

    /** A descriptor for [bytes] to hand to the agent (its copy is the agent's to close). */
    private fun handOver(bytes: ByteArray): ParcelFileDescriptor {
        val file = File(tmp, "out-" + UUID.randomUUID())
        file.writeBytes(bytes)
        try {
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
        } finally {
            file.delete()
        }
    }

    // — State ———————————————————————————————————————————————————————————————————————————

    /** The state payload (101 and what 2). */
    fun stateJson(): JsonObject {
        val slots = slotsJson()
        val (activeNow, pairingNow) = synchronized(lock) { activeSlot to shownPairing }
        return buildJsonObject {
            put("visitorSessionActive", visitorSessionActive)
            put("pairingShowing", pairingNow != null)
            put("resumed", resumed)
            put("contentLiveness", contentLiveness ?: if (activeNow != null) "ok" else "no-presentation")
            put("playerApi", playerApi)
            put("displayProfile", displayProfile)
            put("orientation", orientation)
            fence?.let { put("fence", it) }
            put("captureState", captureState)
            put("slots", slots)
        }
    }

    /** The slots payload (103). */
    fun slotsJson(): JsonObject = synchronized(lock) {
        buildJsonObject {
            put("active", slotJson(activeSlot))
            put("previous", slotJson(previousSlot))
            put("staged", slotJson(stagedSlot))
            put("ready", isReady && activeSlot != null)
            put("visitorSessionActive", visitorSessionActive)
        }
    }

    private fun slotJson(slot: Slot?): JsonElement = slot?.let {
        buildJsonObject {
            put("id", it.id)
            put("version", it.version)
            put("manifestSha256", it.manifestSha256)
        }
    } ?: JsonNull

    private fun changed() {
        if (autoReport && agent != null) reportState()
    }

    // — Shell → Agent ———————————————————————————————————————————————————————————————————

    /** Connects the Shell to the agent's IPC endpoint: the binder AgentService.onBind returns. */
    fun attachAgent(binder: IBinder) {
        agent = Messenger(binder)
        if (autoReport) reportState()
    }

    /** Connects through a running service's onBind (AgentService). */
    fun attachAgent(service: Service) {
        val binder = service.onBind(Intent().setClassName(app.packageName, service.javaClass.name))
            ?: throw IllegalStateException("${service.javaClass.simpleName} returned no binder")
        attachAgent(binder)
    }

    fun detachAgent() {
        agent = null
    }

    /** Sends what 2 with [stateJson]. */
    fun reportState(): Boolean = sendToAgent(STATE, stateJson().toString())

    /** Sends what 4 for [manifestSha256]. */
    fun reportReady(manifestSha256: String): Boolean =
        sendToAgent(READY, buildJsonObject { put("manifestSha256", manifestSha256) }.toString())

    /** Sends what 1: a Fault of [kind], stamped now and with the active package. */
    fun raiseFault(kind: String, detail: JsonObject? = null, ref: String? = null): Boolean {
        val pkg = active
        return sendToAgent(FAULT, buildJsonObject {
            put("kind", kind)
            put("at", iso(System.currentTimeMillis()))
            pkg?.let { put("package", buildJsonObject { put("id", it.id); put("version", it.version) }) }
            detail?.let { put("detail", it) }
            ref?.let { put("ref", it) }
        }.toString())
    }

    /** Sends what 3; the agent's answer arrives in [kioskStatus] once the main looper has run. */
    fun requestKioskStatus(): Boolean = sendToAgent(KIOSK_STATUS, null)

    private var nextRequestId = 1L

    /**
     * Sends [what] with [json] to the agent from the Shell's thread (so the system stamps the
     * Shell's uid). Returns whether it was sent.
     */
    fun sendToAgent(what: Int, json: String?): Boolean {
        val target = agent ?: return false
        var sent = false
        runOnShell {
            val id = synchronized(lock) { nextRequestId++ }
            val msg = Message.obtain(null, what)
            msg.data = Bundle().apply {
                putLong("requestId", id)
                if (json != null) putString("json", json)
            }
            msg.replyTo = agentReplies
            sent = try {
                target.send(msg)
                true
            } catch (e: RemoteException) {
                false
            }
            sentToAgent.add(ToAgent(what, id, json, sent))
        }
        return sent
    }

    // — Life ————————————————————————————————————————————————————————————————————————————

    /**
     * The Shell's process dies: its binder is dead, bound clients get onServiceDisconnected (on the
     * main looper). With [restartAfterMillis], the system starts it again and reconnects them.
     */
    fun crash(restartAfterMillis: Long? = RESTART_MILLIS) {
        val old = ipc
        if (old.dead) return
        old.dead = true
        old.removeCallbacksAndMessages(null)
        log("the Shell's process died")
        main.post {
            for (connection in shellConnections(old.binder)) connection.onServiceDisconnected(component)
        }
        if (restartAfterMillis != null) main.postDelayed({ restart() }, restartAfterMillis)
    }

    /** Starts a dead Shell again and reconnects its bound clients (call on the main thread). */
    fun restart() {
        val old = ipc
        if (!old.dead) return
        val fresh = IpcHandler()
        ipc = fresh
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindIntent, component, fresh.binder)
        log("the Shell started")
        for (connection in shellConnections(old.binder)) connection.onServiceConnected(component, fresh.binder)
    }

    /** Whether the Shell's process is up. */
    val alive: Boolean get() = !ipc.dead

    /** Clears the Shell's data, as the system's clear-data does, and kills its process. */
    fun clearData(restartAfterMillis: Long? = RESTART_MILLIS) {
        wipe()
        crash(restartAfterMillis)
    }

    /** Ends the Shell's thread (after a test). */
    fun stop() {
        ipc.dead = true
        thread.quitSafely()
        if (current === this) current = null
    }

    private fun wipe() {
        synchronized(lock) {
            activeSlot = null
            previousSlot = null
            stagedSlot = null
            isReady = false
            shownPairing = null
            lastContentState = null
            lastUpdatePending = null
            lastAnalytics = null
            raised.clear()
            preset.clear()
            sessions.clear()
        }
        listOf(files, manifests, tmp).forEach { dir ->
            dir.listFiles()?.forEach { it.deleteRecursively() }
        }
        log("the Shell's data was cleared")
    }

    /** The clients bound to the Shell's service, found through Robolectric's bookkeeping. */
    private fun shellConnections(binder: IBinder): List<ServiceConnection> {
        val bound = shadowOf(app).boundServiceConnections.toList()
        val byConnection = try {
            val shadow = Shadow.extract<ShadowInstrumentation>(ShadowInstrumentation.getInstrumentation())
            val field = ShadowInstrumentation::class.java.getDeclaredField("serviceConnectionDataForServiceConnection")
            field.isAccessible = true
            @Suppress("UNCHECKED_CAST")
            field.get(shadow) as Map<ServiceConnection, Any>
        } catch (e: ReflectiveOperationException) {
            return bound
        }
        fun Any.read(name: String): Any? = try {
            javaClass.getField(name).get(this)
        } catch (e: ReflectiveOperationException) {
            null
        }
        return bound.filter { connection ->
            val data = byConnection[connection]
            data != null && (data.read("componentNameForBindService") == component || data.read("binderForBindService") === binder)
        }
    }

    private fun runOnShell(block: () -> Unit) {
        if (Looper.myLooper() == thread.looper) {
            block()
            return
        }
        val done = CountDownLatch(1)
        var failure: Throwable? = null
        work.post {
            try {
                block()
            } catch (t: Throwable) {
                failure = t
            } finally {
                done.countDown()
            }
        }
        if (!done.await(10, TimeUnit.SECONDS)) throw IllegalStateException("the Shell's thread did not run")
        failure?.let { throw it }
    }

    companion object {
        const val PACKAGE = "dev.sytavex.player.shell"
        const val SERVICE_CLASS = "dev.sytavex.player.shell.ShellIpcService"
        const val ACTIVITY_CLASS = "dev.sytavex.player.shell.ShellActivity"
        const val ACTION_BIND = "dev.sytavex.player.action.BIND_SHELL"

        /** The Shell's uid unless one is given: an ordinary app uid, not the agent's. */
        const val DEFAULT_UID = 10_321

        // Agent → Shell.
        const val GET_STATE = 101
        const val RELOAD = 102
        const val GET_SLOTS = 103
        const val QUERY_FILES = 104
        const val STAGE_BEGIN = 105
        const val STAGE_FILE = 106
        const val STAGE_COMMIT = 107
        const val ACTIVATE = 108
        const val ROLLBACK = 109
        const val CLEAN_UP = 110
        const val SCREENSHOT = 111
        const val EXPORT_CAPTURE = 112
        const val COLLECT_LOGS = 113
        const val SHOW_PAIRING = 114
        const val HIDE_PAIRING = 115
        const val SET_CONTENT_STATE = 116
        const val UPDATE_PENDING = 117
        const val SET_ANALYTICS = 118
        const val FAULT_RAISED = 119
        const val LIVE_FRAME = 120
        const val APPLY_PRESET = 121
        const val SOFT_RESTORE = 122

        // Shell → Agent.
        const val FAULT = 1
        const val STATE = 2
        const val KIOSK_STATUS = 3
        const val READY = 4

        val NAMES: Map<Int, String> = mapOf(
            101 to "getState", 102 to "reloadPresentation", 103 to "getSlots", 104 to "queryFiles",
            105 to "stageBegin", 106 to "stageFile", 107 to "stageCommit", 108 to "activate",
            109 to "rollback", 110 to "cleanUp", 111 to "screenshot", 112 to "exportCapture",
            113 to "collectLogs", 114 to "showPairing", 115 to "hidePairing", 116 to "setContentState",
            117 to "notifyUpdatePending", 118 to "setAnalytics", 119 to "faultRaised", 120 to "liveFrame",
            121 to "applyPreset", 122 to "softRestore",
        )

        private const val RESTART_MILLIS = 1_000L
        private const val MAX_MANIFEST_BYTES = 4L * 1024 * 1024
        private const val INLINE_CEILING = 131_072
        private const val MAX_FRAMES = 5
        private val PRESET_FIELDS = setOf("network.allowPrivateHosts", "storage.quotaBytes")
        private val SHA256 = Regex("^[a-f0-9]{64}$")
        private val PACKAGE_ID = Regex("^pkg_[0-9A-HJKMNP-TV-Z]{26}$")
        private val SEMVER = Regex("""^(0|[1-9]\d*)\.(0|[1-9]\d*)\.(0|[1-9]\d*)(-[0-9A-Za-z.-]+)?(\+[0-9A-Za-z.-]+)?$""")
        private val PAIRING_CODE = Regex("^[2-9A-HJ-NP-Z]{6,8}$")

        @Volatile private var current: ShellStandIn? = null

        /**
         * Installs the Shell in this Robolectric application: its package (uid [uid], signed like
         * the agent), its bindable service and its thread. Installing again for the same
         * application returns the Shell already there.
         */
        @JvmStatic
        @JvmOverloads
        fun install(
            app: Application,
            uid: Int = DEFAULT_UID,
            versionName: String = "1.0.0",
            versionCode: Long = 1,
            dataDir: File = File(app.dataDir.parentFile ?: app.cacheDir, "$PACKAGE-data"),
        ): ShellStandIn {
            current?.takeIf { it.app === app }?.let { return it }
            current?.stop()
            installPackages(app, uid, versionName, versionCode)
            // A freshly installed app starts with empty data.
            dataDir.deleteRecursively()
            return ShellStandIn(app, uid, dataDir).also { current = it }
        }

        /** The Shell installed in the current application, if any. */
        @JvmStatic
        fun current(): ShellStandIn? = current

        private fun installPackages(app: Application, uid: Int, versionName: String, versionCode: Long) {
            val pm = shadowOf(app.packageManager)
            val signature = Signature(playerSigningCertificate)
            // The agent's own package carries the Player's signing certificate too.
            val own = pm.getInternalMutablePackageInfo(app.packageName)
                ?: throw IllegalStateException("the agent's own package is not installed")
            @Suppress("DEPRECATION")
            own.signatures = arrayOf(signature)
            val agentUid = own.applicationInfo?.uid ?: android.os.Process.myUid()
            if (app.packageManager.getPackagesForUid(agentUid)?.contains(app.packageName) != true) {
                pm.setPackagesForUid(agentUid, app.packageName)
            }

            val application = ApplicationInfo().apply {
                packageName = PACKAGE
                this.uid = uid
                enabled = true
                name = null
                flags = ApplicationInfo.FLAG_INSTALLED or ApplicationInfo.FLAG_HAS_CODE
                metaData = Bundle().apply {
                    putInt("dev.sytavex.player.ipc.speaks", 2)
                    putInt("dev.sytavex.player.ipc.accepts", 1)
                }
            }
            val info = PackageInfo().apply {
                packageName = PACKAGE
                this.versionName = versionName
                longVersionCode = versionCode
                applicationInfo = application
                @Suppress("DEPRECATION")
                signatures = arrayOf(signature)
                services = arrayOf(ServiceInfo().apply {
                    packageName = PACKAGE
                    name = SERVICE_CLASS
                    exported = true
                    applicationInfo = application
                })
                activities = arrayOf(ActivityInfo().apply {
                    packageName = PACKAGE
                    name = ACTIVITY_CLASS
                    exported = true
                    applicationInfo = application
                })
                firstInstallTime = System.currentTimeMillis()
                lastUpdateTime = firstInstallTime
            }
            pm.installPackage(info)
            pm.setPackagesForUid(uid, PACKAGE)
        }

        /** The certificate the Player's apps are signed with (made once per test JVM). */
        val playerSigningCertificate: ByteArray by lazy {
            val pair = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
            val name = X500Name("CN=SytaVex Player (stand-in signing key)")
            val builder = JcaX509v3CertificateBuilder(
                name, BigInteger.ONE, Date(0L), Date(4_102_444_800_000L), name, pair.public,
            )
            builder.build(JcaContentSignerBuilder("SHA256withECDSA").build(pair.private)).encoded
        }

        // — small helpers ——

        private fun parseObject(text: String): JsonObject? =
            if (text.length > 65536) null else runCatching { Json.parseToJsonElement(text) as? JsonObject }.getOrNull()

        private fun text(obj: JsonObject?, key: String): String? =
            (obj?.get(key) as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content

        private fun long(obj: JsonObject?, key: String): Long? =
            (obj?.get(key) as? JsonPrimitive)?.takeIf { !it.isString }?.longOrNull

        private fun strings(obj: JsonObject?, key: String): List<String>? =
            (obj?.get(key) as? JsonArray)?.map { (it as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content ?: return null }

        private fun iso(millis: Long): String = Instant.ofEpochMilli(millis).toString()

        private fun sha256(bytes: ByteArray): String =
            MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

        private fun descriptor(data: Bundle?): ParcelFileDescriptor? =
            if (data == null || !data.containsKey("fd")) null
            else runCatching { data.getParcelable("fd", ParcelFileDescriptor::class.java) }.getOrNull()

        private fun ParcelFileDescriptor.closeQuietly() {
            try {
                close()
            } catch (_: IOException) {
            }
        }

        private fun readAll(fd: ParcelFileDescriptor, max: Long): ByteArray {
            val out = java.io.ByteArrayOutputStream()
            ParcelFileDescriptor.AutoCloseInputStream(fd.dup()).use { input ->
                val buffer = ByteArray(64 * 1024)
                var total = 0L
                while (true) {
                    val n = input.read(buffer)
                    if (n < 0) break
                    total += n
                    if (total > max) throw IOException("more than $max bytes")
                    out.write(buffer, 0, n)
                }
            }
            return out.toByteArray()
        }
    }
}
