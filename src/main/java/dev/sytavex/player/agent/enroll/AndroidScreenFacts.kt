/*
 * Gathers device facts from Build, Settings and the WebView provider into a ScreenFacts bundle,
 * cutting each string to a fixed length, and builds the serial label through SerialLabel from the
 * provisioned value, the hardware serial and the Android ID. Every facts call reads the OS afresh;
 * only the application context is kept.
 */
package dev.sytavex.player.agent.enroll

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.provider.Settings
import android.webkit.WebView
import dev.sytavex.schemas.ScreenFacts
import java.time.ZoneId

/**
 * Reads the device facts fresh from the OS. A missing source yields null for its fact rather than
 * failing the whole facts bundle.
 */
class AndroidScreenFacts(context: Context) : ScreenFactsSource {
    private val appContext = context.applicationContext

    /**
     * take() keeps at most the stated count, so a 600-character fingerprint is sent as its first
     * 512; a patch value not matching the pattern becomes null instead.
     */
    override fun facts(provisioningPath: ScreenFacts.ProvisioningPath): ScreenFacts =
        ScreenFacts(
            model = Build.MODEL?.take(128),
            os = Build.VERSION.RELEASE?.take(64),
            // SECURITY_PATCH should be `yyyy-MM-dd`; send only a date-shaped value.
            securityPatch =
                Build.VERSION.SECURITY_PATCH?.takeIf { it.matches(SECURITY_PATCH) },
            buildFingerprint = Build.FINGERPRINT?.take(512),
            firmware = Build.DISPLAY?.take(128),
            webRuntime = webRuntimeVersion()?.take(64),
            provisioningPath = provisioningPath,
            timezone = ZoneName.reportable(ZoneId.systemDefault()),
        )

    /**
     * The hardware serial goes in as a function reference, so SerialLabel.resolve decides whether
     * to read it, while the Android ID is read before the call.
     */
    override fun serialLabel(provisioned: String?): String = SerialLabel.resolve(provisioned, ::hardwareSerial, androidId())

    val model: String get() = Build.MODEL ?: ""

    private fun webRuntimeVersion(): String? =
        try {
            // A null package and a RuntimeException both yield null.
            WebView.getCurrentWebViewPackage()?.versionName
        } catch (_: RuntimeException) {
            null // best-effort
        }

    @SuppressLint("MissingPermission", "HardwareIds")
    private fun hardwareSerial(): String? = Build.getSerial()

    @SuppressLint("HardwareIds")
    private fun androidId(): String? = Settings.Secure.getString(appContext.contentResolver, Settings.Secure.ANDROID_ID)

    private companion object {
        // Anchored, so the whole value must be digits shaped 4-2-2.
        val SECURITY_PATCH = Regex("""^\d{4}-\d{2}-\d{2}$""")
    }
}
