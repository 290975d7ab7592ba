// STAND-IN for Android's system package installer (PackageInstaller sessions) under Robolectric,
// whose own shadow installs nothing and answers commits without a status code.
package dev.sytavex.standin

import android.app.Application
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentSender
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.pm.SigningInfo
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.OutputStream
import java.util.concurrent.ConcurrentHashMap
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowPackageInstaller

/**
 * What the system's package installer does with the Player's APKs, for the tests that install them.
 *
 * Robolectric's ShadowPackageInstaller answers every commit by sending the session's status
 * PendingIntent with no EXTRA_STATUS (the platform always sets one; the agent reads its absence as
 * STATUS_FAILURE) and installs nothing. Robolectric also cannot read an APK, so an APK here is a
 * few bytes standing for a build, and what the system would read from it is registered by hash.
 * As the platform does, an install by an app that is neither the Device Owner nor the installer of
 * record of the package is first put to a person (STATUS_PENDING_USER_ACTION, with the system
 * installer's confirmation screen); [confirm] is that person's answer.
 */
object SystemInstaller {
    /** The builds the system can read, by the SHA-256 of the bytes standing for them. */
    val builds = ConcurrentHashMap<String, PackageInfo>()

    /** Packages whose installs the system refuses. */
    val refused: MutableSet<String> = ConcurrentHashMap.newKeySet()

    fun reset() {
        builds.clear()
        refused.clear()
        question = null
    }

    /** An APK of [packageName] at [versionName] / [versionCode], signed with the Player's key. */
    fun apk(packageName: String, versionName: String, versionCode: Long, targetSdk: Int = 34): ByteArray {
        val bytes = "$packageName $versionName ($versionCode)".toByteArray()
        builds[StandInCrypto.sha256Hex(bytes)] = PackageInfo().apply {
            this.packageName = packageName
            this.versionName = versionName
            longVersionCode = versionCode
            applicationInfo = ApplicationInfo().apply {
                this.packageName = packageName
                targetSdkVersion = targetSdk
            }
            signPlayer(this)
        }
        return bytes
    }

    /** What the system reads from [bytes] once the agent keeps them at [file]. */
    fun readableAt(file: File, bytes: ByteArray) =
        shadowOf(RuntimeEnvironment.getApplication().packageManager)
            .setPackageArchiveInfo(file.path, builds.getValue(StandInCrypto.sha256Hex(bytes)))

    /** Puts installed [packageName] at [versionName] / [versionCode], signed with the Player's key. */
    fun installed(app: Application, packageName: String, versionName: String, versionCode: Long) {
        shadowOf(app.packageManager).getInternalMutablePackageInfo(packageName).apply {
            this.versionName = versionName
            longVersionCode = versionCode
            signPlayer(this)
        }
    }

    fun versionCode(app: Application, packageName: String): Long =
        app.packageManager.getPackageInfo(packageName, 0).longVersionCode

    @Suppress("DEPRECATION")
    private fun signPlayer(info: PackageInfo) {
        val signature = Signature(ShellStandIn.playerSigningCertificate)
        info.signatures = arrayOf(signature)
        // Robolectric shadows SigningInfo: the signers are set on its shadow.
        info.signingInfo = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(signature)) }
    }

    /** The system's own installer app, whose screen asks a person to confirm an install. */
    val confirmer = ComponentName("com.android.packageinstaller", "com.android.packageinstaller.InstallStart")
    const val CONFIRM = "android.content.pm.action.CONFIRM_INSTALL"

    /** The install a person is being asked about: the session's status receiver and the build. */
    @Volatile var question: Pair<IntentSender, PackageInfo>? = null
        private set

    /** Puts the system's installer app (a system app with its confirmation screen) on the device. */
    fun installConfirmer(app: Application) {
        val info = ApplicationInfo().apply {
            packageName = confirmer.packageName
            flags = ApplicationInfo.FLAG_SYSTEM or ApplicationInfo.FLAG_INSTALLED
        }
        val pm = shadowOf(app.packageManager)
        pm.installPackage(PackageInfo().apply { packageName = confirmer.packageName; applicationInfo = info })
        pm.addOrUpdateActivity(ActivityInfo().apply {
            packageName = confirmer.packageName
            name = confirmer.className
            applicationInfo = info
            exported = true
        })
    }

    /**
     * A commit: a package the agent is not the installer of record of, on a device it does not own,
     * is asked about first (STATUS_PENDING_USER_ACTION with the confirmation screen); anything else
     * is installed at once, or refused.
     */
    internal fun commit(bytes: ByteArray, receiver: IntentSender) {
        val app = RuntimeEnvironment.getApplication()
        val build = builds[StandInCrypto.sha256Hex(bytes)]
            ?: return answer(receiver, PackageInstaller.STATUS_FAILURE_INVALID, "INSTALL_FAILED_INVALID_APK")
        if (build.packageName in refused) return answer(receiver, PackageInstaller.STATUS_FAILURE, "INSTALL_FAILED_INTERNAL_ERROR")
        val owner = app.getSystemService(DevicePolicyManager::class.java)!!.isDeviceOwnerApp(app.packageName)
        val installer = try {
            app.packageManager.getInstallSourceInfo(build.packageName).installingPackageName
        } catch (_: PackageManager.NameNotFoundException) {
            null
        }
        if (!owner && installer != app.packageName) {
            question = receiver to build
            return answer(receiver, PackageInstaller.STATUS_PENDING_USER_ACTION, "user action required") {
                putExtra(Intent.EXTRA_INTENT, Intent(CONFIRM).setComponent(confirmer))
            }
        }
        install(app, build)
        answer(receiver, PackageInstaller.STATUS_SUCCESS, "INSTALL_SUCCEEDED")
    }

    /** The person at the screen taps Install on the system's question. */
    fun confirm() {
        val (receiver, build) = question ?: error("the system is asking nothing")
        question = null
        install(RuntimeEnvironment.getApplication(), build)
        answer(receiver, PackageInstaller.STATUS_SUCCESS, "INSTALL_SUCCEEDED")
    }

    private fun install(app: Application, build: PackageInfo) {
        val pm = shadowOf(app.packageManager)
        val present = pm.getInternalMutablePackageInfo(build.packageName)
        if (present != null) {
            // An update keeps the app's uid, data and meta-data; the build changes.
            present.versionName = build.versionName
            present.longVersionCode = build.longVersionCode
            signPlayer(present)
        } else {
            pm.installPackage(build)
        }
        pm.setInstallSourceInfo(build.packageName, app.packageName, app.packageName)
    }

    private fun answer(receiver: IntentSender, status: Int, message: String, extras: Intent.() -> Unit = {}) =
        receiver.sendIntent(
            RuntimeEnvironment.getApplication(), 0,
            Intent().putExtra(PackageInstaller.EXTRA_STATUS, status).putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, message).apply(extras),
            null, null,
        )
}

/** The session of [SystemInstaller]: keeps what the agent writes, and answers its commit with a status. */
@Implements(PackageInstaller.Session::class)
class SystemInstallerSession : ShadowPackageInstaller.ShadowSession() {
    private val written = ByteArrayOutputStream()

    @Implementation
    override fun openWrite(name: String, offsetBytes: Long, lengthBytes: Long): OutputStream {
        val inner = super.openWrite(name, offsetBytes, lengthBytes)
        return object : OutputStream() {
            override fun write(b: Int) = written.write(b)
            override fun write(b: ByteArray, off: Int, len: Int) = written.write(b, off, len)
            override fun close() = inner.close()
        }
    }

    @Implementation
    override fun commit(statusReceiver: IntentSender) = SystemInstaller.commit(written.toByteArray(), statusReceiver)
}
