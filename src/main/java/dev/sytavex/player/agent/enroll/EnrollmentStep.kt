package dev.sytavex.player.agent.enroll

/** What the agent should do next. */
sealed class EnrollmentStep {

    /** Wait [millis] before polling again; [mayRetryEarly] says whether an earlier retry is allowed. */
    data class Wait(val millis: Long, val mayRetryEarly: Boolean) : EnrollmentStep()

    /** Enrolled, with the [record] the agent is to keep. */
    data class Enrolled(val record: EnrollmentRecord) : EnrollmentStep()

    /** Not provisioned: this screen is unowned. */
    data object Unprovisioned : EnrollmentStep()
}
