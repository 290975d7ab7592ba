package dev.sytavex.player.agent.enroll

import dev.sytavex.schemas.EnrollmentChallenge
import dev.sytavex.schemas.EnrollmentRequest
import kotlinx.serialization.json.JsonObject

/** The controller API surface the client drives. */
interface ControllerApi {
    fun challenge(): ApiResult<EnrollmentChallenge>

    /**
     * Returns raw JSON; decoding is left to the caller.
     */
    fun enroll(request: EnrollmentRequest): ApiResult<JsonObject>

    /** Renews the current credential. */
    fun renew(): ApiResult<JsonObject>
}
