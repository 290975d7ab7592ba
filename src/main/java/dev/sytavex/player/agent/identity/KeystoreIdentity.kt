package dev.sytavex.player.agent.identity

import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import dev.sytavex.player.agent.AgentLog
import dev.sytavex.signing.Base64Url
import java.security.GeneralSecurityException
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.ProviderException
import java.security.PublicKey
import java.security.Signature
import java.security.cert.X509Certificate
import java.security.spec.ECGenParameterSpec

/**
 * The device's identity key, held in the Android Keystore.
 *
 * An EC P-256 signing key generated inside the Keystore. When an attestation challenge is given,
 * generation asks the Keystore to *attest* the key; if that fails, the key is generated again
 * without attestation and the limitation is logged. The only things that leave this class are a
 * CSR for the public key and, when the key was attested, its certificate chain.
 *
 * Whether the key was actually attested is found by looking for the attestation-extension OID in
 * the leaf certificate the Keystore hands back, not taken from the generation result.
 */
class KeystoreIdentity(
    private val alias: String = DEFAULT_ALIAS,
    private val log: AgentLog = AgentLog.None,
) : DeviceIdentity {

    @Synchronized
    override fun generate(attestationChallenge: ByteArray?): KeyMaterial {
        // Any key already under this alias is removed first, so the old key is gone even if
        // generation then fails.
        delete()

        var attested = false
        if (attestationChallenge != null) {
            // The Keystore can refuse attestation with either a checked GeneralSecurityException
            // or an unchecked ProviderException; both fall through to plain generation below.
            try {
                generateKey(attestationChallenge)
                attested = true
            } catch (e: GeneralSecurityException) {
                log.warn(
                    "key attestation is not available (${e.javaClass.simpleName}); generating the " +
                        "device key without it",
                )
            } catch (e: ProviderException) {
                log.warn(
                    "key attestation is not available (${e.javaClass.simpleName}); generating the " +
                        "device key without it",
                )
            }
        }
        if (!attested) {
            // Cleared again so the plain attempt starts from an empty alias, whatever the attested
            // attempt left behind.
            delete()
            try {
                generateKey(attestationChallenge = null)
            } catch (e: ProviderException) {
                // ProviderException is unchecked; wrapping it keeps every generation failure a
                // GeneralSecurityException for callers.
                throw GeneralSecurityException("the keystore could not generate a device key", e)
            }
        }

        val store = keyStore()
        val privateKey = store.getKey(alias, null) as? PrivateKey
            ?: throw GeneralSecurityException("the device key is missing after generation")
        val chain = chain(store)
        // The public key comes from the leaf certificate the Keystore stores with the pair, not
        // from the generator's return value.
        val publicKey = chain.firstOrNull()?.publicKey
            ?: throw GeneralSecurityException("the device key has no certificate")

        // The CSR is signed by the device key itself; SHA256withECDSA matches the SHA-256 digest
        // the key spec allows.
        val csr = CsrBuilder.build(publicKey) { toBeSigned ->
            Signature.getInstance(CSR_SIGNATURE).run {
                initSign(privateKey)
                update(toBeSigned)
                sign()
            }
        }

        // The chain is presented only when the key was attested; otherwise it is left empty.
        val keyChain = if (attested && isAttested(chain)) chain.map { Base64Url.encode(it.encoded) } else {
            emptyList()
        }
        return KeyMaterial(csr, keyChain, publicKey)
    }

    @Synchronized
    override fun privateKey(): PrivateKey? = try {
        keyStore().getKey(alias, null) as? PrivateKey
    } catch (e: GeneralSecurityException) {
        null
    }

    @Synchronized
    override fun publicKey(): PublicKey? = try {
        keyStore().getCertificate(alias)?.publicKey
    } catch (e: GeneralSecurityException) {
        null
    }

    @Synchronized
    override fun delete() {
        try {
            val store = keyStore()
            if (store.containsAlias(alias)) store.deleteEntry(alias)
        } catch (e: GeneralSecurityException) {
            log.warn("the device key could not be deleted (${e.javaClass.simpleName})")
        }
    }

    @Synchronized
    override fun status(): KeyStatus {
        // A key that cannot be read, including when the Keystore fails to load, counts as absent.
        val key = privateKey() ?: return KeyStatus.ABSENT
        val chain = try {
            chain(keyStore())
        } catch (e: GeneralSecurityException) {
            emptyList()
        }

        // If KeyInfo cannot be obtained, the level becomes "unknown" and hardwareBacked is false.
        val info = try {
            KeyFactory.getInstance(key.algorithm, KEYSTORE)
                .getKeySpec(key, KeyInfo::class.java)
        } catch (e: GeneralSecurityException) {
            null
        }
        val level = info?.let(::securityLevel) ?: "unknown"
        val hardwareBacked = level == "tee" || level == "strongbox" ||
            (info != null && legacyInsideSecureHardware(info))

        val attestationPresent = isAttested(chain)
        // A Keystore-bound key reports no encoding.
        val extractable = key.encoded != null
        return KeyStatus(
            true,
            hardwareBacked,
            level,
            if (attestationPresent) chain.size else 0,
            extractable,
        )
    }

    /**
     * The attestation chain, leaf first, or empty when the key was not attested.
     *
     * Whether the leaf carries the attestation extension is found by *looking*, not reported:
     * a key can fail to attest and still hold a chain, so a non-empty chain is not evidence.
     */
    @Synchronized
    fun attestationChain(): List<X509Certificate> =
        try {
            chain(keyStore()).takeIf(::isAttested).orEmpty()
        } catch (e: GeneralSecurityException) {
            emptyList()
        }

    private fun generateKey(attestationChallenge: ByteArray?) {
        // DIGEST_NONE is allowed alongside SHA-256, so the key also accepts signatures over data
        // hashed outside the Keystore.
        val spec = KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN)
            .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
            .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_NONE)
            // Signing only; no user-authentication requirement is set.
            .apply { attestationChallenge?.let(::setAttestationChallenge) }
            .build()
        // generateKeyPair stores the pair under the alias as a side effect; its result is
        // discarded because later reads go through the Keystore.
        KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, KEYSTORE).apply {
            initialize(spec)
            generateKeyPair()
        }
    }

    /**
     * AndroidKeyStore must be loaded before use; a fresh instance is made on each call.
     */
    private fun keyStore(): KeyStore = KeyStore.getInstance(KEYSTORE).apply { load(null) }

    /**
     * A missing alias gives an empty list, and entries that are not X.509 are dropped.
     */
    private fun chain(store: KeyStore): List<X509Certificate> =
        store.getCertificateChain(alias)?.mapNotNull { it as? X509Certificate }.orEmpty()

    /** True when [chain]'s leaf carries the attestation extension — found, never reported. */
    private fun isAttested(chain: List<X509Certificate>): Boolean =
        chain.firstOrNull()?.getExtensionValue(ATTESTATION_EXTENSION_OID) != null

    private fun securityLevel(info: KeyInfo): String {
        // KeyInfo.securityLevel exists only from API 31. Older releases only say whether the key
        // is in secure hardware, so StrongBox there is reported as "tee".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            @Suppress("DEPRECATION")
            return when (info.securityLevel) {
                KeyProperties.SECURITY_LEVEL_STRONGBOX -> "strongbox"
                KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT -> "tee"
                KeyProperties.SECURITY_LEVEL_SOFTWARE -> "software"
                else -> "unknown"
            }
        }
        return if (legacyInsideSecureHardware(info)) "tee" else "software"
    }

    @Suppress("DEPRECATION")
    private fun legacyInsideSecureHardware(info: KeyInfo): Boolean = info.isInsideSecureHardware

    companion object {
        private const val KEYSTORE = "AndroidKeyStore"

        private const val CSR_SIGNATURE = "SHA256withECDSA"

        /** Where Android publishes the attestation record inside the leaf certificate. */
        const val ATTESTATION_EXTENSION_OID = "1.3.6.1.4.1.11129.2.1.17"

        /**
         * Changing this alias leaves any key stored under the old alias unused.
         */
        const val DEFAULT_ALIAS = "sytavex-device-identity"
    }
}
