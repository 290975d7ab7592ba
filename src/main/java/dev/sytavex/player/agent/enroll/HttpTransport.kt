package dev.sytavex.player.agent.enroll

import dev.sytavex.player.agent.identity.TrustNotConfiguredException
import java.io.IOException

/**
 * The agent's network seam.
 *
 * Implementations map an answer of any status onto [HttpAnswer]; only failures
 * to obtain an answer are thrown.
 */
interface HttpTransport {

    /**
     * A 4xx or 5xx status comes back as an answer, not an exception, so callers check status.
     */
    @Throws(IOException::class, TrustNotConfiguredException::class)
    fun send(request: HttpRequest): HttpAnswer
}
