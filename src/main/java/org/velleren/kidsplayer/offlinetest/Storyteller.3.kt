package org.velleren.kidsplayer.offlinetest

import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView

class Storyteller(private val activity: KidActivity) {

    /** A box whose height is three quarters of its width. */
    private inner class FourByThree : FrameLayout(activity) {
        override fun onMeasure(w: Int, h: Int) {
            // The height is measured as exactly three quarters of the offered width, whatever
            // height the parent offered. Integer division rounds down, so 400 px gives 300 and 401
            // px also gives 300.
            super.onMeasure(w, MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(w) * 3 / 4, MeasureSpec.EXACTLY))
        }
    }

    /** A box as tall as it is wide. */
    private inner class SquareByWidth : FrameLayout(activity) {
        override fun onMeasure(w: Int, h: Int) {
            // The width spec is reused as the height spec, so the height gets both the size and
            // the mode of the width. In a weighted row, each third comes out square.
            super.onMeasure(w, w)
        }
    }

    private var pack: StoryPack? = null
    private var ticket = 0
    private var busy = false
    private val main = Handler(Looper.getMainLooper())
    /**
     * The lambda reads page when it runs, not when it is made, so it asks for whatever page is
     * current at that moment.
     */
    private val askAgain = Runnable { ask(page) }

    /** Which page of the tile the child is on. */
    private enum class Page { HERO, PLACE, OBJECT, PLAY, KEEP, MINE, PATHS, PATH_PICK, PATH_PLAY, PATH_ASK, PATH_END, SERIES, EP_PLAY, EP_ASK, EP_END }
    private var page = Page.HERO

    private var pickFor: PathStory? = null
    private var path: PathStory? = null
    private var pathTicket = 0

    /** What the path is doing right now. */
    private enum class PathState { IDLE, PLAYING, ASKING, WAITING, PICKED, ENDED }
    private var pathState = PathState.IDLE
    private var askRestart = false

    private var objectPicked: String? = null
    private var endedKey: String? = null
    private var highlight: String? = null
    private var voicePicker: View? = null

    private fun openVoicePickerPaint(pack: StoryPack, list: List<Pair<StoryNarrator, FrameLayout>>) {
        val selected = narrator(pack)?.id
        list.forEach { (n, face) ->
            val on = n.id == selected
            // The chosen narrator gets a green fill and a 3-wide dark border. The others get white
            // with a thin grey one.
            face.background = activity.rounded(if (on) 0xFFE8F5EE.toInt() else 0xFFFFFFFF.toInt(), 18, if (on) 0xFF034D33.toInt() else 0xFFE5E5E5.toInt(), if (on) 3 else 1)
            face.findViewWithTag<View>("tick")?.visibility = if (on) View.VISIBLE else View.GONE
            face.contentDescription = n.name + " tells the story" + (if (on) ", chosen" else "") + ". Tap to hear " + n.name
        }
    }
    fun closeVoicePicker() {
        // This does nothing when no picker is open.
        val v = voicePicker ?: return
        (v.parent as? ViewGroup)?.removeView(v)
        voicePicker = null
    }

    // ─── My stories ───────────────────────────────────────────────────────────

    private fun openMine() {
        // With no pack this returns quietly, unlike open(), which explains why to the child.
        pack() ?: return
        Log.i("PixStory", "my stories")
        ticket++; busy = false; releaseName()
        page = Page.MINE
        activity.showStory()
    }

    /* A shelf that scrolls, with an X on each card to erase it. */
    private fun minePage(): View {
        // screen() returns notReady() before reaching here when pack() is null.
        val pack = pack()!!
        val wrap = activity.vertical().apply { setBackgroundColor(0xFFFAFAF7.toInt()) }
        wrap.addView(topRow("Saved Stories", null),
            LinearLayout.LayoutParams(-1, activity.dp(62)))

        val body = activity.vertical().apply { setPadding(activity.dp(20), activity.dp(6), activity.dp(22), 0) }
        val kept = keptHere(pack)
        // An empty shelf shows one placeholder card instead of rows.
        if (kept.isEmpty()) body.addView(emptyShelf(), activity.lp())
        else kept.chunked(3).forEachIndexed { ri, row ->
            body.addView(LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL
                // Every row always has three slots. With 7 kept stories the rows hold 3, 3 and 1,
                // and the last row gets two blank spacers so its card keeps the same width.
                for (i in 0 until 3) {
                    val s = row.getOrNull(i)
                    // A story whose choices cannot be found becomes a blank spacer rather than a
                    // card.
                    val choices = if (s == null) null else choices(pack, s.key)
                    val card: View = if (s == null || choices == null) View(activity)
                        else keptCard(pack, s, choices)
                    // Zero width with weight 1 splits the row into equal thirds. Margins go only
                    // between cards.
                    addView(card, LinearLayout.LayoutParams(0, -2, 1f).apply { if (i < 2) marginEnd = activity.dp(12) })
                }
            }, activity.lp(if (ri == 0) 0 else 12))
        }
        // The shelf scrolls on its own.
        wrap.addView(
            ScrollView(activity).apply {
                addView(body)
                isVerticalScrollBarEnabled = false
                // Unclipped padding lets the last row scroll up past the 14dp bottom gap.
                clipToPadding = false
                setPadding(0, 0, 0, activity.dp(14))
            },
            LinearLayout.LayoutParams(-1, 0, 1f),
        )
        return wrap
    }

    /** A kept story as a card: its drawn cover with the title over it, or else
     *  its three pictures with their names. */
    private fun keptCard(p: StoryPack, s: KeptStory, c: Triple<StoryChoice, StoryChoice, StoryChoice>): View {

        /* Use the story's cover when it has one; otherwise fall back to the
         * three tiles. */
        val story = p.fullStory(c.first.id, c.second.id)
        // With a blank picture name, or when picture() gives null, this falls through to the
        // three-tile card.
        story?.picture?.takeIf { it.isNotBlank() }?.let { file -> picture(file, 480)?.let { cover ->
            val title = story?.title?.takeIf { it.isNotBlank() } ?: (c.first.name + " \u00b7 " + c.second.name)
            // A leading article in the third choice's name goes lower case after "with".
            val who = ("^(A|An|The) ".toRegex().containsMatchIn(c.third.name).let { if (it) c.third.name.replaceFirstChar { ch -> ch.lowercase() } else c.third.name })
            val info = "with $who"
            val root = FourByThree().apply { background = activity.rounded(0xFF034D33.toInt(), 14); clipToOutline = true }
            if (s.key == highlight) root.foreground = GradientDrawable().apply { cornerRadius = activity.dp(14).toFloat(); setStroke(activity.dp(3), 0xFFFFDA02.toInt()) }
            root.isClickable = true
            root.contentDescription = "Play " + title + ", " + info
            // highlight is set before playing, so this card is marked on the next draw.
            tapped(root) { highlight = s.key; play(p, c) }
            root.addView(ImageView(activity).apply { setImageBitmap(cover); scaleType = ImageView.ScaleType.CENTER_CROP }, FrameLayout.LayoutParams(-1, -1))
            // A dark gradient under the words.
            val band = View(activity).apply { background = android.graphics.drawable.GradientDrawable(android.graphics.drawable.GradientDrawable.Orientation.BOTTOM_TOP, intArrayOf(0xD9000000.toInt(), 0x80000000.toInt(), 0x0D000000, 0x00000000)) }
            root.addView(band, FrameLayout.LayoutParams(-1, -1))
            root.addView(activity.vertical().apply {
                setPadding(activity.dp(8), 0, activity.dp(8), activity.dp(7))
                addView(activity.text(title, 12f, 0xFFFFFFFF.toInt(), Typeface.BOLD).apply { maxLines = 2; ellipsize = TextUtils.TruncateAt.END; setLineSpacing(0f, 1f); setShadowLayer(6f, 0f, 1f, 0x99000000.toInt()) })
                addView(activity.text(info, 10f, 0xFFFFFFFF.toInt()).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END; setLineSpacing(0f, 1f); setShadowLayer(6f, 0f, 1f, 0x99000000.toInt()) }, activity.lp(1))
            }, FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM))
            // On a cover the X sits top end, clear of the title at the bottom.
            root.addView(eraseButton(s, onPicture = true), FrameLayout.LayoutParams(activity.dp(40), activity.dp(40), Gravity.END or Gravity.TOP))
            return root
        } }

        return keptCardThree(p, s, c)
    }

    /** A kept story with no cover: its three pictures and their names. */
    private fun keptCardThree(p: StoryPack, s: KeptStory, c: Triple<StoryChoice, StoryChoice, StoryChoice>): View {
        val box = FrameLayout(activity).apply {
            background = activity.rounded(if (s.key == highlight) 0xFFE8F5EE.toInt() else 0xFFFFFFFF.toInt(), 14, 0xFFE5E5E5.toInt(), 1)
            clipToOutline = true
        }
        val stack = activity.vertical()
        // The whole card is one button that plays the story.
        stack.isClickable = true; stack.contentDescription = "Play " + title(c)
        stack.setPadding(activity.dp(8), activity.dp(8), activity.dp(8), activity.dp(8))
        tapped(stack) { highlight = s.key; play(p, c) }
        stack.addView(LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL
            listOf(c.first, c.second, c.third).forEachIndexed { i, choice ->
                addView(SquareByWidth().also { addPicture(it, choice, radius = 10) },
                    LinearLayout.LayoutParams(0, -2, 1f).apply { if (i < 2) marginEnd = activity.dp(3) }) }
        }, activity.lp())
        listOf(c.first, c.second, c.third).forEachIndexed { i, choice ->
            stack.addView(activity.text(choice.name, 12f, 0xFF1A1A1A.toInt(), Typeface.BOLD).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END; setLineSpacing(0f, 1f)
                // The third name stops 26dp short so its text does not run under the X in the
                // bottom end corner.
                if (i == 2) setPadding(0, 0, activity.dp(26), 0) }, activity.lp(if (i == 0) 5 else 0))
        }
        box.addView(stack, FrameLayout.LayoutParams(-1, -2))
        box.addView(eraseButton(s, onPicture = false), FrameLayout.LayoutParams(activity.dp(40), activity.dp(40), Gravity.END or Gravity.BOTTOM))
        return box
    }

    /* Erasing takes a long press; a plain tap only flashes the button and says
       how to do it. */

    private fun eraseButton(s: KeptStory, onPicture: Boolean): View {
        val ex = FrameLayout(activity).apply {
            isClickable = true; isLongClickable = true; contentDescription = "Erase this story. Press and hold."
            setOnClickListener { flash(it); activity.hint("Press and hold to erase this story.") }
            setOnLongClickListener {
                change("erased ${s.key} by the child") { it.erase(s.key, System.currentTimeMillis()) }
                activity.hint("Story erased.")
                activity.redraw()
                // Returning true consumes the long press, so the click listener's hint does not
                // also fire.
                true
            }
        }
        if (onPicture) {
            // On a picture, the X sits on a dark disc.
            ex.addView(FrameLayout(activity).apply {
                background = android.graphics.drawable.GradientDrawable().apply { shape = android.graphics.drawable.GradientDrawable.OVAL; setColor(0x61000000.toInt()) }
                addView(activity.icon(R.drawable.ic_close, 0xE6FFFFFF.toInt(), 13), FrameLayout.LayoutParams(activity.dp(13), activity.dp(13), Gravity.CENTER))
            }, FrameLayout.LayoutParams(activity.dp(26), activity.dp(26), Gravity.CENTER))
        } else {
            ex.addView(activity.icon(R.drawable.ic_close, 0xFF4A4A4A.toInt(), 16), FrameLayout.LayoutParams(activity.dp(16), activity.dp(16), Gravity.CENTER))
        }
        return ex
    }

    // ─── the empty shelf ──────────────────────────────────────────────────────

    private fun emptyShelf(): View = activity.horizontal().apply {
        background = android.graphics.drawable.GradientDrawable().apply { setColor(0xFFFFFFFF.toInt()); cornerRadius = activity.dp(14).toFloat(); setStroke(activity.dp(2), 0xFFBFDDCB.toInt(), activity.dp(7).toFloat(), activity.dp(5).toFloat()) }
        setPadding(activity.dp(16), activity.dp(14), activity.dp(16), activity.dp(14))
        // Three empty squares where a card's pictures would be.
        addView(activity.horizontal().apply { for (i in 0 until 3) addView(View(activity).apply { background = activity.rounded(0xFFE8F5EE.toInt(), 10) },
            LinearLayout.LayoutParams(activity.dp(40), activity.dp(40)).apply { if (i < 2) marginEnd = activity.dp(4) }) },
            LinearLayout.LayoutParams(-2, -2).apply { marginEnd = activity.dp(14) })
        addView(activity.vertical().apply { addView(activity.text("Stories you save will be here", 16f, 0xFF034D33.toInt(), Typeface.BOLD)); addView(activity.text("When a story ends, tap Yes, keep it.", 14f, 0xFF4A4A4A.toInt()), activity.lp(3)) }, LinearLayout.LayoutParams(0, -2, 1f))
    }

    // ─── the tile ─────────────────────────────────────────────────────────────

    private fun open() {
        pack() ?: run { toast("The stories are not ready yet. A grown-up can look in Grown-ups, Storyteller."); return }
        Log.i("PixStory", "tile")
        ticket++; busy = false; releaseName()
        // A queued re-ask is dropped so it cannot fire on the fresh tile.
        main.removeCallbacks(askAgain)
        pathTicket++
        activity.stopStory()
        activity.pauseForStory()
        highlight = null
        clearPicks()
        page = Page.HERO
        activity.showStory()
        // The question for HERO is asked only after the page is shown.
        ask(page)
    }

    /** Back to the story that was playing, without starting anything over. */
    fun openPlaying() {
        ticket++; busy = false; releaseName()
        // A series counts as playing only while one of its episodes is the
        // active story.
        if (series() != null && activity.storyActive()?.startsWith("pix:story:ser:") == true) { page = Page.EP_PLAY; activity.showStory(); return }
        val st = path
        page = when {
            // The path pages come back only when the active story is this path's own uri. While
            // asking, the ask page returns instead of the play page.
            st != null && activity.storyActive() == pathUri(st) ->
                if (pathState == PathState.ASKING) Page.PATH_ASK else Page.PATH_PLAY
            else -> Page.PLAY
        }
        activity.showStory()
    }

    fun screen(): View? {
        if (!on) return null
        // Drawing any page other than PATH_PLAY drops a pending restart question.
        if (page != Page.PATH_PLAY) askRestart = false
        if (pack() == null) return notReady() // The stories are not here yet: say so.
        return when (page) {
            Page.HERO -> pickPage(0)
            Page.PLACE -> pickPage(1)
            Page.OBJECT -> pickPage(2)
            Page.PLAY -> playPage()
            Page.KEEP -> keepPage()
            Page.MINE -> minePage()
            Page.PATHS -> activity.withPlayerBar(pathsPage())
            Page.PATH_PICK -> pathPickPage()
            Page.PATH_PLAY -> pathPlayPage()
            Page.PATH_ASK -> pathAskPage()
            Page.PATH_END -> pathEndPage()
            Page.SERIES -> activity.withPlayerBar(seriesPage())
            Page.EP_PLAY -> episodePlayPage()
            Page.EP_ASK -> episodeAskPage()
            Page.EP_END -> episodeEndPage()
        }
    }

    /** Android back at any point in the tile. */
    fun back() {
        ticket++; busy = false; releaseName()
        when (page) {
            Page.HERO -> activity.leaveStory()
            Page.PLACE -> go(Page.HERO)
            Page.OBJECT -> go(Page.PLACE)
            Page.PLAY -> activity.leaveStory()
            // Leaving from KEEP forgets the ended story and the picks, and resets page to HERO.
            Page.KEEP -> { endedKey = null; clearPicks(); page = Page.HERO; activity.leaveStory() }
            Page.MINE -> activity.leaveStory()
            Page.PATHS -> activity.leaveStory()
            Page.PATH_PICK -> { pickFor = null; objectPicked = null; page = Page.PATHS; activity.redraw() }
            Page.PATH_PLAY -> {
                // While askRestart is set, back keeps the child listening instead of leaving the
                // path.
                if (page == Page.PATH_PLAY && askRestart) { keepListening(); return }
                main.removeCallbacks(askAgain); page = Page.PATHS; activity.redraw()
            }
            Page.PATH_ASK -> { main.removeCallbacks(askAgain); page = Page.PATHS; activity.redraw() }
            Page.PATH_END -> { main.removeCallbacks(askAgain); page = Page.PATHS; activity.redraw() }
            Page.SERIES -> seriesBack()
            Page.EP_PLAY -> seriesBack()
            Page.EP_ASK -> seriesBack()
            Page.EP_END -> seriesBack()
        }
    }
}
