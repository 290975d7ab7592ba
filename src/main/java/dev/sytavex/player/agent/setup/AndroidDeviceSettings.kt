package dev.sytavex.player.agent.setup

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.media.AudioManager
import android.provider.Settings
import dev.sytavex.player.agent.AgentLog
import dev.sytavex.player.agent.kiosk.KioskPolicy
import dev.sytavex.player.agent.kiosk.UsherDeviceAdminReceiver
import java.util.TimeZone
import kotlin.math.roundToInt

/**
 * [DeviceSettings] on the real device. Every write goes through the Device
 * Owner capability the Agent holds: the system settings through its
 * global- and system-setting calls, the restriction presets through [KioskPolicy].
 */
class AndroidDeviceSettings(
    context: Context,
    private val log: AgentLog = AgentLog.None,
) : DeviceSettings {

    private val app = context.applicationContext

    private val dpm get() = app.getSystemService(DevicePolicyManager::class.java)!!

    private val admin: ComponentName get() = UsherDeviceAdminReceiver.component(app)

    override val deviceOwner: Boolean get() = KioskPolicy.isDeviceOwner(app)

    override fun timezone(): String = TimeZone.getDefault().id

    override fun setTimezone(zone: String): String? = attempt("the time zone") {
        if (zone !in TimeZone.getAvailableIDs()) return@attempt "this Screen does not know the time zone $zone"
        // A zone name the Screen does not know and one the system refuses are
        // reported differently, so the name is checked before the system is asked.
        dpm.setGlobalSetting(admin, Settings.Global.AUTO_TIME_ZONE, "0")
        // Automatic time zone is switched off first, because setTimeZone returns false while it is
        // on.
        if (dpm.setTimeZone(admin, zone)) null else "the system refused the time zone $zone"
    }

    override fun stayAwake(): Boolean? = try {
        // An unset value counts as off. A failed read gives null, meaning unknown.
        Settings.Global.getInt(app.contentResolver, Settings.Global.STAY_ON_WHILE_PLUGGED_IN, 0) != 0
    } catch (e: RuntimeException) {
        null
    }

    override fun setStayAwake(on: Boolean): String? = attempt("stay awake") {
        KioskPolicy.setStayAwake(app, on)
        // 7 is AC|USB|wireless.
        dpm.setGlobalSetting(admin, Settings.Global.STAY_ON_WHILE_PLUGGED_IN, if (on) "7" else "0")
        null
    }

    /**
     * Several percents can share one volume step. With max 15, both 33 and 34 map to step 5, which
     * reads back as 33. Passing the last set value as near keeps 34 from showing as 33.
     */
    override fun volumePercent(near: Int): Int? = try {
        val audio = app.getSystemService(AudioManager::class.java)!!
        val max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        val current = audio.getStreamVolume(AudioManager.STREAM_MUSIC)
        // On the step [near] maps to, report [near] itself rather than the rounded-back value.
        if (max <= 0) null else if (current == stepOf(near, max)) near else percentOf(current, max)
    } catch (e: RuntimeException) {
        null
    }

    override fun setVolumePercent(percent: Int): String? = attempt("the volume") {
        val audio = app.getSystemService(AudioManager::class.java)!!
        val max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        if (max <= 0) return@attempt "this Screen has no media volume"
        // No flags: no volume UI, no sound.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, stepOf(percent, max), 0)
        // Read it back to confirm the system took the value.
        if (audio.getStreamVolume(AudioManager.STREAM_MUSIC) != stepOf(percent, max))
            "the system did not take the volume"
        else null
    }

    override fun brightnessPercent(near: Int): Int? = try {
        val level = Settings.System.getInt(app.contentResolver, Settings.System.SCREEN_BRIGHTNESS)
        // On the step [near] maps to, report [near] itself rather than the rounded-back value.
        if (level != stepOf(near, MAX_BRIGHTNESS)) percentOf(level, MAX_BRIGHTNESS) else near
    } catch (e: RuntimeException) {
        null
    }

    override fun setBrightnessPercent(percent: Int): String? = attempt("the brightness") {
        // An adaptive level becomes this one.
        dpm.setSystemSetting(admin, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL.toString())
        dpm.setSystemSetting(admin, Settings.System.SCREEN_BRIGHTNESS, stepOf(percent, MAX_BRIGHTNESS).toString())
        null
    }

    override fun extraRestrictions(): Set<String> {
        // Without Device Owner, the user restrictions are not read and none are reported.
        if (!deviceOwner) return emptySet()
        val created = KioskPolicy.presetRestrictions(app)
        val actual = dpm.getUserRestrictions(admin)
        // Only preset restrictions that are currently set count. Restrictions set by anything else
        // are left out.
        return created.filterTo(mutableSetOf()) { actual.getBoolean(it, false) }
    }

    override fun setExtraRestrictions(names: Set<String>): String? = attempt("the restrictions") {
        KioskPolicy.setPresetRestrictions(app, names)
        null
    }

    /**
     * Run one write and report it: null when it took, a reason when the
     * system refused ([SecurityException]) or it otherwise failed.
     */
    private fun attempt(what: String, block: () -> String?): String? = try {
        // SecurityException is a RuntimeException, so it must be caught first to be reported as a
        // refusal. Messages are cut to 160 characters.
        block()
    } catch (error: SecurityException) {
        log.warn("preset: the system refused $what", error)
        "the system refused: ${error.message?.take(160) ?: error.javaClass.simpleName}"
    } catch (error: RuntimeException) {
        log.warn("preset: $what could not be set", error)
        "${error.javaClass.simpleName}: ${error.message?.take(160).orEmpty()}".trim()
    }

    companion object {
        /** The system brightness scale, 0 to 255. */
        private const val MAX_BRIGHTNESS = 255

        /**
         * Percent is clamped to 0..100 and rounded to the nearest step: stepOf(50, 255) = 127.5,
         * so 128; stepOf(150, 15) = 15.
         */
        fun stepOf(percent: Int, max: Int): Int =
            (percent.coerceIn(0, 100) * max / 100.0).roundToInt()

        /**
         * This is the inverse of stepOf, so max must be above zero: percentOf(128, 255) = 50.2, so
         * 50. The volume code checks max before calling this.
         */
        fun percentOf(step: Int, max: Int): Int =
            (step * 100.0 / max).roundToInt()
    }
}
