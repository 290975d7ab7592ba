package dev.sytavex.player.agent.setup

import android.content.Context
import android.util.Log
import dev.sytavex.player.agent.state.RecordFile
import java.io.File

/**
 * Guards an Agent update that is on probation.
 *
 * A new Agent that never becomes healthy cannot roll itself back, so every
 * start of it is counted. Four starts are allowed on probation; the fifth
 * marks the update as rolling back and returns the kept fallback APK of the
 * step, if that file is there.
 */
object PlayerUpdateGuard {
    private const val TAG = "UsherAgent"

    // Time allowed for installing the kept fallback.
    private const val GUARD_INSTALL_TIMEOUT_SECONDS = 60L

    /**
     * Run at process start. Never throws: every failure is only logged.
     */
    fun onProcessStart(base: Context) {
        try {
            val directory = File(File(base.filesDir, "keep"), "player")
            // Checked before an installer is built, so a start with no update record does nothing
            // more.
            if (!File(directory, "player-update.json").isFile) return
            val installer = AndroidPlayerInstaller(base, installTimeoutSeconds = GUARD_INSTALL_TIMEOUT_SECONDS)
            val own = installer.installed(base.packageName)?.versionCode ?: return
            val kept = onStart(directory, base.packageName, own) {
                Log.w(TAG, "player update guard: $it")
            }
            // Only a Device Owner installs the kept file without a prompt.
            if (kept != null && installer.deviceOwner) {
                val result = installer.install(base.packageName, kept)
                Log.w(TAG, "player update guard: the fallback Agent was not installed: $result")
            }
        } catch (cause: Throwable) {
            // Throwable is caught so that no failure here stops the process from starting.
            Log.w(TAG, "player update guard: ${cause.javaClass.simpleName}")
        }
    }

    /**
     * Counts one more start of the package, and returns the fallback APK to
     * install if the start budget is spent.
     *
     * Counts only while the record is on probation, and only for a step of
     * this package whose version code is the running one.
     */
    fun onStart(
        directory: File,
        packageName: String,
        runningVersionCode: Long,
        say: (String) -> Unit = {},
    ): File? {
        val journal = File(directory, "player-update.json")
        if (!journal.isFile) return null
        val file = RecordFile(journal, PlayerUpdateRecord.serializer())
        val record = file.load() ?: return null
        if (record.phase != "probation") return null
        val step = record.steps.firstOrNull { it.packageName == packageName } ?: return null
        // Only a start of the release being installed spends the budget.
        if (runningVersionCode != step.apkVersionCode) return null
        val starts = record.starts + 1
        // The stored count is raised before the check: a stored 3 becomes start 4 and passes; a
        // stored 4 becomes start 5 and rolls back.
        if (starts <= PlayerUpdateEngine.MAX_STARTS) {
            file.save(record.copy(starts = starts))
            say("start $starts of release ${record.version} on probation")
            return null
        }
        say(
            "release ${record.version} started $starts times without proving healthy; " +
            "installing the fallback Agent"
        )
        // Leaving probation here makes later starts return null at the phase check, so the
        // fallback is handed back on one start only.
        file.save(record.copy(
            phase = "rolling-back",
            starts = starts,
            code = "player-not-healthy",
            message =
                "The Agent of release ${record.version} started $starts times " +
                "without becoming healthy"))
        // The kept fallback sits at directory/<manifestSha256>/<fallbackSha256>.apk.
        val retained = File(
            File(directory, record.manifestSha256), "${step.fallbackSha256}.apk")
        // Null when that file is gone; the record is already marked rolling back either way.
        return retained.takeIf { it.isFile }
    }
}
