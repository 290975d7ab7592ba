package dev.sytavex.player.agent.setup

import android.Manifest
import android.app.PendingIntent
import android.app.admin.DevicePolicyManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import dev.sytavex.player.agent.AgentLog
import dev.sytavex.player.agent.boot.AgentService
import dev.sytavex.player.agent.kiosk.FencePolicy
import dev.sytavex.player.agent.util.Sha256
import java.io.File
import java.io.IOException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

/**
 * Installs the Player's own APKs on a real device, through the platform's own
 * `PackageInstaller`.
 *
 * A commit only hands the install to the system, so the result is read from
 * the system's own reply, never assumed from the commit.
 */
class AndroidPlayerInstaller(
    context: Context,
    private val log: AgentLog = AgentLog.None,
    private val installTimeoutSeconds: Long = INSTALL_TIMEOUT_SECONDS,
) : PlayerInstaller {

    /**
     * The application context outlives any Activity passed in. The given context is the fallback
     * when it is null.
     */
    private val app = context.applicationContext ?: context

    override val deviceOwner: Boolean
        get() = app.getSystemService(DevicePolicyManager::class.java)?.isDeviceOwnerApp(app.packageName) == true

    override fun ownSigner(): String? = installed(app.packageName)?.signerSha256

    override fun unmanaged(): UnmanagedInstaller? {
        // Only without the Device Owner, and only when the manifest requests
        // the install permissions.
        if (deviceOwner || !holdsInstallPermissions()) return null

        val manager = app.packageManager
        // The installer of record of each Player app that is installed.
        val fleet = PlayerPackages.ALL.mapNotNull { pkg ->
            try {
                // Player apps that are not installed are left out of the map.
                pkg to manager.getInstallSourceInfo(pkg).installingPackageName
            } catch (_: PackageManager.NameNotFoundException) {
                null
            }
        }.toMap()

        // Whether the user has allowed this app to install others.
        val sourceAllowed = try {
            // A SecurityException is taken as not allowed.
            manager.canRequestPackageInstalls()
        } catch (_: SecurityException) {
            false
        }

        return UnmanagedInstaller(
            sourceAllowed = sourceAllowed,
            serviceRunning = AgentService.inForeground,
            installerOfRecord = fleet,
        )
    }

    /**
     * Whether a person is at the screen to answer the system's confirmation,
     * that is, whether a [prompter] is set.
     */
    override fun personPresent(): Boolean = prompter != null

    override fun installed(packageName: String): InstalledApp? {
        val info = try {
            app.packageManager.getPackageInfo(packageName, installedAppFlags)
        } catch (_: PackageManager.NameNotFoundException) {
            return null
        }
        // A package whose signer cannot be read is treated as not installed.
        val signer = signer(info) ?: return null
        // A missing key, meta-data bundle or applicationInfo all give 1.
        val speaks = info.applicationInfo?.metaData?.getInt("dev.sytavex.player.ipc.speaks", 1)?.toLong()
        val accepts = info.applicationInfo?.metaData?.getInt("dev.sytavex.player.ipc.accepts", 1)?.toLong()
        return InstalledApp(
            info.longVersionCode,
            info.versionName ?: "",
            signer,
            speaks ?: 1L,
            accepts ?: 1L,
        )
    }

    override fun inspect(apk: File): ApkFacts? {
        val info = app.packageManager.getPackageArchiveInfo(apk.path, apkInspectFlags) ?: return null
        return ApkFacts(
            packageName = info.packageName,
            versionCode = info.longVersionCode,
            versionName = info.versionName ?: "",
            signerSha256 = signer(info),
            targetSdk = info.applicationInfo?.targetSdkVersion,
        )
    }

    /**
     * The signer's hash, read from whatever `PackageInfo` was asked for:
     * the installed package's own signing info, or an archive's.
     */
    private fun signer(info: PackageInfo): String? {
        val signing = info.signingInfo ?: return null
        // Several signers make no single identity to compare against.
        if (signing.hasMultipleSigners()) return null
        // Zero or several content signers both give null.
        val signature = signing.apkContentsSigners?.singleOrNull() ?: return null
        return Sha256.hex(signature.toByteArray())
    }

    /**
     * Installs `apk` as `packageName` through a `PackageInstaller` session and
     * blocks until the system answers or the wait runs out.
     *
     * As Device Owner the install goes ahead without a person. Otherwise it
     * needs a person's permit, must pass [unmanagedRefusal], and the system's
     * confirmation is shown through [prompter].
     */
    override fun install(packageName: String, apk: File, permit: InstallPermit?): InstallResult {
        // Read once, so the checks below all see the same answer.
        val isOwner = deviceOwner
        val unmanaged = if (isOwner) null else unmanaged()
        // The same result is returned when the install permissions are not requested.
        if (!isOwner && unmanaged == null) return InstallResult.Failed(
            "capability-missing",
            "the Agent is not the Device Owner",
        )

        val installer = app.packageManager.packageInstaller
        // A person is taken to be at hand exactly when installing without the Device Owner.
        val attended = unmanaged != null

        if (unmanaged != null) {
            // Without the Device Owner, an install needs a person's permit.
            if (permit == null || !permit.holds(packageName)) return InstallResult.NeedsPerson(
                reason = "ready",
                message = "nobody at the screen has asked for this install",
                attempted = false,
            )

            // Refused before the system is consulted.
            refusal(packageName, apk)?.let {
                // A refused file never reaches a session.
                return InstallResult.Failed("refused", it)
            }

            if (!unmanaged.sourceAllowed) return InstallResult.NeedsPerson(
                reason = "source-not-allowed",
                message = "the Agent is not allowed to install apps",
                attempted = false,
            )

            // Sessions this app left behind for the same package are abandoned first.
            for (old in installer.mySessions) {
                // runCatching keeps one failed abandon from stopping the install.
                if (old.appPackageName == packageName) {
                    runCatching { installer.abandonSession(old.sessionId) }
                }
            }
        }

        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
            setAppPackageName(packageName)
            setSize(apk.length())
            // Asks the system not to require a person where it can.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Only available from API 31.
                setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
            }
        }

        // Each attempt gets its own action, so a late result from one
        // attempt cannot be read as the answer to the next.
        val action = ACTION + "." + COUNTER.incrementAndGet()
        // Counted down once, by the first status that is not handed to a person.
        val done = CountDownLatch(1)
        // Whether the system's confirmation has been put on the screen.
        val asked = AtomicBoolean(false)
        // The answer if the system gives none in time.
        val result = AtomicReference<InstallResult>(
            if (unmanaged != null) unanswered(asked = false) else
                InstallResult.Failed("timeout", "the system did not answer"),
        )
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // A missing status counts as a failure and ends as "refused".
                val status = intent.getIntExtra(
                    PackageInstaller.EXTRA_STATUS,
                    PackageInstaller.STATUS_FAILURE,
                )
                // Without a message, the number alone is kept, for example "status 1".
                val message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
                    ?: "status $status"

                if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                    // With a person present, the system's confirmation is
                    // shown to them once; their answer comes as a later status.
                    if (unmanaged != null && attended && asked.compareAndSet(false, true) && show(intent)) {
                        return
                    }
                }

                result.set(
                    when {
                        status == PackageInstaller.STATUS_SUCCESS -> InstallResult.Installed
                        unmanaged == null && status == PackageInstaller.STATUS_PENDING_USER_ACTION -> InstallResult.Failed(
                            "user-action-required",
                            "the system asked for confirmation",
                        )
                        unmanaged != null && status == PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                            // The phase comes from UnmanagedInstall.inTheWay and falls back to
                            // "confirmation" when that gives null.
                            val phase = UnmanagedInstall.inTheWay(unmanaged, packageName, installed(packageName) != null)
                                ?: "confirmation"
                            InstallResult.NeedsPerson(phase, "the system asked for confirmation")
                        }
                        // Whether a question was shown decides between "declined" and "app-scan".
                        unmanaged != null && status == PackageInstaller.STATUS_FAILURE_ABORTED -> aborted(message, asked.get())
                        else -> InstallResult.Failed(
                            "refused",
                            message.take(STATUS_MESSAGE_LIMIT),
                        )
                    },
                )
                done.countDown()
            }
        }

        // The receiver runs on its own looper because this thread blocks in await below; were it
        // delivered on the caller's looper while that looper waits, no status could arrive before
        // the timeout.
        val thread = HandlerThread("sytavex-install").apply { start() }
        val handler = Handler(thread.looper)
        try {
            // Not exported where the platform offers the flag; before it, only a sender holding this
            // app's signature permission is heard.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                app.registerReceiver(receiver, IntentFilter(action), null, handler, Context.RECEIVER_NOT_EXPORTED)
            } else {
                app.registerReceiver(receiver, IntentFilter(action), STATUS_PERMISSION, handler)
            }

            // Stays -1 until a session exists, so the catch blocks abandon only a session that was
            // created.
            var sessionId = -1
            try {
                sessionId = installer.createSession(params)
                installer.openSession(sessionId).use { session ->
                    session.openWrite("base.apk", 0, apk.length()).use { out ->
                        apk.inputStream().use { input -> input.copyTo(out, 256 * 1024) }
                        session.fsync(out)
                    }
                    // The request code is the session id, so each session gets its own
                    // PendingIntent. It is mutable so the system can add the status extras read in
                    // onReceive.
                    val pending = PendingIntent.getBroadcast(
                        app,
                        sessionId,
                        Intent(action).setPackage(app.packageName),
                        // The completion belongs to this session alone.
                        PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                    )
                    session.commit(pending.intentSender)
                }

                // An attended install waits 300 seconds, an unattended one installTimeoutSeconds,
                // 180 by default.
                val finished = done.await(
                    if (attended) ATTENDED_TIMEOUT_SECONDS else installTimeoutSeconds,
                    TimeUnit.SECONDS,
                )
                val outcome = result.get()

                // Sessions that can no longer finish usefully are abandoned.
                if (unmanaged == null) {
                    if (!finished) {
                        runCatching { installer.abandonSession(sessionId) }
                    }
                } else if (finished && outcome is InstallResult.NeedsPerson) {
                    runCatching { installer.abandonSession(sessionId) }
                } else if (!finished && asked.get()) {
                    // A question was shown and nobody answered it in time.
                    result.set(unanswered(asked = true))
                    runCatching { installer.abandonSession(sessionId) }
                }
            } catch (e: IOException) {
                // The session could not be written.
                if (sessionId >= 0) runCatching { installer.abandonSession(sessionId) }
                result.set(
                    InstallResult.Failed(
                        "storage-failed",
                        e.javaClass.simpleName + ": " + e.message?.take(ERR_LIMIT),
                    ),
                )
            } catch (e: SecurityException) {
                // The system refused the session.
                if (sessionId >= 0) runCatching { installer.abandonSession(sessionId) }
                result.set(
                    InstallResult.Failed(
                        "refused",
                        e.javaClass.simpleName + ": " + e.message?.take(ERR_LIMIT),
                    ),
                )
            } catch (_: InterruptedException) {
                // The interrupt flag is restored, and the result keeps whatever it held when the
                // wait broke off.
                Thread.currentThread().interrupt()
            }
        } finally {
            // Unregistered before returning, so a late status from this attempt is not delivered.
            // runCatching covers a registration that never happened.
            runCatching { app.unregisterReceiver(receiver) }
            thread.quitSafely()
        }

        return result.get()
    }

    /** Why an install without the Device Owner is refused, or null. */
    private fun refusal(packageName: String, apk: File): String? {
        val own = ownSigner() ?: return "the Agent could not read its own signing certificate"
        return unmanagedRefusal(packageName, inspect(apk), own, installed(packageName))
    }

    /** Refreshes the Fence's policy after an install and logs the outcome. */
    override fun afterInstall(cause: String) {
        try {
            val outcome = FencePolicy.refresh(app, cause)
            log.info("after install ($cause): fence policy $outcome")
        } catch (e: RuntimeException) {
            log.warn("after install ($cause): the Fence's policy could not be refreshed", e)
        }
    }

    /** What [FencePolicy.problem] reports about the lockdown. */
    override fun containmentProblem(): String? = try {
        FencePolicy.problem(app)
    } catch (e: RuntimeException) {
        "the lockdown could not be read: ${e.javaClass.simpleName}"
    }

    /**
     * A default network existing does not show that the internet can be reached.
     */
    override fun networkUp(): Boolean =
        app.getSystemService(ConnectivityManager::class.java)?.activeNetwork != null

    /**
     * Hands the system's confirmation to [prompter], but only when it opens a
     * screen of a system app. Returns whether it was shown.
     */
    internal fun show(status: Intent): Boolean {
        val prompt = prompter ?: return false
        val target = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            status.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
        } else {
            @Suppress("DEPRECATION")
            status.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
        } ?: return false

        // An intent that resolves to no activity is not shown.
        val resolved = target.resolveActivityInfo(app.packageManager, 0)?.applicationInfo ?: return false
        // Only a screen of a system app is shown. Anything else returns false, so the status ends
        // as NeedsPerson.
        if (resolved.flags and ApplicationInfo.FLAG_SYSTEM == 0) {
            log.warn("the confirmation the installer sent does not open a screen of the system's; it is not shown")
            return false
        }

        return try {
            prompt(target)
        } catch (e: RuntimeException) {
            log.warn("the system's confirmation could not be shown (${e.javaClass.simpleName})")
            false
        }
    }

    /** Whether this app's manifest requests all of [INSTALL_PERMISSIONS]. */
    private fun holdsInstallPermissions(): Boolean = try {
        // The manifest's requested permissions are read, not granted ones.
        val requested = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS)
            .requestedPermissions?.toSet() ?: emptySet()
        requested.containsAll(INSTALL_PERMISSIONS)
    } catch (_: PackageManager.NameNotFoundException) {
        // Not expected for the running app; refuse rather than assume.
        false
    }

    companion object {
        private const val ACTION = "dev.sytavex.player.agent.setup.INSTALLED"

        /** Declared in the manifest with the signature protection level. */
        private const val STATUS_PERMISSION = "dev.sytavex.player.agent.permission.INSTALL_STATUS"

        /** Longest exception message kept in a failure. */
        private const val ERR_LIMIT = 200

        private val apkInspectFlags =
            PackageManager.GET_SIGNING_CERTIFICATES
        private val installedAppFlags =
            PackageManager.GET_SIGNING_CERTIFICATES or PackageManager.GET_META_DATA

        /**
         * Shows the system's install confirmation to a person at the screen
         * and returns whether it was shown; null when nobody is there.
         */
        @Volatile
        var prompter: ((Intent) -> Boolean)? = null

        /** The permissions an install without the Device Owner needs. */
        val INSTALL_PERMISSIONS = setOf(
            Manifest.permission.REQUEST_INSTALL_PACKAGES,
            Manifest.permission.UPDATE_PACKAGES_WITHOUT_USER_ACTION,
        )

        /** How long to wait for an answer while a person is at the screen. */
        private const val ATTENDED_TIMEOUT_SECONDS = 300L

        /** The default wait for the system's answer on an unattended install. */
        private const val INSTALL_TIMEOUT_SECONDS = 180L

        /** Makes each attempt's action unique. */
        private val COUNTER = AtomicInteger()

        /** Longest status message kept in a result. */
        private const val STATUS_MESSAGE_LIMIT = 300

        /**
         * Why an install without the Device Owner is refused, or null when it
         * may go ahead.
         */
        fun unmanagedRefusal(packageName: String, file: ApkFacts?, own: String, installed: InstalledApp?): String? {
            // Membership is checked first, so no other package name gets as far as the file's
            // facts.
            if (packageName !in PlayerPackages.ALL) return "$packageName is not an app of the Player"
            if (file == null) return "the file is not an APK the system can read"
            if (file.packageName != packageName) return "the file is ${file.packageName}, not $packageName"
            // A file with no readable signer is refused, since a null never equals the own hash.
            // Hex case is ignored.
            if (!file.signerSha256.equals(own, ignoreCase = true)) return "the file is not signed with this Player's certificate"
            if (installed != null && !installed.signerSha256.equals(own, ignoreCase = true)) return "the installed $packageName is not signed with this Player's certificate"
            // An equal version code may go ahead; only a strictly older file is refused.
            if (installed != null && installed.versionCode > file.versionCode) return "the file is an older build than the one installed"
            return null
        }

        /**
         * The answer when the system gave none: withdrawn after a question
         * nobody answered, or possibly held up by the app scan.
         */
        fun unanswered(asked: Boolean): InstallResult.NeedsPerson = if (asked) InstallResult.NeedsPerson(
            "unanswered",
            "a question was shown and nobody answered it; the request was withdrawn",
        ) else InstallResult.NeedsPerson(
            "app-scan",
            "the system did not answer; its app scan may be asking a person",
        )

        /**
         * Reads an aborted install: the app scan's verification, a person
         * declining the question that was shown, or otherwise the app scan.
         */
        fun aborted(message: String, asked: Boolean): InstallResult {
            // Verification is checked before asked, so a verification abort reads as "app-scan"
            // even after a question was shown. Messages are cut to 300 characters.
            if (message.contains("VERIFICATION", ignoreCase = true)) return InstallResult.NeedsPerson("app-scan", message.take(STATUS_MESSAGE_LIMIT))
            if (asked) return InstallResult.NeedsPerson("declined", message.take(STATUS_MESSAGE_LIMIT))
            return InstallResult.NeedsPerson("app-scan", message.take(STATUS_MESSAGE_LIMIT))
        }
    }
}
