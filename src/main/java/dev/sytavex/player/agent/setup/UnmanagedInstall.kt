package dev.sytavex.player.agent.setup

/**
 * Rules and wording for installing Player apps where Android asks a person at
 * the screen to confirm.
 */
internal object UnmanagedInstall {
    const val SPACING_MILLIS = 35_000L

    const val MIN_TARGET_SDK = 33

    const val LOOK_AGAIN_MILLIS = 30_000L

    /**
     * 24 h = 86,400,000 ms.
     */
    const val LONGEST_RETRY_MILLIS = 24L * 60L * 60L * 1_000L

    /**
     * The reason an install of [packageName] is in the way. `null` means it may
     * proceed: installing is allowed, the app is installed, and the installer
     * owns it.
     */
    fun inTheWay(
        installer: UnmanagedInstaller,
        packageName: String,
        installed: Boolean,
    ): String? = when {
        // Order matters. A disallowed source is reported even for an app that is missing, and
        // ownership is checked only for installed apps.
        !installer.sourceAllowed -> "source-not-allowed"
        !installed -> "first-install"
        !installer.owns(packageName) -> "take-over"
        else -> null
    }

    /** The words shown to a person at the screen for a reason. */
    fun say(reason: String, role: String): String {
        val player = PlayerNames.ofRole(role)
        val wayToApps = PlayerNames.WAY_TO_APPS
        // An unknown reason gets the generic confirmation wording in the else branch.
        return when (reason) {
            "source-not-allowed" -> "Android has not been told that ${PlayerNames.AGENT} may " +
                "install apps (or it was taken away). A person at the screen allows it: " +
                "$wayToApps."
            "first-install" -> "$player is not on this Screen yet. " +
                "Android asks a person once before it installs it: $wayToApps, " +
                "then tap Install now."
            "take-over" -> "$player was installed by hand. Android asks a " +
                "person once before ${PlayerNames.AGENT} may update it: " +
                "$wayToApps, then tap Update now."
            "declined" -> "A person at the screen was asked about $player and " +
                "did not agree. To be asked again: $wayToApps, then tap Update now."
            "unanswered" -> "A question about $player was shown on the screen " +
                "and nobody answered it in time, so the request was withdrawn. If the question " +
                "is still on the screen, answering it now installs nothing. To be asked again: " +
                "$wayToApps, then tap Update now."
            "setup-incomplete" -> "The apps are installed and the set-up at the screen is not " +
                "finished."
            "app-scan" -> "Google Play Protect asked about $player and was not " +
                "answered. It is not asked again by itself. A person answers it, or asks again: " +
                "$wayToApps, then tap Update now."
            "ready" -> "An update never starts by itself here. To start it, " +
                "$wayToApps, then tap Update now. Android and Google Play " +
                "Protect may then ask about each app."
            "take-back" -> "The version before it is put back only when a person asks: " +
                "$wayToApps, then tap Put back now."
            else -> "Android asked for a confirmation before it would update " +
                "$player: $wayToApps, then tap Update now."
        }
    }

    /** The wait before retrying, growing with the number of times so far. */
    fun retryAfterMillis(times: Int): Long = when {
        // With 0 or 1 times so far, the wait is 1 h (3,600,000 ms). With 2 it is 6 h. With 3 or
        // more it is LONGEST_RETRY_MILLIS (24 h).
        times <= 1 -> 60L * 60L * 1_000L
        times == 2 -> 6L * 60L * 60L * 1_000L
        else -> LONGEST_RETRY_MILLIS
    }
}
