/*
 * Talks to the controller over HTTPS with client certificates: it fetches a JSON key set, fetches
 * a manifest envelope as raw bytes, downloads a blob into a sink with resume by byte range, and
 * uploads a file with a fixed length. Every request goes through open, which joins the path to the
 * trimmed base, rejects non-https addresses, installs the mutual TLS socket factory and turns off
 * redirects and caches. The JSON and manifest calls run inside guarded, which maps exceptions to
 * Failed results. blob does that mapping itself so it can report the bytes already received.
 * Non-success statuses go to refusal, which reads a bounded error body for a code, message and
 * retry delay.
 */
package dev.sytavex.player.agent.device

import dev.sytavex.player.agent.enroll.ApiResult
import dev.sytavex.player.agent.identity.TlsProvider
import dev.sytavex.player.agent.identity.TrustNotConfiguredException
import dev.sytavex.player.agent.util.Sha256
import dev.sytavex.player.agent.util.Ulids
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.longOrNull
import java.io.ByteArrayOutputStream
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.net.URL
import javax.net.ssl.HttpsURLConnection

/**
 * [DeviceApi] over HTTPS with mutual TLS from [TlsProvider].
 *
 * Trust, network and answer failures come back as `Failed` results with a
 * short code rather than as exceptions.
 */
internal class HttpDeviceApi(
    controllerUrl: String,
    private val tls: TlsProvider,
    private val connectTimeoutMillis: Int = 10_000,
    private val readTimeoutMillis: Int = 30_000,
) : DeviceApi {
    /**
     * A base that ends in slashes still joins paths that start with one using a single slash.
     */
    private val base = controllerUrl.trimEnd('/')
    private val json = Json { ignoreUnknownKeys = true }

    override fun keySet(): ApiResult<JsonObject> = guarded {
        val c = open("GET", "/v1/keyset")
        try {
            c.setRequestProperty("Accept", "application/json")
            val code = c.responseCode
            // Any status but 200 becomes a Refused result carrying the server's own code, not a
            // Failed one.
            if (code != 200) return@guarded refusal(code, c)
            // readLimited throws an IOException past 1 MiB, and guarded reports that as "network".
            val bytes = c.inputStream.use { readLimited(it, MAX_JSON_BYTES) }
            val body = try {
                // Valid JSON that is an array or a scalar becomes null through the cast, so it
                // fails the same way as malformed text.
                json.parseToJsonElement(String(bytes, Charsets.UTF_8)) as? JsonObject
            } catch (_: SerializationException) {
                null
            }
            // The elvis inside the argument leaves guarded before Ok is built.
            ApiResult.Ok(
                body ?: return@guarded ApiResult.Failed("invalid-answer", "the key set answer is not a JSON object"),
            )
        } finally {
            // Runs on every exit, including the early return through refusal.
            c.disconnect()
        }
    }

    override fun manifest(sha256: String): ApiResult<ByteArray> = guarded {
        // The hash is checked before it is put into the path, so only a valid hash reaches the
        // URL.
        if (!Sha256.isHash(sha256)) return@guarded ApiResult.Failed("invalid-request", "not a SHA-256")
        val c = open("GET", "/v1/manifests/$sha256")
        try {
            c.setRequestProperty("Accept", "application/json")
            val code = c.responseCode
            if (code != 200) return@guarded refusal(code, c)
            // The envelope is returned unparsed, capped at 8 MiB.
            val bytes = c.inputStream.use { readLimited(it, MAX_MANIFEST_ENVELOPE_BYTES) }
            ApiResult.Ok(bytes)
        } finally {
            c.disconnect()
        }
    }

    override fun blob(
        sha256: String,
        offset: Long,
        maxBytes: Long,
        sink: BlobSink,
        stop: () -> Boolean,
    ): BlobResult {
        // An offset equal to maxBytes passes and asks for "bytes=N-". An offset past it is a
        // resume point beyond the file.
        if (!Sha256.isHash(sha256) || offset < 0 || maxBytes < 0 || offset > maxBytes) {
            return BlobResult.Failed("invalid-request", "not a SHA-256, or an offset outside the file", 0L)
        }
        // blob is not inside guarded, so failures from open are mapped here, with nothing received
        // yet.
        val c = try {
            open("GET", "/v1/blobs/$sha256")
        } catch (e: TrustNotConfiguredException) {
            return BlobResult.Failed("trust-not-configured", e.message ?: "no trust anchors", 0L)
        } catch (e: IOException) {
            return BlobResult.Failed("network", describe(e), 0L)
        }
        // Declared outside the try so the catch blocks can report partial progress.
        var received = 0L
        try {
            c.setRequestProperty("Accept", "application/octet-stream")
            // ask for the bytes as stored, without a content coding
            c.setRequestProperty("Accept-Encoding", "identity")
            // Only a resume sends Range. Offset 0 asks for the whole file and expects a 200.
            if (offset > 0) c.setRequestProperty("Range", "bytes=$offset-")
            val code = c.responseCode
            // 3xx answers also land here because redirects are not followed.
            if (code != 200 && code != 206) {
                val refused = refusal(code, c)
                return BlobResult.Refused(refused.status, refused.code, refused.message)
            }
            // the range THIS request starts at. A 206 says so and the answer is
            // checked against it; a 200 against a Range this agent sent is a
            // server that ignores the header — start at zero (the whole file
            // again) rather than read an offset it never asked for
            val rangeLength: Long
            val total: Long?
            if (code == 206) {
                // A missing header becomes "", which fails the match. A "*" total matches and
                // leaves total null, which skips the size check below.
                val range = CONTENT_RANGE.matchEntire(c.getHeaderField("Content-Range")?.trim() ?: "")
                    ?: return BlobResult.Failed("invalid-answer", "a 206 answer without a usable Content-Range", 0L)
                // toLongOrNull also gives null for digit runs too long for a Long.
                val from = range.groupValues[1].toLongOrNull()
                val thru = range.groupValues[2].toLongOrNull()
                total = range.groupValues[3].toLongOrNull()
                if (from == null || from != offset) return BlobResult.Failed("invalid-answer", "the answer starts at $from, not at the $offset asked for", 0L)
                if (thru == null || thru < from) return BlobResult.Failed("invalid-answer", "a Content-Range that ends before it starts", 0L)
                // The range is inclusive, so bytes 1000-4999 is 4000 bytes.
                rangeLength = thru - from + 1
                if (total != null && total > maxBytes) {
                    return BlobResult.Failed("too-long", "the file is $total bytes, more than the manifest's $maxBytes", 0L)
                }
            } else {
                // With a 200 and no Content-Length, remaining is 0, so the short-read check after
                // the loop cannot fail.
                rangeLength = 0 // checked against Content-Length below
            }
            // For example, offset 1000 and "bytes 1000-4999/5000" give rangeLength 4000 and start
            // 1000, so the sink is opened at 1000. A 200 reopens it at zero.
            val start = if (code == 206) offset else 0L
            // Gives -1 when the header is absent or not a number.
            val declared = c.getHeaderFieldLong("Content-Length", -1)
            // For example, start 1000, Content-Length 4000 and maxBytes 4500 give 5000 > 4500,
            // which fails before any byte is written.
            if (declared >= 0 && start + declared > maxBytes) {
                return BlobResult.Failed("too-long", "the answer is longer than the manifest's $maxBytes bytes", 0L)
            }
            if (rangeLength + start > maxBytes) {
                return BlobResult.Failed("too-long", "the range answered is longer than the manifest's $maxBytes bytes", 0L)
            }
            // how many bytes THIS answer holds
            val remaining = if (declared >= 0) declared else rangeLength
            // The sink is opened only after every header check, so a rejected answer writes
            // nothing. use closes it on every return from the loop.
            sink.open(start).use { out ->
                c.inputStream.use { input ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        // asked between reads, so the bytes written so far
                        // are the resume point
                        if (stop()) return BlobResult.Stopped(received)
                        val n = input.read(buffer)
                        if (n < 0) break
                        // Checked before writing, so this answer never puts more than maxBytes -
                        // start bytes into the sink. For example, start 1000 and maxBytes 5000
                        // allow 4000.
                        if (received + n > maxBytes - start) {
                            return BlobResult.Failed("too-long", "more bytes than the manifest's $maxBytes", received)
                        }
                        out.write(buffer, 0, n)
                        received += n
                    }
                }
                out.flush()
            }
            // a stream may end early without an error, so the count the
            // server announced is checked
            if (remaining >= 0 && received < remaining) {
                // received is reported so a caller can resume at start + received.
                return BlobResult.Failed("network", "the answer ended after $received of $remaining bytes", received)
            }
            // start tells the caller whether the sink was reopened at zero because a 200 came
            // back.
            return BlobResult.Done(start, received)
        } catch (e: TrustNotConfiguredException) {
            return BlobResult.Failed("trust-not-configured", e.message ?: "no trust anchors", received)
        } catch (e: IOException) {
            return BlobResult.Failed("network", describe(e), received)
        } catch (e: RuntimeException) {
            // Only the class name is kept for other runtime failures.
            return BlobResult.Failed("network", e.javaClass.simpleName, received)
        } finally {
            c.disconnect()
        }
    }

    override fun upload(request: UploadRequest): ApiResult<UploadReceipt> = guarded {
        // The id must carry the "upl_" prefix before it goes into the path.
        if (!Ulids.isId("upl_", request.id)) return@guarded ApiResult.Failed("invalid-request", "not an upload id")
        // The length is read once. It sets the exact number of bytes sent, even if the file grows
        // later.
        val size = request.file.length()
        val c = open("PUT", "/v1/uploads/${request.id}")
        try {
            c.doOutput = true
            c.setRequestProperty("Accept", "application/json")
            c.setRequestProperty("Content-Type", request.contentType)
            c.setRequestProperty("X-Usher-Upload-Kind", request.kind.wire)
            request.commandId?.let { c.setRequestProperty("X-Usher-Command-Id", it) }
            request.faultId?.let { c.setRequestProperty("X-Usher-Fault-Id", it) }
            // a fixed length, never chunked
            c.setFixedLengthStreamingMode(size)
            FileInputStream(request.file).use { input ->
                c.outputStream.use { out ->
                    val buffer = ByteArray(64 * 1024)
                    var left = size
                    while (left > 0) {
                        // A read never asks for more than left, so at most size bytes are sent.
                        val n = input.read(buffer, 0, minOf(buffer.size.toLong(), left).toInt())
                        // A shrinking file throws, and guarded reports it as "network".
                        if (n < 0) throw IOException("the file to upload became shorter while it was sent")
                        out.write(buffer, 0, n)
                        left -= n
                    }
                }
            }
            val code = c.responseCode
            // Both 200 and 201 count as accepted.
            if (code != 201 && code != 200) return@guarded refusal(code, c)
            val answer = c.inputStream.use { readLimited(it, MAX_JSON_BYTES) }
            val body = try {
                json.parseToJsonElement(String(answer, Charsets.UTF_8)) as? JsonObject
            } catch (_: SerializationException) {
                null
            }
            // id and sha256 must be JSON strings. size must be a JSON number, so "42" is rejected,
            // and longOrNull rejects fractions.
            val id = (body?.get("id") as? JsonPrimitive)?.takeIf { it.isString }?.content
            val bytes = (body?.get("size") as? JsonPrimitive)?.takeIf { !it.isString }?.longOrNull
            val hash = (body?.get("sha256") as? JsonPrimitive)?.takeIf { it.isString }?.content
            // The receipt must echo this upload's id and carry a valid hash, or it is rejected.
            if (id == null || id != request.id || bytes == null || hash == null || !Sha256.isHash(hash)) {
                return@guarded ApiResult.Failed("invalid-answer", "the upload answer is not { id, size, sha256 } for this upload")
            }
            ApiResult.Ok(UploadReceipt(id, bytes, hash))
        } finally {
            c.disconnect()
        }
    }

    private fun open(method: String, path: String): HttpsURLConnection {
        val url = URL("$base$path")
        // A plain http base is rejected before any connection is made.
        if (url.protocol != "https") throw IOException("the Controller address must be https")
        return (url.openConnection() as? HttpsURLConnection ?: throw IOException("not an https connection")).apply {
            sslSocketFactory = tls.mutualSocketFactory() // throws TrustNotConfiguredException if trust is absent
            instanceFollowRedirects = false // redirects are never followed
            connectTimeout = connectTimeoutMillis
            readTimeout = readTimeoutMillis
            useCaches = false
            requestMethod = method
        }
    }

    private inline fun <T> guarded(block: () -> ApiResult<T>): ApiResult<T> =
        try {
            // TrustNotConfiguredException is caught first so it keeps its own code even if it is a
            // subtype of a later catch. Errors are not caught.
            block()
        } catch (e: TrustNotConfiguredException) {
            ApiResult.Failed("trust-not-configured", e.message ?: "no trust anchors")
        } catch (e: IOException) {
            ApiResult.Failed("network", describe(e))
        } catch (e: RuntimeException) {
            ApiResult.Failed("network", e.javaClass.simpleName)
        }

    /**
     * The exception's class name and message, so the reason is kept in the
     * result; at most 300 characters.
     */
    private fun describe(e: IOException): String =
        "${e.javaClass.simpleName}: ${e.message ?: "no detail"}".take(300)

    private fun refusal(status: Int, c: HttpsURLConnection): ApiResult.Refused {
        // the error stream is always closed
        var text = ""
        try {
            text = c.errorStream?.use { String(readLimited(it, MAX_ERROR_BYTES), Charsets.UTF_8) } ?: ""
        } catch (_: IOException) {
            // an unreadable body still leaves the refusal
        }
        val body = try {
            json.parseToJsonElement(text) as? JsonObject
        } catch (_: SerializationException) {
            null
        }
        // A code that fails CODE is replaced, so "Rate Limited" on a 429 becomes "http_429".
        val code = (body?.get("code") as? JsonPrimitive)?.takeIf { it.isString }?.content
        // The retry delay is kept only as a whole JSON number from 0 to 86400 seconds; anything
        // else gives null.
        return ApiResult.Refused(
            status,
            code?.takeIf { CODE.matches(it) } ?: "http_$status",
            ((body?.get("message") as? JsonPrimitive)?.takeIf { it.isString }?.content
                ?: "HTTP $status").take(300),
            (body?.get("retryAfterSeconds") as? JsonPrimitive)?.takeIf { !it.isString }?.longOrNull
                ?.takeIf { it in 0..86_400 },
        )
    }

    /**
     * Reads the whole stream, failing with an [IOException] once it holds more
     * than [limit] bytes.
     */
    private fun readLimited(stream: InputStream, limit: Int): ByteArray {
        val out = ByteArrayOutputStream()
        val buffer = ByteArray(8192)
        while (true) {
            val n = stream.read(buffer)
            if (n < 0) break
            out.write(buffer, 0, n)
            // Checked after each write, so an answer of exactly limit bytes passes, while a larger
            // one may buffer up to 8191 extra bytes before it throws.
            if (out.size() > limit) throw IOException("the answer is larger than $limit bytes")
        }
        return out.toByteArray()
    }

    private companion object {
        /**
         * A lowercase letter, then up to 63 lowercase letters, digits or underscores, so 1 to 64
         * characters.
         */
        val CODE = Regex("^[a-z][a-z0-9_]{0,63}$")
        /**
         * Captures the first byte, the last byte and the total, or "*" for an unknown total.
         */
        val CONTENT_RANGE = Regex("^bytes (\\d+)-(\\d+)/(\\d+|\\*)$")
        /**
         * The caps are 1 MiB for JSON answers, 8 MiB for manifest envelopes and 64 KiB for error
         * bodies.
         */
        const val MAX_JSON_BYTES = 1 shl 20
        const val MAX_MANIFEST_ENVELOPE_BYTES = 8 shl 20
        const val MAX_ERROR_BYTES = 64 * 1024
    }
}
