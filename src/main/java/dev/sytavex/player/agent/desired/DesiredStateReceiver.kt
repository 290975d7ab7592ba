package dev.sytavex.player.agent.desired

import dev.sytavex.player.agent.AgentLog
import dev.sytavex.player.agent.state.FileStateStore
import dev.sytavex.player.agent.state.StateStore
import dev.sytavex.player.agent.trust.AgentTrust
import dev.sytavex.player.agent.trust.DocumentVerifier
import dev.sytavex.player.agent.trust.Verified
import dev.sytavex.player.agent.util.Sha256
import dev.sytavex.schemas.DesiredState
import dev.sytavex.signing.KeyPurpose

/**
 * Verifies and keeps this Screen's Desired State.
 *
 * Every received document is checked before it is trusted: its signature, the schema
 * of the payload, that it is addressed to this Screen, and that its version is not
 * below anything accepted before. A refused document is answered with a reason.
 */
public class DesiredStateReceiver(
    private val trust: AgentTrust,
    private val verifier: DocumentVerifier,
    private val store: StateStore,
    private val log: AgentLog = AgentLog.None,
) {
    private var cached: AcceptedDesired? = null
    private var cachedFor: String? = null
    private var loaded = false

    /**
     * The accepted state for this Screen, or null when there is none to apply. The
     * call is cheap after the first because the accepted state is kept in memory.
     */
    @Synchronized
    public fun current(screenId: String): AcceptedDesired? {
        // The cache is keyed by Screen, and loaded tells a cached null apart from nothing loaded
        // yet. Asking for a different screenId reloads from the store.
        if (loaded && cachedFor == screenId) return cached
        val document = load(screenId)
        cached = document
        cachedFor = screenId
        loaded = true
        return document
    }

    /** The highest version accepted for this Screen. */
    @Synchronized
    public fun highWater(screenId: String): Long {
        // load() may raise the stored high water, or bind it to a digest. Running it first makes
        // the value read below reflect the stored State.
        current(screenId)
        return store.highWater(screenId)
    }

    /**
     * Verify a received envelope document byte for byte and accept it when it is for
     * this Screen with an acceptable version. An identical already-accepted document
     * is ignored quietly so repeated downloads do not rewrite the store.
     */
    @Synchronized
    public fun offer(screenId: String, envelope: ByteArray): Outcome {
        // The cap is 262,144 bytes, checked before any signature or parsing work is done.
        if (envelope.size > FileStateStore.MAX_ENVELOPE_BYTES) {
            return Outcome.Refused(DesiredRefusal.MALFORMED, null, "larger than a Desired State can be")
        }
        val held = current(screenId)
        // A byte-identical envelope is answered before verification, so a repeated download costs
        // no signature check.
        if (held != null && held.envelope.contentEquals(envelope)) return Outcome.Ignored

        val verified = verifier.verify(envelope, KeyPurpose.STATE)
        val payload = when (verified) {
            is Verified.Refused -> return Outcome.Refused(verified.reason, verified.keyId, verified.detail)
            is Verified.Ok -> verified.payload
        }
        val (document, problems) = DesiredStateRules.parse(payload)
        if (document == null) {
            // The detail is capped at three problems and 300 characters in all.
            return Outcome.Refused(
                DesiredRefusal.SCHEMA_INVALID,
                detail = problems.take(3).joinToString("; ").take(300),
            )
        }
        if (document.screenId != screenId) {
            return Outcome.Refused(DesiredRefusal.WRONG_SCREEN)
        }
        val highWater = store.highWater(screenId)
        // An equal version passes this check. It is accepted or refused by the two checks below.
        if (document.version < highWater) {
            return Outcome.Refused(DesiredRefusal.VERSION_NOT_HIGHER, detail = "version ${document.version} is below $highWater")
        }
        // Payloads are compared rather than envelopes, so a new envelope around the same payload
        // is still ignored.
        if (document.version == highWater && held != null) {
            if (held.payload.contentEquals(payload)) return Outcome.Ignored
            return Outcome.Refused(
                DesiredRefusal.VERSION_NOT_HIGHER,
                detail = "version ${document.version} was accepted before with other content",
            )
        }
        // Resending the very State that produced the accepted version is not new work,
        // whatever happened to the in-memory copy of it. But a *different* document
        // carrying the same version is not that State, and accepting it would replace
        // what the Screen already stored without the version ever moving.
        val payloadDigest = Sha256.hex(payload)
        // This covers the case where no copy is held in memory, for example because the stored
        // State failed to load. An unbound high water, with no digest, lets the document through.
        if (document.version == highWater) {
            val accepted = store.highWaterPayload(screenId)
            if (accepted != null && accepted != payloadDigest) {
                return Outcome.Refused(
                    DesiredRefusal.VERSION_NOT_HIGHER,
                    detail = "version ${document.version} was accepted before with other content",
                )
            }
        }
        val accepted = AcceptedDesired(document, envelope, payload)
        // The envelope is written before the high water, so the version is only ever recorded for
        // a State already in the store.
        store.saveDesired(envelope)
        // Record the version, or bind an unbound one to the State actually stored.
        if (document.version > highWater || store.highWaterPayload(screenId) == null) {
            store.saveHighWater(screenId, document.version, payloadDigest)
        }
        cached = accepted
        cachedFor = screenId
        loaded = true
        log.info("Desired State version ${document.version} accepted: ${document.`package`.id} ${document.`package`.version}")
        return Outcome.Accepted(accepted)
    }

    /** Drop the cache. */
    @Synchronized
    public fun forget() {
        // The next current() call reads and verifies the stored State again.
        cached = null
        cachedFor = null
        loaded = false
    }

    private fun load(screenId: String): AcceptedDesired? {
        val envelope = store.loadDesired() ?: return null
        // Re-verify what was stored; a document that no longer verifies must not
        // drive the device.
        val verified = trust.verify(envelope, KeyPurpose.STATE, true)
        val payload = when (verified) {
            is Verified.Refused -> {
                log.warn("the stored Desired State no longer verifies (${verified.reason}); waiting for the Controller to send it again")
                return null
            }
            is Verified.Ok -> verified.payload
        }
        val document = DesiredStateRules.parse(payload).first
        if (document == null || document.screenId != screenId) {
            log.warn("the stored Desired State is not for this Screen; ignoring it")
            return null
        }
        val highWater = store.highWater(screenId)
        // Here && binds tighter than ||. The stored State raises the high water, or binds an
        // equal, unbound one to its digest.
        if (document.version > highWater || document.version == highWater && store.highWaterPayload(screenId) == null) {
            store.saveHighWater(screenId, document.version, Sha256.hex(payload))
        }
        // This compares against the high water as read before the save above, so an equal version
        // still counts as current.
        if (document.version < highWater) {
            // Older than the newest accepted: not current.
            log.warn("the stored Desired State (version ${document.version}) is older than the highest accepted ($highWater); ignoring it")
            return null
        }
        return AcceptedDesired(document, envelope, payload)
    }

    public sealed class Outcome {
        /** A new Desired State was verified and stored. */
        public class Accepted(public val desired: AcceptedDesired) : Outcome()

        /** The same document was delivered again; there is nothing to do. */
        public data object Ignored : Outcome()

        /** Refused, with a machine-readable reason. */
        public class Refused(
            public val reason: String,
            public val keyId: String? = null,
            public val detail: String? = null,
        ) : Outcome()
    }
}
