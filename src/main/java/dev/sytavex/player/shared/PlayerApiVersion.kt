package dev.sytavex.player.shared

/**
 * Whether a Player API version offered by this Player covers the one a package requires.
 *
 * Versions are semantic versions. The rule is semver compatibility: the same major version, and
 * the offered version at least the required one; while the major version is 0, the minor version
 * must also be the same, since a 0.x release may break the API.
 */
object PlayerApiVersion {

    private val SEMVER =
        Regex("""^(0|[1-9]\d*)\.(0|[1-9]\d*)\.(0|[1-9]\d*)(?:-([0-9A-Za-z.-]+))?(?:\+[0-9A-Za-z.-]+)?$""")

    /**
     * Whether [offered] includes [required]. False when either does not parse as a semantic
     * version (numbers too large included); never throws.
     */
    fun includes(required: String, offered: String): Boolean {
        val need = parse(required) ?: return false
        val have = parse(offered) ?: return false
        if (need.major != have.major) return false
        if (need.major == 0L && need.minor != have.minor) return false
        return compare(have, need) >= 0
    }

    private class Version(val major: Long, val minor: Long, val patch: Long, val pre: List<String>)

    private fun parse(text: String): Version? {
        if (text.length > 64) return null
        val match = SEMVER.matchEntire(text) ?: return null
        val (major, minor, patch, pre) = match.destructured
        return Version(
            major.toLongOrNull() ?: return null,
            minor.toLongOrNull() ?: return null,
            patch.toLongOrNull() ?: return null,
            if (pre.isEmpty()) emptyList() else pre.split('.'),
        )
    }

    /** Semver precedence; build metadata is ignored. */
    private fun compare(a: Version, b: Version): Int {
        compareValues(a.major, b.major).let { if (it != 0) return it }
        compareValues(a.minor, b.minor).let { if (it != 0) return it }
        compareValues(a.patch, b.patch).let { if (it != 0) return it }
        // A release ranks above any of its pre-releases.
        if (a.pre.isEmpty() || b.pre.isEmpty()) return compareValues(b.pre.size, a.pre.size)
        for (i in 0 until minOf(a.pre.size, b.pre.size)) {
            val order = comparePart(a.pre[i], b.pre[i])
            if (order != 0) return order
        }
        return compareValues(a.pre.size, b.pre.size)
    }

    /** Numeric identifiers compare as numbers and rank below alphanumeric ones. */
    private fun comparePart(a: String, b: String): Int {
        val x = a.takeIf { it.isNotEmpty() && it.all(Char::isDigit) }?.toBigInteger()
        val y = b.takeIf { it.isNotEmpty() && it.all(Char::isDigit) }?.toBigInteger()
        return when {
            x != null && y != null -> x.compareTo(y)
            x != null -> -1
            y != null -> 1
            else -> a.compareTo(b)
        }
    }
}
