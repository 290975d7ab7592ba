/*
 * Models a serializable presence message: an online or offline state plus an unparsed at string.
 */
package dev.sytavex.schemas

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Presence(
    val type: String = "presence",
    val state: State,
    val at: String,
) {
    @Serializable
    enum class State {
        /**
         * SerialName makes each state encode as lowercase text rather than the constant name.
         */
        @SerialName("online") ONLINE,
        @SerialName("offline") OFFLINE,
    }
}
