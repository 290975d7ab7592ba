package dev.sytavex.player.agent.setup

import java.io.File

/**
 * The Agent's link with the platform that installs software.
 */
interface PlayerInstaller {

    /** The installer used when this process is not the one managing installs. */
    fun unmanaged(): UnmanagedInstaller? = null

    /**
     * This Agent's own signer fingerprint, read from this process's own
     * signature.
     */
    fun ownSigner(): String?

    /** Hand it an APK file to install under [packageName]. */
    fun install(packageName: String, apk: File, permit: InstallPermit? = null): InstallResult

    /** What the APK file says about itself. */
    fun inspect(apk: File): ApkFacts?

    /** What is installed for this package, or null. */
    fun installed(packageName: String): InstalledApp?

    /** Called after an install, with its cause. */
    fun afterInstall(cause: String)

    /** Whether the network is up. */
    fun networkUp(): Boolean

    /** Whether a person is at the screen. */
    fun personPresent(): Boolean = false

    /** A problem with what runs on this Player, or null when there is none. */
    fun containmentProblem(): String? = null

    /** Whether this process is the Device Owner. */
    val deviceOwner: Boolean
}
