package dev.sytavex.player.agent.util

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/**
 * The small file-store discipline the agent's stores share: every write is temporary file +
 * atomic rename, every read is length-checked.
 */
object AtomicFiles {
    /** Writes [bytes] to [file] by way of a same-directory temporary file and an atomic rename. */
    fun write(
        file: File,
        bytes: ByteArray,
    ) {
        val parent = file.parentFile ?: throw IOException("no directory for ${file.name}")
        // The second isDirectory check covers another writer creating the directory between the
        // first check and mkdirs.
        if (!parent.isDirectory && !parent.mkdirs() && !parent.isDirectory) throw IOException("could not create ${parent.name}")
        // Staging sits in the same directory so the rename stays on one file system.
        val staging = File(parent, "${file.name}.tmp")
        FileOutputStream(staging).use {
            it.write(bytes)
            it.flush()
            try {
                // The sync comes before the rename, so the new name should not point at bytes
                // still unwritten.
                it.fd.sync()
            } catch (e: IOException) {
                // best effort: a failed sync is ignored
            }
        }
        try {
            Files.move(staging.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
        } catch (e: AtomicMoveNotSupportedException) {
            // This fallback still replaces the file, but the replacement is no longer atomic.
            Files.move(staging.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING)
        }
    }

    /** Reads [file] up to [maxBytes]; returns null when it is absent, oversized, or unreadable. */
    fun read(
        file: File,
        maxBytes: Long = 4L * 1024 * 1024,
    ): ByteArray? {
        // The length is checked before reading, so an oversized file is never loaded. The default
        // cap is 4 MiB (4_194_304 bytes).
        if (!file.isFile || file.length() > maxBytes) return null
        return try {
            file.readBytes()
        } catch (e: IOException) {
            null
        }
    }

    fun delete(file: File) {
        // When an immediate delete fails, the JVM retries the delete at exit.
        if (file.exists() && !file.delete()) file.deleteOnExit()
    }
}
