package dev.sytavex.player.agent.kiosk

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.provider.Settings
import org.json.JSONArray
import org.json.JSONObject

/**
 * Applies and removes the kiosk posture on a device where this app is the device owner.
 *
 * This covers the lock-task package and features, status-bar and keyguard disable, user
 * restrictions, home-app hiding and stay-awake, plus the Configuration Fence (see
 * [FencePolicy]). Some steps run best-effort: a refusal is logged and the rest continues.
 */
object KioskPolicy {

    /** True only for a development build; this build is the shipping one. */
    val development: Boolean
        get() = false

    /** True when this app currently holds device-owner privileges on the device. */
    fun isDeviceOwner(context: Context): Boolean {
        val dpm = context.getSystemService(DevicePolicyManager::class.java)!!
        // Checks only this app's own package; a different device-owner app gives false.
        return dpm.isDeviceOwnerApp(context.packageName)
    }

    /**
     * Asserts the full kiosk posture. Returns true when the device owner applied it; false
     * when this app is not the device owner, so the call is a no-op rather than a crash.
     * Idempotent — safe to re-call.
     */
    fun apply(context: Context): Boolean {
        if (!isDeviceOwner(context)) {
            return false
        }
        val dpm = context.getSystemService(DevicePolicyManager::class.java)!!
        val admin = UsherDeviceAdminReceiver.component(context)

        // Permit exactly the shell package for Screen pinning (lock-task mode).
        dpm.setLockTaskPackages(admin, arrayOf("dev.sytavex.player.shell"))

        // Lock-task features: only blocking activity starts in the pinned task; no status bar,
        // no Recents, no Home, no notifications while pinned.
        dpm.setLockTaskFeatures(admin, LOCK_TASK_FEATURES)

        // Disable the status bar (the kiosk is chrome-free). Legal only as device owner.
        dpm.setStatusBarDisabled(admin, true)

        // No keyguard, so nothing covers the pinned Shell on an unattended power-on.
        dpm.setKeyguardDisabled(admin, true)

        // Deny every runtime permission request automatically, so no prompt can appear.
        try {
            dpm.setPermissionPolicy(admin, DevicePolicyManager.PERMISSION_POLICY_AUTO_DENY)
        } catch (e: Exception) {
            KioskLog.info("kiosk-policy-step-failed", "a step of the kiosk policy was refused", mapOf("step" to "permission-policy", "error" to e.javaClass.simpleName))
        }

        // Permit no accessibility service outside the system ones (an empty allowlist).
        try {
            dpm.setPermittedAccessibilityServices(admin, emptyList())
        } catch (e: Exception) {
            KioskLog.info("kiosk-policy-step-failed", "a step of the kiosk policy was refused", mapOf("step" to "accessibility-services", "error" to e.javaClass.simpleName))
        }

        // Guarantee the Shell is launchable: bring it back if it was left hidden.
        if (dpm.isApplicationHidden(admin, "dev.sytavex.player.shell")) {
            dpm.setApplicationHidden(admin, "dev.sytavex.player.shell", false)
        }

        // Make the Shell the persistent preferred HOME, so HOME resolves to it without a
        // chooser. Idempotent.
        val homeFilter = IntentFilter(Intent.ACTION_MAIN).apply {
            addCategory(Intent.CATEGORY_HOME)
            addCategory(Intent.CATEGORY_DEFAULT)
        }
        dpm.addPersistentPreferredActivity(admin, homeFilter, shellActivity)

        // Hide every OTHER HOME-capable launcher so the Shell is the only surface that resolves
        // as HOME. Re-running apply() hides a newly installed HOME app too.
        hideOtherHomes(context, dpm, admin)

        // User restrictions.
        val restrictions = KioskRestrictions.wanted(development) + presetRestrictions(context)
        // Each restriction is tried on its own, so one refusal does not stop the rest.
        for (restriction in restrictions) {
            attempt("restriction $restriction") { dpm.addUserRestriction(admin, restriction) }
        }
        // Clear any known restriction this list no longer wants, EXCEPT a fenced one the
        // Configuration Fence owns — FencePolicy.apply handles that one below.
        for (restriction in KioskRestrictions.ALL - restrictions.toSet() - KioskRestrictions.WITH_FENCE.toSet()) {
            // In this build wanted() is ALWAYS + PRODUCTION_ONLY, so ALL minus it minus WITH_FENCE
            // is empty. In a development build the five PRODUCTION_ONLY entries are cleared,
            // unless a preset name repeats one.
            dpm.clearUserRestriction(admin, restriction)
        }

        // Keep the screen on while powered (AC | USB | Wireless = 7) unless KiosK Stay Awake
        // was turned off; then the setting is reset to "0".
        val awake = if (prefs(context).getBoolean(KEY_STAY_AWAKE, true)) STAY_ON_ALWAYS else "0"
        // 7 = 1 (AC) | 2 (USB) | 4 (Wireless).
        dpm.setGlobalSetting(admin, Settings.Global.STAY_ON_WHILE_PLUGGED_IN, awake)

        // Enforce the Configuration Fence.
        FencePolicy.apply(context, dpm, admin)

        KioskLog.info(
            "kiosk-policy-applied",
            "kiosk policy in force",
            mapOf("development" to development, "restrictions" to restrictions.size),
        )
        // True even when a best-effort step was refused and only logged.
        return true
    }

    /**
     * Removes the kiosk posture. Returns true on the device owner; false (a no-op) otherwise.
     */
    fun release(context: Context): Boolean {
        if (!isDeviceOwner(context)) {
            return false
        }
        val dpm = context.getSystemService(DevicePolicyManager::class.java)!!
        val admin = UsherDeviceAdminReceiver.component(context)
        // Drop the kiosk restrictions AND any Configuration Preset ones.
        for (restriction in KioskRestrictions.ALL + presetRestrictions(context)) {
            // The preset set is read here, before its key is removed below; reversing the order
            // would leave preset restrictions in force. ALL includes WITH_FENCE, so fenced
            // restrictions are cleared here too.
            dpm.clearUserRestriction(admin, restriction)
        }
        // Forget the stored preset set so a later apply() does not re-add it, and the stay-awake
        // choice so it falls back to its default. Committed synchronously.
        prefs(context).edit().remove(KEY_PRESET_RESTRICTIONS).remove(KEY_STAY_AWAKE).commit()
        // The screen no longer stays on while powered.
        dpm.setGlobalSetting(admin, Settings.Global.STAY_ON_WHILE_PLUGGED_IN, "0")
        FencePolicy.release(dpm, admin)
        // Drop the HOME preference so the device resolves HOME normally again.
        dpm.clearPackagePersistentPreferredActivities(admin, "dev.sytavex.player.shell")
        // Re-show every launcher apply() hid. Idempotent.
        showOtherHomes(context, dpm, admin)
        // An empty array permits no package in lock-task mode.
        dpm.setLockTaskPackages(admin, emptyArray())
        dpm.setStatusBarDisabled(admin, false)
        dpm.setKeyguardDisabled(admin, false)
        // Back to prompting for runtime permissions, and to allowing any accessibility service.
        attempt("permission-policy") { dpm.setPermissionPolicy(admin, DevicePolicyManager.PERMISSION_POLICY_PROMPT) }
        // Null lifts the allowlist; the empty list in apply() allowed system services only.
        attempt("accessibility-services") { dpm.setPermittedAccessibilityServices(admin, null) }
        KioskLog.info("kiosk-policy-released", "kiosk policy removed")
        return true
    }

    // --- HOME-app isolation: hide every launcher other than the Shell. ------

    /**
     * Hides every HOME-intent-resolving app except the Shell and this Agent itself. Discovers
     * the current launcher set from PackageManager, sets app-hidden on each, and records the
     * packages actually hidden. A setApplicationHidden that reports false is not recorded.
     */
    private fun hideOtherHomes(context: Context, dpm: DevicePolicyManager, admin: ComponentName) {
        val p = prefs(context)
        // The returned set must not be modified in place, so it is copied. It is extended, never
        // replaced, so packages hidden on earlier runs stay recorded for showOtherHomes.
        val alreadyHidden = p.getStringSet(KEY_HIDDEN_HOMES, emptySet())!!.toMutableSet()
        val homeIntent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        val homePackages = context.packageManager
            .queryIntentActivities(homeIntent, PackageManager.MATCH_DEFAULT_ONLY)
            .filter { it.priority >= 0 }
            .map { it.activityInfo.packageName }
        // Hiding the Shell or this Agent would remove the kiosk surface or the policy owner
        // itself.
        val toHide = homePackages.filter { it != "dev.sytavex.player.shell" && it != context.packageName }.toSet()
        for (pkg in toHide) {
            try {
                // A false result is not recorded, so release never tries to unhide a package this
                // code did not hide.
                if (dpm.setApplicationHidden(admin, pkg, true)) {
                    alreadyHidden.add(pkg)
                    KioskLog.info("home-app-hidden", "another HOME app was hidden", mapOf("package" to pkg))
                }
            } catch (e: Exception) {
                KioskLog.info("home-app-hide-failed", "could not hide another HOME app", mapOf("package" to pkg, "error" to e.javaClass.simpleName))
            }
        }
        // Written asynchronously, unlike the commit in showOtherHomes.
        p.edit().putStringSet(KEY_HIDDEN_HOMES, alreadyHidden).apply()
    }

    /** Re-shows every hidden launcher and empties the hide-set on the release path. */
    private fun showOtherHomes(context: Context, dpm: DevicePolicyManager, admin: ComponentName) {
        val p = prefs(context)
        val hidden = p.getStringSet(KEY_HIDDEN_HOMES, emptySet())!!
        for (pkg in hidden) {
            try {
                dpm.setApplicationHidden(admin, pkg, false)
            } catch (_: Exception) {
                // best-effort unhide on tear-down; a package already removed is fine
            }
        }
        // Synchronously committed, like release().
        p.edit().remove(KEY_HIDDEN_HOMES).commit()
    }

    /** Runs one blocking policy step best-effort: a refusal is logged and skipped, never fatal. */
    private inline fun attempt(what: String, step: () -> Unit) {
        try {
            step()
        } catch (e: Exception) {
            KioskLog.info("kiosk-policy-step-failed", "a step of the kiosk policy was refused", mapOf("step" to what, "error" to e.javaClass.simpleName))
        }
    }

    /**
     * Device-protected storage can be read before the first unlock, so apply() at boot still sees
     * the stored preset, hide-set and stay-awake choice.
     */
    private fun prefs(context: Context) =
        context.createDeviceProtectedStorageContext().getSharedPreferences("kiosk", Context.MODE_PRIVATE)

    /** The Configuration Preset's stored user restrictions, those of a valid name only. */
    fun presetRestrictions(context: Context): Set<String> =
        prefs(context).getStringSet(KEY_PRESET_RESTRICTIONS, emptySet())!!
            .filter { KioskRestrictions.PRESET_NAME.matches(it) }
            .toSet()

    /**
     * Replace the Configuration Preset's enforced user restrictions with [names] (each validated
     * against [KioskRestrictions.PRESET_NAME]) and persist the set durably (device-protected) so
     * the next [apply] re-applies it. Restrictions dropped since the last call are cleared
     * immediately. No-op (returns false) when this app is not the device owner.
     */
    fun setPresetRestrictions(context: Context, names: Set<String>): Boolean {
        if (!isDeviceOwner(context)) return false
        val dpm = context.getSystemService(DevicePolicyManager::class.java)!!
        val admin = UsherDeviceAdminReceiver.component(context)
        // Names outside PRESET_NAME are dropped without error: "no_sms" passes, while "no_SMS" and
        // a bare "no_" do not. An empty set clears every old preset restriction not otherwise
        // held.
        val next = names.filter { KioskRestrictions.PRESET_NAME.matches(it) }.toSet()
        val old = presetRestrictions(context)
        // Synchronous (commit) before the restrictions are changed.
        prefs(context).edit().putStringSet(KEY_PRESET_RESTRICTIONS, next).commit()
        // Clear a preset restriction no longer wanted, but never one the base list or the
        // Configuration Fence still holds.
        for (r in old - next - (KioskRestrictions.wanted(development).toSet() + KioskRestrictions.WITH_FENCE)) {
            dpm.clearUserRestriction(admin, r)
        }
        // Adding a restriction already in force leaves it in force.
        for (r in next) dpm.addUserRestriction(admin, r)
        KioskLog.info("preset-restrictions", "restrictions of the Configuration Preset in force", mapOf("count" to next.size))
        return true
    }

    /** Persist the KiosK Stay Awake choice (applied on the next [apply]). */
    fun setStayAwake(context: Context, on: Boolean) {
        // Synchronous (commit) before the caller re-applies with this value.
        prefs(context).edit().putBoolean(KEY_STAY_AWAKE, on).commit()
    }

    /**
     * Restart the Shell on request: temporarily HIDE its package (stopping its process), unhide
     * it, and relaunch it as HOME. Returns true when hiding the package succeeded; false when it
     * did not, or when this app is not the device owner (then nothing is done).
     */
    fun restartShell(context: Context): Boolean {
        if (!isDeviceOwner(context)) {
            return false
        }
        val dpm = context.getSystemService(DevicePolicyManager::class.java)!!
        val admin = UsherDeviceAdminReceiver.component(context)
        // Both a false result and a thrown exception count as not stopped.
        val killed = try {
            dpm.setApplicationHidden(admin, "dev.sytavex.player.shell", true)
        } catch (e: Exception) {
            KioskLog.info("shell-stop-failed", "could not stop the Shell's package", mapOf("error" to e.javaClass.simpleName))
            false
        }
        try {
            // Unhiding is attempted even when hiding failed, so the Shell is not left hidden by
            // the first step.
            dpm.setApplicationHidden(admin, "dev.sytavex.player.shell", false)
        } catch (e: Exception) {
            KioskLog.info("shell-show-failed", "could not bring the Shell's package back", mapOf("error" to e.javaClass.simpleName))
        }
        // Launched after the unhide, because a hidden package cannot be started.
        launchShell(context)
        return killed
    }

    /** Starts the Shell by its HOME route, bringing an existing instance to the front. */
    fun launchShell(context: Context) {
        val intent = Intent(Intent.ACTION_MAIN)
            .setComponent(shellActivity)
            .addCategory(Intent.CATEGORY_HOME)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        try {
            context.startActivity(intent)
        } catch (e: Exception) {
            KioskLog.info("shell-launch-failed", "could not start the Shell", mapOf("error" to e.javaClass.simpleName))
        }
    }

    /**
     * A snapshot of the active kiosk posture. Every read is scoped to this admin; the details
     * are present only on the device owner.
     */
    fun status(context: Context): JSONObject {
        val dpm = context.getSystemService(DevicePolicyManager::class.java)!!
        val isOwner = isDeviceOwner(context)
        // Status is readable without device ownership; only the owner-scoped reads below are
        // gated.
        val admin = UsherDeviceAdminReceiver.component(context)
        return JSONObject().apply {
            put("deviceOwner", isOwner)
            put("development", development)
            put("lockTaskPermitted", dpm.isLockTaskPermitted("dev.sytavex.player.shell"))
            if (isOwner) {
                put("lockTaskPackages", JSONArray(dpm.getLockTaskPackages(admin).toList()))
                put("lockTaskFeatures", dpm.getLockTaskFeatures(admin))
                put("permissionPolicy", dpm.getPermissionPolicy(admin))
                put("accessibilityServices", dpm.getPermittedAccessibilityServices(admin)?.let { JSONArray(it) } ?: JSONObject.NULL)
                // Only the restrictions this device actually holds.
                val held = dpm.getUserRestrictions(admin)
                // distinct() because a preset name may repeat a kiosk one, such as no_config_vpn.
                // A restriction missing from the bundle reads as not held.
                val active = (KioskRestrictions.ALL + presetRestrictions(context)).distinct().filter { held.getBoolean(it, false) }
                put("restrictions", JSONArray(active))
                put("presetRestrictions", JSONArray(presetRestrictions(context).sorted()))
                // The other HOME apps this Agent has hidden.
                put("hiddenHomeApps", JSONArray(prefs(context).getStringSet(KEY_HIDDEN_HOMES, emptySet())!!.sorted()))
                put("fence", FencePolicy.status(context, dpm, admin))
            }
        }
    }

    /**
     * The same package and activity are named for lock task, HOME preference and launch; they must
     * stay in step.
     */
    private val shellActivity = ComponentName("dev.sytavex.player.shell", "dev.sytavex.player.shell.ShellActivity")

    /** Lock-task features granted: LOCK_TASK_FEATURE_BLOCK_ACTIVITY_START_IN_TASK only. */
    const val LOCK_TASK_FEATURES = DevicePolicyManager.LOCK_TASK_FEATURE_BLOCK_ACTIVITY_START_IN_TASK

    /**
     * Keep the screen on whenever powered. Bitmask: 1 = AC, 2 = USB, 4 = Wireless.
     */
    const val STAY_ON_ALWAYS = "7"

    /**
     * These keys live in the "kiosk" preferences file; renaming one loses the state stored under
     * it.
     */
    private const val KEY_HIDDEN_HOMES = "hidden-homes"
    private const val KEY_PRESET_RESTRICTIONS = "preset-restrictions"
    private const val KEY_STAY_AWAKE = "stay-awake"
}
