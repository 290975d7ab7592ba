package dev.sytavex.player.agent.transport

import java.io.EOFException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.security.cert.CertificateException
import javax.net.ssl.SSLException

// Classifies TLS connection failures by walking a throwable's cause chain,
// at most DEPTH links deep.
object TlsFailures {

    // True when an SSLException in the chain names a certificate alert and no
    // CertificateException appears in the chain.
    fun isClientCertificateRejected(failure: Throwable?): Boolean {
        var current: Throwable? = failure
        var sawAlert = false

        // Each pass follows one cause link. Once the chain ends, the remaining passes do nothing,
        // and links past the twelfth are never looked at, which also ends a cause cycle.
        repeat(DEPTH) {
            val link = current ?: return@repeat
            if (link is CertificateException) {
                // A certificate problem anywhere in the chain rules out a rejection.
                return false
            }
            // The message is lowercased and spaces become underscores, so both "fatal alert:
            // bad_certificate" and "alert: bad certificate" match.
            if (link is SSLException && link.message.names("alert") &&
                CERTIFICATE_ALERTS.any { link.message.orEmpty().lowercase().replace(' ', '_').contains(it) }
            ) {
                sawAlert = true
            }
            current = link.cause
        }
        return sawAlert
    }

    // True when the chain shows the connection being reset, closed or cut
    // short, and nothing in it shows a failure to reach the host.
    fun isAbruptClose(failure: Throwable?): Boolean {
        var current: Throwable? = failure
        var sawClose = false

        repeat(DEPTH) {
            val link = current ?: return@repeat
            // ConnectException and NoRouteToHostException are SocketExceptions, so this test must
            // run before the close test below, or they would count as a close.
            if (link is CertificateException || link is ConnectException ||
                link is NoRouteToHostException || link is UnknownHostException ||
                link is SocketTimeoutException
            ) {
                // Certificate problems and failures to reach the host are not
                // an abrupt close.
                return false
            }
            if (link is SocketException || link is EOFException ||
                link is SSLException && link.message.isClosed()
            ) {
                sawClose = true
            }
            current = link.cause
        }
        return sawClose
    }

    /**
     * A null message matches no phrase.
     */
    private fun String?.isClosed(): Boolean {
        val text = orEmpty().lowercase()
        return CLOSE_PHRASES.any(text::contains)
    }

    private fun String?.names(word: String): Boolean = orEmpty().lowercase().contains(word)

    private const val DEPTH = 12

    private val CERTIFICATE_ALERTS = listOf(
        "bad_certificate",
        "unsupported_certificate",
        "certificate_revoked",
        "certificate_expired",
        "certificate_unknown",
        "certificate_required",
        "unknown_ca",
        "access_denied",
    )

    private val CLOSE_PHRASES = listOf(
        "broken pipe",
        "connection reset",
        "closed by peer",
        "connection closed",
        "terminated the handshake",
    )
}
