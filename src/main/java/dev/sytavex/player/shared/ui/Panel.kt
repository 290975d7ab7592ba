package dev.sytavex.player.shared.ui

/**
 * What one screen says, as plain data; [PanelView] draws it.
 *
 * Every property has a default, so a screen names only what it shows. Two pairs of names mean
 * the same thing, because different screens call them differently: [title] and [headline] are
 * both the heading (the title wins when both are set), and [primary] / [secondary] are the
 * same buttons as [action] / [secondAction] (the former win when both are set).
 */
data class Panel(
    /** The heading. */
    val title: String? = null,
    /** The heading, for screens that call it a headline; used when [title] is null. */
    val headline: String? = null,
    /** The sign shown beside the heading. */
    val mark: Mark = Mark.NONE,
    /** The body: one paragraph per line. */
    val lines: List<String> = emptyList(),
    /** A code a person reads off the screen, shown large. */
    val code: Code? = null,
    /** The first button. */
    val action: Action? = null,
    /** The second button. */
    val secondAction: Action? = null,
    /** The first button; wins over [action]. */
    val primary: Action? = null,
    /** The second button; wins over [secondAction]. */
    val secondary: Action? = null,
    /** Further paragraphs, under the buttons. */
    val more: List<String> = emptyList(),
    /** A problem standing in the way: its code first, then what to check. */
    val problem: Problem? = null,
    /** Small print at the very bottom, such as which device this is. */
    val detail: List<String> = emptyList(),
) {
    /** The sign beside the heading. */
    enum class Mark { NONE, DONE, WAITING, ATTENTION }

    /**
     * A code to read off the screen: [shown] is what is drawn (it may be grouped with spaces),
     * [spoken] is what accessibility services read out.
     */
    data class Code(val shown: String, val spoken: String)

    /**
     * A button: [label] is its text, [run] what a press does. A plain class, so two actions are
     * equal only when they are the same object.
     */
    class Action(val label: String, val run: () -> Unit)

    /**
     * A problem: [code] names it (shown first), [checks] say what it is and what to check, one
     * line each.
     */
    data class Problem(val checks: List<String>, val code: String)
}
