package dev.sytavex.player.agent.enroll

import java.io.IOException

/**
 * Durable storage for the provisioning config, the enrollment record and the live EnrollmentToken.
 */
interface AgentStore {
    /**
     * Null means no provisioning config is available.
     */
    fun loadProvisioning(): ProvisioningConfig?

    fun saveProvisioning(config: ProvisioningConfig)

    fun loadEnrollment(): EnrollmentRecord?

    fun saveEnrollment(record: EnrollmentRecord)

    /**
     * Unlike clearEnrollment and clearProvisioning, this declares no IOException.
     */
    fun forgetEnrollmentToken()

    /** Discard everything enrollment-related. */
    @Throws(IOException::class)
    fun clearEnrollment()

    /**
     * Discard the pairing/provisioning config, so the client returns to the pairing screen — distinct from
     * [clearEnrollment], which ends the EnrollmentToken.
     */
    @Throws(IOException::class)
    fun clearProvisioning()
}
