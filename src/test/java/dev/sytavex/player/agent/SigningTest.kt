/*
 * Tests the signing code through its callers. Envelopes go through AgentTrust.verify and
 * DocumentVerifier, key sets through AgentTrust.offer and KeySetVerifier, and root lists through
 * PinnedController.parse and BuildTrust. Every test works from two pinned roots and an enrolled
 * key set, version 1, signed by the first root. Adopting a key set raises keySetVersion and saves
 * it in an in-memory store, while refusals leave both unchanged. The clock's monotonic time is set
 * by hand, which makes the one-fetch-per-minute rule testable.
 */
package dev.sytavex.player.agent

import dev.sytavex.player.agent.device.BlobResult
import dev.sytavex.player.agent.device.BlobSink
import dev.sytavex.player.agent.device.DeviceApi
import dev.sytavex.player.agent.device.UploadReceipt
import dev.sytavex.player.agent.device.UploadRequest
import dev.sytavex.player.agent.enroll.ApiResult
import dev.sytavex.player.agent.identity.BuildTrust
import dev.sytavex.player.agent.identity.KeySetCheck
import dev.sytavex.player.agent.identity.KeySetVerifier
import dev.sytavex.player.agent.identity.PinnedController
import dev.sytavex.player.agent.identity.PinnedRoots
import dev.sytavex.player.agent.identity.PinnedTrust
import dev.sytavex.player.agent.identity.pinnedRoots
import dev.sytavex.player.agent.trust.AgentTrust
import dev.sytavex.player.agent.trust.DocumentVerifier
import dev.sytavex.player.agent.trust.KeySetStore
import dev.sytavex.player.agent.trust.Verified
import dev.sytavex.signing.KeyPurpose
import dev.sytavex.standin.SigningKeyPair
import dev.sytavex.standin.StandInCa
import dev.sytavex.standin.StandInCrypto
import dev.sytavex.standin.StandInKeySet
import dev.sytavex.standin.envelope
import dev.sytavex.standin.rootKeysJson
import java.time.Instant
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * The signing package through its callers: envelopes (AgentTrust, DocumentVerifier), key sets
 * (AgentTrust.offer, KeySetVerifier) and pinned roots (PinnedController.parse, BuildTrust).
 * Keys, envelopes and key sets come from the stand-in's PKI.
 */
class SigningTest {
    /**
     * The only roots pinned; a key set signed by any other key is refused.
     */
    private val roots = listOf(SigningKeyPair("root-a-test"), SigningKeyPair("root-b-test"))
    private val ca = StandInCa().pem
    /**
     * The cast throws if these roots fail to parse, so every test depends on this succeeding.
     */
    private val pinned = PinnedTrust((parse(rootKeysJson(roots)) as PinnedController.Built.Ok).controller)
    /**
     * Monotonic time seen by the clock; it changes only when a test assigns it.
     */
    private var mono = 0L
    private val clock = object : AgentClock {
        override fun wallMillis() = System.currentTimeMillis()
        override fun monotonicMillis() = mono
    }
    /**
     * Holds the last saved key-set envelope in memory, so tests can check what was or was not
     * persisted.
     */
    private val fetched = object : KeySetStore {
        var held: JsonElement? = null
        override fun load() = held
        override fun save(envelope: JsonElement) { held = envelope }
    }
    /**
     * Version 1, signed by the first root; it is the enrolled set unless trust() is given another.
     */
    private val v1 = StandInKeySet(1, roots[0])

    private fun parse(rootKeys: String) =
        PinnedController.parse("https://controller.signing.test", "broker.signing.test", 8883, ca, rootKeys)

    /**
     * The enrolled set is given as a lambda over its envelope; each call makes a new AgentTrust
     * over the same pinned roots, store and clock.
     */
    private fun trust(enrolled: StandInKeySet = v1) = AgentTrust(pinned, { enrolled.envelope }, fetched, clock)

    /**
     * Wraps the payload in an envelope signed by key and returns the envelope's JSON text as
     * bytes.
     */
    private fun signed(key: SigningKeyPair, payload: String = DOC) = envelope(payload.toByteArray(), key).toString().toByteArray()

    /**
     * Throws ClassCastException when the result is not a refusal, which fails the test.
     */
    private fun reason(verified: Verified) = (verified as Verified.Refused).reason

    /**
     * Matches by prefix because the detail begins with the reason code and may carry more text.
     */
    private fun refusedFor(offer: AgentTrust.Offer, reason: String) =
        offer is AgentTrust.Offer.Refused && offer.detail.startsWith(reason)

    @Test
    fun signedDocumentVerifiesAndTamperedUnknownMisusedExpiredOrMalformedOnesAreRefused() {
        val trust = trust()
        val state = v1.keys.getValue(KeyPurpose.STATE)
        val ok = trust.verify(signed(state), KeyPurpose.STATE) as Verified.Ok
        // The key id comes from the signature, here v1's STATE key.
        assertEquals("state-v1", ok.keyId)
        assertEquals(DOC, ok.payload.decodeToString())

        val good = envelope(DOC.toByteArray(), state)
        // The signature still covers the old payload, so swapping in another validly encoded
        // payload must fail on the signature, not on format.
        val tampered = JsonObject(good + ("payload" to JsonPrimitive(StandInCrypto.b64url("""{"v":2}""".toByteArray()))))
        assertEquals("bad-signature", reason(trust.verify(tampered.toString().toByteArray(), KeyPurpose.STATE)))
        val unknown = trust.verify(signed(SigningKeyPair("state-v9")), KeyPurpose.STATE) as Verified.Refused
        assertEquals("unknown-key", unknown.reason)
        // A refusal for an unknown key still names the key id it saw.
        assertEquals("state-v9", unknown.keyId)
        // A key that exists but belongs to PACKAGE may not sign a STATE document.
        assertEquals("wrong-purpose", reason(trust.verify(signed(v1.keys.getValue(KeyPurpose.PACKAGE)), KeyPurpose.STATE)))

        // A key past its notAfter: refused, unless expiry is not judged.
        val lapsed = StandInKeySet(1, roots[0], notAfter = Instant.now().minusSeconds(60))
        val byLapsed = signed(lapsed.keys.getValue(KeyPurpose.STATE))
        assertEquals("key-expired", reason(trust(lapsed).verify(byLapsed, KeyPurpose.STATE)))
        assertTrue(trust(lapsed).verify(byLapsed, KeyPurpose.STATE, ignoreExpiry = true) is Verified.Ok)

        val signature = good.getValue("signatures").jsonArray[0].jsonObject
        // Each string must be refused as "malformed", and it is used as the assertion message, so
        // a failure names the case; an extra top-level member or an empty signature list is
        // enough.
        listOf(
            "not json",
            JsonObject(good + ("note" to JsonPrimitive("extra member"))).toString(),
            JsonObject(good + ("payload" to JsonPrimitive("e30="))).toString(),
            JsonObject(good + ("signatures" to JsonArray(emptyList()))).toString(),
            JsonObject(good + ("signatures" to JsonArray(listOf(JsonObject(signature + ("alg" to JsonPrimitive("HS256"))))))).toString(),
        ).forEach { assertEquals(it, "malformed", reason(trust.verify(it.toByteArray(), KeyPurpose.STATE))) }
    }

    @Test
    fun keySetIsAdoptedOnlyWhenSignedByARootAndNotOlderThanTheOneHeld() {
        val trust = trust()
        assertEquals(1L, trust.keySetVersion)
        val v2 = StandInKeySet(2, roots[1])
        // v2 is signed by the second root, so root choice does not matter as long as it is pinned.
        assertEquals(AgentTrust.Offer.Adopted(2), trust.offer(v2.envelope))
        assertEquals(2L, trust.keySetVersion)
        assertEquals(v2.envelope, fetched.held)
        assertTrue(trust.verify(signed(v2.keys.getValue(KeyPurpose.STATE)), KeyPurpose.STATE) is Verified.Ok)
        // Offering the held set again gives Same, not a second adoption.
        assertEquals(AgentTrust.Offer.Same(2), trust.offer(v2.envelope))

        val rogue = StandInKeySet(3, SigningKeyPair("root-c-test"))
        assertTrue(refusedFor(trust.offer(rogue.envelope), "unknown-key"))
        // Signed by a key of the held set rather than by a root.
        assertTrue(refusedFor(trust.offer(envelope(rogue.payload, v2.keys.getValue(KeyPurpose.PRIVILEGED))), "unknown-key"))
        // Version 1 is below the held 2 and is refused even with a valid root signature.
        assertTrue(refusedFor(trust.offer(StandInKeySet(1, roots[0]).envelope), "stale-key-set"))
        // A root-signed payload without the rest of a key set's contents is refused on content.
        assertTrue(refusedFor(trust.offer(envelope("""{"type":"key-set"}""".toByteArray(), roots[0])), "not-a-key-set"))
        // After four refusals the held version and the stored envelope are still v2's.
        assertEquals(2L, trust.keySetVersion)
        assertEquals(v2.envelope, fetched.held)

        // The same rules where enrollment and renewal check the key set the Controller ships.
        val verifier = KeySetVerifier(pinned, clock)
        // An offered version equal to the stored one passes, while a lower one is stale.
        assertEquals(KeySetCheck.Verified(2), verifier.check(v2.envelope, storedVersion = 2))
        assertTrue((verifier.check(v1.envelope, storedVersion = 2) as KeySetCheck.Refused).detail.startsWith("stale-key-set"))
        assertTrue((verifier.check(rogue.envelope) as KeySetCheck.Refused).detail.startsWith("unknown-key"))
        // A missing key set is refused.
        assertTrue(verifier.check(null) is KeySetCheck.Refused)
    }

    @Test
    fun documentVerifierFetchesTheKeySetForAnUnknownKeyAtMostOncePerMinute() {
        // Version 2 signed by a pinned root, served by the fake API once a fetch happens.
        val v2 = StandInKeySet(2, roots[0])
        var served: JsonObject = v2.envelope
        var fetches = 0
        // Only keySet() may be called; any other method throws and fails the test.
        val api = object : DeviceApi {
            override fun keySet(): ApiResult<JsonObject> = served.also { fetches++ }.let { ApiResult.Ok(it) }
            override fun manifest(sha256: String): ApiResult<ByteArray> = error("not asked")
            override fun blob(sha256: String, offset: Long, maxBytes: Long, sink: BlobSink, stop: () -> Boolean): BlobResult = error("not asked")
            override fun upload(request: UploadRequest): ApiResult<UploadReceipt> = error("not asked")
        }
        val trust = trust()
        val verifier = DocumentVerifier(trust, { api }, clock)

        // v2's STATE key is unknown to the enrolled v1, so the verifier fetches, adopts v2 and
        // then verifies.
        assertTrue(verifier.verify(signed(v2.keys.getValue(KeyPurpose.STATE)), KeyPurpose.STATE) is Verified.Ok)
        assertEquals(1, fetches)
        assertEquals(2L, trust.keySetVersion)
        // Only an unknown key leads to a fetch, and no more than one a minute.
        assertEquals("wrong-purpose", reason(verifier.verify(signed(v2.keys.getValue(KeyPurpose.PACKAGE)), KeyPurpose.STATE)))
        val stranger = signed(SigningKeyPair("state-v9"))
        // The first fetch happened at mono 0, and 59_999 ms is still inside the one-minute window,
        // so no fetch happens.
        mono = 59_999
        assertEquals("unknown-key", reason(verifier.verify(stranger, KeyPurpose.STATE)))
        assertEquals(1, fetches)
        // At exactly 60_000 ms a second fetch is allowed; the new set still lacks state-v9.
        mono = 60_000
        assertEquals("unknown-key", reason(verifier.verify(stranger, KeyPurpose.STATE)))
        assertEquals(2, fetches)

        // A fetched key set signed by no pinned root is not adopted.
        val rogue = StandInKeySet(3, SigningKeyPair("root-c-test"))
        served = rogue.envelope
        // 120_000 is 60_000 after the second fetch, so a third fetch is allowed.
        mono = 120_000
        assertEquals("unknown-key", reason(verifier.verify(signed(rogue.keys.getValue(KeyPurpose.STATE)), KeyPurpose.STATE)))
        assertEquals(3, fetches)
        // The rogue set was fetched but not adopted, so version 2 is kept and its key stays
        // unknown.
        assertEquals(2L, trust.keySetVersion)
    }

    @Test
    fun shippedPilotRootsParseAsAPinnedSetAndUnfitRootsAreInvalid() {
        val built = BuildTrust.built
        // Passing "$built" as the message shows the Invalid reason if the shipped roots fail to
        // parse.
        assertTrue("$built", built is PinnedController.Built.Ok)
        val controller = (built as PinnedController.Built.Ok).controller
        assertEquals(listOf("root-a-pilotdemo", "root-b-pilotdemo"), controller.rootKeys.map { it.keyId })
        // pinnedRoots() from the built trust gives back the same keys, in order.
        assertEquals(PinnedRoots.Ok(controller.rootKeys), BuildTrust.trust(built).pinnedRoots())

        val jwk = roots[1].jwk()
        // Builds a two-root list whose second entry carries the given public key, so each case
        // changes one thing.
        fun rootsJson(publicKey: JsonObject) = JsonArray(listOf(
            buildJsonObject { put("keyId", roots[0].keyId); put("publicKey", roots[0].jwk()) },
            buildJsonObject { put("keyId", roots[1].keyId); put("publicKey", publicKey) },
        )).toString()
        mapOf(
            rootKeysJson(listOf(SigningKeyPair("root-dev-a"), roots[1])) to "root key root-dev-a is a development key",
            rootsJson(JsonObject(jwk + ("y" to jwk.getValue("x")))) to "root key root-b-test is not a P-256 public key",
            rootsJson(JsonObject(jwk + ("use" to JsonPrimitive("sig")))) to "the root keys are not a list of {keyId, publicKey}",
        ).forEach { (json, why) -> assertEquals(PinnedController.Built.Invalid(why), parse(json)) }
    }

    private companion object {
        /**
         * The default payload for signed(); verified payloads are compared against it.
         */
        const val DOC = """{"type":"doc","v":1}"""
    }
}
