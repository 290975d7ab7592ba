package dev.sytavex.player.agent.transport

// Refusal for a transport this agent does not support.
class UnsupportedTransportException(message: String) : Exception(message)
