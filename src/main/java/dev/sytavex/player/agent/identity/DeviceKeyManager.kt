package dev.sytavex.player.agent.identity

import java.net.Socket
import java.security.Principal
import java.security.PrivateKey
import java.security.cert.X509Certificate

import javax.net.ssl.SSLEngine
import javax.net.ssl.X509ExtendedKeyManager

/**
 * Offers the device identity as a TLS client certificate under a single alias. It offers no server
 * identity.
 */
internal class DeviceKeyManager(
    private val privateKey: PrivateKey,
    private val chain: Array<X509Certificate>,
) : X509ExtendedKeyManager() {

    /**
     * A null key-type list is answered with the alias. A list with no type starting with "EC" gets
     * null, so no client certificate is sent.
     */
    private fun offer(keyTypes: Array<String>?): String? {
        // Without a list of key types, offer the only alias held; otherwise only when an EC type is accepted.
        return if (keyTypes == null || keyTypes.any { it.startsWith("EC", ignoreCase = true) }) ALIAS else null
    }

    override fun chooseClientAlias(
        keyTypes: Array<String>?,
        issuers: Array<Principal>?,
        socket: Socket?,
    ): String? = offer(keyTypes)

    override fun chooseEngineClientAlias(
        keyTypes: Array<String>?,
        issuers: Array<Principal>?,
        engine: SSLEngine?,
    ): String? = offer(keyTypes)

    /**
     * A null key type becomes a null list and is offered the alias.
     */
    override fun getClientAliases(keyType: String?, issuers: Array<Principal>?): Array<String>? =
        offer(keyType?.let { arrayOf(it) })?.let { arrayOf(it) }

    /**
     * The copy means callers cannot replace entries in the held chain.
     */
    override fun getCertificateChain(alias: String?): Array<X509Certificate>? =
        if (alias == ALIAS) chain.clone() else null

    // The key is handed out only for the one alias this manager offers.
    override fun getPrivateKey(alias: String?): PrivateKey? =
        if (alias == ALIAS) privateKey else null

    // We offer the device as a client; it offers no server to authenticate.
    override fun chooseEngineServerAlias(keyType: String?, issuers: Array<Principal>?, engine: SSLEngine?): String? = null
    override fun chooseServerAlias(keyType: String?, issuers: Array<Principal>?, socket: Socket?): String? = null
    override fun getServerAliases(keyType: String?, issuers: Array<Principal>?): Array<String>? = null

    private companion object {
        const val ALIAS = "sytavex-device"
    }
}
