package dev.sytavex.player.agent.reconcile

/** A document that was checked and refused, with the reason and when. */
data class Refusal(val document: String, val reason: String, val at: String)
