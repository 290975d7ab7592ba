package dev.sytavex.player.agent.identity

import java.io.IOException
import java.security.GeneralSecurityException
import java.security.KeyStore
import java.security.PrivateKey
import java.security.cert.X509Certificate
import javax.net.ssl.KeyManager
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory

/**
 * Builds the agent's TLS contexts from its pinned trust anchors.
 *
 *  - [trustOnly]: validates the server chain against the anchors and presents no client certificate.
 *  - [mutual]: also presents the agent's certificate (and its issuer, when found in the CA chain).
 *
 * The socket factories restrict the enabled protocols: TLS 1.3 or 1.2 for HTTPS, TLS 1.3 only for the broker.
 */
object TlsContexts {

    /* The protocol versions each socket factory enables. */
    private val HTTPS_PROTOCOLS = arrayOf("TLSv1.3", "TLSv1.2")
    /**
     * The broker gets no TLS 1.2 fallback, unlike HTTPS.
     */
    private val BROKER_PROTOCOLS = arrayOf("TLSv1.3")

    /** Trust-anchor-only context. No client identity. */
    @Throws(GeneralSecurityException::class, IOException::class)
    fun trustOnly(anchors: List<X509Certificate>): SSLContext {
        val ctx = SSLContext.getInstance("TLS")
        // Null key managers mean no client certificate is presented. Null randomness means the
        // default source.
        ctx.init(null, trustManagers(anchors), null)
        return ctx
    }

    /** Mutual-TLS context: presents our enrolled certificate plus its issuer. */
    @Throws(GeneralSecurityException::class, IOException::class)
    fun mutual(
        anchors: List<X509Certificate>,
        caChain: List<X509Certificate>,
        privateKey: PrivateKey,
        certificate: X509Certificate,
    ): SSLContext {
        /* Present the leaf first, followed by its issuing CA when the chain holds it. */
        val issuer = caChain.firstOrNull { it.subjectX500Principal == certificate.issuerX500Principal }
        // A self-signed certificate matches itself as issuer, so this check keeps it from being
        // presented twice.
        val presented = if (issuer != null && issuer != certificate) {
            arrayOf(certificate, issuer)
        } else {
            arrayOf(certificate)
        }

        // Trust the pinned anchors and the CA chain, nothing from a system store.
        val keyManagers = arrayOf<KeyManager>(DeviceKeyManager(privateKey, presented))
        val ctx = SSLContext.getInstance("TLS")
        // The CA chain is trusted alongside the anchors. A certificate in both is stored once
        // because trustManagers removes duplicates.
        ctx.init(keyManagers, trustManagers(anchors + caChain), null)
        return ctx
    }

    /**
     * Wraps the context's factory so HTTPS sockets enable only TLS 1.3 and 1.2.
     */
    fun httpsSocketFactory(context: SSLContext): SSLSocketFactory =
        ConstrainedSocketFactory(context.socketFactory, HTTPS_PROTOCOLS)

    fun brokerSocketFactory(context: SSLContext): SSLSocketFactory =
        ConstrainedSocketFactory(context.socketFactory, BROKER_PROTOCOLS)

    /**
     * Trust managers that trust exactly the given anchors, using the platform's default
     * trust manager algorithm over them.
     */
    @Throws(GeneralSecurityException::class, IOException::class)
    private fun trustManagers(anchors: List<X509Certificate>): Array<TrustManager> {
        // Fails here with a named reason instead of building a store that could trust nothing.
        if (anchors.isEmpty()) throw TrustNotConfiguredException("no trust anchors")
        val store = KeyStore.getInstance(KeyStore.getDefaultType()).apply {
            // Loading with null creates an empty keystore. It must be loaded before entries can be
            // set.
            load(null, null)
            // Reads none of the system trust store; only what we pinned is trusted.
            anchors.distinct().forEachIndexed { index, anchor -> setCertificateEntry("anchor-$index", anchor) }
        }
        // Only the algorithm is the platform default; it validates against this pinned store
        // alone.
        val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        factory.init(store)
        return factory.trustManagers
    }
}
