package dev.sytavex.player.agent.enroll

import dev.sytavex.player.agent.AgentError
import dev.sytavex.player.agent.R

/** Maps agent errors to customer-facing problems. */
object ClientProblems {
    /** The fallback for a code we did not expect. */
    val OTHER = ClientProblem("X99", R.string.problem_other)

    /**
     * Codes run N10 to N16; all() lists kinds 0..6, so a new kind must extend that range.
     */
    private fun network(kind: Int) = ClientProblem("N1$kind", R.string.problem_network, NETWORK_CHECKS, R.string.problem_retries)

    /**
     * Network failure kinds, matched against the error message; the first match wins, no match is kind 0.
     */
    private val NETWORK_KINDS: List<Pair<Regex, Int>> =
        listOf(
            Regex("UnknownHostException") to 1,
            Regex("SSL[A-Za-z]*Exception|CertPathValidatorException|CertificateException") to 2,
            Regex("ConnectException") to 3,
            Regex("SocketTimeoutException|timed out") to 4,
            Regex("NoRouteToHostException") to 5,
            Regex("the network went away") to 6,
        )

    /** The checks every network problem suggests. */
    private val NETWORK_CHECKS =
        listOf(R.string.problem_check_connection, R.string.problem_check_clock, R.string.problem_check_allowed)

    /**
     * Keys must equal AgentError.code exactly, hyphens and underscores included; several codes
     * share one message but keep distinct codes.
     */
    private val BY_CODE: Map<String, ClientProblem> =
        mapOf(
            "broker-refused" to ClientProblem("S20", R.string.problem_refused),
            "broker-certificate-rejected" to ClientProblem("S21", R.string.problem_refused),
            "key-set-refused" to ClientProblem("S22", R.string.problem_not_confirmed),
            "key-set-unverified" to ClientProblem("S23", R.string.problem_other),
            "invalid-answer" to ClientProblem("S24", R.string.problem_answer),
            "rate_limited" to ClientProblem("S25", R.string.problem_wait),
            "unsupported-transport" to ClientProblem("A30", R.string.problem_out_of_date),
            "trust-not-configured" to ClientProblem("A31", R.string.problem_cannot_set_up),
            "key-generation-failed" to ClientProblem("D40", R.string.problem_identity),
            "enrollment_token_refused" to ClientProblem("E50", R.string.problem_details_refused),
            "screen_revoked" to ClientProblem("E51", R.string.problem_disconnected),
            "pairing_session_unknown" to ClientProblem("E52", R.string.problem_code_ran_out),
            "certificate_expired" to ClientProblem("E53", R.string.problem_away_too_long),
            "revocation-unproven" to ClientProblem("E54", R.string.problem_unproven),
        )

    /** Every problem this mapping can produce. */
    fun all(): List<ClientProblem> = (0..6).map(::network) + BY_CODE.values + OTHER

    /** The problem for [error], or [OTHER] for a code we did not expect. */
    fun of(error: AgentError): ClientProblem {
        // Network errors are classified by message text, not by code.
        if (error.code == "network") {
            // Order matters: a message matching several patterns takes the earliest kind.
            val kind = NETWORK_KINDS.firstOrNull { (pattern, _) -> pattern.containsMatchIn(error.message) }
            // An unrecognised network message becomes N10.
            return network(kind?.second ?: 0)
        }
        return BY_CODE[error.code] ?: OTHER
    }
}
