/*
 * Enrollment stages of the screen, each with its wire string.
 */
package dev.sytavex.player.agent.boot

enum class EnrollmentPhase(val wire: String) { UNPROVISIONED("unprovisioned"), ENROLLING("enrolling"), PAIRING("pairing"), ENROLLED("enrolled") }
