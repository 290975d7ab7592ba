package dev.sytavex.player.agent.transport

import dev.sytavex.player.agent.util.Patterns

/**
 * Ties a [ScreenTopic] to the concrete MQTT topic tree of *this* Screen and
 * decides which incoming topics are valid.
 */
class ScreenTopics(val screenId: String) {

    init {
        // The id must be "scr_" followed by 26 digits or capitals other than I, L, O and U, so it
        // never adds a topic level or an MQTT wildcard to prefix.
        require(Patterns.SCREEN_ID.matches(screenId)) { "not a screenId" }
    }

    val prefix = "usher/v1/screens/$screenId/"

    /** The full topic path of this Screen for [topic]. */
    fun topic(topic: ScreenTopic): String = prefix + topic.leaf

    /**
     * Converts an incoming topic back into its [ScreenTopic]. Unknown topics give
     * `null`.
     */
    fun inbound(name: String): ScreenTopic? {
        if (!name.startsWith(prefix)) return null
        // The leaf must match exactly and be inbound, so deeper levels and this Screen's outbound
        // topics give null.
        return ScreenTopic.entries.firstOrNull { it.inbound && it.leaf == name.substring(prefix.length) }
    }
}
