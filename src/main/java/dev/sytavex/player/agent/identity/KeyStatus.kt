package dev.sytavex.player.agent.identity

/** What is true of the device key, without exposing the key. */
data class KeyStatus(
    val present: Boolean,
    val insideSecureHardware: Boolean,
    val securityLevel: String,
    val attestationChainLength: Int,
    val exportable: Boolean,
) {
    companion object {
        /**
         * The status for when no key is held; its security level is "unknown", not blank.
         */
        val ABSENT = KeyStatus(
            present = false,
            insideSecureHardware = false,
            securityLevel = "unknown",
            attestationChainLength = 0,
            exportable = false,
        )
    }
}
