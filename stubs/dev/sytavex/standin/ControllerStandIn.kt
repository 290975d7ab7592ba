// Stand-in for the Controller (the HTTPS server that enrolls and commands screens), together
// with its MQTT broker (StandInBroker: Debian's mosquitto) and its operator surface (Kotlin methods
// here, plain HTTP in OperatorHttp). It answers the agent's device API from the agent's calls:
// enroll/ControllerClient, identity/CertificateRenewal, device/HttpDeviceApi.
package dev.sytavex.standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsExchange
import com.sun.net.httpserver.HttpsParameters
import com.sun.net.httpserver.HttpsServer
import dev.sytavex.player.agent.identity.BuildTrust
import dev.sytavex.player.agent.identity.PinnedController
import dev.sytavex.schemas.Command
import dev.sytavex.schemas.DesiredState
import dev.sytavex.signing.CommandPurpose
import dev.sytavex.signing.KeyPurpose
import java.io.Closeable
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.PublicKey
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.time.Duration
import java.time.Instant
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLPeerUnverifiedException
import javax.net.ssl.X509TrustManager
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder

/** One device-API call as the stand-in answered it. */
data class HttpCall(val method: String, val path: String, val status: Int, val screenId: String?)

/** One upload a screen made. */
class Upload(
    val id: String, val screenId: String, val kind: String?, val contentType: String?,
    val commandId: String?, val faultId: String?, val bytes: ByteArray,
) {
    val sha256: String = StandInCrypto.sha256Hex(bytes)
}

class ControllerStandIn(val dir: File) : Closeable {
    val ca = StandInCa()
    private val roots = listOf(SigningKeyPair("root-a-standin"), SigningKeyPair("root-b-standin"))
    private val keySets = CopyOnWriteArrayList(listOf(StandInKeySet(1, roots[0])))
    val broker = StandInBroker(File(dir, "broker"), ca)
    private val serverKey = StandInCrypto.newKeyPair()
    private val serverCert = ca.issue(HOST, serverKey.public, Duration.ofDays(3650), sans = listOf(HOST))
    private var https: HttpsServer? = null
    private var operator: OperatorHttp? = null
    private val pool = Executors.newCachedThreadPool { Thread(it, "standin-controller").apply { isDaemon = true } }
    /** Stops mosquitto should the JVM end without [close]. */
    private val exitHook = Thread { broker.close() }

    /** Validity of the screen certificates issued from now on; renewal falls at two thirds of it. */
    @Volatile var certificateValidity: Duration = Duration.ofDays(30)
    @Volatile var heartbeatSeconds: Long? = 60
    @Volatile var pollAfterSeconds: Long = 1
    /** The time documents are stamped with (issuedAt, expiresAt, revokedAt); certificates use real time. */
    @Volatile var clock: () -> Instant = { Instant.now() }

    private class Pairing(val session: String, val code: String, val key: String, val expiresAt: Instant) {
        @Volatile var screenId: String? = null
    }

    private class Screen(val id: String, @Volatile var certificate: X509Certificate) {
        @Volatile var revocation: ByteArray? = null
    }

    private class Refusal(val path: String, val status: Int, val code: String, val retryAfterSeconds: Long?)

    private val pairings = ConcurrentHashMap<String, Pairing>()
    private val screens = ConcurrentHashMap<String, Screen>()
    private val tokens = ConcurrentHashMap.newKeySet<String>()
    private val manifests = ConcurrentHashMap<String, JsonObject>()
    private val blobs = ConcurrentHashMap<String, ByteArray>()
    private val uploadsById = ConcurrentHashMap<String, Upload>()
    private val refusals = CopyOnWriteArrayList<Refusal>()
    private val desiredVersions = ConcurrentHashMap<String, Long>()

    /** Every device-API call, in order. */
    val calls = CopyOnWriteArrayList<HttpCall>()

    val controllerPort: Int get() = https?.address?.port ?: error("not started")
    val controllerUrl: String get() = "https://$HOST:$controllerPort"
    val operatorUrl: String get() = operator?.url ?: error("not started")
    val rootKeysJson: String = rootKeysJson(roots)
    val keySet: JsonObject get() = keySets.last().envelope
    val keySetVersion: Long get() = keySets.last().version

    fun start(): ControllerStandIn {
        dir.mkdirs()
        Runtime.getRuntime().addShutdownHook(exitHook)
        broker.start()
        val keys = KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setKeyEntry("server", serverKey.private, PASSWORD, arrayOf(serverCert, ca.certificate))
        }
        val context = SSLContext.getInstance("TLS").apply {
            init(
                KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, PASSWORD) }.keyManagers,
                arrayOf(ClientTrust()), null,
            )
        }
        https = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 50).apply {
            httpsConfigurator = object : HttpsConfigurator(context) {
                override fun configure(params: HttpsParameters) {
                    params.setSSLParameters(context.defaultSSLParameters.apply {
                        protocols = arrayOf("TLSv1.3", "TLSv1.2")
                        wantClientAuth = true
                    })
                }
            }
            createContext("/") { exchange -> serve(exchange) }
            executor = pool
            start()
        }
        operator = OperatorHttp(this, pool).also { File(dir, "operator.url").writeText(it.url + "\n") }
        return this
    }

    override fun close() {
        operator?.stop()
        https?.stop(0)
        broker.close()
        pool.shutdownNow()
        try { Runtime.getRuntime().removeShutdownHook(exitHook) } catch (_: IllegalStateException) {}
    }

    /** Points BuildTrust at this stand-in (see [pin]). */
    fun pinBuild() = pin(controllerUrl, StandInBroker.HOST, broker.port, ca.pem, rootKeysJson)

    // region operator

    /** Codes of the pairings no operator has claimed yet. */
    fun pairingCodes(): List<String> = pairings.values.filter { it.screenId == null && it.expiresAt.isAfter(clock()) }.map { it.code }

    /** Claims a pairing code: the screen's next poll enrolls it under the returned screen id. */
    fun claim(code: String): String {
        val wanted = code.uppercase().filter { it.isLetterOrDigit() }
        val pairing = pairings.values.firstOrNull { it.code == wanted && it.screenId == null && it.expiresAt.isAfter(clock()) }
            ?: throw IllegalArgumentException("no open pairing has the code $code")
        return StandInCrypto.id("scr_").also { pairing.screenId = it }
    }

    /** A one-time enrollment token. */
    fun enrollmentToken(): String = StandInCrypto.token().also { tokens += it }

    fun screenIds(): List<String> = screens.keys.sorted()

    /** The last certificate issued to [screenId]. */
    fun certificate(screenId: String): X509Certificate? = screens[screenId]?.certificate

    /** An envelope of [payload] signed by the current key of [purpose]. */
    fun sign(purpose: KeyPurpose, payload: ByteArray): JsonObject = envelope(payload, keySets.last().keys.getValue(purpose))

    /** Issues a newer key set (fresh key per purpose), signed by root [rootIndex] (0 or 1). */
    fun rotateKeySet(rootIndex: Int = 0, notAfter: Instant? = null): Long {
        keySets += StandInKeySet(keySetVersion + 1, roots[rootIndex], notAfter)
        return keySetVersion
    }

    /** Serves [bytes] at /v1/blobs/{sha256}. */
    fun serveBlob(bytes: ByteArray): String = StandInCrypto.sha256Hex(bytes).also { blobs[it] = bytes }

    /** Serves [payload], signed with a key of [purpose], at /v1/manifests/{sha256 of payload}. */
    fun serveDocument(payload: ByteArray, purpose: KeyPurpose): String =
        StandInCrypto.sha256Hex(payload).also { manifests[it] = sign(purpose, payload) }

    /** Builds and serves a package manifest (PACKAGE key) listing [files], and serves the files. */
    fun servePackage(
        files: Map<String, ByteArray>,
        version: String = "1.0.0",
        id: String = StandInCrypto.id("pkg_"),
        entry: String = files.keys.first(),
        playerApi: String = "0.1.0",
        displayProfiles: List<String> = listOf("1920x1080"),
        extra: Map<String, JsonElement> = emptyMap(),
    ): DesiredState.PackageRef {
        val manifest = buildJsonObject {
            put("manifestVersion", 1); put("id", id); put("version", version); put("name", "Stand-in package $version")
            put("createdAt", StandInCrypto.time(clock())); put("playerApi", playerApi); put("entry", entry)
            putJsonArray("displayProfiles") { displayProfiles.forEach { add(JsonPrimitive(it)) } }
            extra.forEach { (k, v) -> put(k, v) }
            putJsonArray("files") {
                files.forEach { (path, bytes) ->
                    add(buildJsonObject { put("path", path); put("sha256", serveBlob(bytes)); put("size", bytes.size) })
                }
            }
        }
        return DesiredState.PackageRef(id, version, serveDocument(manifest.bytes(), KeyPurpose.PACKAGE))
    }

    /** Serves a preset document (STATE key); its id and version are read from it. */
    fun servePreset(payload: ByteArray): DesiredState.PresetRef {
        val doc = Json.parseToJsonElement(payload.decodeToString()).jsonObject
        return DesiredState.PresetRef(doc.getValue("id").jsonPrimitive.content, doc.getValue("version").jsonPrimitive.long,
            serveDocument(payload, KeyPurpose.STATE))
    }

    /** Serves a player release (RELEASE key) and the APKs it names. */
    fun serveRelease(payload: ByteArray, vararg apks: ByteArray): DesiredState.PlayerRef {
        apks.forEach { serveBlob(it) }
        val doc = Json.parseToJsonElement(payload.decodeToString()).jsonObject
        return DesiredState.PlayerRef(doc.getValue("version").jsonPrimitive.content, serveDocument(payload, KeyPurpose.RELEASE))
    }

    /** A desired state for [screenId]; [version] defaults to one above the last this stand-in made. */
    fun desiredState(
        screenId: String,
        pkg: DesiredState.PackageRef,
        preset: DesiredState.PresetRef = NO_PRESET,
        player: DesiredState.PlayerRef = NO_PLAYER,
        policy: DesiredState.Policy = DesiredState.Policy(60, DesiredState.Policy.Activation.NOW),
        context: Map<String, JsonPrimitive> = emptyMap(),
        capabilities: List<String> = emptyList(),
        proxyCredentials: List<DesiredState.ProxyCredential> = emptyList(),
        analytics: DesiredState.Analytics? = null,
        version: Long? = null,
    ): DesiredState = DesiredState(
        screenId = screenId,
        version = version?.also { v -> desiredVersions.merge(screenId, v) { a, b -> maxOf(a, b) } } ?: desiredVersions.merge(screenId, 1L, Long::plus)!!,
        issuedAt = StandInCrypto.time(clock()),
        preset = preset, player = player, `package` = pkg, context = context,
        // DesiredStateRules wants capabilities and proxyCredentials present, if empty.
        capabilities = capabilities, proxyCredentials = proxyCredentials, analytics = analytics, policy = policy,
    )

    /** Publishes [state], signed with [purpose], retained on the screen's `desired`. */
    fun publishDesired(state: DesiredState, purpose: KeyPurpose = KeyPurpose.STATE): JsonObject =
        sign(purpose, WIRE.encodeToString(DesiredState.serializer(), state).toByteArray())
            .also { publishRaw(state.screenId, "desired", it.bytes(), retained = true) }

    /** Builds, signs and publishes a desired state naming [pkg] (and a preset and a player release). */
    fun publishDesired(
        screenId: String,
        pkg: DesiredState.PackageRef,
        preset: DesiredState.PresetRef = NO_PRESET,
        player: DesiredState.PlayerRef = NO_PLAYER,
        policy: DesiredState.Policy = DesiredState.Policy(60, DesiredState.Policy.Activation.NOW),
    ): DesiredState = desiredState(screenId, pkg, preset, player, policy).also { publishDesired(it) }

    /** A command for [screenId], valid for [expiresIn]. */
    fun command(screenId: String, name: String, args: JsonObject = JsonObject(emptyMap()), expiresIn: Duration = Duration.ofMinutes(5)): Command {
        val now = clock()
        return Command(id = StandInCrypto.id("cmd_"), screenId = screenId, name = name, args = args,
            issuedAt = StandInCrypto.time(now), expiresAt = StandInCrypto.time(now.plus(expiresIn)))
    }

    /** Signs (by default with the purpose the command needs) and publishes [command]; returns its id. */
    fun sendCommand(command: Command, purpose: KeyPurpose = CommandPurpose.of(command.name) ?: KeyPurpose.STATE): String {
        publishRaw(command.screenId, "commands", sign(purpose, WIRE.encodeToString(Command.serializer(), command).toByteArray()).bytes(), retained = false)
        return command.id
    }

    fun sendCommand(screenId: String, name: String, args: JsonObject = JsonObject(emptyMap()), expiresIn: Duration = Duration.ofMinutes(5)): String =
        sendCommand(command(screenId, name, args, expiresIn))

    /** Publishes any bytes on a screen's [leaf] (desired/commands), e.g. a tampered envelope. */
    fun publishRaw(screenId: String, leaf: String, bytes: ByteArray, retained: Boolean) =
        broker.publish("usher/v1/screens/$screenId/$leaf", bytes, retained)

    /**
     * Revokes [screenId]: renewal and the device API answer 403 screen_revoked with a signed
     * ScreenRevocation, and the broker (restarted with a CRL) refuses its certificates.
     */
    fun revoke(screenId: String): Instant {
        val screen = screens[screenId] ?: throw IllegalArgumentException("no screen $screenId")
        val now = clock()
        screen.revocation = buildJsonObject {
            put("type", "screen-revocation"); put("screenId", screenId)
            put("keyFingerprint", StandInCrypto.keyFingerprint(screen.certificate.publicKey))
            put("revokedAt", StandInCrypto.time(now)); put("issuedAt", StandInCrypto.time(now))
        }.bytes()
        broker.revoke(screen.certificate.serialNumber)
        return now
    }

    /** What [screenId] published on [leaf], oldest first, as text. */
    fun published(screenId: String, leaf: String): List<String> =
        broker.received.filter { it.screenId == screenId && it.leaf == leaf }.map { it.text }

    fun uploads(): List<Upload> = uploadsById.values.toList()

    /** The next [times] calls to [path] (a prefix when it ends in '/') are refused with [status] and [code]. */
    fun refuseNext(path: String, status: Int, code: String, retryAfterSeconds: Long? = null, times: Int = 1) {
        repeat(times) { refusals += Refusal(path, status, code, retryAfterSeconds) }
    }

    // endregion

    // region device API

    private class Answer(val status: Int, val body: ByteArray, val type: String = "application/json", val headers: Map<String, String> = emptyMap())

    private fun json(status: Int, body: JsonObject) = Answer(status, body.bytes())

    private fun refuse(status: Int, code: String, message: String, extra: JsonObject.() -> JsonObject = { this }) = json(
        status,
        buildJsonObject {
            put("type", "error"); put("code", code); put("message", message); put("requestId", StandInCrypto.id("req_"))
        }.extra(),
    )

    private fun serve(exchange: HttpExchange) {
        val method = exchange.requestMethod
        val path = exchange.requestURI.path
        var screenId: String? = null
        val answer = try {
            val body = exchange.requestBody.readBytes()
            val refusal = refusals.firstOrNull { path == it.path || it.path.endsWith("/") && path.startsWith(it.path) }
            if (refusal != null && refusals.remove(refusal)) {
                refuse(refusal.status, refusal.code, "refused by the stand-in operator") {
                    JsonObject(this + (refusal.retryAfterSeconds?.let { mapOf("retryAfterSeconds" to JsonPrimitive(it)) } ?: emptyMap()))
                }
            } else if (method == "GET" && path == "/v1/enroll/challenge") {
                json(200, buildJsonObject {
                    put("type", "enrollment-challenge"); put("challenge", StandInCrypto.token())
                    put("expiresAt", StandInCrypto.time(clock().plusSeconds(300)))
                })
            } else if (method == "POST" && path == "/v1/enroll") {
                enroll(body)
            } else {
                // Everything else is mutual TLS: the screen is its client certificate.
                val (screen, refused) = identify(exchange)
                screenId = screen?.id
                refused ?: mutual(method, path, screen!!, exchange, body)
            }
        } catch (e: Exception) {
            refuse(500, "internal", "${e.javaClass.simpleName}: ${e.message}")
        }
        calls += HttpCall(method, path, answer.status, screenId)
        answer.headers.forEach { (k, v) -> exchange.responseHeaders.set(k, v) }
        exchange.responseHeaders.set("Content-Type", answer.type)
        exchange.sendResponseHeaders(answer.status, if (answer.body.isEmpty()) -1 else answer.body.size.toLong())
        exchange.responseBody.use { it.write(answer.body) }
    }

    private fun enroll(body: ByteArray): Answer {
        val request = try { Json.parseToJsonElement(body.decodeToString()).jsonObject } catch (e: IllegalArgumentException) {
            return refuse(400, "invalid_request", "the body is not a JSON object")
        }
        fun text(name: String) = (request[name] as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull
        val key = text("csr")?.let(::csrKey) ?: return refuse(400, "csr_invalid", "csr is not a signed PKCS#10 request")
        val fingerprint = StandInCrypto.keyFingerprint(key)
        val session = text("pairingSession")
        val token = text("enrollmentToken")
        return when {
            session != null -> {
                val pairing = pairings[session]?.takeIf { it.key == fingerprint && (it.screenId != null || it.expiresAt.isAfter(clock())) }
                    ?: return refuse(404, "pairing_session_unknown", "no open pairing session $session for this key")
                val claimed = pairing.screenId ?: return pairingAnswer(pairing)
                pairings.remove(session)
                enrolled(claimed, key)
            }
            token != null ->
                if (tokens.remove(token)) enrolled(StandInCrypto.id("scr_"), key)
                else refuse(403, "enrollment_token_refused", "the enrollment token is unknown or spent")
            else -> {
                val codes = pairings.values.map { it.code }.toSet()
                val code = generateSequence { StandInCrypto.pairingCode() }.first { it !in codes }
                val pairing = Pairing("pss_" + StandInCrypto.token(), code, fingerprint, clock().plus(Duration.ofMinutes(15)))
                pairings[pairing.session] = pairing
                pairingAnswer(pairing)
            }
        }
    }

    private fun pairingAnswer(pairing: Pairing) = json(200, buildJsonObject {
        put("type", "enrollment-response"); put("status", "pairing"); put("pairingCode", pairing.code)
        put("pairingSession", pairing.session); put("pollAfterSeconds", pollAfterSeconds)
        put("pairingCodeExpiresAt", StandInCrypto.time(pairing.expiresAt))
    })

    private fun enrolled(screenId: String, key: PublicKey): Answer {
        val certificate = ca.issue(screenId, key, certificateValidity)
        screens[screenId] = Screen(screenId, certificate)
        return json(200, buildJsonObject {
            put("type", "enrollment-response"); put("status", "enrolled"); put("screenId", screenId)
            put("certificate", StandInCrypto.pem(certificate))
            putJsonArray("caChain") { add(JsonPrimitive(ca.pem)) }
            putJsonObject("broker") { put("host", StandInBroker.HOST); put("port", broker.port); put("transport", "mqtts") }
            put("keySet", keySet)
            heartbeatSeconds?.let { put("heartbeatSeconds", it) }
        })
    }

    /** The public key of a PEM PKCS#10 request whose signature verifies, else null. */
    private fun csrKey(pem: String): PublicKey? = try {
        val der = Base64.getMimeDecoder().decode(pem.replace(Regex("-----[A-Z ]+-----"), ""))
        val csr = JcaPKCS10CertificationRequest(der)
        csr.publicKey.takeIf { csr.isSignatureValid(JcaContentVerifierProviderBuilder().build(it)) }
    } catch (e: Exception) {
        null
    }

    /** The screen whose certificate the client presented, or the refusal. */
    private fun identify(exchange: HttpExchange): Pair<Screen?, Answer?> {
        val presented = try {
            (exchange as HttpsExchange).sslSession.peerCertificates.firstOrNull() as? X509Certificate
        } catch (_: SSLPeerUnverifiedException) {
            null
        } ?: return null to refuse(401, "certificate_required", "this call needs the screen's client certificate")
        val cn = presented.subjectX500Principal.name.substringAfter("CN=").substringBefore(',')
        val screen = screens[cn]?.takeIf { it.certificate.publicKey.encoded.contentEquals(presented.publicKey.encoded) }
            ?: return null to refuse(403, "screen_unknown", "no screen holds this certificate")
        screen.revocation?.let { statement ->
            return screen to refuse(403, "screen_revoked", "this screen was revoked") {
                JsonObject(this + mapOf("revocation" to sign(KeyPurpose.PRIVILEGED, statement), "keySet" to keySet))
            }
        }
        if (presented.notAfter.before(java.util.Date())) return screen to refuse(403, "certificate_expired", "the certificate has expired")
        return screen to null
    }

    private fun mutual(method: String, path: String, screen: Screen, exchange: HttpExchange, body: ByteArray): Answer {
        val segments = path.removePrefix("/v1/").split('/')
        return when {
            method == "POST" && path == "/v1/certificates/renew" -> {
                val certificate = ca.issue(screen.id, screen.certificate.publicKey, certificateValidity)
                screen.certificate = certificate
                json(200, buildJsonObject {
                    put("type", "certificate-renewal-response"); put("screenId", screen.id)
                    put("certificate", StandInCrypto.pem(certificate))
                    putJsonArray("caChain") { add(JsonPrimitive(ca.pem)) }
                    put("keySet", keySet)
                    heartbeatSeconds?.let { put("heartbeatSeconds", it) }
                })
            }
            method == "GET" && path == "/v1/keyset" -> json(200, keySet)
            method == "GET" && segments.size == 2 && segments[0] == "manifests" ->
                manifests[segments[1]]?.let { json(200, it) } ?: refuse(404, "manifest_unknown", "no manifest ${segments[1]}")
            method == "GET" && segments.size == 2 && segments[0] == "blobs" -> {
                val bytes = blobs[segments[1]] ?: return refuse(404, "blob_unknown", "no blob ${segments[1]}")
                val range = exchange.requestHeaders.getFirst("Range")?.let { Regex("^bytes=(\\d+)-(\\d*)$").matchEntire(it.trim()) }
                    ?: return Answer(200, bytes, "application/octet-stream")
                val from = range.groupValues[1].toLong()
                val to = (range.groupValues[2].toLongOrNull() ?: Long.MAX_VALUE).coerceAtMost(bytes.size - 1L)
                if (from >= bytes.size || to < from) {
                    return refuse(416, "range_not_satisfiable", "the file has ${bytes.size} bytes")
                }
                Answer(206, bytes.copyOfRange(from.toInt(), to.toInt() + 1), "application/octet-stream",
                    mapOf("Content-Range" to "bytes $from-$to/${bytes.size}"))
            }
            method == "PUT" && segments.size == 2 && segments[0] == "uploads" -> {
                val id = segments[1]
                if (!Regex("^upl_[0-9A-HJKMNP-TV-Z]{26}$").matches(id)) return refuse(400, "invalid_request", "not an upload id")
                val headers = exchange.requestHeaders
                val upload = Upload(id, screen.id, headers.getFirst("X-Usher-Upload-Kind"), headers.getFirst("Content-Type"),
                    headers.getFirst("X-Usher-Command-Id"), headers.getFirst("X-Usher-Fault-Id"), body)
                if (uploadsById.putIfAbsent(id, upload) != null) return refuse(409, "upload_exists", "upload $id was already received")
                json(201, buildJsonObject { put("id", id); put("size", body.size); put("sha256", upload.sha256) })
            }
            else -> refuse(404, "not_found", "no route $method $path")
        }
    }

    /** Accepts client certificates this CA signed, whatever their dates: expiry is answered in HTTP. */
    private inner class ClientTrust : X509TrustManager {
        override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {
            try { chain[0].verify(ca.keyPair.public) } catch (e: Exception) { throw CertificateException("not issued by the stand-in CA", e) }
        }
        override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) = throw CertificateException("server side only")
        override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf(ca.certificate)
    }

    // endregion

    companion object {
        const val HOST = "controller.standin.test"
        private val PASSWORD = "standin".toCharArray()
        internal val WIRE = Json { encodeDefaults = true; explicitNulls = false }
        private const val NONE = "0000000000000000000000000000000000000000000000000000000000000000"
        /** The all-zero hash: no preset / no player release is managed. */
        val NO_PRESET = DesiredState.PresetRef("prs_00000000000000000000000000", 1, NONE)
        val NO_PLAYER = DesiredState.PlayerRef("0.0.0", NONE)

        private var shipped: PinnedController.Built? = null

        /**
         * Sets BuildTrust's lazy `built` to these values, parsed by PinnedController.parse exactly as a
         * build's constants are, so every check the agent makes still runs. Call before the runtime exists.
         */
        @Synchronized
        fun pin(controllerUrl: String, brokerHost: String, brokerPort: Int, caPem: String, rootKeysJson: String) {
            val built = PinnedController.parse(controllerUrl, brokerHost, brokerPort, caPem, rootKeysJson)
            check(built is PinnedController.Built.Ok) { "the stand-in's values do not parse: $built" }
            setBuilt(built)
        }

        /** Puts back the values the build ships with. */
        @Synchronized
        fun unpinBuild() { shipped?.let(::setBuilt) }

        /** Sets what BuildTrust.built gives, as a build carrying other constants would. */
        fun setBuilt(value: PinnedController.Built) {
            // Reading it first runs the shipped initializer, so the Lazy holds a value to replace.
            if (shipped == null) shipped = BuildTrust.built
            val lazy = BuildTrust::class.java.getDeclaredField("built\$delegate").apply { isAccessible = true }.get(null)
            lazy.javaClass.getDeclaredField("_value").apply { isAccessible = true }.set(lazy, value)
        }
    }
}
