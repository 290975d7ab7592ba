/*
 * Caches two kinds of TLS socket factory for the Agent: one that only trusts the configured
 * anchors, and a mutual one that pairs those anchors with the Screen's issued certificate and
 * device key. Each request re-reads the anchors, and for mutual TLS also the issued certificate.
 * It reuses the cached entry only when these equal what the entry was built from; otherwise it
 * rebuilds and replaces the entry. Both caches are guarded by the instance monitor through
 * @Synchronized, and security failures surface as IOException.
 */
package dev.sytavex.player.agent.identity

import java.io.IOException
import java.security.GeneralSecurityException
import java.security.cert.X509Certificate
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory

/**
 * The TLS the Agent uses for each pair of endpoints, built from the current
 * trust configuration and the Screen's own issued certificate, rebuilt only
 * when that material changes.
 *
 * @param trust The trust configuration.
 * @param identity The device identity.
 * @param issued The Screen's own certificate, if an enrollment has been issued.
 */
class AgentTls(
    private val trust: TrustConfig,
    private val identity: DeviceIdentity,
    private val issued: () -> IssuedCertificate?
) : TlsProvider {
  /**
   * Trust-only factory with the anchors it was built from; null until first requested.
   */
  private var anonymous: Anonymous? = null

  /**
   * Mutual contexts cache, replaced whenever the anchors or issued certificate differ from those
   * it holds.
   */
  private var mutual: Mutual? = null

  @Synchronized
  override fun anonymousSocketFactory(): SSLSocketFactory {
    val anchors = this.anchors()

    val current = this.anonymous

    // Lists compare element by element, so re-reading equal anchors in the same order reuses the
    // factory.
    if (current != null && current.anchors == anchors) {
      return current.factory
    }

    val factory =
        this.wrap { TlsContexts.httpsSocketFactory(TlsContexts.trustOnly(anchors = anchors)) }

    this.anonymous = Anonymous(anchors = anchors, factory = factory)

    return factory
  }

  override fun mutualSocketFactory() = this.mutual().https

  override fun brokerSocketFactory() = this.mutual().broker

  @Synchronized
  private fun mutual(): Mutual {
    val anchors = this.anchors()

    // Checked before the cache, so once no certificate is issued, mutual requests fail even though
    // a cached context exists.
    val certificate =
        this.issued() ?: throw IOException("the Screen has no certificate yet")

    val current = this.mutual

    if (current != null && current.anchors == anchors && current.issued == certificate) {
      return current
    }

    // Read only on a rebuild; a cache hit skips the key lookup.
    val privateKey = this.identity.privateKey() ?: throw IOException("the device key is missing")

    val built =
        this.wrap {
          // Pem.certificates gives a list for each stored entry, and these lists are joined in
          // order into one chain.
          val ca = buildList {
            certificate.caChainPem.forEach { pem ->
              addAll(Pem.certificates(pem = pem))
            }
          }

          val context =
              TlsContexts.mutual(
                  anchors,
                  ca,
                  privateKey,
                  Pem.certificate(pem = certificate.certificatePem))

          Mutual(anchors = anchors, issued = certificate, context = context)
        }

    this.mutual = built

    return built
  }

  private fun anchors() = this.wrap { this.trust.trustAnchors() }

  private fun <T> wrap(block: () -> T): T =
      try {
        block()
      } catch (error: TrustNotConfiguredException) {
        // Listed first, so this exception propagates as itself instead of being wrapped by the
        // clause below.
        throw error
      } catch (error: GeneralSecurityException) {
        throw IOException("TLS could not be set up: ${error.message}", error)
      }

  private class Anonymous(val anchors: List<X509Certificate>, val factory: SSLSocketFactory)

  private class Mutual(
      val anchors: List<X509Certificate>,
      val issued: IssuedCertificate,
      val context: SSLContext
  ) {
    /**
     * Both factories come from one context, so HTTPS and broker connections share key, chain and
     * anchors.
     */
    val https: SSLSocketFactory = TlsContexts.httpsSocketFactory(context = context)

    val broker: SSLSocketFactory = TlsContexts.brokerSocketFactory(context = context)
  }
}
