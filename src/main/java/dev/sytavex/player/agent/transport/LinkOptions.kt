package dev.sytavex.player.agent.transport

import javax.net.ssl.SSLSocketFactory

/**
 * Platform-neutral connection parameters. [socketFactory] carries the client certificate and the trust store for the
 * broker (mqtts); [will] is the presence last-will.
 */
class LinkOptions(
    val host: String,
    val port: Int,
    val clientId: String,
    val socketFactory: SSLSocketFactory,
    val will: WillMessage,
    val keepAliveSeconds: Int = 30,
    // Bounds a CONNECT that never answers.
    val connectTimeoutSeconds: Int = 15,
)
