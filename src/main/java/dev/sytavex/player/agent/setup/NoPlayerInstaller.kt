package dev.sytavex.player.agent.setup

import java.io.File

/**
 * An installer that can do nothing: install fails out loud, nothing is installed.
 */
object NoPlayerInstaller : PlayerInstaller {
    override val deviceOwner: Boolean = false
    override fun ownSigner(): String? = null
    /**
     * A null reading means the APK could not be inspected.
     */
    override fun inspect(apk: File): ApkFacts? = null
    /**
     * Install always fails with capability-missing, consistent with deviceOwner being false.
     */
    override fun install(packageName: String, apk: File, permit: InstallPermit?): InstallResult =
        InstallResult.Failed("capability-missing", "the Agent is not the Device Owner")
    override fun afterInstall(cause: String) = Unit
    override fun installed(packageName: String): InstalledApp? = null
    // Unknown reads as up.
    override fun networkUp(): Boolean = true
}
