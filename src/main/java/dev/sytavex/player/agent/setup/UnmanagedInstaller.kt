package dev.sytavex.player.agent.setup

/**
 * Whether the packages this Agent manages are in a state it can take over.
 */
data class UnmanagedInstaller(
    val sourceAllowed: Boolean,
    val serviceRunning: Boolean,
    val installerOfRecord: Map<String, String?>,
) {
    /** True for the Agent itself, or for a package whose installer of record is the Agent. */
    fun owns(packageName: String): Boolean =
        packageName == "dev.sytavex.player.agent" || installerOfRecord[packageName] == "dev.sytavex.player.agent"

    /** True when installs are allowed, the service runs, and both shell and fence are present and owned by the Agent. */
    val nothingInTheWay: Boolean
        get() = sourceAllowed &&
                serviceRunning &&
                "dev.sytavex.player.shell" in installerOfRecord &&
                "dev.sytavex.player.fence" in installerOfRecord &&
                owns("dev.sytavex.player.shell") &&
                owns("dev.sytavex.player.fence")
}
