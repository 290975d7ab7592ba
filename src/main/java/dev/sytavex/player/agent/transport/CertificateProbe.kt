package dev.sytavex.player.agent.transport

import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

/**
 * Probes whether the broker rejects the client certificate: a TLS handshake without MQTT CONNECT, followed
 * by a bounded read.
 */
object CertificateProbe {
    fun brokerRejectsCertificate(
        socketFactory: SSLSocketFactory,
        host: String,
        port: Int,
        connectTimeoutMillis: Int = 5_000,
        waitMillis: Int = 1_500,
    ): Boolean {
        // A plain socket is connected first so that connectTimeoutMillis bounds the TCP connect.
        // Layering TLS afterwards keeps that bound.
        val socket = Socket()
        return try {
            socket.connect(InetSocketAddress(host, port), connectTimeoutMillis)
            // autoClose is true, so closing the TLS layer also closes [socket]. The finally block
            // closes [socket] even if this layering fails.
            val tls = socketFactory.createSocket(socket, host, port, true) as SSLSocket
            // The handshake is bounded by the connect timeout too.
            tls.soTimeout = connectTimeoutMillis
            tls.startHandshake()
            // TLS 1.3 may deliver the rejection as a post-handshake alert. A bounded read decides without
            // sending a byte: end-of-stream counts as a rejection, a timeout does not.
            tls.soTimeout = waitMillis
            tls.inputStream.read() < 0
        } catch (_: SocketTimeoutException) {
            // A silent broker within the wait is not treated as a rejection.
            false
        } catch (failure: IOException) {
            TlsFailures.isClientCertificateRejected(failure) || TlsFailures.isAbruptClose(failure)
        } catch (_: RuntimeException) {
            // Unexpected runtime failures report "not rejected" rather than propagating.
            false
        } finally {
            try { socket.close() } catch (_: IOException) {}
        }
    }
}
