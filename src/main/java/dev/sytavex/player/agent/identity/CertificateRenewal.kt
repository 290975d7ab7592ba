package dev.sytavex.player.agent.identity

import dev.sytavex.player.agent.enroll.AgentStore
import dev.sytavex.player.agent.enroll.ApiResult
import dev.sytavex.player.agent.enroll.ControllerApi
import dev.sytavex.player.agent.enroll.EnrollmentRecord
import dev.sytavex.schemas.CertificateRenewalResponse
import java.security.cert.CertificateException
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject

/**
 * Renews the Screen's certificate with the Controller.
 *
 * A fresh certificate is adopted only when its public key is this Screen's
 * key.
 */
class CertificateRenewal(
    private val api: ControllerApi,
    private val store: AgentStore,
    private val identity: DeviceIdentity,
    private val keySets: KeySetVerifier,
    private val revocations: PrivilegedVerifier = PrivilegedVerifier.None
) {
  /**
   * Unknown keys are ignored, so extra fields in a renewal answer do not cause a schema failure.
   */
  private val json = Json {
    ignoreUnknownKeys = true
  }

  fun attempt(record: EnrollmentRecord): RenewalOutcome {
    val answer = this.api.renew()

    // A transport failure is always retried and leaves the enrollment untouched.
    if (answer is ApiResult.Failed) {
      return RenewalOutcome.Retry(code = answer.code, message = answer.message)
    }

    if (answer is ApiResult.Refused) {
      if (
          answer.status == 403 &&
              answer.code == "screen_revoked"
      ) {
        // Revocation is believed only with a statement that verifies;
        // otherwise the enrollment is kept and the renewal retried.
        val judged =
            Revocations.judge(
                statement = answer.revocation,
                offeredKeySet = answer.keySet,
                screenId = record.screenId,
                deviceKey = this.identity.publicKey(),
                verifier = this.revocations
            )

        return when (judged) {
          is RevocationCheck.Proven ->
              RenewalOutcome.Revoked(
                  revokedAt = judged.revokedAt,
                  message = answer.message
              )

          is RevocationCheck.Unproven ->
              RenewalOutcome.Retry(
                  code = "revocation-unproven",
                  message =
                      "the Controller says this Screen is revoked and gave no " +
                          "statement that verifies (${judged.reason}); nothing was " +
                          "given up"
              )
        }
      }

      // This is the only path that deletes anything. The key goes first, then the stored
      // enrollment, and after that the Screen has to enroll again.
      if (
          answer.status == 403 &&
              answer.code == "certificate_expired"
      ) {
        // The certificate can no longer be renewed, so the identity and the
        // enrollment are dropped.
        this.identity.delete()

        this.store.clearEnrollment()

        return RenewalOutcome.IdentityDeleted(code = answer.code, message = answer.message)
      }

      // Only a 429 passes the server's retryAfterSeconds on to the caller.
      if  (answer.status == 429) {
 return RenewalOutcome.Retry(code = answer.code, message = answer.message, retryAfterSeconds = answer.retryAfterSeconds) }

      // Every other refusal, including a 403 with any other code, is retried and the enrollment is
      // kept.
      return RenewalOutcome.Retry(code = answer.code, message = answer.message)
    }

    if (answer !is ApiResult.Ok) {
      throw NoWhenBranchMatchedException()
    }

    // A keySet that is explicitly null counts the same as one that is absent.
    val keySetJson = answer.value["keySet"]?.takeUnless { element -> element is JsonNull }

    // An embedded key set is checked before anything is adopted.
    val keySetCheck =
        keySetJson?.let { envelope ->
          this.keySets.check(envelope = envelope, storedVersion = record.keySetVersion)
        }

    // A refused key set stops the renewal before the answer is decoded. An unverified key set
    // still carries on to accept.
    if (keySetCheck is KeySetCheck.Refused) {
      return RenewalOutcome.Retry(code = "key-set-refused", message = keySetCheck.detail)
    }

    // The raw key set element is passed along so it can be stored exactly as it was received.
    return this.accept(record = record,
            answer = answer.value,
            keySetJson = keySetJson,
            keySetCheck = keySetCheck)
  }

  private fun accept(
      record: EnrollmentRecord,
      answer: JsonObject,
      keySetJson: JsonElement?,
      keySetCheck: KeySetCheck?
  ): RenewalOutcome {
    val response =
        try {
          // Both exception types are treated as a schema mismatch, and neither one escapes this
          // method.
          this.json.decodeFromJsonElement(CertificateRenewalResponse.serializer(), answer)
        } catch (error: SerializationException) {
          return this.invalid("the renewal answer does not match its schema")
        } catch (error: IllegalArgumentException) {
          return this.invalid("the renewal answer does not match its schema")
        }

    if (response.type != "certificate-renewal-response") {
      return this.invalid("the answer is not a renewal answer")
    }

    if (response.screenId != record.screenId) {
      return this.invalid("the renewal answer is for another Screen")
    }

    // The chain is parsed only to prove that it is readable; the stored chain is still the
    // original PEM strings.
    val leaf =
        try {
          // Every certificate of the chain must be readable.
          response.caChain.forEach { pem ->
            Pem.certificate(pem = pem)
          }

          Pem.certificate(pem = response.certificate)
        } catch (error: CertificateException) {
          return this.invalid("the renewal answer carries a certificate that cannot be read")
        }

    // The key comparison runs before anything is saved, so a certificate for a different key is
    // never stored.
    if (!Pem.sameKey(a = leaf.publicKey, b = this.identity.publicKey())) {
      return this.invalid("the new certificate is not for this Screen's key")
    }

    val updated =
        record.copy(certificatePem = response.certificate,
            caChainPem = response.caChain,
            // The controller's heartbeat interval, when it sends one, replaces
            // the stored one.
            heartbeatSeconds = response.heartbeatSeconds ?: record.heartbeatSeconds,
            // The key set this renewal delivered, or the one already stored.
            keySet = keySetJson ?: record.keySet,
            // A verified key set brings its version, an unverified one leaves
            // none, and without a key set the stored version stays.
            keySetVersion =
                when (keySetCheck) {
                  is KeySetCheck.Verified -> keySetCheck.version
                  is KeySetCheck.Unverified -> null
                  else -> record.keySetVersion
                },
            renewals = record.renewals + 1)

    // The record is saved only after every check has passed. The renewals count goes up by one for
    // each certificate adopted, for example from 3 to 4.
    this.store.saveEnrollment(record = updated)

    return RenewalOutcome.Renewed(record = updated)
  }

  /**
   * An invalid answer never drops the enrollment; it is always retried.
   */
  private fun invalid(detail: String) =
      RenewalOutcome.Retry(code = "invalid-answer", message = detail)
}
