package dev.sytavex.player.agent.enroll

/**
 * One request, as seen by the agent and not by any TLS implementation.
 *
 * [mutualTls] states whether the request is to be sent with the agent's
 * certificate.
 */
data class HttpRequest(
    val method: String,
    val url: String,
    val body: String?,
    val mutualTls: Boolean,
)
