package dev.sytavex.signing

import dev.sytavex.schemas.KeySet
import java.security.interfaces.ECPublicKey
import java.time.Instant
import java.time.OffsetDateTime
import java.time.format.DateTimeParseException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** The outcome of [KeySetLoader.load]. A refusal is a value, not an exception. */
sealed class LoadKeySetResult {
    /** [keySet] verified against a root; [trust] holds every one of its keys. */
    class Ok(val keySet: KeySet, val trust: TrustStore) : LoadKeySetResult()

    /** Refused for [reason]; [detail] is a short human-readable account, when there is one. */
    data class Refused(val reason: RefusalReason, val detail: String?) : LoadKeySetResult()
}

/**
 * Loads a key set: an envelope signed by one of the pinned roots whose payload is a
 * [KeySet] (`{type: "key-set", version, issuedAt, keys: [...]}`).
 */
object KeySetLoader {
    /** A key set is small and flat: object, keys, key, publicKey. */
    private const val MAX_DEPTH = 8

    private val STRICT = Json { ignoreUnknownKeys = false }
    private val KEY_ID = Regex("""^[a-z0-9][a-z0-9-]{0,62}$""")

    /**
     * Verify [envelopeJson] against any one of [rootKeys] and decode its payload strictly as a key
     * set. With a [priorVersion], a set whose version is not above it is refused as stale; callers
     * pass the held version minus one, so the held set itself still loads.
     *
     * Every key of the set is kept, expired ones too: expiry is judged per envelope by
     * [Envelope.verify], so [now] does not prune the store. Never throws.
     */
    @Suppress("UNUSED_PARAMETER")
    fun load(
        envelopeJson: JsonElement,
        rootKeys: List<RootKey>,
        now: Instant,
        priorVersion: Long? = null,
    ): LoadKeySetResult {
        // A root that is not a P-256 key cannot verify anything; it is left out rather than
        // failing the load. On a repeated id the first root stands.
        val roots = HashMap<String, ECPublicKey>()
        for (root in rootKeys) {
            Es256.publicKeyFromJwk(root.publicKey)?.let { roots.putIfAbsent(root.keyId, it) }
        }
        val opened = Envelope.open(envelopeJson) { keyId ->
            roots[keyId]?.let { KeyCheck.Usable(it) }
                ?: Envelope.unusable(RefusalReason.UNKNOWN_KEY, "${Envelope.name(keyId)} is not a pinned root")
        }
        val payload = when (opened) {
            is Opened.Signed -> opened.payload
            is Opened.Refused -> return LoadKeySetResult.Refused(opened.refusal.reason, opened.refusal.detail)
        }

        val raw = BoundedJson.parseOrNull(payload, MAX_DEPTH) as? JsonObject
            ?: return notAKeySet("the payload is not a JSON object")
        // The schema defaults type and reads a quoted number as one; here both must be as written.
        if (raw["type"] !is JsonPrimitive) return notAKeySet("the payload has no type")
        if ((raw["version"] as? JsonPrimitive)?.isString != false) return notAKeySet("the version is not a number")
        val keySet = try {
            STRICT.decodeFromJsonElement(KeySet.serializer(), raw)
        } catch (_: IllegalArgumentException) {
            // SerializationException is an IllegalArgumentException.
            return notAKeySet("the payload does not decode as a key set")
        }
        if (keySet.type != "key-set") return notAKeySet("the payload's type is not key-set")
        if (instant(keySet.issuedAt) == null) return notAKeySet("issuedAt is not an RFC 3339 date-time")
        if (keySet.keys.isEmpty()) return notAKeySet("the key set holds no keys")

        val keys = LinkedHashMap<String, SigningKey>()
        for (key in keySet.keys) {
            if (!KEY_ID.matches(key.keyId)) return notAKeySet("a key id is not well-formed")
            val publicKey = Es256.publicKeyFromJwk(key.publicKey.let { EcJwk(it.kty, it.crv, it.x, it.y) })
                ?: return notAKeySet("key ${key.keyId} is not a P-256 public key")
            val notAfter = key.notAfter?.let { instant(it) ?: return notAKeySet("key ${key.keyId}'s notAfter is not an RFC 3339 date-time") }
            val signing = SigningKey(purpose(key.purpose), publicKey, notAfter)
            if (keys.put(key.keyId, signing) != null) return notAKeySet("key ${key.keyId} is listed twice")
        }

        if (priorVersion != null && keySet.version <= priorVersion) {
            return LoadKeySetResult.Refused(
                RefusalReason.STALE_KEY_SET,
                "key set version ${keySet.version} is older than the one already held",
            )
        }
        return LoadKeySetResult.Ok(keySet, TrustStore(keys))
    }

    private fun purpose(purpose: KeySet.TrustedKey.Purpose): KeyPurpose = when (purpose) {
        KeySet.TrustedKey.Purpose.STATE -> KeyPurpose.STATE
        KeySet.TrustedKey.Purpose.PRIVILEGED -> KeyPurpose.PRIVILEGED
        KeySet.TrustedKey.Purpose.PACKAGE -> KeyPurpose.PACKAGE
        KeySet.TrustedKey.Purpose.RELEASE -> KeyPurpose.RELEASE
    }

    /** An RFC 3339 date-time with an offset (`Z` or `±hh:mm`), or null. */
    private fun instant(text: String): Instant? = try {
        OffsetDateTime.parse(text).toInstant()
    } catch (_: DateTimeParseException) {
        null
    }

    private fun notAKeySet(detail: String): LoadKeySetResult = LoadKeySetResult.Refused(RefusalReason.NOT_A_KEY_SET, detail)
}
