/*
 * Holds the controller pin that ships with this build and turns it into a trust configuration. The
 * pin is parsed lazily from constant endpoint values and two base64 constants, each decoded to
 * UTF-8 text. A constant that fails to decode becomes "?" and is passed to the parser like any
 * other text. trust maps a parsed pin to pinned trust, and maps both a missing and an invalid pin
 * to the unconfigured trust. create applies that mapping to the build's own pin.
 */
package dev.sytavex.player.agent.identity

import dev.sytavex.player.agent.enroll.AgentStore
import java.util.Base64

/** The platform-neutral facts: the shipped controller trust, parsed once. */
object BuildTrust {
    /** The controller this build is pinned to, parsed once. */
    val built: PinnedController.Built by lazy {
        // Runs once, on the first read of built; later reads return the same result. Decoding
        // happens here, so a malformed constant reaches the parser as "?" instead of failing while
        // the object loads.
        PinnedController.parse("https://devices.pilot.example:443", "broker.pilot.example", 443, decode("LS0tLS1CRUdJTiBDRVJUSUZJQ0FURS0tLS0tCk1JSUJ4RENDQVd1Z0F3SUJBZ0lRRmVlY1dTeDBYeiszMUd0aEppSDBEVEFLQmdncWhrak9QUVFEQWpCQk1TTXcKSVFZRFZRUURFeHBWYzJobGNrOVRJSEJwYkc5MFpHVnRieUJVVEZNZ2NtOXZkREVhTUJnR0ExVUVDaE1SVlhObwpaWEpQVXlCd2FXeHZkR1JsYlc4d0hoY05Nall4TWpBM01EUXdOalEyV2hjTk16WXhNakEwTURReE1UUTJXakJCCk1TTXdJUVlEVlFRREV4cFZjMmhsY2s5VElIQnBiRzkwWkdWdGJ5QlVURk1nY205dmRERWFNQmdHQTFVRUNoTVIKVlhOb1pYSlBVeUJ3YVd4dmRHUmxiVzh3V1RBVEJnY3Foa2pPUFFJQkJnZ3Foa2pPUFFNQkJ3TkNBQVQ3SnVwUgpoOGtUQ0FBa09Sc2R6TU55U1RZY1R4cGJyczJhbE4yVVhGNldTaWtUTnVnaHZMemJTQ3FyKzAybTFXM3piNFpuCjhZR3JZQXRJVmRSa3RZcnJvMFV3UXpBU0JnTlZIUk1CQWY4RUNEQUdBUUgvQWdFQk1BNEdBMVVkRHdFQi93UUUKQXdJQkJqQWRCZ05WSFE0RUZnUVU2VkV5QXVNbEtabEs2YUY4WUZRN2lmWThqZEF3Q2dZSUtvWkl6ajBFQXdJRApSd0F3UkFJZ01iQTA4T3hXZTNXUFd5c3ZpRmorbCtZZExYeUhGRURKNDhwQTlGNGNBbmNDSUdQNXZiU0VXZFkyClVHZE5FNVRHS0FGUXlBaS8rKy9TQ0lTV2ZmS3VHY082Ci0tLS0tRU5EIENFUlRJRklDQVRFLS0tLS0K"), decode("W3sia2V5SWQiOiJyb290LWEtcGlsb3RkZW1vIiwicHVibGljS2V5Ijp7Imt0eSI6IkVDIiwiY3J2IjoiUC0yNTYiLCJ4IjoiUlJFenZoN1gwOU01a0hXZ1YtSnY5VEpnQnR3d2djZGlQVnlSNlhYTW03cyIsInkiOiJIajlZVXU5QTlVdU1GQzN6ZG1KMlpRMVdEWWUyRi1nYW0wek1LYU1nZ2lBIn19LHsia2V5SWQiOiJyb290LWItcGlsb3RkZW1vIiwicHVibGljS2V5Ijp7Imt0eSI6IkVDIiwiY3J2IjoiUC0yNTYiLCJ4IjoiV05RQWJQNXZvS21BMEhqTVBybDhTenQwRzZ5cnV2TXg0aUVybkhlbzk5dyIsInkiOiJhZUlfSncxQTJuanRuOTVBSHRPOUxkS2pIV2J2ZlBhSzdoS1h6TXFCcy1zIn19XQ=="))

    }

    /** The build's trust configuration. */
    fun create(store: AgentStore): TrustConfig = this.trust(built = this.built)

    /** The trust configuration a built controller gives. */
    fun trust(built: PinnedController.Built): TrustConfig = when (built) {
        is PinnedController.Built.Ok -> PinnedTrust(controller = built.controller)

        is PinnedController.Built.None -> UnconfiguredTrust

        is PinnedController.Built.Invalid -> UnconfiguredTrust
    }

    /** Decodes a committed base64 constant, giving "?" when it is malformed. */
    private fun decode(encoded: String): String =
        try {
            // The basic decoder rejects any character outside the base64 alphabet, including line
            // breaks, with IllegalArgumentException, and that case yields "?".
            Base64.getDecoder()
                .decode(encoded)
                .toString(Charsets.UTF_8)
        } catch (error: IllegalArgumentException) {
            "?"
        }
}
