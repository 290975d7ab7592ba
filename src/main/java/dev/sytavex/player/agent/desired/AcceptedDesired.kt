package dev.sytavex.player.agent.desired

import dev.sytavex.schemas.DesiredState

/**
 * One accepted Desired State: the parsed document, and the signed document it came
 * from exactly as it verifies.
 */
public class AcceptedDesired(
    public val document: DesiredState,
    /** The signed envelope document as it arrived and verified. */
    public val envelope: ByteArray,
    /** The signed payload as it arrived and verified. */
    public val payload: ByteArray,
)
