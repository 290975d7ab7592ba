package dev.sytavex.player.agent.identity

import java.io.IOException
import javax.net.ssl.SSLSocketFactory

/**
 * The socket factories the agent connects with, implemented platform-side:
 * [mutualSocketFactory] presents the agent's certificate, [anonymousSocketFactory] presents none.
 */
interface TlsProvider {
    /**
     * Each factory may throw TrustNotConfiguredException, a GeneralSecurityException and not an
     * IOException, so callers must handle both.
     */
    @Throws(IOException::class, TrustNotConfiguredException::class)
    fun brokerSocketFactory(): SSLSocketFactory

    @Throws(IOException::class, TrustNotConfiguredException::class)
    fun anonymousSocketFactory(): SSLSocketFactory

    @Throws(IOException::class, TrustNotConfiguredException::class)
    fun mutualSocketFactory(): SSLSocketFactory
}
