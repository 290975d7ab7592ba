/*
 * Calls the controller's challenge, enroll and renew endpoints through an HttpTransport and turns
 * every outcome into an ApiResult. All three share call, which sends the request, maps transport
 * exceptions to Failed, sends non-2xx answers to refused and accepts only a JSON object body as
 * Ok. challenge also decodes that object and checks its type field. refused keeps each field of an
 * error body only when its shape matches.
 */
package dev.sytavex.player.agent.enroll

import dev.sytavex.player.agent.identity.TrustNotConfiguredException
import dev.sytavex.schemas.EnrollmentChallenge
import dev.sytavex.schemas.EnrollmentRequest
import java.io.IOException
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * Client for the controller's enrollment endpoints: enrollment challenge,
 * enroll, certificate renewal.
 *
 * Every answer is parsed before it is used.
 */
class ControllerClient(
    controllerUrl: String,
    private val transport: HttpTransport,
) : ControllerApi {

    private val base: String = controllerUrl.trimEnd('/')
    /**
     * Unknown keys in answers are ignored instead of failing the decode.
     */
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * Defaults are written and null properties are left out of the request body.
     */
    private val requestJson = Json { encodeDefaults = true; explicitNulls = false }

    override fun challenge(): ApiResult<EnrollmentChallenge> =
        when (val raw = call(HttpRequest("GET", "$base/v1/enroll/challenge", null, mutualTls = false))) {
            is ApiResult.Ok -> try {
                val challenge = json.decodeFromJsonElement(EnrollmentChallenge.serializer(), raw.value)
                // A well-formed answer of another type is still reported as invalid-answer.
                if (challenge.type != "enrollment-challenge") invalid("the answer is not an enrollment challenge")
                else ApiResult.Ok(challenge)
            } catch (_: SerializationException) {
                invalid("the challenge answer does not match its schema")
            } catch (_: IllegalArgumentException) {
                // Decoding failures that are not SerializationException get the same result.
                invalid("the challenge answer does not match its schema")
            }
            is ApiResult.Refused -> raw
            is ApiResult.Failed -> raw
        }

    override fun enroll(request: EnrollmentRequest): ApiResult<JsonObject> =
        call(
            HttpRequest(
                "POST",
                "$base/v1/enroll",
                requestJson.encodeToString(EnrollmentRequest.serializer(), request),
                mutualTls = false,
            ),
        )

    /**
     * Renewal posts an empty object and is the only call made with mutual TLS.
     */
    override fun renew(): ApiResult<JsonObject> =
        call(HttpRequest("POST", "$base/v1/certificates/renew", "{}", mutualTls = true))

    private fun call(request: HttpRequest): ApiResult<JsonObject> {
        val answer = try {
            transport.send(request)
        } catch (e: TrustNotConfiguredException) {
            // Missing trust anchors get their own failure code, so callers can tell them apart
            // from network errors.
            return ApiResult.Failed("trust-not-configured", e.message ?: "no trust anchors")
        } catch (e: IOException) {
            // The detail is capped at 300 characters, e.g. "SocketTimeoutException: timeout".
            val detail = "${e.javaClass.simpleName}: ${e.message ?: "no detail"}".take(300)
            return ApiResult.Failed("network", detail)
        }
        // A non-2xx answer is never returned as Ok, whatever its body holds.
        if (answer.status !in 200..299) return refused(answer)
        return try {
            // A JSON array or primitive body is invalid; only an object succeeds.
            when (val body = json.parseToJsonElement(answer.body)) {
                is JsonObject -> ApiResult.Ok(body)
                else -> invalid("the answer is not a JSON object")
            }
        } catch (_: SerializationException) {
            invalid("the answer is not JSON")
        }
    }

    private fun refused(answer: HttpAnswer): ApiResult.Refused {
        val body = try {
            // A body that is not JSON or not an object becomes null, so every field falls back to
            // its default.
            json.parseToJsonElement(answer.body) as? JsonObject
        } catch (_: SerializationException) {
            null
        }
        // Only codes of the expected shape are kept.
        val code = body?.get("code")?.let { it as? JsonPrimitive }?.takeIf { it.isString }
            ?.content?.takeIf { CODE.matches(it) }
        val message = body?.get("message")?.let { it as? JsonPrimitive }?.takeIf { it.isString }?.content
        // The delay must be a non-string number in 0..86400; "60" as a string or 90000 becomes
        // null.
        val retryAfter = body?.get("retryAfterSeconds")?.let { it as? JsonPrimitive }
            ?.takeIf { !it.isString }?.longOrNull?.takeIf { it in 0..MAX_RETRY_AFTER_SECONDS }
        // Without a valid code, a 503 gives "http_503" and the message "HTTP 503".
        return ApiResult.Refused(
            status = answer.status,
            code = code ?: "http_${answer.status}",
            message = (message ?: "HTTP ${answer.status}").take(300),
            retryAfterSeconds = retryAfter,
            revocation = body?.get("revocation") as? JsonObject,
            keySet = body?.get("keySet") as? JsonObject,
        )
    }

    private fun invalid(message: String) =
        ApiResult.Failed("invalid-answer", message)

    private companion object {
        /** Longest retry delay accepted from the controller; larger values are dropped. */
        const val MAX_RETRY_AFTER_SECONDS = 24L * 3_600L

        // A lower-case letter followed by up to 63 lower-case letters, digits or underscores, so
        // "Rate_Limited" is dropped.
        val CODE = Regex("^[a-z][a-z0-9_]{0,63}$")
    }
}
