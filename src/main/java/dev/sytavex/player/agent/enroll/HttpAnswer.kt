package dev.sytavex.player.agent.enroll

/** One response. A body does not have to be JSON: the caller decides how a
 * non-2xx answer of each endpoint is to be read. */
data class HttpAnswer(val status: Int, val body: String)
