// Stand-in for the Controller's operator console: the ControllerStandIn's operator methods as
// plain-HTTP endpoints on 127.0.0.1, for a person with curl in another terminal while the start
// command (StartScreen) runs.
package dev.sytavex.standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import dev.sytavex.schemas.DesiredState
import dev.sytavex.signing.KeyPurpose
import java.io.File
import java.net.InetSocketAddress
import java.time.Duration
import java.util.Base64
import java.util.concurrent.ExecutorService
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put

class OperatorHttp(private val standIn: ControllerStandIn, executor: ExecutorService) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 10).apply {
        createContext("/") { serve(it) }
        this.executor = executor
        start()
    }
    val url = "http://127.0.0.1:${server.address.port}"

    fun stop() = server.stop(0)

    private fun serve(exchange: HttpExchange) {
        val (status, body, type) = try {
            answer(exchange.requestMethod, exchange.requestURI.path.trimEnd('/').split('/').drop(1), exchange)
        } catch (e: Exception) {
            Triple(400, buildJsonObject { put("error", "${e.javaClass.simpleName}: ${e.message}") }.bytes(), JSON)
        }
        exchange.responseHeaders.set("Content-Type", type)
        exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    private fun ok(value: JsonElement) = Triple(200, (value.toString() + "\n").toByteArray(), JSON)

    private fun answer(method: String, path: List<String>, exchange: HttpExchange): Triple<Int, ByteArray, String> {
        val body = exchange.requestBody.readBytes()
        fun input(): JsonObject = if (body.isEmpty()) JsonObject(emptyMap()) else Json.parseToJsonElement(body.decodeToString()).jsonObject
        val s = standIn
        return when {
            method == "GET" && path.isEmpty() -> ok(buildJsonObject {
                put("controllerUrl", s.controllerUrl); put("brokerPort", s.broker.port); put("keySetVersion", s.keySetVersion)
                put("pairingCodes", JsonArray(s.pairingCodes().map(::JsonPrimitive)))
                put("screens", JsonArray(s.screenIds().map { id ->
                    buildJsonObject { put("screenId", id); put("certificateNotAfter", s.certificate(id)?.notAfter?.toInstant()?.toString()) }
                }))
            })
            method == "POST" && path.size == 3 && path[0] == "pairings" && path[2] == "claim" ->
                ok(buildJsonObject { put("screenId", s.claim(path[1])) })
            method == "POST" && path == listOf("enrollment-tokens") -> ok(buildJsonObject { put("token", s.enrollmentToken()) })
            method == "POST" && path.size == 3 && path[0] == "screens" && path[2] == "desired" -> ok(desired(path[1], input()))
            method == "POST" && path.size == 3 && path[0] == "screens" && path[2] == "commands" -> {
                val request = input()
                val command = s.command(
                    path[1], request.getValue("name").jsonPrimitive.content,
                    request["args"]?.jsonObject ?: JsonObject(emptyMap()),
                    Duration.ofSeconds(request["expiresInSeconds"]?.jsonPrimitive?.long ?: 300),
                )
                ok(buildJsonObject { put("id", s.sendCommand(command)) })
            }
            method == "POST" && path.size == 3 && path[0] == "screens" && path[2] == "revoke" ->
                ok(buildJsonObject { put("revokedAt", StandInCrypto.time(s.revoke(path[1]))) })
            method == "GET" && path.size == 3 && path[0] == "screens" && path[2] == "published" -> ok(JsonObject(
                s.broker.received.filter { it.screenId == path[1] }.groupBy { it.leaf }
                    .mapValues { (_, list) -> JsonArray(list.map { parsed(it.text) }) },
            ))
            method == "GET" && path == listOf("uploads") -> ok(JsonArray(s.uploads().map {
                buildJsonObject {
                    put("id", it.id); put("screenId", it.screenId); put("kind", it.kind); put("contentType", it.contentType)
                    put("commandId", it.commandId); put("faultId", it.faultId); put("size", it.bytes.size); put("sha256", it.sha256)
                }
            }))
            method == "GET" && path.size == 2 && path[0] == "uploads" -> {
                val upload = s.uploads().first { it.id == path[1] }
                Triple(200, upload.bytes, upload.contentType ?: "application/octet-stream")
            }
            method == "GET" && path == listOf("calls") -> ok(JsonArray(s.calls.map {
                buildJsonObject { put("method", it.method); put("path", it.path); put("status", it.status); put("screenId", it.screenId) }
            }))
            method == "POST" && path == listOf("keyset", "rotate") -> {
                val root = exchange.requestURI.query?.substringAfter("root=", "0")?.toIntOrNull() ?: 0
                ok(buildJsonObject { put("version", s.rotateKeySet(root)) })
            }
            method == "POST" && path.size == 2 && path[0] == "sign" ->
                ok(s.sign(KeyPurpose.entries.first { it.wire == path[1] }, body))
            else -> Triple(404, buildJsonObject { put("error", "no route $method /${path.joinToString("/")}") }.bytes(), JSON)
        }
    }

    /**
     * `{"files": {"path": "text"}, "filesBase64": {"path": "…"}, "packageVersion", "playerApi",
     * "preset": {preset document}, "release": {player release document}, "releaseApksBase64": ["…"],
     * "activation": "now|when-idle|in-window", "heartbeatSeconds", "version"}`: serves what it names
     * and publishes the signed desired state.
     */
    private fun desired(screenId: String, request: JsonObject): JsonElement {
        val decoder = Base64.getDecoder()
        val files = LinkedHashMap<String, ByteArray>()
        request["files"]?.jsonObject?.forEach { (path, text) -> files[path] = text.jsonPrimitive.content.toByteArray() }
        request["filesBase64"]?.jsonObject?.forEach { (path, text) -> files[path] = decoder.decode(text.jsonPrimitive.content) }
        if (files.isEmpty()) files["index.html"] = "<!doctype html><title>Stand-in</title><p>Stand-in package</p>\n".toByteArray()
        fun text(name: String) = request[name]?.jsonPrimitive?.content
        val pkg = standIn.servePackage(files, version = text("packageVersion") ?: "1.0.0", playerApi = text("playerApi") ?: "0.1.0")
        val preset = request["preset"]?.let { standIn.servePreset(it.toString().toByteArray()) } ?: ControllerStandIn.NO_PRESET
        val apks = (request["releaseApksBase64"] as? JsonArray)?.map { decoder.decode(it.jsonPrimitive.content) }.orEmpty()
        val player = request["release"]?.let { standIn.serveRelease(it.toString().toByteArray(), *apks.toTypedArray()) }
            ?: ControllerStandIn.NO_PLAYER
        val activation = DesiredState.Policy.Activation.entries.first { it.name.lowercase().replace('_', '-') == (text("activation") ?: "now") }
        val state = standIn.desiredState(
            screenId, pkg, preset, player,
            DesiredState.Policy(text("heartbeatSeconds")?.toLong() ?: 60, activation),
            version = text("version")?.toLong(),
        )
        standIn.publishDesired(state)
        return Json.parseToJsonElement(ControllerStandIn.WIRE.encodeToString(DesiredState.serializer(), state))
    }

    private fun parsed(text: String): JsonElement = try { Json.parseToJsonElement(text) } catch (_: Exception) { JsonPrimitive(text) }

    private companion object {
        const val JSON = "application/json"
    }
}
