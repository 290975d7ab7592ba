package dev.sytavex.player.agent.identity

import java.io.IOException
import java.security.GeneralSecurityException
import java.security.PrivateKey
import java.security.PublicKey

/**
 * The device's key.
 *
 * The returned [KeyMaterial] carries the generated key's own public half, together with its CSR and
 * attestation chain.
 */
interface DeviceIdentity {

    /** Forget the device key (called on unenroll). */
    fun delete()

    /**
     * Generate the device key, sign the CSR with it, and collect the chain that vouches for it.
     *
     * @param attestationChallenge the challenge for the key's attestation.
     */
    @Throws(GeneralSecurityException::class, IOException::class)
    fun generate(attestationChallenge: ByteArray?): KeyMaterial

    /** The private half. Null when no key is held. */
    fun privateKey(): PrivateKey?

    /** The public half. */
    fun publicKey(): PublicKey?

    /** The state the rest of the agent gates on. */
    fun status(): KeyStatus
}
