// Stand-in for the Controller's key material: its certificate authority (screen, server and
// broker certificates, the CRL mosquitto reads) and its signing keys (two roots, one key per
// purpose, ES256 envelopes). Everything is made fresh when a stand-in starts; nothing is pinned.
package dev.sytavex.standin

import dev.sytavex.signing.KeyPurpose
import java.math.BigInteger
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.security.cert.X509Certificate
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.time.Duration
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.Date
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.BasicConstraints
import org.bouncycastle.asn1.x509.ExtendedKeyUsage
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.asn1.x509.GeneralName
import org.bouncycastle.asn1.x509.GeneralNames
import org.bouncycastle.asn1.x509.KeyPurposeId
import org.bouncycastle.asn1.x509.KeyUsage
import org.bouncycastle.cert.X509v2CRLBuilder
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder

/** Small helpers: fresh P-256 pairs, PEM, base64url, ids, SHA-256. */
object StandInCrypto {
    private val random = SecureRandom()
    private const val CROCKFORD = "0123456789ABCDEFGHJKMNPQRSTVWXYZ"

    fun newKeyPair(): KeyPair = KeyPairGenerator.getInstance("EC")
        .apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()

    fun b64url(bytes: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

    fun sha256Hex(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    fun pem(type: String, der: ByteArray): String =
        "-----BEGIN $type-----\n" + Base64.getMimeEncoder(64, "\n".toByteArray()).encodeToString(der) + "\n-----END $type-----\n"

    fun pem(certificate: X509Certificate): String = pem("CERTIFICATE", certificate.encoded)

    /** [prefix] + 26 Crockford characters: 48 bits of time, then 80 random bits. */
    fun id(prefix: String): String {
        val out = StringBuilder(prefix)
        var t = Instant.now().toEpochMilli()
        val time = CharArray(10)
        for (i in 9 downTo 0) { time[i] = CROCKFORD[(t and 31).toInt()]; t = t shr 5 }
        out.append(time)
        repeat(16) { out.append(CROCKFORD[random.nextInt(32)]) }
        return out.toString()
    }

    /** A pairing code: 8 characters of [2-9A-HJ-NP-Z]. */
    fun pairingCode(): String {
        val alphabet = "23456789ABCDEFGHJKLMNPQRSTUVWXYZ"
        return String(CharArray(8) { alphabet[random.nextInt(alphabet.length)] })
    }

    fun token(): String = b64url(ByteArray(24).also(random::nextBytes))

    fun serial(): BigInteger = BigInteger(96, random).add(BigInteger.ONE)

    /** SHA-256 hex of the SubjectPublicKeyInfo: the fingerprint a ScreenRevocation names. */
    fun keyFingerprint(key: PublicKey): String = sha256Hex(key.encoded)

    /** RFC 3339, UTC, milliseconds. */
    fun time(at: Instant): String = at.truncatedTo(ChronoUnit.MILLIS).toString()
}

/** The stand-in's own certificate authority. */
class StandInCa {
    val keyPair: KeyPair = StandInCrypto.newKeyPair()
    private val name = X500Name("CN=Stand-in Controller CA,O=standin")
    val certificate: X509Certificate = build(name, keyPair.public, Duration.ofDays(3650), ca = true, sans = emptyList(), server = false)
    val pem: String get() = StandInCrypto.pem(certificate)

    /** A leaf for [publicKey]: CN = [cn]; [sans] as DNS names (a server certificate) or none (a client). */
    fun issue(cn: String, publicKey: PublicKey, validity: Duration, sans: List<String> = emptyList()): X509Certificate =
        build(X500Name("CN=$cn"), publicKey, validity, ca = false, sans = sans, server = sans.isNotEmpty())

    /** A PEM CRL naming [serials], for mosquitto's crlfile. */
    fun crlPem(serials: Collection<BigInteger>): String {
        val now = Date()
        val builder = X509v2CRLBuilder(name, now).setNextUpdate(Date(now.time + Duration.ofDays(7).toMillis()))
        serials.forEach { builder.addCRLEntry(it, now, org.bouncycastle.asn1.x509.CRLReason.keyCompromise) }
        return StandInCrypto.pem("X509 CRL", builder.build(signer()).encoded)
    }

    private fun signer() = JcaContentSignerBuilder("SHA256withECDSA").build(keyPair.private)

    private fun build(subject: X500Name, key: PublicKey, validity: Duration, ca: Boolean, sans: List<String>, server: Boolean): X509Certificate {
        val now = Instant.now()
        // Backdated for clock skew, by at most a tenth of the validity so short test validities stay short.
        val skew = minOf(Duration.ofSeconds(60), validity.dividedBy(10))
        val builder = JcaX509v3CertificateBuilder(
            name, StandInCrypto.serial(), Date.from(now.minus(skew)), Date.from(now.plus(validity)), subject, key,
        )
        builder.addExtension(Extension.basicConstraints, true, if (ca) BasicConstraints(0) else BasicConstraints(false))
        builder.addExtension(
            Extension.keyUsage, true,
            KeyUsage(if (ca) KeyUsage.keyCertSign or KeyUsage.cRLSign else KeyUsage.digitalSignature),
        )
        if (!ca) {
            val purpose = if (server) KeyPurposeId.id_kp_serverAuth else KeyPurposeId.id_kp_clientAuth
            builder.addExtension(Extension.extendedKeyUsage, false, ExtendedKeyUsage(purpose))
        }
        if (sans.isNotEmpty()) {
            builder.addExtension(
                Extension.subjectAlternativeName, false,
                GeneralNames(sans.map { GeneralName(GeneralName.dNSName, it) }.toTypedArray()),
            )
        }
        return JcaX509CertificateConverter().getCertificate(builder.build(signer()))
    }
}

/** One ES256 key with its id. */
class SigningKeyPair(val keyId: String, val keyPair: KeyPair = StandInCrypto.newKeyPair()) {
    /** The public half as an EC JWK: x and y, 32 bytes each, unpadded base64url. */
    fun jwk(): JsonObject {
        val point = (keyPair.public as ECPublicKey).w
        fun coordinate(value: BigInteger): String {
            val raw = value.toByteArray().let { if (it.size > 32) it.copyOfRange(it.size - 32, it.size) else it }
            return StandInCrypto.b64url(ByteArray(32 - raw.size) + raw)
        }
        return buildJsonObject {
            put("kty", "EC"); put("crv", "P-256")
            put("x", coordinate(point.affineX)); put("y", coordinate(point.affineY))
        }
    }

    /** ES256 over [payload]: the DER signature turned into the 64-byte r‖s form. */
    fun sign(payload: ByteArray): ByteArray {
        val der = Signature.getInstance("SHA256withECDSA").run {
            initSign(keyPair.private as PrivateKey); update(payload); sign()
        }
        // SEQUENCE { INTEGER r, INTEGER s }; every length fits one byte for P-256.
        var at = 2
        fun integer(): ByteArray {
            check(der[at].toInt() == 0x02) { "not a DER ECDSA signature" }
            val length = der[at + 1].toInt()
            val value = der.copyOfRange(at + 2, at + 2 + length)
            at += 2 + length
            val trimmed = if (value.size > 32) value.copyOfRange(value.size - 32, value.size) else value
            return ByteArray(32 - trimmed.size) + trimmed
        }
        return integer() + integer()
    }
}

/** A signed envelope of [payload] by [signers], in order. */
fun envelope(payload: ByteArray, vararg signers: SigningKeyPair): JsonObject = buildJsonObject {
    put("payload", StandInCrypto.b64url(payload))
    putJsonArray("signatures") {
        signers.forEach { key ->
            add(buildJsonObject { put("keyId", key.keyId); put("alg", "ES256"); put("sig", StandInCrypto.b64url(key.sign(payload))) })
        }
    }
}

/** One key-set generation: a key per purpose, the set signed by a root. */
class StandInKeySet(val version: Long, root: SigningKeyPair, val notAfter: Instant? = null) {
    val keys: Map<KeyPurpose, SigningKeyPair> = KeyPurpose.entries.associateWith { SigningKeyPair("${it.wire}-v$version") }

    val payload: ByteArray = buildJsonObject {
        put("type", "key-set")
        put("version", version)
        put("issuedAt", StandInCrypto.time(Instant.now()))
        putJsonArray("keys") {
            keys.forEach { (purpose, key) ->
                add(buildJsonObject {
                    put("keyId", key.keyId); put("purpose", purpose.wire); put("alg", "ES256")
                    put("publicKey", key.jwk())
                    notAfter?.let { put("notAfter", StandInCrypto.time(it)) }
                })
            }
        }
    }.toString().toByteArray()

    val envelope: JsonObject = envelope(payload, root)
}

/** The two roots as the build pins them: `[{keyId, publicKey}]`. */
fun rootKeysJson(roots: List<SigningKeyPair>): String =
    JsonArray(roots.map { buildJsonObject { put("keyId", it.keyId); put("publicKey", it.jwk()) } }).toString()

internal fun JsonObject.bytes(): ByteArray = toString().toByteArray()
