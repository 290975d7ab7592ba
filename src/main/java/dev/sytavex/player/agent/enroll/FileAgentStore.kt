package dev.sytavex.player.agent.enroll

import dev.sytavex.player.agent.AgentLog
import java.io.File
import java.io.IOException
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json

/**
 * The agent's store: two small JSON files in [directory], updated by
 * write-to-temp-then-[atomic-move][StandardCopyOption.ATOMIC_MOVE] so a process
 * death leaves the previous content or the new content and never a mixture.
 *
 * One agent process, one instance. This class does not defend against two
 * processes interleaving writes to the same pair of files.
 *
 * A file that cannot be read is ignored and overwritten by the next save.
 */
class FileAgentStore(
    private val directory: File,
    private val log: AgentLog = AgentLog.None,
) : AgentStore {

    /**
     * Unknown fields in a file are skipped, so such a file still loads instead of being ignored
     * and overwritten.
     */
    private val json = Json { ignoreUnknownKeys = true }
    private val provisioningFile = File(directory, "provisioning.json")
    private val enrollmentFile = File(directory, "enrollment.json")

    /**
     * All three fields are guarded by this instance's monitor, and every public method is
     * synchronized.
     */
    private var loaded = false
    private var provisioning: ProvisioningConfig? = null
    private var enrollment: EnrollmentRecord? = null

    @Synchronized
    override fun loadProvisioning(): ProvisioningConfig? {
        ensureLoaded()
        return provisioning
    }

    @Synchronized
    override fun saveProvisioning(config: ProvisioningConfig) {
        ensureLoaded()
        write(provisioningFile, ProvisioningConfig.serializer(), config)
        // Committed to disk first: if the directory cannot be created the old
        // values stay, in memory as well as on it.
        provisioning = config
    }

    /** Forget the provisioning. */
    @Synchronized
    override fun clearProvisioning() {
        ensureLoaded()
        // Cleared in memory first, so this instance reports none even when the delete below
        // throws.
        provisioning = null
        // Throws rather than claims success when the file is still on disk.
        if (provisioningFile.exists() && !provisioningFile.delete()) {
            throw IOException("could not delete ${provisioningFile.name}")
        }
    }

    @Synchronized
    override fun forgetEnrollmentToken() {
        ensureLoaded()

        // With no provisioning there is no token to forget, and nothing is written.
        val current = provisioning ?: return
        // Nothing left to forget: do not write the file again just to say so.
        if (current.enrollmentToken == null) return

        // Going through saveProvisioning keeps the write-then-assign order, and the nested
        // synchronized call re-enters the monitor already held.
        saveProvisioning(current.copy(enrollmentToken = null))
    }

    @Synchronized
    override fun loadEnrollment(): EnrollmentRecord? {
        ensureLoaded()
        return enrollment
    }

    @Synchronized
    override fun saveEnrollment(record: EnrollmentRecord) {
        ensureLoaded()
        write(enrollmentFile, EnrollmentRecord.serializer(), record)
        enrollment = record
    }

    /** Forget the enrollment record. */
    @Synchronized
    override fun clearEnrollment() {
        ensureLoaded()
        enrollment = null
        if (enrollmentFile.exists() && !enrollmentFile.delete()) {
            throw IOException("could not delete ${enrollmentFile.name}")
        }
    }

    /** Load on first use rather than in the constructor. */
    private fun ensureLoaded() {
        // loaded is set only after both reads return, so an I/O error from readText propagates and
        // the next call reads again.
        if (loaded) return

        provisioning = read(provisioningFile, ProvisioningConfig.serializer())
        enrollment = read(enrollmentFile, EnrollmentRecord.serializer())
        loaded = true
    }

    /** A file that cannot be parsed is ignored. */
    private fun <T> read(file: File, serializer: KSerializer<T>): T? {
        if (!file.exists()) return null

        // Only parse failures are swallowed; I/O errors while reading are thrown to the caller.
        return try {
            json.decodeFromString(serializer, file.readText(Charsets.UTF_8))
        } catch (e: SerializationException) {
            // The filename and the type are named; the file content is not put
            // into the message.
            log.warn("${file.name} is not readable as ${serializer.descriptor.serialName}; ignoring it")
            null
        } catch (e: IllegalArgumentException) {
            log.warn("${file.name} is not readable as ${serializer.descriptor.serialName}; ignoring it")
            null
        }
    }

    private fun <T> write(file: File, serializer: KSerializer<T>, value: T) {
        if (!directory.isDirectory && !directory.mkdirs()) {
            throw IOException("could not create ${directory.name}")
        }

        // The temporary file sits beside its target, so the move is a rename within one directory,
        // and a leftover from a crash is overwritten by the next write.
        val temp = File(directory, "${file.name}.tmp")
        temp.writeText(json.encodeToString(serializer, value), Charsets.UTF_8)

        try {
            Files.move(
                temp.toPath(),
                file.toPath(),
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING,
            )
        } catch (_: AtomicMoveNotSupportedException) {
            // Non-atomic but still a rename, not a copy.
            Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING)
        }
    }
}
