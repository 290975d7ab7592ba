package dev.sytavex.player.agent.identity

import java.security.PublicKey
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.Base64

/**
 * PEM handling for the identity material.
 *
 * The encoder emits `\n` line endings and no others, wrapping the base64 body at 64 characters.
 */
object Pem {

    /**
     * The body may hold only base64 characters and whitespace; a block with headers or other text
     * does not match and is skipped.
     */
    private val CERTIFICATE_BLOCK =
        Regex("-----BEGIN CERTIFICATE-----([A-Za-z0-9+/=\\s]+)-----END CERTIFICATE-----")

    private val mimeDecoder = Base64.getMimeDecoder()
    /**
     * The MIME encoder puts no separator after the last line, so encode adds the final newline
     * itself.
     */
    private val lineEncoder = Base64.getMimeEncoder(64, "\n".toByteArray(Charsets.US_ASCII))

    /** Every certificate [pem] carries, in order — a chain arrives as successive blocks. */
    fun certificates(pem: String): List<X509Certificate> {
        val factory = CertificateFactory.getInstance("X.509")
        // Input with no certificate blocks gives an empty list, not an error.
        return CERTIFICATE_BLOCK.findAll(pem).map { match ->
            val der = try {
                mimeDecoder.decode(match.groupValues[1])
            } catch (e: IllegalArgumentException) {
                throw CertificateException("a certificate block is not base64", e)
            }
            // Bytes that decode but are not a certificate fail here with CertificateException.
            factory.generateCertificate(der.inputStream()) as X509Certificate
        }.toList()
    }

    /** The one certificate in [pem]; anything other than exactly one is an error. */
    fun certificate(pem: String): X509Certificate =
        certificates(pem).singleOrNull()
            ?: throw CertificateException("expected exactly one PEM certificate")

    /** A certificate as PEM. */
    fun encodeCertificate(certificate: X509Certificate): String =
        encode("CERTIFICATE", certificate.encoded)

    /** A DER block as PEM of [label]. */
    fun encode(label: String, der: ByteArray): String =
        "-----BEGIN $label-----\n${lineEncoder.encodeToString(der)}\n-----END $label-----\n"

    /** The DER of the [label] block in [pem], or `null` when it is absent or not base64. */
    fun decode(label: String, pem: String): ByteArray? {
        // Only the first block with this label is returned.
        val match = Regex(
            "-----BEGIN $label-----([A-Za-z0-9+/=\\s]+)-----END $label-----",
        ).find(pem) ?: return null
        return try {
            mimeDecoder.decode(match.groupValues[1])
        } catch (e: IllegalArgumentException) {
            null
        }
    }

    /** True when both public keys are present and encode identically. */
    fun sameKey(a: PublicKey?, b: PublicKey?): Boolean {
        // A missing key or one without an encoding never matches, so two nulls are not the same
        // key.
        val left = a?.encoded ?: return false
        val right = b?.encoded ?: return false
        return left.contentEquals(right)
    }
}
