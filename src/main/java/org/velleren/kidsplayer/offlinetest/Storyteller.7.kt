package org.velleren.kidsplayer.offlinetest

import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout

class Storyteller(private val activity: KidActivity) {

    private enum class Page { HERO, PLACE, OBJECT, PLAY, KEEP, MINE, PATHS, PATH_PICK, PATH_PLAY, PATH_ASK, PATH_END, SERIES, EP_PLAY, EP_ASK, EP_END }

    private lateinit var page: Page

    // --- branching paths ---
    private var path: PathStory? = null
    private var pathQ = 0
    private var pathPicked: String? = null
    private var pathGlow = false
    private var pathEnding: String? = null

    private fun pathAskPage(): View {
        val st = path
        // With no story loaded, or pathQ past the last question, this switches page back to PATHS
        // and shows that page instead, so page always matches the view returned.
        val q = (if (st != null) st.questions()?.getOrNull(pathQ) else null) ?: run { page = Page.PATHS; return pathsPage() }
        val col = activity.vertical()
        col.setBackgroundColor(0xFF034D33.toInt())
        col.setPadding(activity.dp(20), activity.dp(16), activity.dp(22), activity.dp(18))
        val head = activity.horizontal()
        // pathGlow inverts the mic button's colours and swaps its icon, and the line below
        // switches to askAgain.
        val mic = activity.roundButton(if (pathGlow) R.drawable.ic_speaker2 else R.drawable.ic_speaker, if (pathGlow) Color.WHITE else 0x26FFFFFF, if (pathGlow) 0xFF034D33.toInt() else Color.WHITE, 44, 24, "Hear the question again") { replayQuestion() }
        head.addView(mic, LinearLayout.LayoutParams(activity.dp(44), activity.dp(44)).apply { marginEnd = activity.dp(12) })
        val ask = activity.text(if (pathGlow) q.askAgain else q.ask, 21f, Color.WHITE, Typeface.BOLD).apply { maxLines = 2; ellipsize = TextUtils.TruncateAt.END; setLineSpacing(0f, 1f) }
        head.addView(ask, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        // The header is fixed at 44dp to match the mic button, so the question is capped at two
        // lines with an ellipsis.
        col.addView(head, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, activity.dp(44)))
        val row = activity.horizontal()
        row.gravity = Gravity.NO_GRAVITY
        q.answers().forEachIndexed { i, o ->
            val card = answerCard(o)
            // Equal weights give each answer the same width. The margin goes only between cards,
            // never before the first.
            row.addView(card, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f).apply { if (i > 0) marginStart = activity.dp(12) })
        }
        // Zero height with weight 1 lets the answer row fill whatever height the header leaves.
        col.addView(row, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f).apply { topMargin = activity.dp(12) })
        return col
    }
    private fun answerCard(o: PathOption): View {
        // This is a snapshot for styling only; a pick made later shows once the page is rebuilt.
        val pick = pathPicked
        val card = FrameLayout(activity).apply {
            isClickable = true
            contentDescription = o.label
            background = activity.rounded(0xFF12261B.toInt(), 18)
            clipToOutline = true
            // Once one answer is picked, every other card dims to 35% so the choice stands out.
            if (pick != null && pick != o.id) alpha = 0.35f
            // This reads pathPicked at tap time, not the build-time snapshot, so only the first
            // tap on a question counts and later taps do nothing.
            setOnClickListener { if (pathPicked == null) answer(o) }
        }
        fill(card, o.picture)
        card.addView(darkFade(), FrameLayout.LayoutParams(-1, -1))
        val label = activity.text(o.label, 20f, Color.WHITE, Typeface.BOLD).apply { maxLines = 2; ellipsize = TextUtils.TruncateAt.END; setLineSpacing(0f, 1f); setShadowLayer(6f, 0f, 1f, 0x99000000.toInt()) }
        card.addView(label, FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM).apply { leftMargin = activity.dp(14); rightMargin = activity.dp(12); bottomMargin = activity.dp(11) })
        // The picked card gets a yellow border and check badge. Before any pick, pathGlow puts a
        // white border on every card as a hint.
        if (pick == o.id) {
            card.foreground = activity.rounded(Color.TRANSPARENT, 18, 0xFFFFDA02.toInt(), 4)
            val check = FrameLayout(activity).apply {
                background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(0xFFFFDA02.toInt()) }
                addView(activity.icon(R.drawable.ic_check, 0xFF034D33.toInt(), 20), FrameLayout.LayoutParams(activity.dp(20), activity.dp(20), Gravity.CENTER))
            }
            card.addView(check, FrameLayout.LayoutParams(activity.dp(36), activity.dp(36), Gravity.END or Gravity.TOP).apply { topMargin = activity.dp(10); rightMargin = activity.dp(10) })
        } else if (pick == null && pathGlow) {
            card.foreground = activity.rounded(Color.TRANSPARENT, 18, 0xFFFFFFFF.toInt(), 4)
        }
        return card
    }

    // Stories with objects have their own end page;
    // plain endings show the single big end panel.
    private fun pathEndPage(): View {
        val st = path
        // Stories with objects are checked before any ending lookup, so pathEnding is not needed
        // for them.
        if (st != null && st.hasObjects()) return objectsEndPage(st)
        val e = st?.endings()?.firstOrNull { it.id == pathEnding }
        // An ending id not found among the story's endings falls back to the paths list, like a
        // missing story.
        if (st == null || e == null) { page = Page.PATHS; return pathsPage() }
        val found = foundEndings(st)
        val col = activity.vertical()
        col.setBackgroundColor(0xFF034D33.toInt())
        col.setPadding(activity.dp(20), activity.dp(20), activity.dp(22), activity.dp(18))
        col.addView(pathBack(), LinearLayout.LayoutParams(-1, activity.dp(44)))
        val body = activity.horizontal()
        val panel = FrameLayout(activity).apply { background = activity.rounded(0xFF12261B.toInt(), 18); clipToOutline = true }
        // The ending's own endPicture wins; otherwise the answer picture is reused.
        fill(panel, e.endPicture ?: e.picture)
        panel.addView(darkFade(), FrameLayout.LayoutParams(-1, -1))
        panel.addView(activity.text(e.label, 20f, Color.WHITE, Typeface.BOLD).apply { maxLines = 2; setLineSpacing(0f, 1f); setShadowLayer(6f, 0f, 1f, 0x99000000.toInt()) },
            FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM).apply { leftMargin = activity.dp(14); rightMargin = activity.dp(12); bottomMargin = activity.dp(11) })
        body.addView(panel, LinearLayout.LayoutParams(activity.dp(200), activity.dp(200)).apply { marginEnd = activity.dp(18) })
        val right = activity.vertical()
        right.addView(activity.text("The end!", 28f, Color.WHITE, Typeface.BOLD).apply { setLineSpacing(0f, 1f) })
        // Ending trail — found endings as thumbnails, the rest as dashed "?" slots
        val trail = activity.horizontal()
        // Endings keep the story's order. For example, with 2 of 3 found there are two starred
        // thumbnails, one "?" slot and "You found 2 of 3 endings".
        st.endings()?.forEach { o ->
            if (o.id in found) {
                val thumb = FrameLayout(activity).apply { background = activity.rounded(0xFF12261B.toInt(), 10); clipToOutline = true; foreground = activity.rounded(Color.TRANSPARENT, 10, 0xFFFFDA02.toInt(), 2) }
                fill(thumb, o.endPicture ?: o.picture)
                val badge = FrameLayout(activity).apply {
                    background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(0xFFFFDA02.toInt()) }
                    addView(activity.icon(R.drawable.ic_star, 0xFF034D33.toInt(), 11), FrameLayout.LayoutParams(activity.dp(11), activity.dp(11), Gravity.CENTER))
                }
                thumb.addView(badge, FrameLayout.LayoutParams(activity.dp(18), activity.dp(18), Gravity.END or Gravity.TOP).apply { topMargin = activity.dp(3); rightMargin = activity.dp(3) })
                trail.addView(thumb, LinearLayout.LayoutParams(activity.dp(64), activity.dp(46)).apply { marginEnd = activity.dp(10) })
            } else {
                val q = activity.text("?", 20f, Color.WHITE, Typeface.BOLD).apply { gravity = Gravity.CENTER; includeFontPadding = false; setLineSpacing(0f, 1f); background = dashed(0x8CFFFFFF.toInt(), 10) }
                trail.addView(q, LinearLayout.LayoutParams(activity.dp(60), activity.dp(42)).apply { marginEnd = activity.dp(10) })
            }
        }
        trail.addView(activity.text("You found ${found.size} of ${st.endings()!!.size} endings", 14f, Color.WHITE, Typeface.BOLD).apply { maxLines = 2; setLineSpacing(0f, 1f) }, LinearLayout.LayoutParams(0, -2, 1f))
        right.addView(trail, activity.lp(10))
        // The pill's own click handler does nothing; the action is attached through tapped below.
        val other = activity.pill("Try the other way", R.drawable.ic_fork, Color.WHITE, 0xFF034D33.toInt(), 18f, 22, 16, 18) { }
        tapped(other, false) { otherWay() }
        other.gravity = Gravity.CENTER
        right.addView(other, LinearLayout.LayoutParams(-1, activity.dp(52)).apply { topMargin = activity.dp(12) })
        val again = activity.pill("Start from the beginning", R.drawable.ic_restart, 0x26FFFFFF, Color.WHITE, 16f, 20, 16, 18) { }
        tapped(again, true) { startPath(st) }
        again.gravity = Gravity.CENTER
        right.addView(again, LinearLayout.LayoutParams(-1, activity.dp(46)).apply { topMargin = activity.dp(10) })
        body.addView(right, LinearLayout.LayoutParams(0, -2, 1f))
        col.addView(body, LinearLayout.LayoutParams(-1, 0, 1f).apply { topMargin = activity.dp(10) })
        return col
    }

}
