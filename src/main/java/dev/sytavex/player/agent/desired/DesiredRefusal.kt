package dev.sytavex.player.agent.desired

/**
 * The machine-readable reasons for refusing a Desired State.
 */
public object DesiredRefusal {
    /** The document cannot be taken as a Desired State at all. */
    public const val MALFORMED: String = "malformed"
    /** The JSON does not satisfy the Desired State schema. */
    public const val SCHEMA_INVALID: String = "schema-invalid"
    /** addressed to another Screen. */
    public const val WRONG_SCREEN: String = "wrong-screen"
    /** the version is not higher than the one accepted before. */
    public const val VERSION_NOT_HIGHER: String = "version-not-higher"
}
