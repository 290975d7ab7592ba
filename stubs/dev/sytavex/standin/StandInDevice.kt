// STAND-IN for the device: a Screen running the agent app under Robolectric as a device runs it
// (its launcher activity, AgentService, the process-wide AgentRuntime), with the stand-in
// Controller and broker, the stand-in Shell and the stand-in Keystore around it. The build's
// pinned values are pointed at the stand-in Controller (ControllerStandIn.pinBuild); nothing in the
// agent is bypassed. Used by the start command (StartScreen) and by the tests.
package dev.sytavex.standin

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import dev.sytavex.player.agent.R
import dev.sytavex.player.agent.boot.AgentRuntime
import dev.sytavex.player.agent.boot.AgentService
import dev.sytavex.player.agent.boot.AgentStatus
import dev.sytavex.player.agent.boot.ConnectionPhase
import dev.sytavex.player.agent.enroll.EnrollmentActivity
import java.io.Closeable
import java.io.File
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class StandInDevice(val app: Application, dir: File) : Closeable {
    val controller: ControllerStandIn
    val shell: ShellStandIn

    init {
        freshRuntime()
        StandInKeyStore.install()
        StandInKeyStore.clear()
        controller = ControllerStandIn(dir).start()
        controller.pinBuild()
        shell = ShellStandIn.install(app)
    }

    val runtime: AgentRuntime get() = AgentRuntime.get(app)
    val status: AgentStatus get() = runtime.engine.status
    var service: AgentService? = null
        private set

    /** The screen in front, as the device shows it. */
    var screen: Activity? = null
        private set

    /**
     * What a person does on a new Screen: opens the launcher, which hands on to the setup page,
     * and taps its button; the service that asks for is started as the system would, and the
     * Shell binds it.
     */
    fun setUp(): StandInDevice {
        val launcher = Robolectric.buildActivity(EnrollmentActivity::class.java).setup().get()
        val setup = Robolectric.buildActivity(Class.forName(shadowOf(launcher).nextStartedActivity.component!!.className)
            .asSubclass(Activity::class.java)).setup().get()
        button(setup, app.getString(R.string.setup_button)).performClick()
        startService(shadowOf(app).nextStartedService)
        screen = Robolectric.buildActivity(EnrollmentActivity::class.java, shadowOf(setup).nextStartedActivity).setup().get()
        return this
    }

    /** Starts AgentService with [intent] as the system would, and lets the Shell bind it. */
    fun startService(intent: Intent = Intent(app, AgentService::class.java)): AgentService {
        val running = service ?: Robolectric.buildService(AgentService::class.java, intent).create().get()
            .also { service = it; shell.attachAgent(it) }
        running.onStartCommand(intent, 0, 1)
        return running
    }

    /** Sets up, waits for a pairing code, claims it as the operator and waits for the broker session. */
    fun paired(timeoutMillis: Long = 60_000): String {
        if (screen == null) setUp()
        check(pump(timeoutMillis) { status.pairingCode != null }) { "no pairing code: $status" }
        val screenId = controller.claim(status.pairingCode!!)
        check(pump(timeoutMillis) { status.connection == ConnectionPhase.CONNECTED }) { "not connected: $status" }
        return screenId
    }

    /** The texts of the screen in front. */
    fun texts(): List<String> = screen?.let(::texts).orEmpty()

    override fun close() {
        freshRuntime()
        shell.stop()
        controller.close()
        ControllerStandIn.unpinBuild()
    }

    companion object {
        private const val STEP_MILLIS = 50L

        /**
         * Lets real time pass while keeping Robolectric's clock (the agent's monotonic clock) and
         * the main looper in step, until [done] or [timeoutMillis]; returns whether [done] came true.
         */
        fun pump(timeoutMillis: Long = 20_000, done: () -> Boolean): Boolean {
            val end = System.currentTimeMillis() + timeoutMillis
            while (System.currentTimeMillis() < end) {
                if (done()) return true
                Thread.sleep(STEP_MILLIS)
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MILLIS))
            }
            return done()
        }

        fun texts(view: View): List<String> = when (view) {
            is TextView -> listOf(view.text.toString())
            is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
            else -> emptyList()
        }

        fun texts(activity: Activity): List<String> = texts(activity.window.decorView)

        fun button(activity: Activity, label: String): Button {
            fun find(view: View): Button? = when {
                view is Button && view.text.toString() == label -> view
                view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
                else -> null
            }
            return find(activity.window.decorView) ?: error("no button '$label' in ${texts(activity)}")
        }

        /** Stops and forgets the runtime an earlier run built, as a fresh process would start. */
        fun freshRuntime() {
            val field = AgentRuntime::class.java.getDeclaredField("instance").apply { isAccessible = true }
            (field.get(null) as AgentRuntime?)?.stop()
            field.set(null, null)
            AgentService.inForeground = false
        }
    }
}
