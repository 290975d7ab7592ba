package dev.sytavex.player.agent

import android.Manifest
import android.app.admin.DeviceAdminReceiver
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.net.Uri
import android.os.Looper
import android.os.UserManager
import dev.sytavex.player.agent.boot.AgentService
import dev.sytavex.player.agent.kiosk.KioskPolicy
import dev.sytavex.player.agent.kiosk.KioskRestrictions
import dev.sytavex.player.agent.kiosk.KioskWatchdogService
import dev.sytavex.player.agent.kiosk.UsherDeviceAdminReceiver
import dev.sytavex.standin.ShellStandIn
import dev.sytavex.standin.StandInDevice
import java.io.File
import java.lang.reflect.Proxy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowPowerManager

/**
 * Kiosk posture on boot and after the agent's own update, the watchdog keeping the Shell
 * in front and the display awake, the Fence's lockdown refreshed on package events, the
 * device admin being enabled and disabled.
 */
@RunWith(RobolectricTestRunner::class)
class KioskJobsTest {
    @get:Rule val folder = TemporaryFolder()
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var device: StandInDevice
    private var watchdog: ServiceController<KioskWatchdogService>? = null

    private val dpm get() = app.getSystemService(DevicePolicyManager::class.java)!!
    private val admin get() = ComponentName(app, UsherDeviceAdminReceiver::class.java)
    private val shellActivity = ComponentName(ShellStandIn.PACKAGE, ShellStandIn.ACTIVITY_CLASS)

    @Before fun start() { device = StandInDevice(app, folder.root) }
    @After fun stop() {
        watchdog?.destroy()
        device.close()
    }

    private fun becomeOwner() = shadowOf(dpm).setDeviceOwner(admin)

    private fun broadcast(intent: Intent, permission: String? = null) {
        app.sendBroadcast(intent, permission)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun broadcast(action: String) = broadcast(Intent(action).setPackage(app.packageName))

    /** The services asked to start since the last look. */
    private fun startedServices(): List<Intent> =
        generateSequence { shadowOf(app).nextStartedService }.toList()

    /** Starts the watchdog the kiosk asked for, as the system would. */
    private fun runWatchdog(asked: Intent) {
        watchdog = Robolectric.buildService(KioskWatchdogService::class.java, asked).create().startCommand(0, 1)
    }

    /** Whether the Shell was launched since the last look. */
    private fun shellLaunched(): Boolean =
        generateSequence { shadowOf(app).nextStartedActivity }.toList().any { it.component == shellActivity }

    private fun logged(code: String): List<String> =
        ShadowLog.getLogsForTag("UsherAgent").map { it.msg }.filter { it.startsWith("$code:") }

    private fun restrictions() = app.getSystemService(UserManager::class.java)!!.userRestrictions

    @Test
    fun bootAppliesTheKioskPostureAndTheAgentsOwnUpdateStartsTheAgent() {
        // Another HOME app on the device, which the posture hides.
        val launcher = ComponentName("com.example.launcher", "com.example.launcher.Home")
        shadowOf(app.packageManager).addActivityIfNotPresent(launcher)
        shadowOf(app.packageManager).addIntentFilterForActivity(launcher, IntentFilter(Intent.ACTION_MAIN).apply {
            addCategory(Intent.CATEGORY_HOME)
            addCategory(Intent.CATEGORY_DEFAULT)
        })

        // Not the Device Owner: a boot leaves the device as it is, and nothing is started.
        broadcast(Intent.ACTION_BOOT_COMPLETED)
        assertTrue(restrictions().keySet().none { restrictions().getBoolean(it) })
        assertEquals(emptyList<Intent>(), startedServices())

        becomeOwner()
        broadcast(Intent.ACTION_BOOT_COMPLETED)
        assertEquals(listOf(ShellStandIn.PACKAGE), dpm.getLockTaskPackages(admin).toList())
        assertEquals(KioskPolicy.LOCK_TASK_FEATURES, dpm.getLockTaskFeatures(admin))
        assertEquals(DevicePolicyManager.PERMISSION_POLICY_AUTO_DENY, dpm.getPermissionPolicy(admin))
        assertEquals(emptyList<String>(), dpm.getPermittedAccessibilityServices(admin))
        val held = restrictions()
        assertTrue(KioskRestrictions.wanted(false).all { held.getBoolean(it) })
        assertTrue(dpm.isApplicationHidden(admin, launcher.packageName))
        assertFalse(dpm.isApplicationHidden(admin, ShellStandIn.PACKAGE))
        // The watchdog is asked for; a boot does not start the agent.
        assertEquals(listOf(KioskWatchdogService::class.java.name), startedServices().map { it.component!!.className })

        // The agent's own update: the posture again, and the agent started again.
        broadcast(Intent.ACTION_MY_PACKAGE_REPLACED)
        val started = startedServices().map { it.component!!.className }
        assertEquals(listOf(KioskWatchdogService::class.java.name, AgentService::class.java.name), started)
    }

    @Test
    fun watchdogBringsTheShellBackAndWakesTheDisplay() {
        becomeOwner()
        broadcast(Intent.ACTION_BOOT_COMPLETED)
        runWatchdog(startedServices().single())
        val shell = device.shell

        // The Shell is polled; while it is in front it is left alone.
        assertTrue(StandInDevice.pump(10_000) { shell.calls(ShellStandIn.GET_STATE).size >= 2 })
        assertFalse(shellLaunched())

        // Not in front: brought back to the front.
        shell.resumed = false
        assertTrue(StandInDevice.pump(10_000) { shellLaunched() })
        shell.resumed = true

        // Its process dies: it is launched again at once and polled again once it is back.
        shellLaunched() // forgets the launches so far
        shell.crash()
        assertTrue(StandInDevice.pump(2_000) { shellLaunched() })
        shell.clearCalls()
        assertTrue(StandInDevice.pump(8_000) { shell.calls(ShellStandIn.GET_STATE).isNotEmpty() })

        // It stops answering: after two missed polls it is launched again.
        shell.silences += ShellStandIn.GET_STATE
        shellLaunched() // forgets the launches so far
        assertTrue(StandInDevice.pump(15_000) { shellLaunched() })
        assertEquals(1, logged("shell-silent").size)

        // The display goes dark: it is woken.
        ShadowPowerManager.clearWakeLocks()
        broadcast(Intent(Intent.ACTION_SCREEN_OFF))
        assertTrue(ShadowPowerManager.getLatestWakeLock()?.isHeld == true)
    }

    @Test
    fun packageEventsRefreshTheFencesLockdown() {
        val vpn = recordAlwaysOnVpn()
        // A package named as the Fence but signed otherwise is no Fence: no lockdown at boot.
        shadowOf(app.packageManager).installPackage(packageInfo(FENCE, Signature(byteArrayOf(1, 2, 3))))
        becomeOwner()
        broadcast(Intent.ACTION_BOOT_COMPLETED)
        runWatchdog(startedServices().single())
        assertEquals(null, vpn.pkg)
        assertFalse(restrictions().getBoolean(UserManager.DISALLOW_CONFIG_VPN))

        // The real Fence replaces it: the lockdown is put in force.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(FENCE).signatures =
            arrayOf(Signature(ShellStandIn.playerSigningCertificate))
        broadcast(Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:$FENCE")))
        assertEquals(FENCE, vpn.pkg)
        assertTrue(vpn.lockdown)
        assertTrue(restrictions().getBoolean(UserManager.DISALLOW_CONFIG_VPN))
        assertFalse(ShellStandIn.PACKAGE in vpn.exempt)

        // A new app arrives: the exempt list is written again with it.
        shadowOf(app.packageManager).installPackage(packageInfo("com.example.signage", null))
        broadcast(Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.signage")))
        assertTrue("com.example.signage" in vpn.exempt)
        assertTrue(logged("fence-exempt-refreshed").last().contains("cause=PACKAGE_ADDED com.example.signage"))
    }

    @Test
    fun deviceAdminEnabledAndDisabledReachTheAgentsLog() {
        device.runtime // the agent's process is up: its runtime keeps the kiosk lines in the agent log
        shadowOf(app).grantPermissions(Manifest.permission.BIND_DEVICE_ADMIN)
        broadcast(Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED).setComponent(admin), Manifest.permission.BIND_DEVICE_ADMIN)
        broadcast(Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLED).setComponent(admin), Manifest.permission.BIND_DEVICE_ADMIN)
        val agentLog = File(app.filesDir, "logs/agent.log").readText()
        assertTrue(agentLog.contains("device-admin-enabled"))
        assertTrue(agentLog.contains("device-admin-disabled"))
    }

    /** The always-on VPN as the platform keeps it (Robolectric's shadow does not). */
    private class AlwaysOnVpn {
        @Volatile var pkg: String? = null
        @Volatile var lockdown = false
        @Volatile var exempt: List<String> = emptyList()
    }

    private fun recordAlwaysOnVpn(): AlwaysOnVpn {
        val vpn = AlwaysOnVpn()
        val field = DevicePolicyManager::class.java.getDeclaredField("mService").apply { isAccessible = true }
        val service = field.get(dpm)
        val type = Class.forName("android.app.admin.IDevicePolicyManager")
        field.set(dpm, Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, args ->
            @Suppress("UNCHECKED_CAST")
            when (method.name) {
                "setAlwaysOnVpnPackage" -> {
                    vpn.pkg = args[1] as String?
                    vpn.lockdown = args[2] as Boolean
                    vpn.exempt = (args[3] as List<String>?).orEmpty()
                    true
                }
                "getAlwaysOnVpnPackage" -> vpn.pkg
                "isAlwaysOnVpnLockdownEnabled" -> vpn.lockdown
                "getAlwaysOnVpnLockdownAllowlist" -> vpn.exempt
                else -> method.invoke(service, *(args ?: emptyArray()))
            }
        })
        return vpn
    }

    private fun packageInfo(name: String, signature: Signature?) = PackageInfo().apply {
        packageName = name
        applicationInfo = ApplicationInfo().apply { packageName = name }
        signatures = signature?.let { arrayOf(it) }
    }

    private companion object {
        const val FENCE = "dev.sytavex.player.fence"
    }
}
