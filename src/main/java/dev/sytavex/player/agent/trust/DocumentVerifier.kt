package dev.sytavex.player.agent.trust

import dev.sytavex.player.agent.AgentClock
import dev.sytavex.player.agent.AgentLog
import dev.sytavex.player.agent.device.DeviceApi
import dev.sytavex.player.agent.enroll.ApiResult
import dev.sytavex.signing.KeyPurpose
import dev.sytavex.signing.RefusalReason
import kotlinx.serialization.json.JsonElement

/**
 * Verifies documents with the [AgentTrust]. A document refused for an unknown key gets one
 * fresh copy of the key set, then one re-verification.
 *
 * Key fetches are rate-limited: at most one per [MIN_FETCH_SPACING_MILLIS]. A document still
 * unverifiable after the fresh fetch is refused under its wire reason.
 */
class DocumentVerifier(
    private val trust: AgentTrust,
    private val api: () -> DeviceApi?,
    private val clock: AgentClock,
    private val log: AgentLog = AgentLog.None,
    ) {
    /**
     * Volatile so callers can read the count without the lock. It is only written inside the
     * synchronized refreshKeySet.
     */
    @Volatile
    var keySetFetches: Long = 0
        private set

    private var lastFetchAt: Long? = null

    fun verify(
        envelope: ByteArray,
        purpose: KeyPurpose?,
    ): Verified {
        val first = trust.verify(envelope, purpose)
        // Only an unknown-key refusal leads to a fetch. Any other refusal is returned unchanged,
        // with no network call.
        if (first is Verified.Refused &&
            first.reason == RefusalReason.UNKNOWN_KEY.wire &&
            refreshKeySet()
        ) {
            // The second result is final, even if it is refused again. A document gets at most one
            // refresh.
            return trust.verify(envelope, purpose)
        }
        return first
    }

    /** One rate-limited key-set fetch. Returns whether a new key set was adopted. */
    @Synchronized
    fun refreshKeySet(): Boolean {
        // A monotonic clock, so changing the wall clock cannot shorten or stretch the spacing.
        val now = clock.monotonicMillis()
        val last = lastFetchAt
        // With a last fetch at 10_000, a call at 69_999 is skipped and a call at 70_000 fetches.
        if (last != null && now - last < MIN_FETCH_SPACING_MILLIS) return false
        val deviceApi = api() ?: return false
        // Recorded before the call, so a failed or refused fetch still uses up the slot. When
        // there is no DeviceApi, no slot is used.
        lastFetchAt = now
        keySetFetches += 1
        when (val result = deviceApi.keySet()) {
            is ApiResult.Ok ->
                when (val offer = trust.offer(result.value)) {
                    is AgentTrust.Offer.Adopted -> return true
                    is AgentTrust.Offer.Same -> return false
                    is AgentTrust.Offer.Refused ->
                        log.warn("the key set from the Controller was refused: ${offer.detail}")
                }
            is ApiResult.Refused -> log.warn("the key set could not be fetched: ${result.code}")
            is ApiResult.Failed -> log.warn("the key set could not be fetched: ${result.code}")
        }
        return false
    }

    private companion object {
        const val MIN_FETCH_SPACING_MILLIS = 60_000L
    }
}
