package dev.sytavex.signing

import java.security.interfaces.ECPublicKey
import java.time.Instant
import kotlinx.serialization.Serializable

/** What a signing key may sign. [wire] is the purpose's name in a key set. */
enum class KeyPurpose(val wire: String) {
    /** Desired states, presets and the Commands that act on the screen's state. */
    STATE("state"),

    /** Statements that can undo a screen: revocations and restore.soft. */
    PRIVILEGED("privileged"),

    /** Package manifests. */
    PACKAGE("package"),

    /** Player releases. */
    RELEASE("release"),
}

/** The key purpose each Command must be signed with. */
object CommandPurpose {
    private val PURPOSES: Map<String, KeyPurpose> = mapOf(
        "restore.soft" to KeyPurpose.PRIVILEGED,
        "screenshot" to KeyPurpose.STATE,
        "capture.upload" to KeyPurpose.STATE,
        "logs.collect" to KeyPurpose.STATE,
        "liveview.start" to KeyPurpose.STATE,
        "liveview.continue" to KeyPurpose.STATE,
        "liveview.stop" to KeyPurpose.STATE,
        "reboot" to KeyPurpose.STATE,
        "presentation.reload" to KeyPurpose.STATE,
    )

    /** The purpose Command [name] needs, or null when the name is not a known Command. */
    fun of(name: String): KeyPurpose? = PURPOSES[name]
}

/** A pinned root: the key a key set must be signed by. */
@Serializable
data class RootKey(
    val keyId: String,
    val publicKey: EcJwk,
)

/**
 * Which roots a build may pin. Roots come in two families, told apart by key id: development
 * roots, whose id has a `dev` or `development` segment (`root-dev-a`, `dev-root`), and all others.
 */
object RootPolicy {
    /** The channel a build is released on. */
    enum class Channel {
        /** Builds that reach screens in the field: development roots are refused. */
        RELEASE,

        /** Builds for development: roots of either family are taken. */
        DEVELOPMENT,
    }

    /**
     * [roots] unchanged when every one belongs on [channel]; otherwise an
     * IllegalArgumentException naming the first that does not.
     */
    fun pin(channel: Channel, roots: List<RootKey>): List<RootKey> {
        if (channel == Channel.RELEASE) {
            roots.firstOrNull { isDevelopmentKeyId(it.keyId) }?.let {
                throw IllegalArgumentException("root key ${it.keyId} is a development key, refused on the release channel")
            }
        }
        return roots
    }

    /** Whether [keyId] names a development root: one of its hyphen-separated segments says so. */
    fun isDevelopmentKeyId(keyId: String): Boolean =
        keyId.lowercase().split('-').any { it == "dev" || it == "development" }
}

/** One key of a verified key set, as held in a [TrustStore]. */
class SigningKey internal constructor(
    val purpose: KeyPurpose,
    internal val publicKey: ECPublicKey,
    /** The last instant the key may sign at, or null for a key without an end. */
    internal val notAfter: Instant?,
)

/**
 * The keys of one verified key set, by key id. Every key of the set is held, expired ones too:
 * expiry is judged per envelope, and an envelope judged with expiry ignored still needs them.
 */
class TrustStore internal constructor(private val keys: Map<String, SigningKey>) {
    /** An empty store: every envelope verified against it is refused for an unknown key. */
    constructor() : this(emptyMap())

    /** The key with id [keyId], or null when the set has none. */
    operator fun get(keyId: String): SigningKey? = keys[keyId]
}
