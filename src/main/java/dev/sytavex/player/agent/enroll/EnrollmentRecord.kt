package dev.sytavex.player.agent.enroll

import dev.sytavex.schemas.EnrollmentResponse
import dev.sytavex.schemas.ScreenFacts
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Enrollment state of the agent: the issued certificate, the CA chain, the broker connection
 * address, the key set from the enrollment response, the heartbeat cadence, a renewal counter,
 * and the provisioning path the screen came in on.
 *
 * `@Serializable` so the whole record can be persisted as one unit.
 *
 * @property heartbeatSeconds the heartbeat interval, defaulting to [DEFAULT_HEARTBEAT_SECONDS].
 * @property keySet the key set as raw JSON; absent ⇒ no key set delivered yet.
 * @property keySetVersion that key set's version; absent ⇒ no key set delivered yet.
 * @property renewals the renewal counter.
 * @property provisioningPath the provisioning path the agent entered on.
 */
@Serializable
data class EnrollmentRecord(
    val screenId: String,
    val certificatePem: String,
    val caChainPem: List<String>,
    val broker: EnrollmentResponse.BrokerAddress,
    val heartbeatSeconds: Long = DEFAULT_HEARTBEAT_SECONDS,
    // Kept as an untyped JSON element.
    val keySet: JsonElement? = null,
    val keySetVersion: Long? = null,
    val renewals: Int = 0,
    val provisioningPath: ScreenFacts.ProvisioningPath = ScreenFacts.ProvisioningPath.UNKNOWN,
    val serial: String,
    val enrolledAt: String,
) {
    /**
     * Companion members are not part of the serialized record. A stored record that lacks
     * heartbeatSeconds decodes with this constant, so changing the value also changes the cadence
     * of such stored records, not just new ones. It must stay positive to work as an interval.
     */
    companion object {
        /** Heartbeat cadence used when none is given. */
        const val DEFAULT_HEARTBEAT_SECONDS: Long = 60
    }
}
