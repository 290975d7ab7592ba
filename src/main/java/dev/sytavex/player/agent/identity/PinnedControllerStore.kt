package dev.sytavex.player.agent.identity

import dev.sytavex.player.agent.enroll.AgentStore
import dev.sytavex.player.agent.enroll.EnrollmentRecord
import dev.sytavex.player.agent.enroll.ProvisioningConfig

/**
 * Keeps a pinned controller authoritative over whatever controller enrollment
 * listed and stored.
 *
 * On every load and save it stamps the pinned controller's URL over the
 * provisioning config, clearing its enrollment token and trust anchors,
 * and puts the pinned broker into the enrollment record.
 */
class PinnedControllerStore(
    private val inner: AgentStore,
    private val pinned: PinnedController,
) : AgentStore by inner {

    /**
     * Loading fixes too, so a config saved before pinning still reads with the pinned URL.
     */
    override fun loadProvisioning(): ProvisioningConfig? = inner.loadProvisioning()?.fixed()

    override fun saveProvisioning(config: ProvisioningConfig) {
        inner.saveProvisioning(config.fixed())
    }

    /**
     * The stored broker is ignored on load as well as on save.
     */
    override fun loadEnrollment(): EnrollmentRecord? =
        inner.loadEnrollment()?.copy(broker = pinned.broker)

    override fun saveEnrollment(record: EnrollmentRecord) {
        // The pinned broker replaces whatever broker the record names.
        inner.saveEnrollment(record.copy(broker = pinned.broker))
    }

    /**
     * A stored config can never carry its own token or trust anchors past the pinned
     * controller. The URL is replaced and the token and anchors cleared; every other field is kept.
     */
    private fun ProvisioningConfig.fixed(): ProvisioningConfig = copy(
        controllerUrl = pinned.controllerUrl,
        enrollmentToken = null,
        trustAnchorsPem = "",
    )

    /**
     * The decorator is used exactly when trust.controller is not null.
     */
    companion object {
        /**
         * Plain [store] when the build pins nothing, the pinning decorator
         * when it does.
         */
        fun of(
            store: AgentStore,
            trust: TrustConfig,
        ): AgentStore = trust.controller?.let { PinnedControllerStore(store, it) } ?: store
    }
}
