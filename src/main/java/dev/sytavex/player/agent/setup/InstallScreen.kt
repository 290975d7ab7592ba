package dev.sytavex.player.agent.setup

/**
 * What the install screen shows, and the one thing it offers a person to do.
 */
object InstallScreen {

    /** What the screen needs in order to choose. */
    data class Facts(
        /** "Allow from this source" is switched on for this app. */
        val sourceAllowed: Boolean,
        /** Which SytaVex apps are installed. */
        val installed: Set<String>,
        /** Which of those were put in by SytaVex itself. */
        val owned: Set<String>,
        /** A prompt that is waiting, if one is. */
        val waiting: PlayerUpdateRecord.Waiting?,
        /** The version being installed, if one is. */
        val underWay: String?,
        /** The update finished here, and Shell is not on the screen yet. */
        val finishAtScreen: Boolean = false,
        /** Which SytaVex apps are still to be installed; null when that is not known. */
        val left: Set<String>? = null,
        /** The waiting update puts the previous version back. */
        val takingBack: Boolean = false,
        /** Agent is connected to SytaVex. */
        val connected: Boolean = true,
    ) {

        /**
         * The waiting record as it stands now: moved on to the next app still to
         * install, and, once this source is allowed, given the reason it now has.
         * Null when nothing that is left is in the install order.
         */
        fun asItIsNow(waiting: PlayerUpdateRecord.Waiting): PlayerUpdateRecord.Waiting? {
            // Copied into a local so the null check below also covers the later reads; a property
            // read is not smart-cast.
            val left = this.left
            val current: PlayerUpdateRecord.Waiting
            // The waiting app is no longer among those left, so it is already in. The prompt moves
            // on to the first app still left, in install order. With left unknown, the record is
            // kept as it is.
            if (left != null && !left.contains(packageOf(waiting.role))) {
                // Nothing left is in the install order, so no prompt is waiting at all, and the
                // screen treats it as absent.
                val next = ORDER.firstOrNull { it in left } ?: return null
                // The moved prompt is for a different app, so its attempts start again from 0. It
                // starts as "source-not-allowed" so the block below can give it its real reason
                // once the source is allowed.
                current = waiting.copy(reason = "source-not-allowed", role = roleOf(next), attempts = 0)
                if (!sourceAllowed) return current
            } else {
                current = waiting
            }
            // Only "source-not-allowed" is worked out again; every other reason is kept as the
            // record has it. The checks run in order: not installed gives first-install, then not
            // owned by SytaVex gives take-over, then takingBack gives take-back, and only then
            // ready.
            if (current.reason == "source-not-allowed" && sourceAllowed) {
                val packageName = packageOf(current.role)
                if (!installed.contains(packageName)) return current.copy(reason = "first-install")
                if (!owned.contains(packageName)) return current.copy(reason = "take-over")
                if (takingBack) return current.copy(reason = "take-back")
                return current.copy(reason = "ready")
            }
            return current
        }

        private companion object {
            /** The package names, in the order the apps are installed. */
            val ORDER: List<String> = PlayerPackages.ORDER.map { PlayerPackages.of(it) }

            /**
             * Any role other than fence or shell, unknown ones included, counts as Agent.
             */
            fun packageOf(role: String): String = when (role) {
                "fence" -> "dev.sytavex.player.fence"
                "shell" -> "dev.sytavex.player.shell"
                else -> "dev.sytavex.player.agent"
            }

            /**
             * The reverse of packageOf. Any package other than Fence or Shell comes back as
             * "agent".
             */
            fun roleOf(packageName: String): String = when (packageName) {
                "dev.sytavex.player.fence" -> "fence"
                "dev.sytavex.player.shell" -> "shell"
                else -> "agent"
            }
        }
    }

    /**
     * What the screen shows. A button here is a promise: a person who taps it
     * will see Android's own question, and not before.
     */
    data class Shown(
        val headline: String,
        val lines: List<String>,
        val button: Button?,
        /** What sits at the heading. */
        val sign: Sign = Sign.NONE,
        /** The code for this reading, or null when there is no single one. */
        val code: String? = null,
    )

    enum class Sign { NONE, DONE, WAITING, ATTENTION }

    /** The one thing the screen offers to do. */
    enum class Button(val label: String) {
        ALLOW("Allow this app to install apps"),
        INSTALL("Install now"),
        UPDATE("Update now"),
        RESTORE("Put back now"),
    }

    /** Whether the screen offers a person something to tap. */
    fun asksForAPerson(facts: Facts?): Boolean = of(facts).button != null

    /**
     * The checks run in rank order and the first match wins. Not connected comes first, then the
     * allow, then a waiting prompt (ready, then take-back, then any other), then finishing at the
     * screen, then work under way, then missing apps, then done.
     */
    fun of(facts: Facts?): Shown {
        // Null facts means this screen never installs, so there is never a button.
        if (facts == null) return Shown(
            "Nothing to do here",
            listOf("On this screen the apps are installed and updated another way."),
            null,
        )

        // The names of the SytaVex apps that are not installed.
        val missing = PlayerPackages.ALL.filter { it !in facts.installed }.map { PlayerNames.of(it) }

        // Read the waiting record as it stands now.
        val waiting = facts.waiting?.let(facts::asItIsNow)

        // Not connected outranks everything else on this screen.
        if (!facts.connected) return Shown(
            "Nothing to do",
            listOf(
                "This screen is not connected to SytaVex.",
                "Nothing is installed or updated here until it is connected again: go back, and follow what ${PlayerNames.AGENT} says.",
            ),
            button = null,
        )

        // A waiting prompt, or an update under way with apps still to install,
        // needs the allow first.
        val allow = !facts.sourceAllowed && !(
            waiting == null &&
                (facts.underWay == null || facts.left.let { left -> left != null && left.isEmpty() || facts.finishAtScreen })
            )
        // The allow is asked for while the source is off and a prompt is waiting. It is also asked
        // for while an update is under way, unless left is known to be empty or the update
        // finished here. In that condition && binds before ||, so finishAtScreen alone is enough
        // to skip it.
        if (allow) return Shown(
            "Allow ${PlayerNames.AGENT} to install apps",
            listOf(
                "${PlayerNames.AGENT} installs the other two SytaVex apps and keeps all three up to date. " +
                    "Android has to be told that it may.",
                "Tap the button, switch on \"Allow from this source\", then come back here.",
                "It installs only SytaVex apps, and only builds your supplier has signed.",
            ),
            Button.ALLOW,
        )

        // From here on, any waiting prompt implies the source is allowed, because the allow check
        // above has already returned otherwise. So asItIsNow has turned every "source-not-allowed"
        // into a real reason.
        if (waiting != null && waiting.reason == "ready") {
            return Shown(
                "Update ready",
                listOf(
                    if (facts.underWay != null) {
                        "Version ${facts.underWay} is downloaded and checked. It is installed when you tap the button, and not before."
                    } else {
                        "A new version is downloaded and checked. It is installed when you tap the button, and not before."
                    },
                    "After you tap, Android may ask you to confirm, and Google " +
                        "Play Protect may ask about each app. Answer on the screen; " +
                        "nothing is answered for you. Stay until the last question is answered.",
                    "${PlayerNames.AGENT} is updated last, and closes as it is. " +
                        "Then press the Home button, or swipe up from the bottom edge of the screen.",
                ),
                Button.UPDATE,
            )
        }
        // Checked before the general case below, so a take-back always shows RESTORE, never
        // UPDATE.
        if (waiting != null && waiting.reason == "take-back") {
            return Shown(
                "One tap needed to put the previous version back",
                listOf(
                    if (facts.underWay != null) {
                        "Version ${facts.underWay} did not work as it should. The version before it is put back when you tap the button, and not before."
                    } else {
                        "The new version did not work as it should. The version before it is put back when you tap the button, and not before."
                    },
                    "After you tap, Android may ask you to confirm, and Google " +
                        "Play Protect may ask about each app. Answer on the screen; " +
                        "nothing is answered for you.",
                ),
                Button.RESTORE,
                Sign.ATTENTION,
                Codes.TAKE_BACK,
            )
        }
        // This covers first-install, take-over and any reason the record carried in, such as
        // declined. Only reasons with a code from Codes.of get the ATTENTION sign, so
        // first-install and take-over show none.
        if (waiting != null) {
            return Shown(
                if (waiting.reason == "first-install") "One tap needed to install"
                else "One tap needed to update",
                listOf(
                    UnmanagedInstall.say(waiting.reason, waiting.role),
                    "After you tap, Android may ask you to confirm, and Google " +
                        "Play Protect may ask about the app. Answer on the screen; " +
                        "nothing is answered for you.",
                ) + (if (missing.isEmpty()) emptyList() else listOf("Not installed yet: ${missing.joinToString()}.")),
                if (waiting.reason == "first-install") Button.INSTALL else Button.UPDATE,
                if (Codes.of(waiting.reason) == null) Sign.NONE else Sign.ATTENTION,
                Codes.of(waiting.reason),
            )
        }
        // Checked before underWay, so a finished update shows how to open Shell rather than
        // "Working".
        if (facts.finishAtScreen) {
            // Android lets only a person bring Shell to the front, so the screen
            // tells them how.
            return Shown(
                "Open ${PlayerNames.SHELL}",
                listOf(
                    "The apps are installed. ${PlayerNames.SHELL} is not on the screen now, and Android lets only a person put it there.",
                    "Press the Home button, or swipe up from the bottom edge of the screen. " +
                        "Where ${PlayerNames.SHELL} is the home app, that shows it. " +
                        "If not, open ${PlayerNames.SHELL}.",
                    "If ${PlayerNames.FENCE} asks to set up a connection, open it and allow it first.",
                ),
                null,
                Sign.ATTENTION,
                Codes.NOT_IN_FRONT,
            )
        }
        // Reached with no prompt waiting, so the source is either allowed or the update has
        // nothing left to install.
        if (facts.underWay != null) {
            return Shown(
                "Working",
                listOf("Version ${facts.underWay} is being installed. Nothing is needed from you now. This can take a few minutes."),
                null,
                Sign.WAITING,
            )
        }
        // An app is missing and nothing is waiting: the helper chooses the version.
        if (missing.isNotEmpty()) return Shown(
            "Waiting for the person helping you",
            listOf(
                "Not installed yet: ${missing.joinToString()}.",
                "This screen has to be connected first: go back, and give the code " +
                    "${PlayerNames.AGENT} shows to the person helping you. " +
                    "They then choose the version, and this screen will ask you to tap Install now.",
            ),
            null,
            Sign.WAITING,
        )
        // Reached only when every app is installed and nothing is waiting or under way. The text
        // then says whether the first update will also need the allow.
        if (!facts.sourceAllowed) return Shown(
            "Nothing to do yet",
            listOf(
                "The three SytaVex apps are installed.",
                "Updates never start by themselves. When we tell you one is ready, " +
                    "open this screen. The first time, it asks you to allow " +
                    "${PlayerNames.AGENT} to install apps, and then to tap Update now.",
            ),
            null,
            Sign.DONE,
        )
        return Shown(
            "Nothing to do",
            listOf(
                "The three SytaVex apps are installed.",
                "Updates never start by themselves. When we tell you one is ready, " +
                    "open this screen and tap Update now.",
            ),
            null,
            Sign.DONE,
        )
    }

    /** The codes this screen's sign can carry. */
    object Codes {
        /** Shell is not on the screen after the update finished. */
        const val NOT_IN_FRONT = "U14"
        /** The previous version is waiting to be put back. */
        const val TAKE_BACK = "U13"
        /** The install was declined. */
        const val DECLINED = "U11"
        /** Any other reason that still needs a confirmation. */
        const val CONFIRMATION = "U12"
        /** The question was not answered, or the app scan was not. */
        const val SCAN_UNANSWERED = "U10"

        /** All of them, in their order. */
        val ALL: List<String> = listOf(
            SCAN_UNANSWERED, DECLINED, CONFIRMATION, TAKE_BACK, NOT_IN_FRONT,
        )

        /** The code for a record's reason, and null for one with no single thing to do about it. */
        fun of(reason: String): String? = when (reason) {
            "ready" -> null
            "first-install" -> null
            "declined" -> DECLINED
            "unanswered" -> SCAN_UNANSWERED
            "app-scan" -> SCAN_UNANSWERED
            "source-not-allowed" -> null
            "take-back" -> TAKE_BACK
            "take-over" -> null
            "setup-incomplete" -> NOT_IN_FRONT
            else -> CONFIRMATION
        }
    }
}
