/*
 * Socket phases of the broker session, each with its wire string.
 */
package dev.sytavex.player.agent.boot

enum class ConnectionPhase(val wire: String) {
    DISCONNECTED("disconnected"), CONNECTING("connecting"), CONNECTED("connected")
}
