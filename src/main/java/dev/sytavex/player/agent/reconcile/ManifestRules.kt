package dev.sytavex.player.agent.reconcile

import dev.sytavex.player.agent.util.JsonShape
import dev.sytavex.player.agent.util.Patterns
import dev.sytavex.signing.BoundedJson

import kotlinx.serialization.json.JsonObject

/**
 * Shape and package rules for a manifest:
 *
 * - no two entries declare the same path;
 * - one sha256 is one size;
 * - every file is at most [MAX_FILE_BYTES];
 * - the package is at most [MAX_TOTAL_BYTES];
 *
 * plus a bound on the file count ([MAX_FILES]).
 */
object ManifestRules {
    /** Largest single file (1 GiB). */
    const val MAX_FILE_BYTES: Long = 1L shl 30

    /** Largest whole package (2 GiB). */
    const val MAX_TOTAL_BYTES: Long = 1L shl 31

    /** Largest file count a manifest may list. */
    const val MAX_FILES = 20_000

    sealed class Result {
        class Ok(val manifest: ManifestSummary) : Result()

        class Invalid(val reason: String, val detail: String) : Result()
    }

    /**
     * Reads [payload] as a manifest and checks its shape and the package rules.
     * Shape failures come back as `schema-invalid`, rule failures as `package-rules`.
     */
    @Suppress("LongMethod") // one shape-and-rules walk that reads better whole
    fun check(payload: ByteArray): Result {
        // Anything BoundedJson will not parse, or that is not a top-level object, is refused
        // before any field is read.
        val raw = BoundedJson.parseOrNull(payload, 64) as? JsonObject ?: return Result.Invalid("schema-invalid", "$: is not a JSON object")
        val shape = JsonShape(raw)
        val manifestVersion = shape.integer("manifestVersion")
        // The version mismatch is recorded rather than returned, so the other shape problems still
        // collect.
        if (manifestVersion != null && manifestVersion != 1L) shape.problem("manifestVersion", "must be 1")
        val id = shape.string("id", pattern = Patterns.PACKAGE_ID)
        val version = shape.string("version", pattern = Patterns.PACKAGE_VERSION)
        val playerApi = shape.string("playerApi", maxLength = 64, minLength = 1)
        val array = shape.array("files", minItems = 1)
        // Checked before the entries are walked, so an overlong list costs no per-entry work. It
        // wins as `package-rules` even when other fields are malformed.
        if (array != null && array.size > MAX_FILES) return Result.Invalid("package-rules", "too-many-files: ${array.size}")
        val files = ArrayList<ManifestFile>(array?.size ?: 0)
        // An entry lacking a usable path, sha256 or size is left out of `files` rather than added
        // half-built.
        array?.forEachIndexed { index, entry ->
            val file = shape.item("files", index, entry) ?: return@forEachIndexed
            file.only("path", "sha256", "size")
            val path = file.string("path", maxLength = 1024, minLength = 1)
            val sha256 = file.string("sha256", pattern = Patterns.SHA256)
            val size = file.integer("size", min = 0)
            if (path != null && sha256 != null && size != null) {
                files.add(ManifestFile(path, sha256, size))
            }
        }
        if (!shape.valid || id == null || version == null || playerApi == null) {
            // At most three problems, cut to 300 characters, keep the reason bounded.
            return Result.Invalid("schema-invalid", shape.problems.take(3).joinToString("; ").take(300))
        }

        val sizeBySha256 = mutableMapOf<String, Long>()
        val paths = mutableSetOf<String>()
        var total = 0L
        // The first failing entry in list order returns, so faults in later entries go unreported.
        for (entry in files) {
            if (entry.size > MAX_FILE_BYTES) return Result.Invalid("package-rules", "oversize-file: ${entry.path.take(100)}")
            // Each size is 0..1 GiB and there are at most 20,000 entries, so `total` cannot
            // overflow a Long.
            total += entry.size
            if (total > MAX_TOTAL_BYTES) return Result.Invalid("package-rules", "oversize-package")
            // Repeated paths are refused outright. A repeated sha256 is allowed when its size
            // agrees.
            if (!paths.add(entry.path)) return Result.Invalid("package-rules", "duplicate-path: ${entry.path.take(100)}")
            val prior = sizeBySha256.put(entry.sha256, entry.size)
            if (prior != null && prior != entry.size) return Result.Invalid("package-rules", "size-mismatch: ${entry.sha256} is listed with two sizes")
        }
        return Result.Ok(ManifestSummary(id, version, files, playerApi))
    }
}
