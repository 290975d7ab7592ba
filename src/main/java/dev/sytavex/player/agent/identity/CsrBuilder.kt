package dev.sytavex.player.agent.identity

import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.security.PublicKey

import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.AlgorithmIdentifier
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers
import org.bouncycastle.operator.ContentSigner
import org.bouncycastle.pkcs.PKCS10CertificationRequest
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder

/** Builds the PKCS#10 certificate request for the device key. */
internal object CsrBuilder {

    /** The subject written into the CSR. */
    const val SUBJECT = "CN=sytavex-screen"

    /** Build a PEM CSR for [publicKey], signed by [sign] (which holds the device key's private half). */
    fun build(publicKey: PublicKey, sign: (ByteArray) -> ByteArray): String {
        // The key's X.509 encoding is parsed as the SubjectPublicKeyInfo, so the request carries
        // the same public key that [sign] must match.
        val spki = SubjectPublicKeyInfo.getInstance(publicKey.encoded)
        val builder = PKCS10CertificationRequestBuilder(X500Name(SUBJECT), spki)
        val signer = CallbackSigner(sign)
        // The builder writes the request body into the signer's stream, then asks for the
        // signature over exactly those bytes.
        val csr: PKCS10CertificationRequest = builder.build(signer)
        return Pem.encode("CERTIFICATE REQUEST", csr.encoded)
    }

    /** Adapts the device key's signer to BouncyCastle's [ContentSigner]. */
    private class CallbackSigner(
        private val sign: (ByteArray) -> ByteArray,
    ) : ContentSigner {
        /**
         * This buffer only ever grows, so each signer instance signs one request; a second build
         * through it would sign both bodies joined together.
         */
        private val buffer = ByteArrayOutputStream()

        /**
         * The algorithm is fixed, so [sign] must return an ECDSA signature over SHA-256, or the
         * request will not verify.
         */
        override fun getAlgorithmIdentifier(): AlgorithmIdentifier =
            AlgorithmIdentifier(X9ObjectIdentifiers.ecdsa_with_SHA256)

        override fun getOutputStream(): OutputStream = buffer

        // Signs everything written to the output stream.
        override fun getSignature(): ByteArray = sign(buffer.toByteArray())
    }
}
