package dev.sytavex.player.agent

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import dev.sytavex.player.agent.boot.AgentRuntime
import dev.sytavex.player.agent.identity.BuildTrust
import dev.sytavex.player.agent.identity.PinnedController

/** Test helpers: the texts an activity shows, its buttons, and a fresh process-wide runtime. */
object Screens {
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

    /** Stops and forgets the runtime an earlier test built, so each test starts a fresh process. */
    fun freshRuntime() {
        val field = AgentRuntime::class.java.getDeclaredField("instance").apply { isAccessible = true }
        (field.get(null) as AgentRuntime?)?.stop()
        field.set(null, null)
    }

    /** Replaces the value the build pins (BuildTrust.built), as a build with other constants would carry. */
    fun pin(built: PinnedController.Built) {
        val lazy = BuildTrust::class.java.getDeclaredField("built\$delegate").apply { isAccessible = true }.get(BuildTrust)
        lazy.javaClass.getDeclaredField("_value").apply { isAccessible = true }.set(lazy, built)
    }

    /**
     * Lets real time pass while keeping Robolectric's clock (the agent's monotonic clock) and the
     * main looper in step, until [done] or [timeoutMillis]; returns whether [done] came true.
     */
    fun pump(timeoutMillis: Long = 20_000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMillis
        while (System.currentTimeMillis() < end) {
            if (done()) return true
            Thread.sleep(STEP_MILLIS)
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(STEP_MILLIS))
        }
        return done()
    }

    private const val STEP_MILLIS = 50L
}
