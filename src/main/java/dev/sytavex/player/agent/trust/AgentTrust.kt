package dev.sytavex.player.agent.trust

import dev.sytavex.player.agent.AgentClock
import dev.sytavex.player.agent.AgentLog
import dev.sytavex.player.agent.identity.PinnedRoots
import dev.sytavex.player.agent.identity.TrustConfig
import dev.sytavex.player.agent.identity.pinnedRoots
import dev.sytavex.signing.BoundedJson
import dev.sytavex.signing.Envelope
import dev.sytavex.signing.KeyPurpose
import dev.sytavex.signing.KeySetLoader
import dev.sytavex.signing.LoadKeySetResult
import dev.sytavex.signing.RefusalReason
import dev.sytavex.signing.TrustStore
import dev.sytavex.signing.VerifyResult
import java.time.Instant
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Key-set verification and rotation, in the agent.
 *
 * Inbound envelopes are verified against the newest key set that itself
 * verifies against this build's pinned root keys. [offer] adopts a new key set
 * only when it verifies against those roots.
 */
class AgentTrust(
    private val trust: TrustConfig,
    /** The key set this agent enrolled with, or null when there is none. */
    private val enrolledKeySet: () -> JsonElement?,
    private val fetched: KeySetStore,
    private val clock: AgentClock,
    private val log: AgentLog = AgentLog.None,
) {
    /**
     * Cached result of current(), reused only while the enrolled set, the fetched set and the root
     * key ids all equal the cached ones.
     */
    private var loaded: Loaded? = null

    val keySetVersion: Long?
        @Synchronized get() = current().version

    /**
     * Why envelopes cannot be verified right now, or null when a key set that
     * verifies against the root keys is in place.
     */
    @Synchronized
    fun problem(): String? = when (val roots = trust.pinnedRoots()) {
        PinnedRoots.None -> "this build has no root keys"

        is PinnedRoots.Refused -> roots.detail

        is PinnedRoots.Ok -> if (current().store == null) {
            "no key set that verifies against the root keys"
        } else {
            null
        }
    }

    /**
     * Verify an inbound envelope against the current key set.
     *
     * [purpose] is the constraint to apply; null takes the purpose of a signer
     * already in the trust store. With [ignoreExpiry], the envelope is judged
     * at the epoch instead of now.
     */
    @Synchronized
    fun verify(envelope: ByteArray, purpose: KeyPurpose?, ignoreExpiry: Boolean = false): Verified {
        val json = BoundedJson.parseOrNull(envelope, 8)
            ?: return Verified.Refused(RefusalReason.MALFORMED.wire, null, "not JSON")

        // These ids are read before verification; they only pick the purpose below and the key id
        // reported on refusal.
        val ids = signerIds(json)
        val active = current().store ?: TrustStore()

        // With no purpose given, take the purpose of the first signer named in
        // the envelope that is already in the trust store, else STATE.
        val needed = purpose
            ?: ids.firstNotNullOfOrNull(active::get)?.purpose
            ?: KeyPurpose.STATE

        val at = if (ignoreExpiry) Instant.EPOCH else Instant.ofEpochMilli(clock.wallMillis())

        val result = Envelope.verify(
            json,
            active,
            needed,
            at,
        )

        return when (result) {
            is VerifyResult.Ok -> Verified.Ok(result.keyId, result.purpose, result.payload)

            is VerifyResult.Refused ->
                Verified.Refused(
                    result.reason.wire,
                    ids.firstOrNull(),
                    // The detail is capped at 200 characters.
                    result.detail?.take(200),
                )
        }
    }

    /**
     * Adopt a key set if it verifies against the pinned root keys.
     */
    @Synchronized
    fun offer(envelope: JsonElement): Offer {
        return when (val roots = trust.pinnedRoots()) {
            is PinnedRoots.Refused -> Offer.Refused(roots.detail)

            PinnedRoots.None -> Offer.Refused("this build has no root keys to verify the key set against")

            is PinnedRoots.Ok -> {
                // With a current version of 7 the loader gets 6; with no verified key set it gets
                // null.
                val current = current()

                // The loader also gets one below the current version, when there is one.
                when (val result = KeySetLoader.load(
                    envelope,
                    roots.roots,
                    Instant.ofEpochMilli(clock.wallMillis()),
                    current.version?.let { it - 1 },
                )) {
                    is LoadKeySetResult.Refused ->
                        Offer.Refused(result.reason.wire + result.detail?.let { ": $it" }.orEmpty())

                    is LoadKeySetResult.Ok -> {
                        val version = result.keySet.version

                        // The same version is already in use; nothing to adopt.
                        if (current.version == version) {
                            return Offer.Same(version)
                        }

                        // Save before dropping the cache so the next current() reloads from the
                        // store. While an enrolled set that verifies has an equal or higher
                        // version, current() keeps using that one instead.
                        fetched.save(envelope)
                        loaded = null
                        log.info(
                            "key set version $version adopted" +
                                current.version?.let { " (was $it)" }.orEmpty(),
                        )
                        Offer.Adopted(version)
                    }
                }
            }
        }
    }

    private fun current(): Loaded {
        val enrolled = enrolledKeySet()
        val fetchedSet = fetched.load()
        val roots = trust.pinnedRoots()
        val pinned = (roots as? PinnedRoots.Ok)?.roots
        val rootIds = pinned?.map { it.keyId }.orEmpty()

        loaded?.let {
            if (it.enrolled == enrolled && it.fetched == fetchedSet && it.rootIds == rootIds) return it
        }

        // Of the sets that verify against the pinned roots, take the one with
        // the highest version.
        var trustworthy: LoadKeySetResult.Ok? = null
        // Without usable pinned roots nothing is loaded, so version and store stay null and
        // problem() reports why.
        if (pinned != null) {
            val at = Instant.ofEpochMilli(clock.wallMillis())
            for (candidate in listOfNotNull(enrolled, fetchedSet)) {
                val result = KeySetLoader.load(candidate, pinned, at)
                // The test is strictly greater, so on equal versions the enrolled set, tried
                // first, is kept.
                if (result is LoadKeySetResult.Ok &&
                    (trustworthy == null || result.keySet.version > trustworthy.keySet.version)
                ) {
                    trustworthy = result
                }
            }
        }

        return Loaded(
            enrolled = enrolled,
            fetched = fetchedSet,
            rootIds = rootIds,
            version = trustworthy?.keySet?.version,
            store = trustworthy?.trust,
        ).also { loaded = it }
    }

    /**
     * Key ids named by the envelope's signatures: at most eight signatures are
     * looked at, and ids that are not well-formed are skipped.
     */
    private fun signerIds(envelope: JsonElement): List<String> {
        val signatures = (envelope as? JsonObject)?.get("signatures") as? JsonArray ?: return emptyList()

        // The cap of eight applies before filtering, so a ninth signature is never read even when
        // earlier ones are malformed.
        return signatures.take(8).mapNotNull { element ->
            val signature = element as? JsonObject ?: return@mapNotNull null
            val keyId = (signature["keyId"] as? JsonPrimitive)?.takeIf { it.isString }?.content
            keyId?.takeIf(KEY_ID::matches)
        }
    }

    private class Loaded(
        val enrolled: JsonElement?,
        val fetched: JsonElement?,
        val rootIds: List<String>,
        val version: Long?,
        val store: TrustStore?,
    )

    sealed class Offer {
        /** A root-signed key set with a different version was saved. */
        data class Adopted(val version: Long) : Offer()

        /**
         * The offered key set has the version already in use; nothing was saved.
         */
        data class Same(val version: Long) : Offer()

        /**
         * The detail is the refusal reason's wire form, followed by ": detail" when the loader
         * gave one.
         */
        data class Refused(val detail: String) : Offer()
    }

    private companion object {
        /**
         * One to 63 characters of lowercase letters, digits and hyphens, not starting with a
         * hyphen: "k-1" matches, "-k1" and "K1" do not.
         */
        val KEY_ID = Regex("""^[a-z0-9][a-z0-9-]{0,62}$""")
    }
}
