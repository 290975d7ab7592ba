package dev.sytavex.player.agent.transport

/**
 * A broker-link failure with its kind preserved.
 */
class LinkException(val kind: Kind, message: String, cause: Throwable? = null) : Exception(message, cause) {
    /**
     * Only NOT_AUTHORIZED and CERTIFICATE_REJECTED count toward [mayBeRevoked]. OTHER never does.
     */
    enum class Kind { NOT_AUTHORIZED, CERTIFICATE_REJECTED, OTHER }

    /** A rejection that may mean the enrollment was revoked. */
    val mayBeRevoked: Boolean get() =
        kind == Kind.NOT_AUTHORIZED || kind == Kind.CERTIFICATE_REJECTED
}
