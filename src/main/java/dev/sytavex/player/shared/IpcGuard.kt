package dev.sytavex.player.shared

import android.content.Context
import android.content.pm.PackageManager

/**
 * Checks the IPC between the Player's apps: who is calling, and whether the call is one the
 * receiving side takes.
 */
object IpcGuard {

    /** Whether a caller may be served. */
    sealed class Verdict {
        /** The caller is the expected package, signed like this app. */
        data object Trusted : Verdict()

        /** The caller is refused; [reason] says why, for the log. */
        data class Refused(val reason: String) : Verdict()
    }

    /**
     * Whether the caller with [uid] is [expectedPackage], signed with the same key as this app.
     *
     * Refuses a negative uid (no sender known), a uid that does not hold [expectedPackage], and a
     * package whose signature does not match this app's (the same rule the Agent applies when it
     * binds the Shell). Never throws: a failed check is a refusal.
     */
    fun verifyCaller(context: Context, uid: Int, expectedPackage: String): Verdict {
        if (uid < 0) return Verdict.Refused("no-sending-uid")
        return try {
            val manager = context.packageManager
            val packages = manager.getPackagesForUid(uid)
            when {
                packages == null || expectedPackage !in packages -> Verdict.Refused("not-$expectedPackage")
                manager.checkSignatures(context.packageName, expectedPackage) != PackageManager.SIGNATURE_MATCH ->
                    Verdict.Refused("signature-mismatch")
                else -> Verdict.Trusted
            }
        } catch (e: Exception) {
            Verdict.Refused("check-failed (${e.javaClass.simpleName})")
        }
    }

    /** Whether the call [what] is on [allowlist]. */
    fun isAllowed(what: Int, allowlist: Set<Int>): Boolean = what in allowlist
}
