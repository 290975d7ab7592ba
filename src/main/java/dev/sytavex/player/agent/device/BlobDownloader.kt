package dev.sytavex.player.agent.device

import dev.sytavex.player.agent.AgentLog
import dev.sytavex.player.agent.util.Sha256
import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.io.RandomAccessFile

/**
 * Downloads one file into `<sha256>.part` and checks its whole SHA-256 before reporting it verified.
 *
 * A failure of one file comes back as a [Result] rather than an exception from the transfer.
 *
 * A non-empty `.part` is resumed from where it ends, and when the server's answer does not fit it the `.part` is
 * deleted and the transfer starts again once. A second bad answer is reported as it was.
 */
class BlobDownloader(private val directory: File, private val log: AgentLog = AgentLog.None) {

    /** The `.part` file that holds the bytes of [sha256]. */
    fun partFile(sha256: String): File = File(directory, "$sha256$PART")

    /** Is there a non-empty `.part` from a previous run to resume? */
    fun hasPartial(): Boolean = directory.listFiles()
        ?.any { it.name.endsWith(PART) && it.length() > 0L } == true

    /** The size of every `.part`, by its SHA-256. */
    fun partials(): Map<String, Long> = directory.listFiles()
        ?.filter { it.name.endsWith(PART) }
        ?.associate { it.name.removeSuffix(PART) to it.length() }
        .orEmpty()

    /** Deletes every file in the directory except the `.part` files of the hashes in [keep]. */
    fun clear(keep: Set<String> = emptySet()) {
        // With no directory, listFiles() returns null and nothing is deleted.
        directory.listFiles()?.forEach { file ->
            if (file.name.endsWith(PART) && file.name.removeSuffix(PART) in keep) return@forEach
            file.delete()
        }
    }

    /**
     * Downloads the file, resuming its `.part`, until its SHA-256 matches. [stop] is checked before each transfer
     * and handed to the server call.
     */
    fun fetch(
        api: DeviceApi,
        sha256: String,
        size: Long,
        counters: List<DownloadCounters> = emptyList(),
        stop: () -> Boolean = { false },
    ): Result {
        require(Sha256.isHash(sha256)) { "not a SHA-256" }
        require(size >= 0) { "a negative size" }
        // mkdirs() also returns false when the directory appears meanwhile, so the second
        // isDirectory check decides.
        if (!directory.isDirectory && !directory.mkdirs() && !directory.isDirectory) {
            return Result.Retry("storage", "the download directory could not be created")
        }
        val part = partFile(sha256)
        var restarted = false

        // The `.part` is deleted on both branches, so a reported mismatch never leaves a `.part`
        // to resume on the next run.
        fun restart(reason: String): Boolean {
            // One clean start, no more: a second divergence is answered with the error it is.
            part.delete()
            return if (restarted) false else {
                restarted = true
                log.warn("download of $sha256 starts again: $reason")
                true
            }
        }

        while (true) {
            // The resume offset is the length on disk, not a count kept anywhere else.
            var offset = if (part.isFile) part.length() else 0L
            if (offset > size) {
                // More than the file says cannot be a prefix of it.
                part.delete(); offset = 0L
            }
            if (offset == size) {
                // Done or empty, one check is the whole truth about it.
                if (size == 0L && !part.isFile) {
                    try {
                        part.createNewFile()
                    } catch (e: IOException) {
                        return Result.Retry("storage", "the download file could not be created")
                    }
                }
                val whole = try {
                    Sha256.ofFile(part)
                } catch (e: IOException) {
                    return Result.Retry("storage", "the downloaded file could not be read back")
                }
                // The file keeps its `.part` name; renaming it is left to the caller.
                if (whole == sha256) return Result.Verified(part)
                if (!restart("its SHA-256 is $whole")) {
                    return Result.Mismatch("file-hash-mismatch", "expected $sha256, got $whole")
                }
                continue
            }
            if (stop()) return Result.Stopped
            // Counted once per transfer that starts from a non-zero offset, restarts included.
            if (offset > 0L) for (counter in counters) counter.resumes.incrementAndGet()

            var settled = 0L
            val sink = BlobSink { off ->
                PartStream(part, off) { written ->
                    settled += written.toLong()
                    for (counter in counters) counter.bytesDownloaded.addAndGet(written.toLong())
                }
            }
            val result = try {
                api.blob(sha256, offset, size, sink, stop)
            } catch (e: RuntimeException) {
                // A thrown transfer reports 0 bytes, so settle() takes back whatever this attempt
                // had already counted.
                BlobResult.Failed("network", e.javaClass.simpleName, 0L)
            }
            when (result) {
                is BlobResult.Done -> {
                    settle(settled, counters, result.bytes)
                    // Only the size on disk counts, not the byte count the transfer reported.
                    val total = if (part.isFile) part.length() else 0L
                    if (total < size) {
                        if (!restart("the server's file ends at $total of $size bytes")) {
                            return Result.Mismatch(
                                "file-size-mismatch",
                                "expected $size bytes, the server sent $total",
                            )
                        }
                    } else if (total > size) {
                        if (!restart("the server sent $total bytes for a file of $size")) {
                            return Result.Mismatch(
                                "file-size-mismatch",
                                "expected $size bytes, the server sent $total",
                            )
                        }
                    }
                }
                is BlobResult.Stopped -> {
                    settle(settled, counters, result.bytes)
                    return Result.Stopped
                }
                is BlobResult.Refused ->
                    if (result.code == "range_not_satisfiable" || result.status == 416) {
                        if (!restart("the server refused the range from $offset")) {
                            return Result.Mismatch(
                                "file-size-mismatch",
                                "the server refused the range from $offset of $size",
                            )
                        }
                    } else {
                        return Result.Refused(result.status, result.code, result.message)
                    }
                is BlobResult.Failed -> {
                    settle(settled, counters, result.bytes)
                    when (result.code) {
                        "too-long" -> if (!restart(result.message)) {
                            return Result.Mismatch("file-size-mismatch", result.message)
                        }
                        "invalid-answer" -> {
                            // The answer cannot be trusted, so the `.part` is dropped rather than resumed later.
                            part.delete()
                            return Result.Retry(result.code, result.message)
                        }
                        else -> return Result.Retry(result.code, result.message)
                    }
                }
            }
        }
    }

    /**
     * Brings the counters to the byte count the transfer reports. With 900 bytes written and 1000
     * reported, 100 is added; with 500 written and 0 reported, 500 is taken off.
     */
    private fun settle(settled: Long, counters: List<DownloadCounters>, bytes: Long) {
        val extra = bytes - settled
        if (extra != 0L) for (counter in counters) counter.bytesDownloaded.addAndGet(extra)
    }

    /** Writes into the `.part` from [startOffset], cutting off what follows, and syncs it before closing. */
    private class PartStream(file: File, startOffset: Long, private val wrote: (Int) -> Unit) : OutputStream() {
        private val target = RandomAccessFile(file, "rw").apply {
            try {
                // The length is cut to the resume point so bytes past it from an earlier attempt
                // cannot trail the new ones.
                setLength(startOffset); seek(startOffset)
            } catch (e: IOException) {
                // The constructor throws here, so nobody else would close the handle.
                close(); throw e
            }
        }

        override fun write(b: Int) {
            target.write(b); wrote(1)
        }

        override fun write(b: ByteArray, off: Int, len: Int) {
            target.write(b, off, len); wrote(len)
        }

        override fun close() {
            try {
                // Bytes must reach the disk before the next run takes the file's length as its
                // resume offset; a failed sync is ignored and close still runs.
                target.fd.sync()
            } catch (e: IOException) {
            } finally {
                target.close()
            }
        }
    }

    sealed class Result {
        /** A full, hash-checked file, still under its `<sha256>.part` name. */
        data class Verified(val file: File) : Result()
        /** The server refused the file. */
        data class Refused(val status: Int, val code: String, val message: String) : Result()
        /** The transfer failed; it may be tried again. */
        data class Retry(val code: String, val message: String) : Result()
        /** The file still did not match its size or SHA-256 after starting again. */
        data class Mismatch(val reason: String, val detail: String) : Result()
        /** The download was stopped. */
        data object Stopped : Result()
    }

    private companion object {
        const val PART = ".part"
    }
}
