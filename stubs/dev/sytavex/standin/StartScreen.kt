// The start command: runs one Screen as a device would (launcher, setup tap, AgentService) under
// Robolectric, with the stand-in Controller, broker, Shell and Keystore, for -Dstart.seconds (0:
// until stopped). It prints each screen's text when it changes and each SYTAVEX_AGENT_STATUS line;
// a person acts as the operator through the URL it prints (see README). Not a test: surefire runs
// it only when named with -Dtest=StartScreen.
package dev.sytavex.standin

import dev.sytavex.player.agent.boot.AgentRuntime
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class StartScreen {
    @Test
    fun run() {
        val seconds = System.getProperty("start.seconds", "0").toLong()
        val dir = File(System.getProperty("start.dir", "target/standin")).absoluteFile
        StandInDevice(RuntimeEnvironment.getApplication(), dir).use { device ->
            println("operator: ${device.controller.operatorUrl}  (also in ${File(dir, "operator.url")})")
            device.setUp()
            var shown = emptyList<String>()
            var logged = 0
            val end = if (seconds > 0) System.currentTimeMillis() + seconds * 1000 else Long.MAX_VALUE
            while (System.currentTimeMillis() < end) {
                StandInDevice.pump(500) { false }
                val texts = device.texts()
                if (texts != shown) {
                    shown = texts
                    println("screen: " + texts.joinToString(" | "))
                }
                val lines = ShadowLog.getLogsForTag(AgentRuntime.TAG).filter { it.msg.startsWith("SYTAVEX_AGENT_STATUS") }
                lines.drop(logged).forEach { println(it.msg) }
                logged = lines.size
            }
        }
    }
}
