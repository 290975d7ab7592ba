package dev.sytavex.player.agent.enroll

import dev.sytavex.player.agent.AgentClock
import dev.sytavex.player.agent.Rfc3339
import dev.sytavex.player.agent.identity.DeviceIdentity
import dev.sytavex.player.agent.identity.KeyMaterial
import dev.sytavex.player.agent.identity.KeySetCheck
import dev.sytavex.player.agent.identity.KeySetVerifier
import dev.sytavex.player.agent.identity.Pem
import dev.sytavex.player.agent.util.Patterns
import dev.sytavex.schemas.EnrollmentRequest
import dev.sytavex.schemas.EnrollmentResponse
import dev.sytavex.signing.Base64Url

import java.io.IOException
import java.security.GeneralSecurityException
import java.security.cert.CertificateException

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Enrollment as a poll-driven state machine.
 *
 * [step] is called once per tick and reports what the Screen should be doing now:
 *
 *  - **Unprovisioned** — no provisioning configuration is stored yet.
 *  - **Wait** — back off before the next step.
 *  - **Enrolled** — the controller accepted the request; the enrollment record is
 *    saved and the enrollment token is forgotten.
 *
 * A request carries either the enrollment token, the pairing session of an open
 * pairing, or neither. The pairing session is held in memory only; the key material
 * is deleted through [DeviceIdentity] whenever it is discarded.
 */
class EnrollmentMachine internal constructor(
    private val api: ControllerApi,
    private val identity: DeviceIdentity,
    private val store: AgentStore,
    private val facts: ScreenFactsSource,
    private val keySets: KeySetVerifier,
    private val clock: AgentClock,
    private val backoff: Backoff,
    /** Receives an error code and its detail. */
    private val onError: (code: String, detail: String) -> Unit,
) {
    private var material: KeyMaterial? = null
    private var challengeExpiresAtMillis: Long? = null
    private var pairingSession: String? = null

    /**
     * Extra fields in controller answers do not fail decoding.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /** The pairing view to render, or null when no session is open. */
    @Volatile
    var pairing: PairingView? = null
        /**
         * Volatile so a reader on another thread sees the latest view written by step().
         */
        private set

    /** Forget everything in memory. */
    fun reset() {
        discardMaterial()
        pairingSession = null
        pairing = null
        backoff.reset()
    }

    @Throws(IOException::class)
    fun step(): EnrollmentStep {
        val config = store.loadProvisioning() ?: return EnrollmentStep.Unprovisioned

        // Drop key material whose challenge has expired locally, unless a pairing
        // session is open.
        val challengeExpiry = challengeExpiresAtMillis
        // While a pairing session is open, its key material is kept past the challenge expiry.
        // Every poll must carry the same CSR the session was opened with.
        if (pairingSession == null && material != null &&
            challengeExpiry != null && clock.wallMillis() >= challengeExpiry
        ) {
            discardMaterial()
        }

        // Material is reused across ticks. A challenge is fetched and a key generated only when
        // none is held.
        val preparedMaterial = material ?: when (val fresh = prepareMaterial()) {
            is Prepared.Ready -> fresh.material
            is Prepared.Later -> return fresh.wait
        }

        // The enrollment token is sent only while no pairing session is open.
        val token = if (pairingSession == null) config.enrollmentToken else null
        val request = EnrollmentRequest(
            csr = preparedMaterial.csrPem,
            attestation = preparedMaterial.attestation,
            facts = facts.facts(ProvisioningPaths.resolve(config.provisioningPath, token != null)),
            serial = facts.serialLabel(config.serial),
            enrollmentToken = token,
            pairingSession = pairingSession,
        )

        return when (val result = api.enroll(request)) {
            is ApiResult.Ok -> accept(config, preparedMaterial, request, result.value)
            is ApiResult.Refused -> refused(result, token != null, pairingSession != null)
            is ApiResult.Failed -> {
                onError(result.code, result.message)
                retryLater()
            }
        }
    }

    /** Fetch a challenge and generate the device key for it. */
    @Throws(IOException::class)
    private fun prepareMaterial(): Prepared {
        val challenge = when (val result = api.challenge()) {
            is ApiResult.Ok -> result.value
            is ApiResult.Refused -> {
                onError(result.code, result.message)
                // A rate limit with a Retry-After is honored; other refusals back off.
                val retry = result.retryAfterSeconds
                // Retry-After is in seconds, so 30 becomes a 30000 ms wait. A 429 without it falls
                // back to backoff.
                return if (result.status == 429 && retry != null) Prepared.Later(
                    EnrollmentStep.Wait(retry * 1_000, mayRetryEarly = false),
                ) else Prepared.Later(retryLater())
            }
            is ApiResult.Failed -> {
                onError(result.code, result.message)
                return Prepared.Later(retryLater())
            }
        }
        // The challenge is only used if it decodes as base64url; otherwise no key is generated
        // this round.
        val nonce = Base64Url.decode(challenge.challenge)
        if (nonce == null) {
            onError("invalid-answer", "the challenge is not base64url")
            return Prepared.Later(retryLater())
        }
        val fresh = try {
            identity.generate(nonce)
        } catch (e: GeneralSecurityException) {
            onError("key-generation-failed", "the device key could not be generated: ${e.javaClass.simpleName}")
            return Prepared.Later(retryLater())
        }
        material = fresh
        // If parseMillis yields null, the expiry check in step() never drops this material; it
        // then lives until a refusal or invalid answer discards it.
        challengeExpiresAtMillis = Rfc3339.parseMillis(challenge.expiresAt)
        return Prepared.Ready(fresh)
    }

    private fun accept(
        config: ProvisioningConfig,
        current: KeyMaterial,
        request: EnrollmentRequest,
        answer: JsonObject,
    ): EnrollmentStep = when ((answer["status"] as? JsonPrimitive)?.takeIf { it.isString }?.content) {
        "enrolled" -> enrolled(config, current, request, answer)
        "pairing" -> {
            val response = decode(answer)
            if (response == null) {
                invalid("the pairing answer does not match its schema")
            } else {
                val pairingCode = response.pairingCode
                val session = response.pairingSession
                val pollAfterSeconds = response.pollAfterSeconds
                if (pairingCode == null || !PAIRING_CODE.matches(pairingCode) ||
                    session.isNullOrEmpty() || pollAfterSeconds == null || pollAfterSeconds < 1
                ) {
                    invalid("the pairing answer is incomplete")
                } else {
                    // From now on requests carry this session instead of the enrollment token.
                    pairingSession = session
                    pairing = PairingView(pairingCode, response.pairingCodeExpiresAt)
                    backoff.reset()
                    // For example, pollAfterSeconds 900 is capped to 300, giving a 300000 ms wait.
                    // The backoff is reset so later failures start again from its first delay.
                    EnrollmentStep.Wait(millis = pollAfterSeconds.coerceAtMost(MAX_POLL_SECONDS) * 1_000L, mayRetryEarly = false)
                }
            }
        }
        else -> invalid("the enrollment answer has no known status")
    }

    private fun enrolled(
        config: ProvisioningConfig,
        current: KeyMaterial,
        request: EnrollmentRequest,
        answer: JsonObject,
    ): EnrollmentStep {
        // The key set is the trust anchor for everything else the agent verifies:
        // check it before believing anything else this answer says.
        val keySetJson = answer["keySet"]?.takeUnless { it is JsonNull }
        // A missing keySet and an explicit JSON null both reach check() as null, and check()
        // decides whether that is acceptable.
        val verification = keySets.check(keySetJson)
        if (verification is KeySetCheck.Refused) {
            onError("key-set-refused", verification.detail)
            // A refused key set also drops an open pairing session, so the next round starts a
            // fresh conversation.
            discardConversation()
            return retryLater()
        }

        val response = decode(answer)
            ?: return invalid("the enrollment answer does not match its schema")
        val screenId = response.screenId
        val certificatePem = response.certificate
        val caChain = response.caChain
        val broker = response.broker
        if (screenId == null || !Patterns.SCREEN_ID.matches(screenId) ||
            certificatePem == null || caChain == null || broker == null
        ) {
            return invalid("the enrollment answer is incomplete")
        }
        // The chain must parse, and the certificate must belong to the key this
        // device just generated.
        val certificate = try {
            // Chain entries are parsed only so that an unreadable one fails here; the parsed
            // values are not kept.
            caChain.forEach { Pem.certificate(it) }
            Pem.certificate(certificatePem)
        } catch (e: CertificateException) {
            return invalid("the enrollment answer carries a certificate that cannot be read")
        }
        // This binds the issued certificate to the key generated for this conversation. A valid
        // certificate for any other key is rejected.
        if (!Pem.sameKey(certificate.publicKey, current.publicKey)) {
            return invalid("the certificate is not for this Screen's key")
        }

        // Heartbeat defaults to 60 s when absent. The provisioning path is resolved with the same
        // token flag as the request, so the record matches what was sent.
        val record = EnrollmentRecord(
            screenId = screenId,
            certificatePem = certificatePem,
            caChainPem = caChain,
            broker = broker,
            heartbeatSeconds = response.heartbeatSeconds ?: EnrollmentRecord.DEFAULT_HEARTBEAT_SECONDS,
            keySet = keySetJson,
            keySetVersion = (verification as? KeySetCheck.Verified)?.version,
            provisioningPath = ProvisioningPaths.resolve(config.provisioningPath, request.enrollmentToken != null),
            serial = request.serial,
            enrolledAt = Rfc3339.format(clock.wallMillis()),
        )
        // The record is saved before the token is forgotten. If saving throws an IOException, the
        // token is still stored and the next attempt can enroll with it again.
        store.saveEnrollment(record)
        // The enrollment token is spent once the device is enrolled.
        store.forgetEnrollmentToken()
        // An unverified key set is a development-only fallback: tell the operator
        // so it is never mistaken for a production posture.
        if (verification is KeySetCheck.Unverified) {
            onError(
                "key-set-unverified",
                "no root keys were provisioned, so the key set was accepted without verification (development build only)",
            )
        }

        // The key is deliberately not deleted here, unlike discardMaterial(): the saved
        // certificate belongs to it, so only the in-memory reference is dropped.
        material = null
        challengeExpiresAtMillis = null
        pairingSession = null
        pairing = null
        backoff.reset()
        return EnrollmentStep.Enrolled(record)
    }

    private fun refused(result: ApiResult.Refused, tokenSent: Boolean, sessionSent: Boolean): EnrollmentStep {
        onError(result.code, result.message)
        return when {
            // Honor Retry-After on rate limits.
            result.status == 429 -> {
                val retry = result.retryAfterSeconds
                if (retry != null) EnrollmentStep.Wait(retry * 1_000, mayRetryEarly = false) else retryLater()
            }
            // A refused token is forgotten; if one was sent, the next request goes
            // out at once without it.
            result.status == 403 && result.code == "enrollment_token_refused" -> {
                store.forgetEnrollmentToken()
                discardConversation()
                // Wait(0) retries at once, now without a token. If none was sent, the refusal gets
                // normal backoff instead.
                if (tokenSent) EnrollmentStep.Wait(0, mayRetryEarly = true) else retryLater()
            }
            // A revoked Screen starts over the same way.
            result.status == 403 && result.code == "screen_revoked" -> {
                store.forgetEnrollmentToken()
                discardConversation()
                if (tokenSent) EnrollmentStep.Wait(0, mayRetryEarly = true) else retryLater()
            }
            // The pairing session is unknown: if one was sent, open a fresh
            // conversation at once.
            result.status == 404 && result.code == "pairing_session_unknown" -> {
                discardConversation()
                // Only a sent session justifies an immediate retry; otherwise this is ordinary
                // backoff.
                if (sessionSent) EnrollmentStep.Wait(0, mayRetryEarly = true) else retryLater()
            }
            // Without a pairing session the next round takes a fresh challenge; an
            // open session keeps its material.
            else -> {
                // Without a session the next round takes a fresh challenge. An open session keeps
                // its material, as in step().
                if (!sessionSent) discardMaterial()
                retryLater()
            }
        }
    }

    private fun invalid(message: String): EnrollmentStep {
        onError("invalid-answer", message)
        discardConversation()
        return retryLater()
    }

    private fun retryLater(): EnrollmentStep.Wait = EnrollmentStep.Wait(backoff.nextDelayMillis(), mayRetryEarly = true)

    /**
     * Decoding yields null both on a schema error, since kotlinx SerializationException is an
     * IllegalArgumentException, and on any type other than "enrollment-response".
     */
    private fun decode(answer: JsonObject): EnrollmentResponse? = try {
        json.decodeFromJsonElement(EnrollmentResponse.serializer(), answer)
            .takeIf { it.type == "enrollment-response" }
    } catch (e: IllegalArgumentException) {
        null
    }

    /** Forget the pairing session together with the key material. */
    private fun discardConversation() {
        pairingSession = null
        pairing = null
        discardMaterial()
    }

    private fun discardMaterial() {
        // identity.delete() runs only while material is held.
        if (material != null) identity.delete()
        material = null
        challengeExpiresAtMillis = null
    }

    private sealed class Prepared {
        class Later(val wait: EnrollmentStep.Wait) : Prepared()
        class Ready(val material: KeyMaterial) : Prepared()
    }

    private companion object {
        /** Upper bound for the pairing poll delay, in seconds. */
        const val MAX_POLL_SECONDS = 300L
        val PAIRING_CODE = Regex("^[2-9A-HJ-NP-Z]{6,8}$")
    }
}
