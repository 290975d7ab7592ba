package dev.sytavex.player.agent.identity

import java.security.GeneralSecurityException

/**
 * No trust is configured, so the agent cannot build its TLS trust.
 */
class TrustNotConfiguredException(message: String) : GeneralSecurityException(message)
