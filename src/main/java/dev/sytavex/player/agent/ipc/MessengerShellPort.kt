/*
 * Carries every Agent-to-Shell call over a Messenger binding and turns each answer into a
 * ShellReply. start() binds on the main thread, and only a connection whose package passes the
 * signature check sets shell; until then each call returns Unavailable("not-bound"). Each public
 * method builds its JSON and goes through plain, withJson or withBytes, which all use call().
 * call() registers a Waiting under a fresh request id, sends the message with replies as replyTo,
 * and blocks on the latch that onReply or gone counts down. The waiting map is shared by caller
 * threads, the reply thread and the main thread, and exactly one of them removes each entry.
 */
package dev.sytavex.player.agent.ipc

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.ParcelFileDescriptor
import android.os.RemoteException
import dev.sytavex.player.agent.AgentLog
import dev.sytavex.player.agent.util.Patterns
import dev.sytavex.schemas.DesiredState
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicLong
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * The Agent's client of the Shell's IPC service.
 *
 * The Agent binds the Shell's service and sends each call as a message carrying a
 * request id and a reply channel, then waits for the matching answer or a timeout.
 *
 * The Shell's binder is used only when the Shell is signed with the Agent's key; a
 * package that is not is refused and reported.
 *
 * Threads: [main] handles the binding and the connection; replies are handled on
 * [replyThread] so a waiting caller cannot block them; transfers are copied on the
 * [copier] pool.
 */
class MessengerShellPort(context: Context, private val log: AgentLog) : ShellPort {

    /**
     * The application context outlives any component that builds this object, so the binding and
     * the package checks are not tied to one component.
     */
    private val app: Context = context.applicationContext

    /**
     * Runs start, bind and the rebind delays; ServiceConnection callbacks also arrive on the main
     * thread by default, so bound and started are touched from one thread only.
     */
    private val main = Handler(Looper.getMainLooper())

    /**
     * Started at construction, so replies has a looper before the first call can be sent.
     */
    private val replyThread = HandlerThread("sytavex-shell-replies").apply { start() }

    /**
     * Threads are created on demand and reused when idle; daemon threads do not keep the VM from
     * exiting.
     */
    private val copier: ExecutorService = Executors.newCachedThreadPool { runnable ->
        Thread(runnable, "sytavex-shell-io").apply { isDaemon = true }
    }

    /**
     * Calls in flight, keyed by request id. An entry is removed by onReply when answered, by gone
     * when the Shell vanishes, or by call itself when sending fails or the wait runs out; whoever
     * removes it is the one that settles or abandons it.
     */
    private val waiting = ConcurrentHashMap<Long, Waiting>()

    /**
     * Starts at 1 so that 0, which onReply reads for a reply without a requestId, never matches a
     * call.
     */
    private val nextRequestId = AtomicLong(1)

    /**
     * Counts only connections that passed the signature check; a refused package does not raise
     * it.
     */
    private val connectionCount = AtomicLong(0)

    /**
     * Copy-on-write lets listeners be added from any thread while notifyListeners iterates.
     */
    private val listeners = CopyOnWriteArrayList<(Boolean) -> Unit>()

    /**
     * Written on the main thread and read by callers on any thread, hence volatile; null means not
     * bound or not verified.
     */
    @Volatile
    private var shell: Messenger? = null

    /**
     * True while a bindService call is held and not yet undone; it guards against binding twice
     * and against unbinding a connection that was never bound.
     */
    private var bound = false

    /**
     * Makes start idempotent: later calls post work that returns at once.
     */
    private var started = false

    /** Bind the Shell's service, once; the work runs on the main thread. */
    fun start() {
        // Posting keeps started and bound on the main thread, so start may be called from any
        // thread without a lock.
        main.post {
            if (started) return@post
            started = true
            bind()
        }
    }

    /** Listen for the Shell going away or coming back. */
    fun addListener(listener: (Boolean) -> Unit) {
        listeners.add(listener)
    }

    override val connected: Boolean get() = shell != null

    override val connections: Long get() = connectionCount.get()

    private fun bind() {
        // A pending rebind, or any second path into bind, does nothing while a binding is already
        // held.
        if (bound) return
        val intent = Intent("dev.sytavex.player.action.BIND_SHELL")
            .setClassName("dev.sytavex.player.shell", "dev.sytavex.player.shell.ShellIpcService")

        val bindStarted = try {
            // BIND_AUTO_CREATE makes the system create the Shell's service if it is not running.
            app.bindService(intent, connection, Context.BIND_AUTO_CREATE)
        } catch (e: SecurityException) {
            log.warn("binding the Shell was not permitted (${e.message})")
            false
        }

        if (!bindStarted) {
            // The Shell is absent or the binding was not permitted; try again later.
            try {
                app.unbindService(connection)
            } catch (_: RuntimeException) {
                // never bound — nothing to undo
            }
            // Retries every REBIND_MILLIS (5 s) until bindService accepts; the retry runs on main,
            // like the first try.
            main.postDelayed({ bind() }, REBIND_MILLIS)
            return
        }
        // Set only after bindService returned true, so unbind always has something to undo.
        bound = true
    }

    private fun unbind() {
        if (!bound) return
        // Cleared before unbindService, so a throw from it still leaves bound false and a later
        // bind can proceed.
        bound = false
        try {
            app.unbindService(connection)
        } catch (_: RuntimeException) {
            // already gone
        }
    }

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder?) {
            // Without a binder there is nothing to check or send to; shell stays null and calls
            // keep answering not-bound.
            if (service == null) {
                return
            }
            // The binding does not arrive verified; the signature check decides whether it is used.
            val theirs = app.packageManager.checkSignatures(app.packageName, "dev.sytavex.player.shell")
            // checkSignatures compares the signing certificates of the Agent's own package and the
            // Shell's package; anything but SIGNATURE_MATCH, including a missing package, refuses
            // the binder.
            if (theirs != PackageManager.SIGNATURE_MATCH) {
                log.warn("refusal ipc-refused: the package bound as the Shell is not signed with the Agent's key; not using it")
                // Dropping the binding stops the system from reconnecting to the refused package;
                // bind is tried again after 30 seconds rather than REBIND_MILLIS.
                unbind()
                main.postDelayed({ bind() }, 30_000L)
                return
            }
            // Published before listeners are told, so a listener that reads connected or makes a
            // call already sees the Shell.
            shell = Messenger(service)
            val n = connectionCount.incrementAndGet()
            log.info("the Shell is bound (connection $n)")
            notifyListeners(true)
        }

        override fun onServiceDisconnected(name: ComponentName) {
            // The binding itself stays; with BIND_AUTO_CREATE the system reconnects and runs
            // onServiceConnected again once the Shell's process is back, so no rebind is posted
            // here.
            gone("shell-died")
        }

        override fun onBindingDied(name: ComponentName) {
            // Unlike a disconnect, a dead binding never reconnects, so it must be undone and made
            // anew.
            gone("binding-died")
            unbind()
            main.postDelayed({ bind() }, REBIND_MILLIS)
        }

        override fun onNullBinding(name: ComponentName) {
            log.warn("the Shell's service returned no binder")
            // A service that gives no binder is not retried quickly; the binding is dropped and
            // tried again after 30 seconds.
            unbind()
            main.postDelayed({ bind() }, 30_000L)
        }
    }

    /** The Shell vanished. Release every call that was waiting. */
    private fun gone(reason: String) {
        val was = shell
        // Cleared first so calls that start now fail with not-bound instead of sending to a dead
        // binder.
        shell = null
        // Keys are copied so entries can be removed while looping; remove returning null means
        // onReply or a caller took that entry first, and it is skipped.
        for (id in waiting.keys.toList()) {
            val call = waiting.remove(id) ?: continue
            // gone is set before the latch opens, so the woken caller returns Unavailable with
            // this reason.
            call.gone = reason
            call.done.countDown()
        }
        // Listeners hear only the change from connected to gone; a second gone, such as
        // onBindingDied after onServiceDisconnected, neither logs nor notifies.
        if (was != null) {
            log.warn("the Shell went away ($reason)")
            notifyListeners(false)
        }
    }

    private fun notifyListeners(connected: Boolean) {
        // Runs on the thread that calls it, which is the main thread for both callers here; a
        // failing listener is logged and the rest still run.
        for (listener in listeners) {
            try {
                listener(connected)
            } catch (e: RuntimeException) {
                log.warn("a Shell connection listener failed", e)
            }
        }
    }

    // — The reply side. One handler, one thread, no way to call code by message. ———————

    private val replies = Messenger(Handler(replyThread.looper) { message ->
        onReply(message)
        // Returning true marks the message handled, so the Handler does not also pass it to
        // handleMessage.
        true
    })

    private fun onReply(message: Message) {
        // peekData returns the message's bundle without creating an empty one, so a reply with no
        // data gives null.
        val data = message.peekData()
        // A reply without a requestId reads as 0, which no call uses, and so falls into the branch
        // below.
        val id = data?.getLong("requestId", 0L) ?: 0L
        // Removing, rather than reading, claims the entry so that gone or a timed-out caller
        // cannot also settle it.
        val call = waiting.remove(id)
        if (call == null) {
            // An answer nobody asked for, or one that arrived after its call was given
            // up. If it carries a descriptor, that descriptor is ours to close.
            descriptor(data)?.closeQuietly()
            return
        }
        // The answer is stored before countDown; the latch makes these writes visible to the
        // waiting caller.
        call.replyWhat = message.what
        call.data = data
        call.done.countDown()
    }

    // — The call. ——————————————————————————————————————————————————————————————————

    /** What a call answered, before the client shapes it for the method asked. */
    private class Raw(val data: Bundle)

    /**
     * One per call in flight; what is the code the call was sent with, and data, gone and
     * replyWhat are filled by whichever side settles it.
     */
    private class Waiting(val what: Int) {
        val done = CountDownLatch(1)
        @Volatile var data: Bundle? = null
        @Volatile var gone: String? = null

        /** What the answer carried as its what; -1 is a refusal. */
        @Volatile var replyWhat: Int = 0
    }

    /**
     * Returns Unavailable when not bound, when the Shell died, or when no answer came in time;
     * Refused when the Shell answered with what -1; Error for oversized arguments, a missing file,
     * a send failure or an error in the reply. Otherwise it returns Ok with the raw bundle, and
     * the caller must close its descriptor.
     */
    private fun call(what: Int, json: JsonObject?, send: File?, timeoutMillis: Long): ShellReply<Raw> {
        val target = shell ?: return ShellReply.Unavailable("not-bound")

        val text = json?.toString()
        // The same 65536-character limit that parse applies to answers; it is checked before a
        // descriptor is opened, so nothing needs closing on this path.
        if (text != null && text.length > 65536) {
            return ShellReply.Error("the call's arguments are too large")
        }

        val descriptor = send?.let {
            try {
                // Read-only, so the Shell gets a descriptor it can only read from.
                ParcelFileDescriptor.open(it, ParcelFileDescriptor.MODE_READ_ONLY)
            } catch (e: FileNotFoundException) {
                return ShellReply.Error("the file to hand over is not there: ${it.name}")
            }
        }

        // The entry is registered before sending, so a reply that arrives before send returns
        // still finds its call.
        val id = nextRequestId.getAndIncrement()
        val pending = Waiting(what)
        waiting[id] = pending

        try {
            val message = Message.obtain(null, what)
            val data = Bundle()
            data.putLong("requestId", id)
            if (text != null) {
                data.putString("json", text)
            }
            if (descriptor != null) {
                data.putParcelable("fd", descriptor)
            }
            message.data = data
            // The Shell answers to this Messenger, so replies land in onReply on the reply thread.
            message.replyTo = replies

            try {
                target.send(message)
            } catch (e: RemoteException) {
                // The link died before the call could be sent.
                waiting.remove(id)
                return ShellReply.Unavailable("shell-died")
            } catch (e: RuntimeException) {
                // The entry is removed on each failed send, so the map does not keep calls that
                // can never be answered.
                waiting.remove(id)
                return ShellReply.Error("the call could not be sent (${e.javaClass.simpleName})")
            }
        } finally {
            // The binder holds its own duplicate once the message is in flight; ours is ours to close either way.
            descriptor?.closeQuietly()
        }

        val arrived = try {
            // An interrupt is restored and treated as a timeout; the entry is then removed below
            // like any other.
            pending.done.await(timeoutMillis, TimeUnit.MILLISECONDS)
        } catch (e: InterruptedException) {
            Thread.currentThread().interrupt()
            false
        }
        // If this remove succeeds, no reply or gone can touch the call any more, and a late answer
        // is closed by onReply; if it fails, another thread has already claimed the entry and is
        // about to count down.
        if (!arrived && waiting.remove(id) == null) {
            // The answer is being delivered right now; take it rather than a fabricated timeout.
            try {
                pending.done.await(1, TimeUnit.SECONDS)
            } catch (e: InterruptedException) {
                Thread.currentThread().interrupt()
            }
        }

        // A vanished Shell takes precedence over everything else, even if the wait also ran out.
        pending.gone?.let { return ShellReply.Unavailable(it) }

        val data = pending.data
        // A latch still open here means the one-second grace wait also passed; data is null when
        // no answer was stored.
        if (pending.done.count != 0L || data == null) {
            // No answer in time.
            log.warn("the Shell did not answer call $what within $timeoutMillis ms")
            return ShellReply.Unavailable("timeout")
        }

        // The descriptor of a refused, mismatched or failed reply is closed here, since no caller
        // will take it.
        if (pending.replyWhat == -1) {
            descriptor(data)?.closeQuietly()
            // The Shell's reason is cut to 200 characters before it is logged or returned.
            val why = data.getString("error")?.take(200) ?: "refused"
            log.warn("refusal ipc-refused: the Shell refused call $what ($why)")
            return ShellReply.Refused(why)
        }

        // A reply whose what differs from the request's, other than -1, is not taken as this
        // call's answer.
        if (pending.replyWhat != what) {
            descriptor(data)?.closeQuietly()
            return ShellReply.Error("the Shell answered call $what with ${pending.replyWhat}")
        }

        val error = data.getString("error")
        if (error != null) {
            descriptor(data)?.closeQuietly()
            return ShellReply.Error(error.take(MAX_ERROR_CHARS))
        }
        // An absent ok passes here and only an explicit false fails; plain then demands that ok is
        // true.
        if (data.containsKey("ok") && !data.getBoolean("ok", false)) {
            descriptor(data)?.closeQuietly()
            return ShellReply.Error("the Shell said no without saying why")
        }

        // The bundle may still hold a descriptor; each wrapper below either takes it or closes it.
        return ShellReply.Ok(Raw(data))
    }

    /** A call that answers nothing but whether it was taken. */
    private fun plain(what: Int, json: JsonObject?, send: File? = null, timeoutMillis: Long = SHORT_MILLIS): ShellReply<Unit> {
        // Shapes a Raw into Unit: the reply must carry ok set to true or it becomes an Error;
        // failures pass through unchanged.
        return when (val raw = call(what, json, send, timeoutMillis)) {
            is ShellReply.Ok -> {
                // JSON-only calls expect no descriptor, so one that arrives anyway is closed.
                descriptor(raw.value.data)?.closeQuietly()
                if (raw.value.data.getBoolean("ok", false)) ShellReply.Ok(Unit)
                else ShellReply.Error("the Shell's reply to call $what has no ok")
            }
            is ShellReply.Unavailable -> raw
            is ShellReply.Refused -> raw
            is ShellReply.Error -> raw
        }
    }

    /** A call that answers a JSON object. */
    private fun <T> withJson(what: Int, json: JsonObject?, send: File? = null, timeoutMillis: Long = SHORT_MILLIS, read: (JsonObject) -> T?): ShellReply<T> {
        // The read lambda returns null for an answer it cannot use; that, like missing or
        // malformed json, becomes an Error.
        return when (val raw = call(what, json, send, timeoutMillis)) {
            is ShellReply.Ok -> {
                descriptor(raw.value.data)?.closeQuietly()
                val obj = parse(raw.value.data.getString("json"))
                val value = obj?.let(read)
                if (value != null) ShellReply.Ok(value) else ShellReply.Error("the Shell's reply to call $what is not readable")
            }
            is ShellReply.Unavailable -> raw
            is ShellReply.Refused -> raw
            is ShellReply.Error -> raw
        }
    }

    /** A call that answers bytes in a descriptor, copied to [into] under [maxBytes]. */
    private fun <T> withBytes(what: Int, json: JsonObject?, into: File, maxBytes: Long, timeoutMillis: Long, read: (JsonObject?, Long) -> T?): ShellReply<T> {
        // Measured before the call so the copy gets only what is left of the call's timeout.
        val started = System.nanoTime()
        return when (val raw = call(what, json, null, timeoutMillis)) {
            is ShellReply.Ok -> {
                val descriptor = descriptor(raw.value.data)
                    ?: return ShellReply.Error("the Shell's reply to call $what carries no bytes")
                // Example: timeoutMillis 20000 and an answer after 8000 ms leave 12000 ms for the
                // copy; an answer after 18000 ms leaves 2000, which is raised to MIN_COPY_MILLIS,
                // 5000.
                val left = (timeoutMillis - (System.nanoTime() - started) / 1_000_000).coerceAtLeast(MIN_COPY_MILLIS)
                val copied = try {
                    copy(descriptor, into, maxBytes, left)
                } catch (e: IOException) {
                    // The partly written file is removed, so a failed transfer leaves nothing at
                    // into.
                    into.delete()
                    return ShellReply.Error("the bytes of call $what could not be read: ${e.message}".take(MAX_ERROR_CHARS))
                } catch (e: TimeoutException) {
                    into.delete()
                    return ShellReply.Unavailable("timeout")
                }
                // read is given the parsed json, which may be null, and the byte count; a null
                // result discards the copied file too.
                val value = read(parse(raw.value.data.getString("json")), copied)
                if (value != null) ShellReply.Ok(value) else {
                    into.delete()
                    ShellReply.Error("the Shell's reply to call $what is not readable")
                }
            }
            is ShellReply.Unavailable -> raw
            is ShellReply.Refused -> raw
            is ShellReply.Error -> raw
        }
    }

    /** Read a descriptor to [into], closing it, under [maxBytes] and [timeoutMillis]. */
    @Throws(IOException::class, TimeoutException::class)
    private fun copy(descriptor: ParcelFileDescriptor, into: File, maxBytes: Long, timeoutMillis: Long): Long {
        // The copy runs on copier so the caller can stop waiting at the time limit;
        // AutoCloseInputStream closes the descriptor when the stream is closed.
        val job = copier.submit<Long> {
            ParcelFileDescriptor.AutoCloseInputStream(descriptor).use { input ->
                into.parentFile?.mkdirs()
                // FileOutputStream truncates any existing file at into.
                FileOutputStream(into).use { output ->
                    val inChannel = input.channel
                    val outChannel = output.channel
                    val buffer = ByteBuffer.allocate(65536)
                    var total = 0L
                    while (true) {
                        buffer.clear()
                        val n = inChannel.read(buffer)
                        if (n < 0) break
                        total += n
                        // Checked before writing, so the read that goes past maxBytes is never
                        // written. Example: with maxBytes 100000 and full 65536-byte reads, the
                        // second read brings the total to 131072 and throws.
                        if (total > maxBytes) throw IOException("more than $maxBytes bytes")
                        buffer.flip()
                        // A channel write may take only part of the buffer, so it loops until the
                        // buffer is empty.
                        while (buffer.hasRemaining()) {
                            outChannel.write(buffer)
                        }
                    }
                    total
                }
            }
        }
        try {
            // Returns the number of bytes written.
            return job.get(timeoutMillis, TimeUnit.MILLISECONDS)
        } catch (e: ExecutionException) {
            // Failures inside the copy arrive wrapped; an IOException is rethrown as is and
            // anything else becomes an IOException named after its class, so withBytes handles
            // both alike.
            throw (e.cause as? IOException) ?: IOException(e.cause?.javaClass?.simpleName ?: "copy failed")
        } catch (e: TimeoutException) {
            // cancel(true) interrupts the copy thread, and an interrupted FileChannel closes and
            // ends its read or write.
            job.cancel(true)
            throw e
        } catch (e: InterruptedException) {
            // Here the caller was interrupted, not the copy; the copy is stopped and the interrupt
            // flag restored before this is reported as an IOException.
            job.cancel(true)
            Thread.currentThread().interrupt()
            throw IOException("interrupted")
        }
    }

    // — The contract, as one object. ———————————————————————————————————————————————

    override val state: ShellReply<ShellState> get() =
        withJson(101, json = null) { ShellStates.parse(it) }

    /**
     * Waits MEDIUM_MILLIS, 20 seconds, instead of the 5-second default.
     */
    override fun reloadPresentation(): ShellReply<Unit> =
        plain(102, json = null, timeoutMillis = MEDIUM_MILLIS)

    override val slots: ShellReply<Slots> get() =
        withJson(103, json = null) { ShellStates.slots(it) }

    override fun queryFiles(hashes: List<String>): ShellReply<Set<String>> {
        // More than 500 hashes are refused locally, before any message is sent.
        if (hashes.size > 500) {
            return ShellReply.Error("too many hashes in one query")
        }
        // Duplicates in hashes are still sent, but this set counts each hash once.
        val asked = hashes.toSet()
        val json = buildJsonObject {
            put("sha256", buildJsonArray { for (h in hashes) add(JsonPrimitive(h)) })
        }
        // Only string entries of have that were asked about count, so the Shell cannot report
        // files nobody queried; a missing or non-array have makes the reply unreadable. Example:
        // asking for a and b and getting a and c yields {a}.
        return withJson(104, json, timeoutMillis = MEDIUM_MILLIS) { obj ->
            (obj["have"] as? JsonArray)
                ?.mapNotNull { (it as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content }
                ?.filter { it in asked }
                ?.toSet()
        }
    }

    override fun stageBegin(stageId: String, manifestSha256: String, manifest: File): ShellReply<List<String>> {
        val json = buildJsonObject {
            put("stageId", stageId)
            put("manifestSha256", manifestSha256)
        }
        // The manifest goes to the Shell as a read-only descriptor and the wait is LONG_MILLIS,
        // 120 seconds; missing entries are kept only if Patterns.SHA256 matches them, and at most
        // 500 are taken.
        return withJson(105, json, manifest, LONG_MILLIS) { obj ->
            (obj["missing"] as? JsonArray)
                ?.mapNotNull { (it as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content }
                ?.filter { Patterns.SHA256.matches(it) }
                ?.take(500)
        }
    }

    override fun stageFile(stageId: String, sha256: String, file: File): ShellReply<Unit> {
        val json = buildJsonObject {
            put("stageId", stageId)
            put("sha256", sha256)
        }
        // The wait grows with the file's size, up to a cap.
        val millis = (file.length() / BYTES_PER_MILLI_AT_WORST + MEDIUM_MILLIS).coerceAtMost(MAX_TRANSFER_MILLIS)
        // Example: a 51,200,000-byte file gives 200,000 + 20,000 = 220,000 ms and an empty file
        // gives 20,000; from 225,280,000 bytes up, the wait hits the 900,000 ms cap.
        return plain(106, json, file, millis)
    }

    override fun stageCommit(stageId: String): ShellReply<Unit> {
        val json = buildJsonObject { put("stageId", stageId) }
        // A commit may wait the full MAX_TRANSFER_MILLIS, 15 minutes.
        return plain(107, json, timeoutMillis = MAX_TRANSFER_MILLIS)
    }

    override fun activate(manifestSha256: String): ShellReply<Unit> {
        val json = buildJsonObject { put("manifestSha256", manifestSha256) }
        // activate and rollback both name a manifest by its hash and wait MEDIUM_MILLIS.
        return plain(108, json, timeoutMillis = MEDIUM_MILLIS)
    }

    override fun rollback(manifestSha256: String): ShellReply<Unit> {
        val json = buildJsonObject { put("manifestSha256", manifestSha256) }
        return plain(109, json, timeoutMillis = MEDIUM_MILLIS)
    }

    override fun cleanUp(keepStaged: String?): ShellReply<Unit> {
        val json = buildJsonObject {
            // A null keepStaged is sent as an explicit JSON null, so the key is present in either
            // case.
            put("keepStaged", keepStaged?.let { JsonPrimitive(it) } ?: JsonNull)
        }
        return plain(110, json, timeoutMillis = LONG_MILLIS)
    }

    override fun softRestore(): ShellReply<Unit> = plain(122, null, timeoutMillis = LONG_MILLIS)

    /**
     * The picture is copied to into up to MAX_SCREENSHOT_BYTES; a reply without a string
     * contentType is unreadable, which also deletes the copied file.
     */
    override fun screenshot(into: File): ShellReply<ScreenshotInfo> =
        withBytes(111, null, into, MAX_SCREENSHOT_BYTES, MEDIUM_MILLIS) { obj, size ->
            val type = (obj?.get("contentType") as? JsonPrimitive)
                ?.takeIf(JsonPrimitive::isString)?.content?.take(64) ?: return@withBytes null
            // captureState is optional and cut to 32 characters; contentType has already been cut
            // to 64.
            ScreenshotInfo(type, size, (obj?.get("captureState") as? JsonPrimitive)
                ?.takeIf(JsonPrimitive::isString)?.content?.take(32))
        }

    // The frame comes back inline in the reply's bundle, not through a descriptor.
    override fun liveFrame(maxSide: Int, quality: Int, maxBytes: Int, withinMillis: Long): ShellReply<LiveFrameShot> {
        // Example: withinMillis 0 becomes 1 ms and 30000 becomes LIVE_FRAME_MILLIS, 5000.
        val timeout = withinMillis.coerceIn(1L, LIVE_FRAME_MILLIS)
        val meta = buildJsonObject {
            put("maxSide", maxSide)
            put("quality", quality)
            put("maxBytes", maxBytes)
        }
        return when (val raw = call(120, meta, null, timeout)) {
            is ShellReply.Ok -> {
                // Any descriptor is closed, since this call's bytes travel inline.
                descriptor(raw.value.data)?.closeQuietly()
                when (val inline = inlineBytes(raw.value.data, maxBytes)) {
                    is InlineBytes.Carried -> {
                        val bytes = inline.bytes
                        val obj = parse(raw.value.data.getString("json"))
                        // width and height must be JSON numbers, not strings, between 1 and
                        // MAX_FRAME_SIDE; a missing, quoted or out-of-range value makes the frame
                        // unreadable.
                        val width = (obj?.get("width") as? JsonPrimitive)?.takeIf { !it.isString }?.longOrNull?.takeIf { it in 1..MAX_FRAME_SIDE }
                        val height = (obj?.get("height") as? JsonPrimitive)?.takeIf { !it.isString }?.longOrNull?.takeIf { it in 1..MAX_FRAME_SIDE }
                        val state = (obj?.get("captureState") as? JsonPrimitive)
                            ?.takeIf(JsonPrimitive::isString)?.content?.take(32)
                        val type = (obj?.get("contentType") as? JsonPrimitive)
                            ?.takeIf(JsonPrimitive::isString)?.content
                        // contentType must be exactly image/jpeg, and captureState must be
                        // present.
                        if (width == null || height == null || state == null || type != "image/jpeg") {
                            ShellReply.Error("the Shell's reply to a Live View frame is not readable")
                        } else {
                            // The range check above keeps both sides within 16384, so toInt cannot
                            // overflow.
                            ShellReply.Ok(LiveFrameShot(bytes, width.toInt(), height.toInt(), state))
                        }
                    }
                    is InlineBytes.Not -> ShellReply.Error("the Shell's reply to a Live View frame ${inline.why}")
                }
            }
            is ShellReply.Unavailable -> raw
            is ShellReply.Refused -> raw
            is ShellReply.Error -> raw
        }
    }

    /** Take the inline frame bytes out of the reply's bundle. */
    private fun inlineBytes(data: Bundle, maxBytes: Int): InlineBytes {
        val has: Boolean
        val bytes: ByteArray?
        try {
            // Bundle contents are unparcelled on first access, so a malformed reply can throw from
            // containsKey or getByteArray.
            has = data.containsKey("bytes")
            bytes = if (has) data.getByteArray("bytes") else null
        } catch (_: RuntimeException) {
            // A reply whose bundle cannot be read fails this exchange only.
            return InlineBytes.Not("cannot be read")
        }
        // Whether the bytes are present and within maxBytes is decided by InlineBytes.check.
        return InlineBytes.check(has, bytes, maxBytes)
    }

    override fun exportCapture(fromMillis: Long, toMillis: Long, frozen: Boolean, includeLogs: Boolean, into: File): ShellReply<CaptureInfo> {
        val json = buildJsonObject {
            put("fromMs", fromMillis)
            put("toMs", toMillis)
            put("frozen", frozen)
            put("includeLogs", includeLogs)
        }
        // A capture export may be up to MAX_BUNDLE_BYTES, 80 MiB, and waits LONG_MILLIS.
        return withBytes(112, json, into, MAX_BUNDLE_BYTES, LONG_MILLIS) { obj, size ->
            val frames = ((obj?.get("frames") as? JsonPrimitive)?.longOrNull ?: 0L).coerceAtLeast(0L)
            // frames is 0 when missing or not a number and is never negative; the size is the
            // number of bytes copied.
            CaptureInfo(frames, size)
        }
    }

    override fun collectLogs(fromMillis: Long, toMillis: Long, into: File): ShellReply<Long> {
        val json = buildJsonObject {
            put("fromMs", fromMillis)
            put("toMs", toMillis)
        }
        // Answers only the number of bytes copied to into, up to MAX_LOG_BYTES.
        return withBytes(113, json, into, MAX_LOG_BYTES, LONG_MILLIS) { _, size -> size }
    }

    override fun showPairing(code: String, expiresAt: String?, label: String): ShellReply<Unit> {
        val json = buildJsonObject {
            put("code", code)
            // A null expiry is sent as JSON null, and the label is cut to 200 characters.
            put("expiresAt", expiresAt?.let { JsonPrimitive(it) } ?: JsonNull)
            put("label", label.take(200))
        }
        return plain(114, json)
    }

    override fun hidePairing(): ShellReply<Unit> = plain(115, json = null)

    /**
     * The JSON body comes from ContentStateJson; like the other plain calls given no timeout, it
     * waits SHORT_MILLIS.
     */
    override fun setContentState(
        manifestSha256: String,
        desiredVersion: Long,
        context: Map<String, JsonPrimitive>,
        capabilities: List<String>,
        proxyCredentials: List<DesiredState.ProxyCredential>,
    ): ShellReply<Unit> = plain(116, ContentStateJson.of(manifestSha256, desiredVersion, context, capabilities, proxyCredentials))

    override fun notifyUpdatePending(version: String, deadlineSeconds: Long): ShellReply<Unit> {
        val json = buildJsonObject {
            put("version", version.take(64))
            // Example: deadlineSeconds -5 is sent as 0; version is cut to 64 characters.
            put("deadlineSeconds", deadlineSeconds.coerceAtLeast(0))
        }
        return plain(117, json)
    }

    /**
     * Both analytics calls build their bodies with AnalyticsJson and wait the 5-second default.
     */
    override fun setAnalytics(desiredVersion: Long, screenId: String, analytics: DesiredState.Analytics?): ShellReply<Unit> =
        plain(118, AnalyticsJson.settings(desiredVersion, screenId, analytics))

    override fun faultRaised(id: String, kind: String, message: String?, ref: String?): ShellReply<Unit> =
        plain(119, AnalyticsJson.fault(id, kind, message, ref))

    override fun applyPreset(json: String): ShellReply<ShellPreset> {
        // The text is checked locally: malformed JSON, a non-object or text over 65536 characters
        // fails here without contacting the Shell.
        val obj = parse(json) ?: return ShellReply.Error("the Preset settings are not a JSON object")
        return withJson(121, obj, timeoutMillis = MEDIUM_MILLIS) { ShellStates.settings(it) }
    }

    private fun parse(text: String?): JsonObject? {
        // Oversized text is not parsed at all.
        if (text == null || text.length > 65536) {
            return null
        }
        return try {
            // A valid JSON value that is not an object, such as an array, also yields null;
            // kotlinx serialization's decoding errors are IllegalArgumentExceptions and are
            // caught.
            Json.parseToJsonElement(text) as? JsonObject
        } catch (e: IllegalArgumentException) {
            null
        }
    }

    private fun descriptor(data: Bundle?): ParcelFileDescriptor? {
        // A reply without fd has nothing to close or copy.
        if (data == null || !data.containsKey("fd")) {
            return null
        }
        return try {
            // From API 33 the typed getParcelable is used; older releases use the untyped one with
            // a cast, so a value of the wrong type yields null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                data.getParcelable("fd", ParcelFileDescriptor::class.java)
            } else {
                @Suppress("DEPRECATION")
                data.getParcelable("fd") as? ParcelFileDescriptor
            }
        } catch (e: RuntimeException) {
            // A reply that cannot be read must not break the loop.
            null
        }
    }

    /**
     * Used wherever a descriptor is not handed on; an IOException from close is swallowed.
     */
    private fun ParcelFileDescriptor.closeQuietly() {
        try {
            close()
        } catch (_: IOException) {
            // already closed
        }
    }

    /**
     * All waits are in milliseconds and all sizes in bytes.
     */
    private companion object {
        /** Longest wait for a Live View frame. */
        const val LIVE_FRAME_MILLIS = 5_000L

        /** The smallest copy budget a transfer call grants, so it is not starved instantly. */
        const val MIN_COPY_MILLIS = 5_000L

        /** Re-bind delay after a failed or dead binding. */
        const val REBIND_MILLIS = 5_000L

        /**
         * plain and withJson default to SHORT_MILLIS; MEDIUM_MILLIS and LONG_MILLIS are chosen per
         * call.
         */
        const val MEDIUM_MILLIS = 20_000L
        const val LONG_MILLIS = 120_000L
        const val SHORT_MILLIS = 5_000L

        /** The longest a transfer call may wait. */
        const val MAX_TRANSFER_MILLIS = 900_000L

        /** The slowest transfer rate a stage file's wait allows for. */
        const val BYTES_PER_MILLI_AT_WORST = 256L

        /**
         * Copy limits for screenshot, log and capture transfers; a copy fails once it would pass
         * them.
         */
        const val MAX_SCREENSHOT_BYTES = 32 * 1024 * 1024L
        const val MAX_LOG_BYTES = 32 * 1024 * 1024L
        const val MAX_BUNDLE_BYTES = 80 * 1024 * 1024L

        /**
         * Cap on an error text taken from a reply or from a failed copy.
         */
        const val MAX_ERROR_CHARS = 1000

        /** The largest side a returned Live View frame may have. */
        const val MAX_FRAME_SIDE = 16384L
    }
}
