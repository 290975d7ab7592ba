/*
 * Checks a byte payload against the Desired State structure, then decodes it into a DesiredState.
 * A JsonShape wrapper collects problems as each field is checked instead of stopping at the first,
 * so one call reports every fault it finds. Nested objects get their own shapes, and their
 * problems are reported with the rest. Decoding runs only after every structural check passes, and
 * any decode failure becomes one generic problem.
 */
package dev.sytavex.player.agent.desired

import dev.sytavex.player.agent.reconcile.ReconcileEngine
import dev.sytavex.player.agent.util.JsonShape
import dev.sytavex.player.agent.util.Patterns
import dev.sytavex.schemas.DesiredState
import dev.sytavex.signing.BoundedJson
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Structural validation and parsing of a Desired State.
 *
 * Unknown properties are rejected.
 */
object DesiredStateRules {

    /**
     * Disallowing unknown keys makes decoding fail on extra properties as well, backing up the
     * only() checks.
     */
    private val json = Json { ignoreUnknownKeys = false }

    private val ACTIVATIONS = setOf("when-idle", "in-window", "now")

    /**
     * Accepts only https with a host of letters, digits, dots and hyphens, an optional port of one
     * to five digits and an optional path without whitespace.
     */
    private val PROXY_TARGET = Regex("^https://[A-Za-z0-9.-]+(:[0-9]{1,5})?(/[^\\s]*)?$")
    private val ANALYTICS_HOST = Regex("^https://[a-z0-9]([a-z0-9.-]*[a-z0-9])?(:[0-9]{1,5})?$")
    private val ANALYTICS_PROJECT_KEY = Regex("^[A-Za-z0-9_-]+$")
    /**
     * Twenty-six characters from a digit-and-uppercase class that leaves out I, L, O and U.
     */
    private val ORGANIZATION_ID = Regex("^org_[0-9A-HJKMNP-TV-Z]{26}$")
    private val SITE_ID = Regex("^site_[0-9A-HJKMNP-TV-Z]{26}$")
    private val HEADER_NAME = Regex("^[A-Za-z][A-Za-z0-9-]{0,63}$")
    /**
     * Space through tilde only, so tabs and other control characters fail.
     */
    private val HEADER_VALUE = Regex("^[\\x20-\\x7E]{1,4096}$")

    /**
     * Parse and validate a Desired State. On success the decoded value; on failure the
     * list of human-readable problems, naming the field.
     */
    fun parse(payload: ByteArray): Pair<DesiredState?, List<String>> {
        // Anything but a JSON object stops parsing here with a single root problem.
        val root = BoundedJson.parseOrNull(payload, 32)
        if (root !is JsonObject) return null to listOf("$: is not a JSON object")
        val shape = JsonShape(root)
        shape.only("type", "screenId", "version", "issuedAt", "preset", "player", "package",
            "context", "capabilities", "proxyCredentials", "analytics", "policy")
        shape.constant("type", "desired-state")
        shape.string("screenId", Patterns.SCREEN_ID)
        shape.integer("version", 1)
        shape.dateTime("issuedAt")

        shape.obj("preset")?.let {
            it.only("id", "version", "manifestSha256")
            it.string("id", Patterns.PRESET_ID)
            it.integer("version", 1)
            it.string("manifestSha256", Patterns.SHA256)
        }
        shape.obj("player")?.let {
            it.only("version", "manifestSha256")
            it.string("version", Patterns.SEMVER)
            it.string("manifestSha256", Patterns.SHA256)
        }
        shape.obj("package")?.let {
            it.only("id", "version", "manifestSha256")
            it.string("id", Patterns.PACKAGE_ID)
            it.string("version", Patterns.PACKAGE_VERSION)
            it.string("manifestSha256", Patterns.SHA256)
        }
        // Context is required: if it is missing or not an object, the same problem is reported.
        // One entry can record both a name problem and a value problem.
        when (val context = root["context"]) {
            is JsonObject -> context.forEach { (name, value) ->
                if (!name.matches(Patterns.CONTEXT_NAME)) shape.problem("context", "has a name that is not a Screen Attribute name")
                if (value !is JsonPrimitive || value is JsonNull) shape.problem("context", "values must be strings, numbers or booleans")
            }
            else -> shape.problem("context", "must be an object")
        }

        // Each entry maps to its name, or null when it is not a valid Capability name.
        shape.array("capabilities", maxItems = 32)?.map {
            (it as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content?.takeIf { name -> name.matches(Patterns.KEBAB) }
        }?.let { names ->
            if (names.any { it == null }) shape.problem("capabilities", "must be Capability names")
            else if (names.toSet().size != names.size) shape.problem("capabilities", "names a Capability twice")
        }

        // Entries that shape.item rejects are skipped, so the JsonObject cast below runs only on
        // accepted items.
        shape.array("proxyCredentials", maxItems = 16)?.forEachIndexed { index, item ->
            val credential = shape.item("proxyCredentials", index, item) ?: return@forEachIndexed
            credential.only("target", "headers")
            credential.string("target", PROXY_TARGET, maxLength = 2048)
            (item as JsonObject)["headers"].let { headers ->
                if (headers !is JsonObject || headers.isEmpty() || headers.size > 8) {
                    // A missing headers value, a non-object, an empty object or more than eight
                    // headers all give this one problem, and return@let skips the per-header
                    // checks.
                    credential.problem("headers", "must be an object of 1 to 8 headers")
                    return@let
                }
                headers.forEach { (name, value) ->
                    if (!name.matches(HEADER_NAME)) credential.problem("headers", "has a name that is not a header name")
                    // Numbers and booleans give null here, so they fail even though they are
                    // primitives.
                    val content = (value as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content
                    if (content == null || !content.matches(HEADER_VALUE)) {
                        credential.problem("headers", "values must be 1 to 4096 printable ASCII characters")
                    }
                }
            }
        }

        // Analytics may be absent, but if it is present its fields are checked in full.
        shape.obj("analytics", required = false)?.let { a ->
            a.only("posthog", "organizationId", "siteId")
            a.obj("posthog")?.let {
                it.only("host", "projectKey", "autocapture", "replay")
                it.string("host", ANALYTICS_HOST, maxLength = 255)
                it.string("projectKey", ANALYTICS_PROJECT_KEY, maxLength = 200, minLength = 8)
                // Only autocapture is optional, while replay must be present.
                it.boolean("autocapture", required = false)
                it.boolean("replay")
            }
            a.string("organizationId", ORGANIZATION_ID)
            a.string("siteId", SITE_ID)
        }

        shape.obj("policy")?.let {
            it.only("heartbeatSeconds", "activation", "maintenanceWindow", "maxIdleWaitSeconds")
            // The upper bound comes from ReconcileEngine, so validation follows the engine's
            // limit.
            it.integer("maxIdleWaitSeconds", 0, ReconcileEngine.MAX_IDLE_WAIT_SECONDS, required = false)
            // Values such as 5 or 7200 fall outside the 10 to 3600 range.
            it.integer("heartbeatSeconds", 10, 3_600)
            // The match is exact and case-sensitive, so "Now" is rejected.
            it.string("activation")?.let { a -> if (a !in ACTIVATIONS) it.problem("activation", "must be one of $ACTIVATIONS") }
            it.obj("maintenanceWindow", required = false)?.let { w ->
                w.only("start", "end")
                w.string("start", Patterns.LOCAL_TIME)
                w.string("end", Patterns.LOCAL_TIME)
            }
        }

        // Returning here gives callers every structural problem instead of a decode error.
        if (!shape.valid) return null to shape.problems

        // Either exception gives the same single message, which names no field.
        return try {
            json.decodeFromJsonElement(DesiredState.serializer(), root) to emptyList()
        } catch (exception: SerializationException) {
            null to listOf("$: does not decode as a Desired State")
        } catch (exception: IllegalArgumentException) {
            null to listOf("$: does not decode as a Desired State")
        }
    }
}
