/*
 * Sends one HttpRequest over https and returns its status and body as an HttpAnswer. Each call
 * opens its own connection, picks the socket factory by the request's mutualTls flag, and
 * disconnects when done.
 */
package dev.sytavex.player.agent.enroll

import dev.sytavex.player.agent.identity.TlsProvider
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.URL
import javax.net.ssl.HttpsURLConnection

/**
 * The real HTTP transport on `HttpsURLConnection`. It speaks https only and
 * takes its socket factory from the [TlsProvider]: the mutual one (presenting
 * the agent certificate) when the request asks for mutual TLS, the anonymous
 * one otherwise.
 */
class UrlConnectionTransport(
    private val tls: TlsProvider,
    private val connectTimeoutMillis: Int = 10_000,
    private val readTimeoutMillis: Int = 20_000,
) : HttpTransport {

    override fun send(request: HttpRequest): HttpAnswer {
        val url = URL(request.url)
        // Checked before any connection is opened, so an http address fails with IOException and
        // nothing is sent.
        if (url.protocol != "https") throw IOException("the Controller address must be https")
        val factory = if (request.mutualTls) tls.mutualSocketFactory() else tls.anonymousSocketFactory()
        val connection = url.openConnection() as? HttpsURLConnection
            ?: throw IOException("not an https connection")
        return try {
            connection.sslSocketFactory = factory
            // A 3xx is returned as its own status rather than followed, with its body read from
            // the error stream.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = connectTimeoutMillis
            connection.readTimeout = readTimeoutMillis
            connection.useCaches = false
            connection.requestMethod = request.method
            connection.setRequestProperty("Accept", "application/json")
            request.body?.let { payload ->
                val bytes = payload.toByteArray(Charsets.UTF_8)
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                // The declared length is the UTF-8 byte count, not the string length: "é" is one
                // char but two bytes.
                connection.setFixedLengthStreamingMode(bytes.size)
                connection.outputStream.use { it.write(bytes) }
            }
            val status = connection.responseCode
            // Non-2xx bodies come from errorStream, which may be null; the answer is then the
            // empty string.
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val answer = stream?.use { it.readLimited() } ?: ""
            HttpAnswer(status, answer)
        } finally {
            // Runs even when writing or reading throws, so the connection is released on every
            // path.
            connection.disconnect()
        }
    }

    private fun InputStream.readLimited(): String {
        val buffer = ByteArrayOutputStream()
        val chunk = ByteArray(8192)
        while (true) {
            val read = read(chunk)
            if (read < 0) break
            buffer.write(chunk, 0, read)
            // Checked after each chunk: with the 1,048,576-byte cap, an answer of exactly that
            // size passes and one more byte fails.
            if (buffer.size() > MAX_ANSWER_BYTES) {
                throw IOException("the answer is larger than $MAX_ANSWER_BYTES bytes")
            }
        }
        // Decoded only after the whole body is buffered, so a multi-byte character split across
        // chunks stays intact.
        return buffer.toString(Charsets.UTF_8.name())
    }

    private companion object {
        /** Upper bound for an answer body; a larger one is rejected. */
        const val MAX_ANSWER_BYTES = 1 shl 20
    }
}
