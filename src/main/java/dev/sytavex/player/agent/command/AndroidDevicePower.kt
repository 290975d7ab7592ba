/*
 * Answers power questions from the live Android system: whether the app is Device Owner, the boot
 * count and a reboot request. Each is queried afresh on every call, with nothing cached.
 */
package dev.sytavex.player.agent.command

import android.app.admin.DevicePolicyManager
import android.content.Context
import android.provider.Settings

import dev.sytavex.player.agent.AgentLog
import dev.sytavex.player.agent.kiosk.UsherDeviceAdminReceiver

/** [DevicePower] answered from the running Agent process. */
class AndroidDevicePower(context: Context, private val log: AgentLog) : DevicePower {
    private val app: Context = context.applicationContext

    override val canReboot: Boolean
        get() {
            val devicePolicyManager = app.getSystemService(DevicePolicyManager::class.java)!!
            return devicePolicyManager.isDeviceOwnerApp(app.packageName)
        }

    /**
     * Null means the count is unknown, because either the setting is absent or reading it was
     * refused.
     */
    override fun bootCount(): Long? = try {
        Settings.Global.getInt(app.contentResolver, Settings.Global.BOOT_COUNT).toLong()
    } catch (settingMissing: Settings.SettingNotFoundException) {
        null
    } catch (permissionRevoked: SecurityException) {
        null
    }

    /**
     * A SecurityException or IllegalStateException from the policy service is logged as a warning
     * and returned as false rather than thrown.
     */
    override fun reboot(): Boolean = try {
        val devicePolicyManager = app.getSystemService(DevicePolicyManager::class.java)!!
        devicePolicyManager.reboot(UsherDeviceAdminReceiver.component(app))
        true
    } catch (notOwner: SecurityException) {
        log.warn("the system refused the reboot: the Agent is not Device Owner")
        false
    } catch (busy: IllegalStateException) {
        log.warn("the system refused the reboot (${busy.message})")
        false
    }
}
