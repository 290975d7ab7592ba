package dev.sytavex.player.agent.ipc

import dev.sytavex.player.agent.util.Patterns
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

/**
 * The subset of a shell's `state` payload the agent acts on — [parse] reads only the fields
 * it sends; everything else falls through.
 *
 * [parse] is strict: a known field whose value breaks the contract — wrong type, or a value
 * outside the accepted vocabulary or pattern — is **absent**, not parroted. An invalid
 * `playerApi`, an unknown `contentLiveness`, or a bogus `fence` must not become a given.
 */
object ShellStates {
    /**
     * Direction and mechanism appear together or not at all, e.g. "portrait clockwise
     * view-rotation not-upright".
     */
    private val ORIENTATION = Regex(
        "^(landscape|portrait)( (clockwise|counter-clockwise) (activity-orientation|view-rotation))?( not-upright)?\$"
    )

    /**
     * At most 48 characters in total, starting with a lowercase letter, e.g. "late,
     * no-presentation".
     */
    private val FENCE_WORDS = Regex("^[a-z][a-z, -]{0,47}\$")

    /**
     * `contentLiveness` is a fixed vocabulary, not a free string. The parser rejects
     * everything else.
     */
    val CONTENT_LIVENESS: Set<String> = setOf("ok", "late", "lost", "no-presentation")

    /** Cap on how many settings/changed entries one preset carries. */
    private const val MAX_SETTINGS_MAP = 32

    /**
     * At most 63 characters, starting with a letter; dots are allowed after that.
     */
    private val SETTING_NAME = Regex("^[a-zA-Z][a-zA-Z0-9.]{0,62}$")

    fun parse(text: String): ShellState? {
        val element = try {
            Json.parseToJsonElement(text)
        } catch (e: IllegalArgumentException) {
            return null
        }

        return (element as? JsonObject)?.let(::parse)
    }

    fun parse(obj: JsonObject): ShellState {
        val visitorSessionActive = flag(obj, "visitorSessionActive")
        val pairingShowing = flag(obj, "pairingShowing")
        val resumed = flag(obj, "resumed")
        val contentLiveness = text(obj, "contentLiveness")
            ?.takeIf { it in CONTENT_LIVENESS }
        val playerApi = text(obj, "playerApi")?.takeIf { Patterns.SEMVER.matches(it) }
        val displayProfile = text(obj, "displayProfile")?.takeIf { Patterns.DISPLAY_PROFILE.matches(it) }
        val orientation = text(obj, "orientation")?.takeIf { ORIENTATION.matches(it) }
        val fence = text(obj, "fence")?.takeIf { FENCE_WORDS.matches(it) }

        return ShellState(
            visitorSessionActive, pairingShowing, resumed, contentLiveness,
            playerApi, displayProfile, orientation, fence,
        )
    }

    /**
     * Settings reported in a `state` payload. No `settings` object at all is `null`
     * (not reported yet); within it, entries with an invalid name, a non-object body or an
     * unknown status are SKIPPED, not guessed at. `changed` lists the setting names that
     * changed; invalid names are dropped.
     */
    fun settings(obj: JsonObject): ShellPreset? {
        val entries = obj["settings"] as? JsonObject ?: return null
        val settings = buildMap {
            for ((name, raw) in entries) {
                // The cap counts only accepted entries, so invalid or skipped ones never use up a
                // slot; once 32 are kept, every later entry is ignored.
                if (size >= MAX_SETTINGS_MAP || !SETTING_NAME.matches(name)) continue
                val report = raw as? JsonObject ?: continue
                val status = text(report, "status")?.takeIf { it in SettingReport.STATUSES } ?: continue
                // A missing or non-string message is null; longer messages keep their first 300
                // characters.
                put(name, SettingReport(status, text(report, "message")?.take(300)))
            }
        }
        // Unlike settings, the cap here applies before filtering and de-duplication, so
        // non-strings and bad names still count toward the 32, and the resulting set can be
        // smaller.
        val changed = (obj["changed"] as? JsonArray)?.asSequence()?.take(MAX_SETTINGS_MAP)
            ?.mapNotNull { (it as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content }
            ?.filter { SETTING_NAME.matches(it) }?.toSet() ?: emptySet()
        return ShellPreset(settings, changed)
    }

    /**
     * Slot identity a shell reports (`state` → `slots`). Returns `null` when any slot block
     * breaks the contract, so the agent never acts on a slot it cannot read back; an absent
     * or JSON-null block is an empty slot.
     */
    fun slots(obj: JsonObject): Slots? {
        // One unreadable block rejects the whole result, even if the other blocks are valid; a
        // missing or JSON-null block only leaves that slot empty.
        val active = slot(obj, "active") ?: return null
        val previous = slot(obj, "previous") ?: return null
        val staged = slot(obj, "staged") ?: return null
        return Slots(active.slot, previous.slot, staged.slot, flag(obj, "ready"), flag(obj, "visitorSessionActive"))
    }

    /** A `null` Read is an invalid block (reject); a `null` [slot] an absent or JSON-null one. */
    private class Read(val slot: Slot?)

    private fun slot(obj: JsonObject, key: String): Read? {
        val value = obj[key]

        if (value == null || value is JsonNull) {
            return Read(null)
        }

        val block = value as? JsonObject ?: return null
        val id = text(block, "id")?.takeIf { Patterns.PACKAGE_ID.matches(it) } ?: return null
        val version = text(block, "version")?.takeIf { Patterns.PACKAGE_VERSION.matches(it) } ?: return null
        val sha = text(block, "manifestSha256")?.takeIf { Patterns.SHA256.matches(it) } ?: return null

        return Read(Slot(id, version, sha))
    }

    /** JSON `true` only (never the string "true"); anything else is the conservative `false`. */
    private fun flag(obj: JsonObject, key: String): Boolean {
        val primitive = obj[key] as? JsonPrimitive ?: return false

        // Explicitly reject quoted "true"/"false" — a string is never a boolean.
        if (primitive.isString) {
            return false
        }

        // Numbers and JSON null give no boolean here, so 1 or null reads as false.
        return primitive.booleanOrNull ?: false
    }

    private fun text(obj: JsonObject, key: String): String? {
        val primitive = obj[key] as? JsonPrimitive ?: return null

        if (!primitive.isString) {
            return null
        }

        return primitive.content
    }
}
