package dev.sytavex.player.agent.kiosk

import android.app.admin.DevicePolicyManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import org.json.JSONException
import org.json.JSONObject

/**
 * The kiosk's lockdown made real: the Fence is the always-on VPN, with lockdown, and the Settings
 * screens that would take it back out are shut.
 *
 * The always-on VPN in lockdown blocks everything that is not the Fence's own traffic or one of the
 * listed exemptions.
 */
object FencePolicy {
    /**
     * The user restriction that shuts the VPN settings screens, so the always-on VPN cannot be
     * turned back off from Settings.
     */
    const val NO_CONFIG_VPN = "no_config_vpn"

    /**
     * Counts as present only when the Fence is installed and signed with the Agent's own key; a
     * same-named package with another signature counts as absent.
     */
    fun present(context: Context): Boolean {
        val pm = context.packageManager
        return try {
            pm.getPackageInfo("dev.sytavex.player.fence", 0)
            pm.checkSignatures(context.packageName, "dev.sytavex.player.fence") == PackageManager.SIGNATURE_MATCH
        } catch (_: PackageManager.NameNotFoundException) {
            false
        }
    }

    /**
     * Put the Fence in force — or, when there is no Fence, lift the restriction on the VPN settings.
     */
    fun apply(context: Context, dpm: DevicePolicyManager, admin: ComponentName) {
        if (!present(context)) {
            // Without a Fence the restriction may not be left set, or the VPN settings stay shut for nothing.
            runCatching { dpm.clearUserRestriction(admin, NO_CONFIG_VPN) }
            KioskLog.info("fence-absent", "there is no Fence on this device; the Agent has no lockdown to put in force")
            return
        }
        val exempt = FenceExempt.of(installed(context))
        try {
            dpm.setAlwaysOnVpnPackage(admin, "dev.sytavex.player.fence", /* lockdown = */ true, exempt)
            // Last, and guarded by the above: the restriction is what keeps the always-on VPN from
            // being turned off again.
            dpm.addUserRestriction(admin, NO_CONFIG_VPN)
            KioskLog.info("fence-always-on", "the Fence is the always-on VPN, with lockdown, and the VPN settings are shut",
                mapOf("exemptPackages" to exempt.size))
        } catch (e: Exception) {
            // A failure is logged, not rethrown; refresh still reports applied, and the next
            // package change finds the state out of force and tries again.
            KioskLog.info("fence-always-on-failed", "could not make the Fence the always-on VPN",
                mapOf("error" to "${e.javaClass.simpleName}: ${e.message}"))
        }
    }

    /**
     * Put the lockdown back in force — for whatever arrived or left since it was last applied.
     *
     * Re-checks first, so the common case is a read and not a write. The result names what
     * happened: `not-device-owner`, `no-fence`, `unchanged` or `applied`.
     */
    fun refresh(context: Context, cause: String): String {
        val context = context.applicationContext
        if (!KioskPolicy.isDeviceOwner(context)) return "not-device-owner"
        val dpm = context.getSystemService(DevicePolicyManager::class.java)!!
        val admin = UsherDeviceAdminReceiver.component(context)
        if (!present(context)) return "no-fence"
        // A failure while reading the state counts as not in force, so the lockdown is written
        // again.
        val alreadyIn = try {
            // Checks short-circuit in order: VPN package, then lockdown, then the exempt list,
            // which is the costliest to read.
            dpm.getAlwaysOnVpnPackage(admin) == "dev.sytavex.player.fence" &&
            dpm.isAlwaysOnVpnLockdownEnabled(admin) &&
            FenceExempt.current(dpm.getAlwaysOnVpnLockdownWhitelist(admin), installed(context))
        } catch (_: Exception) {
            false
        }
        if (alreadyIn) return "unchanged"
        apply(context, dpm, admin)
        KioskLog.info("fence-exempt-refreshed",
            "the packages on this device changed; the Fence's lockdown was applied again",
            mapOf("cause" to cause))
        return "applied"
    }

    /**
     * What stands between this kiosk and its lockdown, or null when nothing does — or when the
     * Agent is not the device owner or there is no Fence.
     */
    fun problem(context: Context): String? {
        val context = context.applicationContext
        // No device owner or no Fence is not reported, since there is then no lockdown the Agent
        // could put in force.
        if (!KioskPolicy.isDeviceOwner(context) || !present(context)) return null
        val dpm = context.getSystemService(DevicePolicyManager::class.java)!!
        val admin = UsherDeviceAdminReceiver.component(context)
        val whitelist = dpm.getAlwaysOnVpnLockdownWhitelist(admin)
        return problemOf(
            alwaysOn = dpm.getAlwaysOnVpnPackage(admin) == "dev.sytavex.player.fence",
            lockdown = dpm.isAlwaysOnVpnLockdownEnabled(admin),
            exemptCurrent = FenceExempt.current(whitelist, installed(context)),
            shellExempt = whitelist != null && "dev.sytavex.player.shell" in whitelist,
            settingsShut = dpm.getUserRestrictions(admin).getBoolean(NO_CONFIG_VPN, false),
        )
    }

    /**
     * The reasons, as a pure function. The order is the priority: the first condition that fails
     * is the one reported.
     */
    fun problemOf(
        alwaysOn: Boolean,
        lockdown: Boolean,
        exemptCurrent: Boolean,
        shellExempt: Boolean,
        settingsShut: Boolean,
    ): String? = when {
        !alwaysOn -> "the Fence is not the always-on VPN"
        !lockdown -> "the always-on VPN is not in lockdown"
        // Checked before list currency: a list naming the Shell is never current, so in the other
        // order this case would only show as a mismatch.
        shellExempt -> "the Shell is exempt from the lockdown"
        !exemptCurrent -> "the exempt list does not match what is installed"
        !settingsShut -> "the VPN settings are not shut"
        else -> null
    }

    /** Takes the always-on VPN off and opens the VPN settings again. Best-effort: failures are only logged. */
    fun release(dpm: DevicePolicyManager, admin: ComponentName) {
        try {
            // Cleared first, so the VPN settings open again even if taking the VPN off throws.
            dpm.clearUserRestriction(admin, NO_CONFIG_VPN)
            // Only takes the always-on VPN off when it is the Fence; another package's always-on
            // VPN is left in place.
            if (dpm.getAlwaysOnVpnPackage(admin) == "dev.sytavex.player.fence") dpm.setAlwaysOnVpnPackage(admin, null, false)
        } catch (e: Exception) {
            KioskLog.info("fence-release-failed", "could not take the always-on VPN off", mapOf("error" to e.javaClass.simpleName))
        }
    }

    /**
     * Unlike problemOf, reports every reading on its own; an absent exempt list counts as 0
     * packages and not current.
     */
    @Throws(JSONException::class)
    fun status(context: Context, dpm: DevicePolicyManager, admin: ComponentName): JSONObject {
        return JSONObject().apply {
            put("installed", present(context))
            val whitelist = dpm.getAlwaysOnVpnLockdownWhitelist(admin)
            put("alwaysOn", dpm.getAlwaysOnVpnPackage(admin) == "dev.sytavex.player.fence")
            put("lockdown", dpm.isAlwaysOnVpnLockdownEnabled(admin))
            put("exemptPackages", whitelist?.size ?: 0)
            put("exemptListCurrent", FenceExempt.current(whitelist, installed(context)))
            put("vpnSettingsShut", dpm.getUserRestrictions(admin).getBoolean(NO_CONFIG_VPN, false))
            put("shellExempt", whitelist?.contains("dev.sytavex.player.shell") == true)
            // Whether the Agent's own traffic is spared by the lockdown.
            put("agentExempt", whitelist?.contains(context.packageName) == true)
        }
    }

    /**
     * Every package the Agent can see; the exempt list is built from these names alone.
     */
    private fun installed(context: Context): List<String> =
        context.packageManager.getInstalledPackages(0).map { it.packageName }

    /** Applies the lockdown again whenever a package is added, replaced or removed. */
    class PackageWatch : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A broadcast without a package URI is ignored.
            val name = intent.data?.schemeSpecificPart ?: return
            try {
                // The cause reads as the action after its last dot, then the package, e.g.
                // "PACKAGE_ADDED <package>".
                refresh(context, "${intent.action?.substringAfterLast('.')} $name")
            } catch (e: Exception) {
                KioskLog.info("fence-exempt-refresh-failed", "could not apply the Fence's lockdown again",
                    mapOf("error" to "${e.javaClass.simpleName}: ${e.message}"))
            }
        }

        fun register(context: Context) {
            context.registerReceiver(this, IntentFilter().apply {
                addAction(Intent.ACTION_PACKAGE_ADDED)
                addAction(Intent.ACTION_PACKAGE_REPLACED)
                addAction(Intent.ACTION_PACKAGE_REMOVED)
                // Package broadcasts carry a package: URI; without this scheme the filter would
                // match none of them.
                addDataScheme("package")
            })
        }
    }
}
