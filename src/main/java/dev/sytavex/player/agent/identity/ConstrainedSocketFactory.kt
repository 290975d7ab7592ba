package dev.sytavex.player.agent.identity

import java.io.IOException
import java.net.InetAddress
import java.net.Socket
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

/**
 * A socket factory whose sockets speak only the permitted protocols the
 * platform supports, with HTTPS endpoint identification switched on.
 *
 * @param delegate The factory creating the underlying sockets.
 * @param protocols The permitted protocols; those the platform does not
 * support are dropped, and when none remain every socket creation fails.
 */
class ConstrainedSocketFactory(
  private val delegate: SSLSocketFactory,
  private val protocols: Array<String>
) : SSLSocketFactory() {

 /**
  * Every createSocket overload goes through this method, including the unconnected one and the one
  * layered over an existing socket.
  */
 private fun constrain(socket: Socket): Socket {
    if (socket !is SSLSocket) {
        // A socket that is not TLS is refused rather than handed back as if
        // it were secure.
        throw IOException("not a TLS socket")
    }
    // The platform's support filters the permitted list while keeping its order. For example,
    // permitting TLSv1.3 and TLSv1.2 on a platform that supports only TLSv1.2 leaves just TLSv1.2.
    val supported = socket.supportedProtocols.toSet()
    val kept = this.protocols.filter { protocol -> protocol in supported }
    if (kept.isEmpty()) throw IOException("this platform supports none of ${protocols.joinToString()}")

    // sslParameters returns a copy, so the changed parameters take effect only when assigned back
    // to the socket.
    socket.sslParameters =
      socket.sslParameters.apply {
        this.protocols = kept.toTypedArray()
        // With HTTPS endpoint identification on, the handshake also checks the peer certificate
        // against the host name.
        endpointIdentificationAlgorithm = "HTTPS"
      }
    return socket
  }

  /**
   * Cipher suites are taken from the delegate unchanged; only the protocols are narrowed.
   */
  override fun getDefaultCipherSuites(): Array<String> = this.delegate.defaultCipherSuites

  override fun getSupportedCipherSuites(): Array<String> = this.delegate.supportedCipherSuites

  override fun createSocket() = this.constrain(delegate.createSocket())

  override fun createSocket(
      s: Socket,
      host: String,
      port: Int,
      autoClose: Boolean
  ) = this.constrain(
            delegate.createSocket(s, host, port, autoClose))

  override fun createSocket(host: String, port: Int) = this.constrain(delegate.createSocket(host, port))

  override fun createSocket(
      host: String,
      port: Int,
      localHost: InetAddress,
      localPort: Int
  ) = this.constrain(
          delegate.createSocket(host, port, localHost, localPort))

  override fun createSocket(host: InetAddress, port: Int) = this.constrain(delegate.createSocket(host, port))

  override fun createSocket(
      address: InetAddress,
      port: Int,
      localAddress: InetAddress,
      localPort: Int
  ) = this.constrain(
          delegate.createSocket(
                  address, port, localAddress, localPort))
}
