package dev.sytavex.signing

import java.security.interfaces.ECPublicKey
import java.time.Instant
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Why an envelope or a key set was refused. [wire] is the form reported to the Controller. */
enum class RefusalReason(val wire: String) {
    /** Not a signed envelope: wrong shape, an alg other than ES256, or bad base64url. */
    MALFORMED("malformed"),

    /** No signature names a key that is held; a fresher key set may know it. */
    UNKNOWN_KEY("unknown-key"),

    /** The signing key is held but may not sign this kind of document. */
    WRONG_PURPOSE("wrong-purpose"),

    /** The signing key's notAfter had passed when the envelope was judged. */
    KEY_EXPIRED("key-expired"),

    /** A usable key is named, but the signature does not verify over the payload. */
    BAD_SIGNATURE("bad-signature"),

    /** A root-signed payload that does not decode as a key set. */
    NOT_A_KEY_SET("not-a-key-set"),

    /** A key set older than the one already held. */
    STALE_KEY_SET("stale-key-set"),
}

/** The outcome of [Envelope.verify]. A refusal is a value, not an exception. */
sealed class VerifyResult {
    /** Signature by [keyId], a key of [purpose], verified over [payload] (the decoded bytes). */
    class Ok(val keyId: String, val purpose: KeyPurpose, val payload: ByteArray) : VerifyResult()

    /** Refused for [reason]; [detail] is a short human-readable account, when there is one. */
    data class Refused(val reason: RefusalReason, val detail: String?) : VerifyResult()
}

/** What a key lookup says of the key one signature names. */
internal sealed interface KeyCheck {
    class Usable(val key: ECPublicKey) : KeyCheck

    class Unusable(val refusal: VerifyResult.Refused) : KeyCheck
}

/** What [Envelope.open] comes to: the payload and the key that signed it, or a refusal. */
internal sealed interface Opened {
    class Signed(val keyId: String, val payload: ByteArray) : Opened

    class Refused(val refusal: VerifyResult.Refused) : Opened
}

/**
 * Signed envelopes: `{"payload":"<base64url>","signatures":[{"keyId","alg":"ES256","sig"}]}`.
 *
 * What is signed is the decoded payload bytes, never the envelope's own bytes, so an envelope may
 * be re-serialised without breaking it. Each signature is the JOSE r‖s form, in base64url.
 */
object Envelope {
    /** Signatures past the eighth are never read. */
    private const val MAX_SIGNATURES = 8

    private val MEMBERS = setOf("payload", "signatures")
    private val SIGNATURE_MEMBERS = setOf("keyId", "alg", "sig")
    private val KEY_ID = Regex("""^[a-z0-9][a-z0-9-]{0,62}$""")

    /**
     * When every signature fails, the refusal reported: a bad signature by a usable key first (the
     * envelope was altered), then an unknown key (a fresher key set might verify it), then an
     * expired key, then a key of the wrong purpose.
     */
    private val MOST_TELLING = listOf(
        RefusalReason.BAD_SIGNATURE,
        RefusalReason.UNKNOWN_KEY,
        RefusalReason.KEY_EXPIRED,
        RefusalReason.WRONG_PURPOSE,
    )

    /**
     * Verify [envelope] against [trust] for a key of [purpose], judging expiry at [at]; with
     * [at] = [Instant.EPOCH] expiry is not judged. Signatures are tried in order and the first
     * that passes gives Ok. Never throws.
     */
    fun verify(envelope: JsonElement, trust: TrustStore, purpose: KeyPurpose, at: Instant): VerifyResult {
        val opened = open(envelope) { keyId ->
            val key = trust[keyId]
            val notAfter = key?.notAfter
            when {
                key == null -> unusable(RefusalReason.UNKNOWN_KEY, "${name(keyId)} is not in the key set")
                key.purpose != purpose -> unusable(
                    RefusalReason.WRONG_PURPOSE,
                    "${name(keyId)} is a ${key.purpose.wire} key; this needs a ${purpose.wire} key",
                )
                // notAfter is the last instant the key is good for.
                at != Instant.EPOCH && notAfter != null && at.isAfter(notAfter) ->
                    unusable(RefusalReason.KEY_EXPIRED, "${name(keyId)} expired at $notAfter")
                else -> KeyCheck.Usable(key.publicKey)
            }
        }
        return when (opened) {
            is Opened.Signed -> VerifyResult.Ok(opened.keyId, purpose, opened.payload)
            is Opened.Refused -> opened.refusal
        }
    }

    /**
     * Read [envelope]'s shape, then try its signatures in order: [check] says whether the named
     * key may be used, and the first usable key whose signature verifies opens the envelope.
     */
    internal fun open(envelope: JsonElement, check: (keyId: String) -> KeyCheck): Opened {
        val obj = envelope as? JsonObject
        if (obj == null || obj.keys != MEMBERS) return malformed("the envelope is not {payload, signatures}")
        val payload = string(obj["payload"])?.let(Base64Url::decode)
            ?: return malformed("the payload is not base64url")
        val signatures = obj["signatures"] as? JsonArray
        if (signatures.isNullOrEmpty()) return malformed("the envelope carries no signatures")

        val read = signatures.take(MAX_SIGNATURES).map { element ->
            val signature = element as? JsonObject
            if (signature == null || signature.keys != SIGNATURE_MEMBERS) {
                return malformed("a signature is not {keyId, alg, sig}")
            }
            if (string(signature["alg"]) != "ES256") return malformed("a signature's alg is not ES256")
            val keyId = string(signature["keyId"]) ?: return malformed("a signature's keyId is not a string")
            val sig = string(signature["sig"])?.let(Base64Url::decode)
                ?: return malformed("a signature's sig is not base64url")
            keyId to sig
        }

        var refusal: VerifyResult.Refused? = null
        for ((keyId, sig) in read) {
            val failed = when (val judged = check(keyId)) {
                is KeyCheck.Unusable -> judged.refusal
                is KeyCheck.Usable -> {
                    if (Es256.verify(judged.key, payload, sig)) return Opened.Signed(keyId, payload)
                    VerifyResult.Refused(RefusalReason.BAD_SIGNATURE, "the signature by ${name(keyId)} does not verify")
                }
            }
            // On a tie the earlier signature's refusal stands.
            if (refusal == null || rank(failed.reason) < rank(refusal.reason)) refusal = failed
        }
        return Opened.Refused(refusal ?: VerifyResult.Refused(RefusalReason.MALFORMED, "no signature was read"))
    }

    internal fun unusable(reason: RefusalReason, detail: String): KeyCheck =
        KeyCheck.Unusable(VerifyResult.Refused(reason, detail))

    /** A key id for a detail: quoted only when well-formed, so no sender text travels on unchecked. */
    internal fun name(keyId: String): String = if (KEY_ID.matches(keyId)) "key $keyId" else "an ill-formed key id"

    private fun rank(reason: RefusalReason): Int = MOST_TELLING.indexOf(reason).let { if (it < 0) MOST_TELLING.size else it }

    private fun malformed(detail: String): Opened = Opened.Refused(VerifyResult.Refused(RefusalReason.MALFORMED, detail))

    private fun string(element: JsonElement?): String? = (element as? JsonPrimitive)?.takeIf { it.isString }?.content
}
