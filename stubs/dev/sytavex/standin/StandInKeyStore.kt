// STAND-IN for the device's Android Keystore: the JCA provider named "AndroidKeyStore" that
// Android registers in every app process (Robolectric registers none). It serves what
// identity/KeystoreIdentity.kt asks of it — KeyStore "AndroidKeyStore", KeyPairGenerator "EC"
// initialised with a KeyGenParameterSpec, KeyFactory "EC" answering KeyInfo — and the ECDSA
// Signature that a Keystore-bound private key needs (CSR signing, TLS client authentication).
//
// What it is, honestly: a *software* keystore. Keys are real EC key pairs made by the JDK and
// held in this process's memory (the "device"), under the alias the spec names, each with a
// self-signed certificate as Android stores for a generated key (subject, serial and validity
// from the spec: CN=fake, 1, 1970..2048 by default). The private key handed out is a handle, as
// on Android: algorithm "EC", its curve parameters (java.security.interfaces.ECKey), but no
// encoding and no private scalar, so it can only sign through this provider's Signature (found by
// the JCA's delayed provider selection). KeyInfo says SECURITY_LEVEL_SOFTWARE, not inside secure
// hardware, origin generated.
//
// Key attestation: this device has none. A KeyGenParameterSpec carrying an attestation challenge
// is refused by generateKeyPair() with a ProviderException (as Android's provider does when the
// device cannot attest), and nothing is stored; the agent then generates without the challenge.
// StrongBox and user authentication are likewise refused (no such hardware, no lock screen).
package dev.sytavex.standin

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import android.security.keystore.StrongBoxUnavailableException
import java.io.InputStream
import java.io.OutputStream
import java.math.BigInteger
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.InvalidParameterException
import java.security.Key
import java.security.KeyFactory
import java.security.KeyFactorySpi
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.KeyStoreSpi
import java.security.PrivateKey
import java.security.Provider
import java.security.ProviderException
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.Signature
import java.security.SignatureSpi
import java.security.cert.Certificate
import java.security.cert.X509Certificate
import java.security.interfaces.ECKey
import java.security.interfaces.ECPublicKey
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.InvalidKeySpecException
import java.security.spec.KeySpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder

/** The stand-in Android Keystore. Call [install] before the agent touches "AndroidKeyStore". */
object StandInKeyStore {
    const val PROVIDER = "AndroidKeyStore"

    /** One stored key: the real pair (never handed out) and what Android keeps beside it. */
    internal class Entry(
        val alias: String,
        val pair: KeyPair,
        val handle: KeystorePrivateKey,
        val certificate: X509Certificate,
        val keySize: Int,
        val purposes: Int,
        val digests: Array<String>,
        val created: Date,
    )

    /** The "device": every key this process generated, by alias. */
    internal val entries = ConcurrentHashMap<String, Entry>()

    /**
     * Registers the provider once (at the end of the provider list, so it serves only what names
     * it or what no earlier provider takes: its own key handles). If a provider of that name from
     * another class loader (another Robolectric sandbox) is registered, it is replaced.
     */
    @Synchronized
    fun install(): Provider {
        val present = Security.getProvider(PROVIDER)
        if (present is StandInKeystoreProvider) return present
        if (present != null) Security.removeProvider(PROVIDER)
        val provider = StandInKeystoreProvider()
        Security.addProvider(provider)
        return provider
    }

    /** Forgets every key, as a factory-reset device would. */
    fun clear() = entries.clear()

    /** The aliases that hold a key. */
    fun aliases(): Set<String> = entries.keys.toSet()

    internal fun generate(spec: KeyGenParameterSpec, curve: String, keySize: Int, random: SecureRandom?): KeyPair {
        if (spec.attestationChallenge != null) {
            throw ProviderException(
                "Failed to generate key pair: key attestation is not available on this device " +
                    "(the stand-in keystore has no attestation keys)",
            )
        }
        val software = KeyPairGenerator.getInstance("EC").run {
            if (random != null) initialize(ECGenParameterSpec(curve), random) else initialize(ECGenParameterSpec(curve))
            generateKeyPair()
        }
        val public = software.public as ECPublicKey
        val handle = KeystorePrivateKey(spec.keystoreAlias, public.params)
        val certificate = selfSigned(spec, software)
        val entry = Entry(
            alias = spec.keystoreAlias,
            pair = software,
            handle = handle,
            certificate = certificate,
            keySize = keySize,
            purposes = spec.purposes,
            digests = if (spec.isDigestsSpecified) spec.digests.clone() else emptyArray(),
            created = Date(),
        )
        // Generating under an alias replaces whatever it held, as on Android.
        entries[spec.keystoreAlias] = entry
        return KeyPair(certificate.publicKey, handle)
    }

    /** The certificate Android stores with a generated pair: self-signed, fields from the spec. */
    private fun selfSigned(spec: KeyGenParameterSpec, pair: KeyPair): X509Certificate {
        val subject = X500Name.getInstance(spec.certificateSubject.encoded)
        val serial: BigInteger = spec.certificateSerialNumber
        val builder = JcaX509v3CertificateBuilder(
            subject, serial, spec.certificateNotBefore, spec.certificateNotAfter, subject, pair.public,
        )
        val signer = JcaContentSignerBuilder("SHA256withECDSA").build(pair.private)
        return JcaX509CertificateConverter().getCertificate(builder.build(signer))
    }

    internal fun entryFor(key: Key?): Entry {
        val handle = key as? KeystorePrivateKey
            ?: throw InvalidKeyException("not a key of the AndroidKeyStore provider")
        val entry = entries[handle.alias]
        if (entry == null || entry.handle !== handle) {
            throw InvalidKeyException("the key is no longer in the keystore (alias ${handle.alias})")
        }
        return entry
    }

    /** The curve names Android's Keystore accepts, by key size. */
    internal val CURVES = mapOf(
        "p-224" to 224, "secp224r1" to 224,
        "p-256" to 256, "secp256r1" to 256, "prime256v1" to 256,
        "p-384" to 384, "secp384r1" to 384,
        "p-521" to 521, "secp521r1" to 521,
    )
    internal val CURVE_BY_SIZE = mapOf(224 to "secp224r1", 256 to "secp256r1", 384 to "secp384r1", 521 to "secp521r1")
}

/**
 * A private key held in the keystore, as Android hands it out: no encoding, no private value;
 * its curve is known. Signing with it goes through [StandInKeystoreProvider]'s Signature.
 */
class KeystorePrivateKey internal constructor(
    val alias: String,
    private val ecParams: ECParameterSpec,
) : PrivateKey, ECKey {
    override fun getAlgorithm(): String = KeyProperties.KEY_ALGORITHM_EC
    override fun getFormat(): String? = null
    override fun getEncoded(): ByteArray? = null
    override fun getParams(): ECParameterSpec = ecParams
    override fun toString(): String = "AndroidKeyStore EC private key ($alias)"

    private companion object {
        private const val serialVersionUID = 1L
    }
}

/** The JCA provider registered as "AndroidKeyStore". */
class StandInKeystoreProvider : Provider(
    StandInKeyStore.PROVIDER,
    "1.0",
    "Stand-in for the Android Keystore: software EC keys held in process memory",
) {
    init {
        service("KeyStore", "AndroidKeyStore") { KeystoreSpi() }
        service("KeyPairGenerator", "EC") { EcKeyPairGeneratorSpi() }
        service("KeyFactory", "EC") { EcKeyFactorySpi() }
        for (digest in listOf("NONE", "SHA256", "SHA384", "SHA512")) {
            service("Signature", "${digest}withECDSA") { EcdsaSignatureSpi(digest) }
        }
    }

    private fun service(type: String, algorithm: String, make: () -> Any) {
        putService(object : Service(this, type, algorithm, "dev.sytavex.standin.StandInKeystoreProvider.$type.$algorithm", null, null) {
            override fun newInstance(constructorParameter: Any?): Any = make()
        })
    }

    private companion object {
        private const val serialVersionUID = 1L
    }
}

/** KeyStore "AndroidKeyStore": the aliases of [StandInKeyStore.entries]; nothing is imported. */
internal class KeystoreSpi : KeyStoreSpi() {
    private var loaded = false

    private fun entries(): Map<String, StandInKeyStore.Entry> {
        if (!loaded) throw IllegalStateException("the keystore is not loaded")
        return StandInKeyStore.entries
    }

    override fun engineLoad(stream: InputStream?, password: CharArray?) {
        if (stream != null) throw IllegalArgumentException("InputStream not supported")
        if (password != null) throw IllegalArgumentException("password not supported")
        loaded = true
    }

    override fun engineLoad(param: KeyStore.LoadStoreParameter?) {
        if (param != null) throw IllegalArgumentException("LoadStoreParameter not supported")
        loaded = true
    }

    override fun engineGetKey(alias: String, password: CharArray?): Key? = entries()[alias]?.handle

    override fun engineGetCertificateChain(alias: String): Array<Certificate>? =
        entries()[alias]?.let { arrayOf<Certificate>(it.certificate) }

    override fun engineGetCertificate(alias: String): Certificate? = entries()[alias]?.certificate

    override fun engineGetCreationDate(alias: String): Date? = entries()[alias]?.created?.let { Date(it.time) }

    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
        throw KeyStoreException("the stand-in keystore does not import keys; generate them with KeyPairGenerator")
    }

    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) {
        throw KeyStoreException("the stand-in keystore does not import keys; generate them with KeyPairGenerator")
    }

    override fun engineSetCertificateEntry(alias: String, cert: Certificate) {
        throw KeyStoreException("the stand-in keystore does not import certificates")
    }

    override fun engineDeleteEntry(alias: String) {
        entries()
        StandInKeyStore.entries.remove(alias)
    }

    override fun engineAliases(): Enumeration<String> = Collections.enumeration(entries().keys.toList())

    override fun engineContainsAlias(alias: String): Boolean = entries().containsKey(alias)

    override fun engineSize(): Int = entries().size

    override fun engineIsKeyEntry(alias: String): Boolean = entries().containsKey(alias)

    override fun engineIsCertificateEntry(alias: String): Boolean = false

    override fun engineGetCertificateAlias(cert: Certificate): String? =
        entries().values.firstOrNull { it.certificate == cert }?.alias

    override fun engineStore(stream: OutputStream?, password: CharArray?) {
        throw UnsupportedOperationException("the AndroidKeyStore cannot be stored to a stream")
    }
}

/** KeyPairGenerator "EC" of "AndroidKeyStore": takes only a [KeyGenParameterSpec]. */
internal class EcKeyPairGeneratorSpi : KeyPairGeneratorSpi() {
    private var spec: KeyGenParameterSpec? = null
    private var curve: String = "secp256r1"
    private var size: Int = 256
    private var random: SecureRandom? = null

    override fun initialize(keysize: Int, random: SecureRandom?) {
        throw IllegalArgumentException("${KeyGenParameterSpec::class.java.name} required to initialize this KeyPairGenerator")
    }

    override fun initialize(params: AlgorithmParameterSpec?, random: SecureRandom?) {
        val spec = params as? KeyGenParameterSpec
            ?: throw InvalidAlgorithmParameterException("${KeyGenParameterSpec::class.java.name} required to initialize this KeyPairGenerator")
        val named = when (val algorithm = spec.algorithmParameterSpec) {
            null -> null
            is ECGenParameterSpec -> algorithm.name.lowercase().let {
                it to (StandInKeyStore.CURVES[it] ?: throw InvalidAlgorithmParameterException("unsupported EC curve: ${algorithm.name}"))
            }
            else -> throw InvalidAlgorithmParameterException("EC key generation takes an ECGenParameterSpec, not ${algorithm.javaClass.simpleName}")
        }
        val size = when {
            named != null && spec.keySize != -1 && spec.keySize != named.second ->
                throw InvalidAlgorithmParameterException("key size ${spec.keySize} does not match curve ${named.first}")
            named != null -> named.second
            spec.keySize == -1 -> 256
            else -> spec.keySize
        }
        val curve = StandInKeyStore.CURVE_BY_SIZE[size]
            ?: throw InvalidAlgorithmParameterException("unsupported EC key size: $size")
        if (spec.purposes and (KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY or KeyProperties.PURPOSE_AGREE_KEY or KeyProperties.PURPOSE_ATTEST_KEY) == 0) {
            throw InvalidAlgorithmParameterException("an EC key needs a purpose of sign, verify, agree-key or attest-key")
        }
        if (spec.isUserAuthenticationRequired) {
            throw InvalidAlgorithmParameterException("user authentication needs a secure lock screen, which this device has not")
        }
        this.spec = spec
        this.curve = curve
        this.size = size
        this.random = random
    }

    override fun generateKeyPair(): KeyPair {
        val spec = spec ?: throw IllegalStateException("not initialized")
        if (spec.isStrongBoxBacked) throw StrongBoxUnavailableException("this device has no StrongBox")
        return StandInKeyStore.generate(spec, curve, size, random)
    }
}

/** KeyFactory "EC" of "AndroidKeyStore": KeyInfo for its private keys; no key material out. */
internal class EcKeyFactorySpi : KeyFactorySpi() {
    private val software: KeyFactory get() = KeyFactory.getInstance("EC")

    override fun engineGeneratePrivate(keySpec: KeySpec?): PrivateKey =
        throw InvalidKeySpecException("to make a key in the Android Keystore, use KeyPairGenerator")

    override fun engineGeneratePublic(keySpec: KeySpec?): PublicKey = software.generatePublic(keySpec)

    override fun <T : KeySpec> engineGetKeySpec(key: Key?, keySpec: Class<T>?): T {
        if (key == null || keySpec == null) throw InvalidKeySpecException("key and keySpec must not be null")
        if (key is PublicKey) return software.getKeySpec(key, keySpec)
        val entry = try {
            StandInKeyStore.entryFor(key)
        } catch (e: InvalidKeyException) {
            throw InvalidKeySpecException(e.message, e)
        }
        if (!keySpec.isAssignableFrom(KeyInfo::class.java)) {
            throw InvalidKeySpecException("the key material of an Android Keystore key is not available; only KeyInfo is")
        }
        return keySpec.cast(keyInfo(entry))
    }

    private fun keyInfo(entry: StandInKeyStore.Entry): KeyInfo = KeyInfo(
        entry.alias,
        /* insideSecureHardware = */ false,
        KeyProperties.ORIGIN_GENERATED,
        entry.keySize,
        /* keyValidityStart = */ null,
        /* keyValidityForOriginationEnd = */ null,
        /* keyValidityForConsumptionEnd = */ null,
        entry.purposes,
        /* encryptionPaddings = */ emptyArray(),
        /* signaturePaddings = */ emptyArray(),
        entry.digests.clone(),
        /* blockModes = */ emptyArray(),
        /* userAuthenticationRequired = */ false,
        /* userAuthenticationValidityDurationSeconds = */ 0,
        /* userAuthenticationType = */ 0,
        /* userAuthenticationRequirementEnforcedBySecureHardware = */ false,
        /* userAuthenticationValidWhileOnBody = */ false,
        /* unlockedDeviceRequired = */ false,
        /* trustedUserPresenceRequired = */ false,
        /* invalidatedByBiometricEnrollment = */ false,
        /* userConfirmationRequired = */ false,
        KeyProperties.SECURITY_LEVEL_SOFTWARE,
        KeyProperties.UNRESTRICTED_USAGE_COUNT,
    )

    override fun engineTranslateKey(key: Key?): Key = when (key) {
        is KeystorePrivateKey -> StandInKeyStore.entryFor(key).handle
        is PublicKey -> software.translateKey(key)
        else -> throw InvalidKeyException("not a key of the AndroidKeyStore provider")
    }
}

/**
 * Signature "<digest>withECDSA" for keystore keys only: checks the key's purposes and authorised
 * digests as Android's Keystore does, then signs with the held private key.
 */
internal class EcdsaSignatureSpi(private val digest: String) : SignatureSpi() {
    private var delegate: Signature? = null

    override fun engineInitSign(privateKey: PrivateKey?) {
        val entry = StandInKeyStore.entryFor(privateKey)
        if (entry.purposes and KeyProperties.PURPOSE_SIGN == 0) {
            throw InvalidKeyException("the key is not authorised for signing")
        }
        val wanted = if (digest == "NONE") KeyProperties.DIGEST_NONE else "SHA-${digest.removePrefix("SHA")}"
        if (entry.digests.none { it.equals(wanted, ignoreCase = true) }) {
            throw InvalidKeyException("digest $wanted is not authorised for this key")
        }
        delegate = Signature.getInstance("${digest}withECDSA").apply { initSign(entry.pair.private) }
    }

    override fun engineInitVerify(publicKey: PublicKey?) {
        throw InvalidKeyException("the AndroidKeyStore provider signs with its own keys; verify with a public-key provider")
    }

    private fun active(): Signature = delegate ?: throw java.security.SignatureException("not initialized for signing")

    override fun engineUpdate(b: Byte) = active().update(b)

    override fun engineUpdate(b: ByteArray, off: Int, len: Int) = active().update(b, off, len)

    override fun engineSign(): ByteArray = active().sign()

    override fun engineVerify(sigBytes: ByteArray?): Boolean =
        throw java.security.SignatureException("not initialized for verification")

    @Deprecated("Deprecated in Java")
    override fun engineSetParameter(param: String?, value: Any?) =
        throw InvalidParameterException("no parameters")

    @Deprecated("Deprecated in Java")
    override fun engineGetParameter(param: String?): Any? =
        throw InvalidParameterException("no parameters")
}
