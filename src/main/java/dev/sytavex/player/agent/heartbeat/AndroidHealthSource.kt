/*
 * Builds a fresh device health snapshot from Android system services: free bytes on the data
 * filesystem, available RAM, battery temperature and the active network's transport. read() calls
 * the four private readers on every call and caches nothing. The memory, temperature and network
 * readers fall back to 0, null or NONE when a service or value is unavailable. The companion reads
 * the agent, shell and fence version strings through PackageManager.
 */
package dev.sytavex.player.agent.heartbeat

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.StatFs
import dev.sytavex.schemas.Heartbeat

/** Production [HealthSource] backed by the real device/OS APIs. */
class AndroidHealthSource(context: Context) : HealthSource {

    /**
     * The application context lives as long as the process, so keeping it does not hold on to
     * whatever shorter-lived Context was passed in.
     */
    private val appContext = context.applicationContext

    override fun read(): HealthReading = HealthReading(
        storageFreeBytes = storageFreeBytes(),
        memoryFreeBytes = memoryFreeBytes(),
        temperatureC = temperatureC(),
        network = network(),
    )

    private fun storageFreeBytes(): Long =
        StatFs(appContext.dataDir.path).availableBytes

    private fun memoryFreeBytes(): Long {
        val activityManager = appContext.getSystemService(ActivityManager::class.java) ?: return 0L
        val info = ActivityManager.MemoryInfo()
        activityManager.getMemoryInfo(info)
        return info.availMem
    }

    /**
     * Battery `ACTION_BATTERY_CHANGED` carries the battery temperature in
     * tenths of a degree Celsius. Null when the device reports no battery
     * or the value is the "unknown" 0.
     */
    private fun temperatureC(): Double? {
        // Registering a null receiver for this sticky broadcast returns its last Intent without
        // subscribing, or null if none has been sent.
        val intent = appContext.registerReceiver(
            null,
            IntentFilter(Intent.ACTION_BATTERY_CHANGED),
        ) ?: return null
        if (!intent.getBooleanExtra(BatteryManager.EXTRA_PRESENT, false)) return null
        val tenths = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, Int.MIN_VALUE)
        // Int.MIN_VALUE marks a missing extra, and 0 is treated as unknown, so a real 0.0 °C
        // reading also becomes null; for example, 372 becomes 37.2.
        if (tenths == Int.MIN_VALUE || tenths == 0) return null
        return tenths / 10.0
    }

    private fun network(): Heartbeat.Health.Network {
        val connectivityManager = appContext.getSystemService(ConnectivityManager::class.java)
            ?: return Heartbeat.Health.Network.NONE
        val active = connectivityManager.activeNetwork ?: return Heartbeat.Health.Network.NONE
        val capabilities = connectivityManager.getNetworkCapabilities(active)
            ?: return Heartbeat.Health.Network.NONE
        return when {
            // The order of these checks sets priority when a network has several transports:
            // Ethernet wins over Wi-Fi, and Wi-Fi over cellular. Any other transport reports
            // OTHER.
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ->
                Heartbeat.Health.Network.ETHERNET
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ->
                Heartbeat.Health.Network.WIFI
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ->
                Heartbeat.Health.Network.CELLULAR
            else -> Heartbeat.Health.Network.OTHER
        }
    }

    companion object {
        /** Resolves [PlayerVersions] from this package plus the kiosk shell and fence. */
        fun playerVersions(context: Context, shellPackage: String): PlayerVersions {
            fun versionName(packageName: String): String? = try {
                @Suppress("DEPRECATION")
                context.packageManager.getPackageInfo(packageName, 0).versionName
            } catch (e: PackageManager.NameNotFoundException) {
                null
            }
            // The fence is handled differently from agent and shell: if its package is missing it
            // stays null, but if it is installed with a non-semver name it becomes NONE.
            return PlayerVersions(
                agent = PlayerVersions.semverOrNone(versionName(context.packageName)),
                shell = PlayerVersions.semverOrNone(versionName(shellPackage)),
                fence = versionName("dev.sytavex.player.fence")?.let {
                    PlayerVersions.semverOrNone(it)
                },
            )
        }
    }
}
