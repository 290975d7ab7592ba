package dev.sytavex.player.shared.ui

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/**
 * Draws a [Panel]: the mark beside the heading, the large code, the lines, the problem (its code,
 * then its lines), the buttons, the further paragraphs, then the small print. Built in code, one
 * column inside a scroll view, so a long panel can always be read to the end.
 *
 * [show] rebuilds the column from scratch; it runs on the main thread, every few seconds and
 * from inside a button's own click. The scroll position is kept, and so is which button had the
 * focus (by position), so a person moving through the buttons with a remote is not sent back to
 * the top on every redraw.
 */
class PanelView(context: Context) : ScrollView(context) {

    private val column = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(32), dp(32), dp(32), dp(32))
    }

    /** The buttons of the panel shown now, in order. */
    private val buttons = mutableListOf<Button>()

    init {
        isFillViewport = true
        addView(column, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, WRAP))
    }

    /** Shows [panel] in place of whatever was shown. Main thread only. */
    fun show(panel: Panel) {
        val focused = buttons.indexOfFirst { it.hasFocus() }
        column.removeAllViews()
        buttons.clear()

        heading(panel.title ?: panel.headline, panel.mark)
        panel.code?.let { code ->
            add(text(code.shown, 56f).apply {
                typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
                letterSpacing = 0.1f
                contentDescription = code.spoken
            }, top = 24)
        }
        panel.lines.forEach { add(text(it, 20f), top = 12) }
        panel.problem?.let { problem ->
            add(text(problem.code, 18f).apply {
                setTypeface(typeface, Typeface.BOLD)
                setTextColor(ATTENTION_COLOUR)
            }, top = 24)
            problem.checks.forEach { add(text(it, 18f), top = 8) }
        }
        listOfNotNull(panel.primary ?: panel.action, panel.secondary ?: panel.secondAction).forEach { action ->
            val button = Button(context).apply {
                text = action.label
                isAllCaps = false
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
                setOnClickListener { action.run() }
            }
            buttons += button
            add(button, top = 16, width = LinearLayout.LayoutParams.WRAP_CONTENT)
        }
        panel.more.forEach { add(text(it, 16f), top = 12) }
        panel.detail.forEach { add(text(it, 13f).apply { alpha = 0.7f }, top = 8) }

        buttons.getOrNull(focused)?.requestFocus()
    }

    /** The heading row: the mark, if any, then the heading, if any. */
    private fun heading(heading: String?, mark: Panel.Mark) {
        if (heading == null && mark == Panel.Mark.NONE) return
        val row = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
        }
        sign(mark)?.let { row.addView(it, LinearLayout.LayoutParams(WRAP, WRAP).apply { marginEnd = dp(16) }) }
        heading?.let {
            row.addView(
                text(it, 30f).apply { setTypeface(typeface, Typeface.BOLD) },
                LinearLayout.LayoutParams(0, WRAP, 1f),
            )
        }
        add(row, top = 0)
    }

    /** The mark as a coloured sign, with words for accessibility services; none for NONE. */
    private fun sign(mark: Panel.Mark): View? {
        val (glyph, colour, words) = when (mark) {
            Panel.Mark.NONE -> return null
            Panel.Mark.DONE -> Triple("\u2713", DONE_COLOUR, "Done")
            Panel.Mark.WAITING -> Triple("\u2026", WAITING_COLOUR, "Waiting")
            Panel.Mark.ATTENTION -> Triple("!", ATTENTION_COLOUR, "Needs attention")
        }
        return text(glyph, 34f).apply {
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(colour)
            contentDescription = words
        }
    }

    private fun text(content: String, sp: Float) = TextView(context).apply {
        text = content
        setTextSize(TypedValue.COMPLEX_UNIT_SP, sp)
    }

    private fun add(view: View, top: Int, width: Int = LinearLayout.LayoutParams.MATCH_PARENT) {
        column.addView(view, LinearLayout.LayoutParams(width, WRAP).apply { topMargin = dp(top) })
    }

    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    private companion object {
        const val WRAP = LinearLayout.LayoutParams.WRAP_CONTENT
        val DONE_COLOUR = Color.rgb(0x43, 0xA0, 0x47)
        val WAITING_COLOUR = Color.rgb(0x9E, 0x9E, 0x9E)
        val ATTENTION_COLOUR = Color.rgb(0xF5, 0x7C, 0x00)
    }
}
