/*
 * Exercises an enrolled Screen's identity jobs against StandInDevice. It covers renewal timed from
 * the certificate's own validity with a 429 refusal honoured, and a screen_revoked answer that is
 * acted on only once a revocation is proven. It also covers a command whose signature needs a
 * rotated key set that the agent fetches. Each test pairs first through device.paired(), then lets
 * the agent run under StandInDevice.pump until a condition holds. Results are read from
 * device.status, the Controller's recorded calls and published messages, and the files the agent
 * keeps.
 */
package dev.sytavex.player.agent

import dev.sytavex.player.agent.boot.EnrollmentPhase
import dev.sytavex.player.agent.boot.StatusDump
import dev.sytavex.player.agent.identity.FileRevokedStore
import dev.sytavex.player.agent.identity.RevokedRecord
import dev.sytavex.player.agent.trust.AgentTrust
import dev.sytavex.standin.HttpCall
import dev.sytavex.standin.SigningKeyPair
import dev.sytavex.standin.StandInCrypto
import dev.sytavex.standin.StandInDevice
import dev.sytavex.standin.StandInKeySet
import dev.sytavex.standin.StandInKeyStore
import java.io.File
import java.security.KeyStore
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Certificate renewal, revocation, key-set rotation. */
@RunWith(RobolectricTestRunner::class)
class IdentityJobsTest {
    @get:Rule val folder = TemporaryFolder()
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var device: StandInDevice

    /**
     * The validity is shortened before any test pairs, so the very first certificate issued
     * already carries it.
     */
    @Before fun start() {
        device = StandInDevice(app, folder.root)
        // Renewal falls at two thirds of this, some 20 s after enrolment.
        device.controller.certificateValidity = Duration.ofSeconds(30)
    }

    @After fun stop() = device.close()

    /**
     * Every call the Controller saw on the renew path, in order, each with its status and screen
     * id.
     */
    private fun renewCalls(): List<HttpCall> = device.controller.calls.filter { it.path == "/v1/certificates/renew" }

    @Test
    fun certificateIsRenewedAtTwoThirdsOfItsValidityAfterARefusalWithRetryAfter() {
        val screenId = device.paired()
        val first = device.controller.certificate(screenId)!!
        // Two thirds of the span from notBefore to notAfter. With a 30 s validity starting at T
        // this gives T + 20 000 ms. Multiplying before dividing keeps the Long arithmetic from
        // dropping the fraction early: 30 000 * 2 / 3 = 20 000.
        val renewAt = first.notBefore.time + (first.notAfter.time - first.notBefore.time) * 2 / 3
        // The first renewal is refused as too frequent: the enrollment stays, the retry comes later.
        device.controller.refuseNext("/v1/certificates/renew", 429, "rate_limited", retryAfterSeconds = 2)

        // The 40 s budget covers waiting until two thirds of the validity plus the refused call.
        // The 429 shows up as lastError and does not end the enrolment.
        assertTrue(StandInDevice.pump(40_000) { device.status.lastError?.code == "rate_limited" })
        // Checked once the refusal has been seen, so it proves the first attempt came no earlier
        // than renewAt.
        assertTrue("renewed before two thirds of the validity", System.currentTimeMillis() >= renewAt)
        assertEquals(EnrollmentPhase.ENROLLED, device.status.enrollment)
        assertEquals(screenId, device.status.screenId)
        // The serial is compared in the form BigInteger.toString(16) gives: lowercase hex without
        // leading zeros.
        assertEquals(first.serialNumber.toString(16), device.status.certificateSerial)

        // The 20 s window leaves room for the 2 s Retry-After before the second attempt.
        assertTrue(StandInDevice.pump(20_000) { device.status.renewals == 1 })
        // take(2) limits the check to the refused call and its successful retry, even if later
        // renewals happened.
        assertEquals(listOf(429, 200), renewCalls().take(2).map { it.status })
        assertEquals(screenId, renewCalls()[1].screenId)
        val renewed = device.controller.certificate(screenId)!!
        assertNotEquals(first.serialNumber, renewed.serialNumber)
        assertEquals(renewed.serialNumber.toString(16), device.status.certificateSerial)
        // The renewal count is also persisted in the stored enrollment, not only shown in the
        // status view.
        assertEquals(1, device.runtime.store.loadEnrollment()!!.renewals)
    }

    @Test
    fun provenRevocationClearsTheShellDropsTheIdentityAndPairsAgain() {
        val screenId = device.paired()
        // Kept so the test can check at the end that no key store alias still holds this public
        // key.
        val deviceKey = device.controller.certificate(screenId)!!.publicKey
        // Where the revocation record is expected. It must not exist until a revocation is proven.
        val revokedFile = File(app.filesDir, "keep/${FileRevokedStore.FILE}")

        // A screen_revoked with no statement that verifies is not believed: the enrollment stays.
        device.controller.refuseNext("/v1/certificates/renew", 403, "screen_revoked")
        assertTrue(StandInDevice.pump(40_000) { device.status.lastError?.code == "revocation-unproven" })
        assertEquals(403, renewCalls().first().status)
        assertEquals(EnrollmentPhase.ENROLLED, device.status.enrollment)
        assertEquals(screenId, device.status.screenId)
        assertFalse(revokedFile.exists())

        // The first pairing call after the revocation is held off, so the screen stays on "disconnected".
        device.controller.refuseNext("/v1/enroll/challenge", 429, "rate_limited", retryAfterSeconds = 3)
        // revoke returns the revocation time, and StandInCrypto.time renders it the way the
        // revoked screen text shows it.
        val revokedAt = StandInCrypto.time(device.controller.revoke(screenId))
        assertTrue(StandInDevice.pump(60_000) { device.texts().contains(app.getString(R.string.enroll_revoked_at, revokedAt)) })
        assertNull(device.runtime.store.loadEnrollment())
        assertNull(device.status.screenId)

        // The Shell is told to clear itself (122) and the record says so.
        assertTrue(StandInDevice.pump { FileRevokedStore(revokedFile).load()?.cleared == true })
        assertEquals(1, device.shell.softRestores)
        val record = FileRevokedStore(revokedFile).load()!!
        // learnedAt is copied from the loaded record because its value is not under the test's
        // control. Every other field must match exactly.
        assertEquals(RevokedRecord(screenId, revokedAt, record.learnedAt, givenUp = true, cleared = true), record)

        // Back to pairing, with a new device key.
        assertTrue(StandInDevice.pump { device.status.pairingCode != null })
        assertTrue(StandInDevice.pump { device.texts().contains(StatusDump.groupedPairingCode(device.status.pairingCode!!)) })
        // Loading with a null parameter is how an AndroidKeyStore instance is opened before
        // certificates can be looked up by alias.
        val keys = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        // No remaining alias may carry the revoked device key, so the new pairing must be using a
        // newly generated key.
        assertTrue(StandInKeyStore.aliases().none { keys.getCertificate(it)?.publicKey == deviceKey })
    }

    @Test
    fun commandSignedWithARotatedKeyFetchesAndAdoptsTheNewKeySet() {
        val screenId = device.paired()
        val trust = device.runtime.work.trust
        // Version 1 is the key set in place right after pairing.
        assertEquals(1L, trust.keySetVersion)

        // rotateKeySet returns the new version number.
        assertEquals(2L, device.controller.rotateKeySet(rootIndex = 1))
        val commandId = device.controller.sendCommand(screenId, "presentation.reload")
        // A done result that names the command id shows the command's signature was verified,
        // which needs the rotated key set.
        assertTrue(StandInDevice.pump {
            device.controller.published(screenId, "command-results").any { it.contains(commandId) && it.contains("\"done\"") }
        })
        assertEquals(1, device.shell.reloads)
        // The key-set fetch is recorded with the screen's id, so it was made as the enrolled
        // Screen.
        assertTrue(device.controller.calls.any { it.method == "GET" && it.path == "/v1/keyset" && it.status == 200 && it.screenId == screenId })
        assertEquals(2L, trust.keySetVersion)

        // A key set signed by no pinned root is refused and the adopted one stays.
        val offer = trust.offer(StandInKeySet(3, SigningKeyPair("root-c-standin")).envelope)
        // A refusal whose detail starts with unknown-key leaves version 3 unadopted.
        assertTrue(offer is AgentTrust.Offer.Refused && offer.detail.startsWith("unknown-key"))
        assertEquals(2L, trust.keySetVersion)
    }
}
