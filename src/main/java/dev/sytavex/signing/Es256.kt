package dev.sytavex.signing

import java.math.BigInteger
import java.security.GeneralSecurityException
import java.security.KeyFactory
import java.security.ProviderException
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.ECFieldFp
import java.security.spec.ECParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPublicKeySpec
import java.security.spec.EllipticCurve
import kotlinx.serialization.Serializable

/**
 * An EC public key as a JWK (RFC 7518 §6.2.1): `kty`, `crv`, and the coordinates `x` and `y` in
 * unpadded base64url. No member has a default, so a strict decoder refuses a missing member as
 * well as an extra one, and equality is member by member.
 */
@Serializable
data class EcJwk(
    val kty: String,
    val crv: String,
    val x: String,
    val y: String,
)

/**
 * ES256 (RFC 7518 §3.4): ECDSA over P-256 with SHA-256, with signatures in the JOSE form, the
 * 32-byte big-endian r followed by the 32-byte s.
 */
object Es256 {
    private const val FIELD_BYTES = 32

    // The P-256 domain parameters (FIPS 186-4 D.1.2.3), written out so that no provider's
    // support for named-curve lookup is needed.
    private val P = BigInteger("ffffffff00000001000000000000000000000000ffffffffffffffffffffffff", 16)
    private val A = P - BigInteger.valueOf(3)
    private val B = BigInteger("5ac635d8aa3a93e7b3ebbd55769886bc651d06b0cc53b0f63bce3c3e27d2604b", 16)
    private val N = BigInteger("ffffffff00000000ffffffffffffffffbce6faada7179e84f3b9cac2fc632551", 16)
    private val G = ECPoint(
        BigInteger("6b17d1f2e12c4247f8bce6e563a440f277037d812deb33a0f4a13945d898c296", 16),
        BigInteger("4fe342e2fe1a7f9b8ee7eb4a7c0f9e162bce33576b315ececbb6406837bf51f5", 16),
    )
    private val P256 = ECParameterSpec(EllipticCurve(ECFieldFp(P), A, B), G, N, 1)

    /**
     * The P-256 public key [jwk] describes, or null (never a throw) when `kty` is not `EC`, `crv`
     * is not `P-256`, a coordinate is not base64url of exactly 32 bytes, or the point is not on
     * the curve.
     */
    fun publicKeyFromJwk(jwk: EcJwk): ECPublicKey? {
        if (jwk.kty != "EC" || jwk.crv != "P-256") return null
        val x = coordinate(jwk.x) ?: return null
        val y = coordinate(jwk.y) ?: return null
        // y² = x³ + ax + b (mod p). P-256 has cofactor 1, so any point on it is in the group;
        // the point at infinity has no affine coordinates and so cannot be written here.
        if (y.multiply(y).mod(P) != x.pow(3).add(A.multiply(x)).add(B).mod(P)) return null
        return try {
            KeyFactory.getInstance("EC").generatePublic(ECPublicKeySpec(ECPoint(x, y), P256)) as? ECPublicKey
        } catch (_: GeneralSecurityException) {
            null
        } catch (_: IllegalArgumentException) {
            null
        }
    }

    /** Whether [signature] (JOSE r‖s) is [key]'s ES256 signature over [data]. Never throws. */
    internal fun verify(key: ECPublicKey, data: ByteArray, signature: ByteArray): Boolean {
        if (signature.size != 2 * FIELD_BYTES) return false
        val r = BigInteger(1, signature.copyOfRange(0, FIELD_BYTES))
        val s = BigInteger(1, signature.copyOfRange(FIELD_BYTES, 2 * FIELD_BYTES))
        // Both halves must lie in [1, n-1]; a provider should refuse the rest, but need not be
        // trusted to.
        if (r.signum() == 0 || s.signum() == 0 || r >= N || s >= N) return false
        return try {
            Signature.getInstance("SHA256withECDSA").run {
                initVerify(key)
                update(data)
                verify(der(r, s))
            }
        } catch (_: GeneralSecurityException) {
            false
        } catch (_: ProviderException) {
            false
        }
    }

    /** A coordinate: unpadded base64url of exactly 32 bytes, below the field prime. */
    private fun coordinate(text: String): BigInteger? {
        val bytes = Base64Url.decode(text)?.takeIf { it.size == FIELD_BYTES } ?: return null
        return BigInteger(1, bytes).takeIf { it < P }
    }

    /**
     * The DER form Java's providers take: SEQUENCE { INTEGER r, INTEGER s }. Each INTEGER is at
     * most 33 bytes (a leading zero when the top bit is set), so every length fits one byte.
     */
    private fun der(r: BigInteger, s: BigInteger): ByteArray {
        fun integer(value: BigInteger): ByteArray = value.toByteArray().let { byteArrayOf(0x02, it.size.toByte()) + it }
        val body = integer(r) + integer(s)
        return byteArrayOf(0x30, body.size.toByte()) + body
    }
}
