package dev.sytavex.player.agent.capture

import dev.sytavex.player.agent.AgentClock
import dev.sytavex.player.agent.AgentLog
import dev.sytavex.player.agent.device.DeviceApi
import dev.sytavex.player.agent.device.DeviceCodes
import dev.sytavex.player.agent.device.UploadKind
import dev.sytavex.player.agent.device.UploadRequest
import dev.sytavex.player.agent.enroll.ApiResult
import dev.sytavex.player.agent.enroll.Backoff
import dev.sytavex.player.agent.util.Ulids

import java.io.File

/**
 * Uploads one evidence artefact: retries transient failures with backoff, gives up on a
 * permanent refusal, and treats an "upload_exists" refusal on a retry of the same id as success.
 */
class Uploader(
    private val api: () -> DeviceApi?,
    private val clock: AgentClock,
    private val log: AgentLog = AgentLog.None,
    private val ulids: Ulids = Ulids(),
    private val newBackoff: () -> Backoff = { Backoff(baseMillis = 1_000, capMillis = 15_000) },
    private val sleep: (Long) -> Unit = { Thread.sleep(it) },
) {
    /** A fresh upload id, for a caller that must announce it before any attempt runs. */
    fun newId(): String = ulids.next("upl_", clock.wallMillis())

    /**
     * Upload one file. [id] lets a caller announce the id before the first attempt runs.
     * A fresh id is generated when none is supplied.
     *
     * [attempts] caps the tries and [deadlineMillis] stops the loop before a retry would sleep
     * past it.
     *
     * [sentBefore] marks that an earlier attempt under this id may already have reached the
     * Controller, so an "upload_exists" refusal on the first attempt here counts as success.
     */
    fun upload(file: File, contentType: String, kind: UploadKind,
               commandId: String? = null, faultId: String? = null,
               id: String = newId(), attempts: Int = 4,
               deadlineMillis: Long = Long.MAX_VALUE,
               sentBefore: Boolean = false): UploadOutcome {
        // Refused permanently: the file will not shrink between attempts.
        if (file.length() > MAX_UPLOAD_BYTES) {
            // The check happens before any network call, so an oversized file never costs an
            // attempt or a backoff sleep.
            return UploadOutcome.Failed("upload-too-large",
                "${file.length()} bytes is more than the Controller accepts", retryable = false)
        }
        // This is a var because an id found to belong to someone else is swapped for a fresh one
        // before the next attempt.
        var uploadId = id
        val backoff = newBackoff()
        var lastFailure: UploadOutcome.Failed = UploadOutcome.Failed("upload-failed", "no attempt was made", retryable = true)
        // A zero or negative attempts value still makes one try.
        for (attempt in 1..attempts.coerceAtLeast(1)) {
            // The provider is read again on every attempt, so an address stored during backoff is
            // used on the next try.
            val client = api() ?: return UploadOutcome.Failed("not-provisioned", "no Controller address is stored", retryable = true)
            // Every retry sends the same id, which is what lets "upload_exists" on a later attempt
            // be read as an earlier success.
            when (val result = client.upload(UploadRequest(uploadId, file, contentType, kind, commandId, faultId))) {
                is ApiResult.Ok -> return UploadOutcome.Ok(result.value.id)
                is ApiResult.Failed -> lastFailure = UploadOutcome.Failed("upload-failed",
                    "${result.code}: ${result.message}".take(300), retryable = true)
                is ApiResult.Refused -> {
                    // On a retry of the same id, "upload_exists" means an earlier attempt landed.
                    if (result.code == "upload_exists" && (attempt > 1 || sentBefore)) {
                        // The refusal carries no record, so the id that was sent is reported as
                        // the uploaded id.
                        return UploadOutcome.Ok(uploadId)
                    }
                    // This is reached only on a first attempt with sentBefore false, so the id
                    // cannot have been used by this upload.
                    if (result.code == "upload_exists") {
                        // Somebody else owns our id: the next attempt gets a fresh one.
                        uploadId = newId()
                        lastFailure = UploadOutcome.Failed("upload-failed", "the upload id was taken", retryable = true)
                    } else if (result.code == "upload_too_large" || result.status == 413) {
                        // Status 413 is treated like "upload_too_large", even when the code
                        // differs.
                        return UploadOutcome.Failed("upload-too-large", result.message, retryable = false)
                    } else if (result.status == 429 || result.status >= 500) {
                        // Rate limiting and server errors are the only refusals that are retried.
                        lastFailure = UploadOutcome.Failed("upload-failed",
                            "${result.code}: ${result.message}".take(300), retryable = true)
                    } else {
                        // Any other refusal is permanent; never retried.
                        return UploadOutcome.Failed("upload-refused",
                            "${DeviceCodes.kebab(result.code)}: ${result.message}".take(300), retryable = false)
                    }
                }
            }
            log.warn("upload attempt $attempt of ${kind.wire} failed: ${lastFailure.message}")
            // Back off before the next attempt, but never sleep past the caller's deadline.
            if (attempt == attempts) break
            // The delay is floored at 200 ms, so a backoff that yields zero still spaces attempts.
            val delayMillis = backoff.nextDelayMillis().coerceAtLeast(200)
            // A wait that would end at or past the deadline is skipped entirely, and the last
            // failure is returned at once.
            if (clock.wallMillis() + delayMillis >= deadlineMillis) break
            try {
                sleep(delayMillis)
            } catch (interrupted: InterruptedException) {
                // The interrupt flag is restored so the caller's thread still sees the
                // interruption.
                Thread.currentThread().interrupt()
                break
            }
        }
        // Only retryable failures reach this point; every permanent refusal returns inside the
        // loop.
        return lastFailure
    }

    companion object {
        /** The largest file the Controller accepts. */
        const val MAX_UPLOAD_BYTES: Long = 64L * 1024 * 1024
    }
}
