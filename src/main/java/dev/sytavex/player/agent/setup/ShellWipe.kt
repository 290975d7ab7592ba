package dev.sytavex.player.agent.setup

import android.app.admin.DevicePolicyManager
import android.content.Context
import dev.sytavex.player.agent.AgentLog
import dev.sytavex.player.agent.kiosk.KioskPolicy
import dev.sytavex.player.agent.kiosk.UsherDeviceAdminReceiver
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Clears the Shell's application data as the device owner, then launches the
 * Shell again. Returns whether the system confirmed the clear within a minute;
 * returns false at once when the app is not the device owner.
 *
 * Blocks while it waits for the confirmation, so it is never called on the UI
 * thread.
 */
internal object ShellWipe {
    fun run(context: Context, log: AgentLog): Boolean {
        if (!KioskPolicy.isDeviceOwner(context)) return false
        val dpm = context.getSystemService(DevicePolicyManager::class.java)!!
        val done = CountDownLatch(1)
        val ok = AtomicBoolean(false)
        try {
            // Runnable::run runs the callback directly on the thread that delivers it, so it never
            // depends on this thread, which is blocked in await below.
            dpm.clearApplicationUserData(
                UsherDeviceAdminReceiver.component(context),
                "dev.sytavex.player.shell",
                Runnable::run,
            ) { _, succeeded ->
                ok.set(succeeded)
                done.countDown()
            }
            // A timeout counts as failure, even if the system reports success later.
            if (!done.await(60, TimeUnit.SECONDS)) return false
            return ok.get()
        } catch (e: RuntimeException) {
            log.warn("the Shell's data could not be cleared through the system", e)
            return false
        } finally {
            // Every path past the device-owner check relaunches the Shell, including timeouts and
            // exceptions.
            KioskPolicy.launchShell(context)
        }
    }
}
