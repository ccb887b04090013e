package org.velleren.kidsplayer.offlinetest

import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.os.Handler
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView

/**
 * Make-your-own story: pick a hero, then a place, then an object, and the story plays.
 * Each step is one page of equal cards in a single row.
 */
class Storyteller(
    private val activity: KidActivity,
    private val main: Handler,
    private val askAgain: Runnable,
) {
    companion object

    private enum class Page {
        HERO, PLACE, OBJECT, PLAY,
        KEEP, MINE,
        PATHS, PATH_PICK, PATH_PLAY, PATH_ASK, PATH_END,
        SERIES, EP_PLAY, EP_ASK, EP_END
    }

    private var page = Page.HERO
    private var hero: StoryChoice? = null
    private var place: StoryChoice? = null
    private var thing: StoryChoice? = null

    private var pack: StoryPack? = null
    private var playing: Triple<StoryChoice, StoryChoice, StoryChoice>? = null
    private var playingKey: String? = null
    private var endedKey: String? = null

    // One fill view per story part, scaled as the part plays.
    private var segFills: List<View> = emptyList()

    // Bumped whenever a new action starts, so late callbacks from an older one are ignored.
    private var ticket = 0
    private var part = 0
    private var namePlayer: MediaPlayer? = null
    private var busy = false

    private var pathParts: List<PathPart> = emptyList()
    private var pathFills: List<View> = emptyList()
    private var pathPart = 0
    private var pathTicket = 0

    private fun pickPage(step: Int): View {
        // Throws if there is no pack; callers must have one loaded before showing a pick page.
        val p = pack()!!
        // Any step other than 0 or 1 is treated as the object step.
        val (heading, cards, chosen) = when (step) {
            0 -> Triple("Pick your hero", p.heroes, hero)
            1 -> Triple("Pick a place", p.places, place)
            else -> Triple("Pick an object", p.objects, thing)
        }
        val page = activity.vertical()
        page.setBackgroundColor(0xFFFAFAF7.toInt())

        page.addView(topRow(heading, stepDots(step)), android.widget.LinearLayout.LayoutParams(-1, activity.dp(62)))

        val strip = activity.horizontal()
        strip.setGravity(0)
        strip.setPadding(activity.dp(20), activity.dp(6), activity.dp(22), activity.dp(16))
        cards.forEachIndexed { i, card ->
            val view = choiceCard(card, card.id == chosen?.id) { pick(step, card) }
            // Weighted, so every card shares the one row equally.
            val lp = android.widget.LinearLayout.LayoutParams(0, -1, 1f)
            // The margin goes only between cards, so the row keeps its outer padding.
            if (i > 0) lp.marginStart = activity.dp(10)
            strip.addView(view, lp)
        }
        page.addView(strip, android.widget.LinearLayout.LayoutParams(-1, 0, 1f))
        return page
    }

    private fun topRow(title: String, trailing: View?): View {
        val row = activity.horizontal()
        row.gravity = Gravity.CENTER_VERTICAL
        row.setPadding(activity.dp(20), activity.dp(14), activity.dp(22), 0)

        // The button's own callback is empty; the back action is attached through tapped().
        val back = activity.roundButton(R.drawable.ic_back, 0xFFE8F5EE.toInt(), 0xFF034D33.toInt(), 44, 22, "Back") { }
        tapped(back) { this.back() }
        row.addView(back)
        val titleView = activity.text(title, 22f, 0xFF034D33.toInt(), Typeface.BOLD)
        titleView.maxLines = 1
        titleView.ellipsize = android.text.TextUtils.TruncateAt.END
        row.addView(titleView, android.widget.LinearLayout.LayoutParams(0, -2, 1f).apply {
            marginStart = activity.dp(12); marginEnd = activity.dp(6)
        })
        if (trailing != null) row.addView(trailing)
        return row
    }

    /** Where we are: three dots, the current one larger and the ones up to it filled. */
    private fun stepDots(step: Int): View {
        val row = activity.horizontal()
        row.gravity = Gravity.CENTER_VERTICAL
        row.contentDescription = "Step ${step + 1} of 3"
        for (i in 0 until 3) {
            val dot = View(activity)
            val size = if (i == step) 10 else 8
            dot.background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(if (i <= step) 0xFF034D33.toInt() else 0xFFBFDDCB.toInt())
            }
            val lp = android.widget.LinearLayout.LayoutParams(activity.dp(size), activity.dp(size))
            // The margin goes only between dots, not after the last.
            if (i < 2) lp.marginEnd = activity.dp(6)
            row.addView(dot, lp)
        }
        return row
    }

    /**
     * A choice card (a hero, a place or an object): its picture, or its card art, or a book
     * icon when it has neither, with its name along the bottom.
     */
    private fun choiceCard(choice: StoryChoice, chosen: Boolean, onAll: () -> Unit): View {
        // The card art is used only when there is no picture. The book icon shows when neither
        // loads.
        val bitmap = picture(choice.picture)
            ?: choice.card?.let { picture(it, 720) }

        return FrameLayout(activity).apply {
            isClickable = true
            contentDescription = choice.name

            setOnClickListener {
                if (!busy) {
                    // Ring only this card: clear the ring from every card in the row.
                    (parent as? ViewGroup)?.let { row -> for (i in 0 until row.childCount) (row.getChildAt(i) as? FrameLayout)?.foreground = null }
                    foreground = activity.rounded(0, 16, 0xFF05A069.toInt(), 3)
                    flash(this)
                }
                // Runs even while busy; pick ignores it then. Only the ring and flash are skipped.
                onAll()
            }

            val illustrated = bitmap != null
            background = activity.rounded(if (illustrated) 0xFF034D33.toInt() else 0xFFE8F5EE.toInt(), 16)
            clipToOutline = true // the picture and its wash stay rounded with the card
            if (chosen) foreground = activity.rounded(0, 16, 0xFF05A069.toInt(), 3)

            if (bitmap != null) {
                addView(ImageView(activity).apply { setImageBitmap(bitmap); scaleType = ImageView.ScaleType.CENTER_CROP }, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
                // Darken the bottom so the name reads over the picture.
                val wash = View(activity).apply { background = GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, intArrayOf(0xCC000000.toInt(), 0x55000000, 0x00000000, 0x00000000)) }
                addView(wash, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
            } else {
                addView(
                    activity.icon(R.drawable.ic_book, 0xFF034D33.toInt(), 40),
                    FrameLayout.LayoutParams(activity.dp(40), activity.dp(40), Gravity.CENTER)
                )
            }

            val name = activity.text(choice.name, 18f, if (bitmap != null) 0xFFFFFFFF.toInt() else 0xFF034D33.toInt(), Typeface.BOLD)
            name.maxLines = 3
            name.ellipsize = android.text.TextUtils.TruncateAt.END
            name.setLineSpacing(0f, 1.0f)
            if (bitmap != null) name.setShadowLayer(6f, 0f, 1f, 0x99000000.toInt())
            addView(name, FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM).apply {
                leftMargin = activity.dp(12); rightMargin = activity.dp(10); bottomMargin = activity.dp(10)
            })
        }
    }

    private fun pick(step: Int, choice: StoryChoice) {
        if (busy) return // still hearing the last name out — one pick at a time
        busy = true
        when (step) {
            0 -> hero = choice
            1 -> place = choice
            else -> thing = choice
        }
        Log.i("PixStory", "pick ${choice.id}")

        // Say the picked name, then move on — unless something else started meanwhile.
        val mine = ++ticket
        sayName(choice) {
            // A later pick, play or end has bumped ticket, or the story is off screen: drop this
            // stale step and leave busy for whoever took over.
            if (mine != ticket || !activity.storyOnScreen()) return@sayName
            busy = false
            when (step) {
                0 -> go(Page.PLACE)
                1 -> go(Page.OBJECT)
                else -> startNew() // the object is the third pick: on to the story
            }
        }
    }

    private fun sayName(choice: StoryChoice, then: () -> Unit) {
        // Stops any name still playing before a new one starts, so two names never overlap.
        releaseName()
        var done = false // whichever callback comes first finishes; the rest do nothing

        val player = MediaPlayer()
        // Releases only if namePlayer is still this player, so a newer sayName's player is never
        // released by an older callback. The done flag makes then() run once, whichever of the
        // three posted finish calls comes first.
        fun finish() { if (!done) { done = true; if (namePlayer === player) releaseName(); then() } }
        val opened = runCatching {
            player.setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
            // The pack's own recording of the name if it has one, else the name's own path.
            val n = pack?.let { audio(it, choice.sayName) } ?: choice.sayName
            openAsset(player, n)
            player.prepare()
        }.isSuccess
        if (!opened) {
            // A name that cannot be opened still moves the flow on after half a second, so a bad
            // recording never strands the pick on busy.
            runCatching { player.release() }; main.postDelayed({ finish() }, 500)
            return
        }
        namePlayer = player
        player.setOnCompletionListener { main.postDelayed({ finish() }, 250) }
        player.start()
        // Backstop in case completion never arrives.
        main.postDelayed({ finish() }, player.duration.coerceIn(0, 4000) + 1500L)
    }

    private fun releaseName() {
        namePlayer?.let { runCatching { it.release() } }
        namePlayer = null
    }

    private fun startNew() {
        val p = pack() ?: return
        // A missing pick sends the child back to that step instead of playing.
        val h = hero ?: run { go(Page.HERO); return }
        val pl = place ?: run { go(Page.PLACE); return }
        val o = thing ?: run { go(Page.OBJECT); return }
        play(p, Triple(h, pl, o))
    }

    /** Hands the story's parts to the activity's player and shows the play page. */
    private fun play(p: StoryPack, c: Triple<StoryChoice, StoryChoice, StoryChoice>) {
        val key = StoryPack.key(c.first.id, c.second.id, c.third.id)
        val parts = p.partPaths(c.first, c.second, c.third, narrator(p))
        // A pending askAgain must not fire over the story that is starting.
        main.removeCallbacks(askAgain)

        // Both tickets move, so pending name callbacks and path callbacks from before this story
        // do nothing.
        pathTicket++
        ticket++
        endedKey = null

        playing = c
        playingKey = key
        part = 0
        // The "pix:story:" key given here must match the one playPage checks against
        // storyActive().
        val setUp = activity.playStoryParts(
            title(c),
            "pix:story:$key",
            parts.size,
            { i: Int, mp: MediaPlayer -> openAsset(mp, parts[i]) },
            { i: Int ->
                part = i
                Log.i("PixStory", "part ${i + 1} of ${parts.size}")
                // part is still recorded while another page shows, so the play page opens on the
                // right segment.
                if (page != Page.PLAY || !activity.storyOnScreen()) return@playStoryParts
                activity.redraw()
            },
            { ended(key) },
        )
        // Nothing played, so page stays as it was and only playing is cleared.
        if (!setUp) {
            // Refused before any part played: say so and stay where we are.
            playing = null
            if (activity.storyOnScreen()) {
                toast("That story could not be played.")
            }
            return
        }
        Log.i("PixStory", "play $key")
        // Only stories already kept on the shelf get a played time.
        if (shelf().isKept(key)) change("played $key") { s -> s.played(key, System.currentTimeMillis()) }
        page = Page.PLAY
        activity.showStory()
    }

    /** The story finished: clear the picks and go back to the first step. */
    private fun ended(key: String) {
        Log.i("PixStory", "end $key")
        // Invalidates a name callback still pending, so it cannot advance the picks after the
        // story ended.
        ticket++
        busy = false
        releaseName()
        playing = null
        clearPicks()
        page = Page.HERO
        activity.storyEnded(false)
    }

    private fun playPage(): View {
        val c = playing
        // The activity is playing something else, or this story has gone: show the first pick page
        // instead of a stale play page.
        if (c == null || activity.storyActive() != "pix:story:$playingKey") {
            page = Page.HERO
            return pickPage(0)
        }
        val moving = activity.storyPlaying()
        val page = activity.vertical()
        page.setBackgroundColor(0xFF034D33.toInt())
        page.setPadding(activity.dp(20), activity.dp(20), activity.dp(22), activity.dp(18))

        val top = activity.horizontal()
        val back = activity.pill("Acme Tales", R.drawable.ic_back, 0x26FFFFFF, 0xFFFFFFFF.toInt(), 16f, 20, 12, 18) { }
        tapped(back, true) { activity.leaveStory() }
        back.contentDescription = "Back to Acme Tales"
        top.addView(back, android.widget.LinearLayout.LayoutParams(-2, activity.dp(44)))
        page.addView(top, android.widget.LinearLayout.LayoutParams(-1, activity.dp(44)))

        val stage = activity.vertical()
        stage.gravity = Gravity.CENTER
        stage.addView(threePictures(c, 72, 0xFFFFFFFF.toInt()))
        page.addView(stage, android.widget.LinearLayout.LayoutParams(-1, 0, 1f))

        val player = activity.horizontal()
        player.background = activity.rounded(0x1AFFFFFF, 20)
        player.setPadding(activity.dp(14), activity.dp(12), activity.dp(14), activity.dp(12))
        val toggle = activity.roundButton(
            if (moving) R.drawable.ic_pause else R.drawable.ic_play, 0xFFFFFFFF.toInt(), 0xFF034D33.toInt(), 68, 32,
            if (moving) "Pause" else "Play",
        ) { }
        tapped(toggle) { activity.toggleStory() }
        player.addView(toggle, android.widget.LinearLayout.LayoutParams(activity.dp(68), activity.dp(68)).also { it.marginEnd = activity.dp(16) })
        val words = activity.vertical()
        val line = activity.text(if (moving) "Your story is playing" else "Paused", 20f, 0xFFFFFFFF.toInt(), Typeface.BOLD)
        line.maxLines = 1
        line.ellipsize = android.text.TextUtils.TruncateAt.END
        line.setLineSpacing(0f, 1.0f)
        words.addView(line)
        // One segment per part: the parts already played are full, the current one fills as it plays.
        val p = pack
        // Five segments are drawn when there is no pack to count the parts from.
        val partCount = if (p != null) p.partPaths(c.first, c.second, c.third, narrator(p)).size else 5
        val tally = activity.horizontal()
        tally.contentDescription = "Part ${part + 1} of $partCount"
        val slots = ArrayList<View>()
        repeat(partCount) { i ->
            val seg = FrameLayout(activity)
            seg.background = activity.rounded(0x40FFFFFF, 4)
            seg.clipToOutline = true
            val fill = View(activity)
            fill.setBackgroundColor(0xFFFFDA02.toInt())
            fill.pivotX = 0f
            // Parts before the current one are full and the rest empty; tick() below then fills
            // the current one to its progress.
            fill.scaleX = if (i < part) 1f else 0f
            seg.addView(fill, FrameLayout.LayoutParams(-1, -1))
            slots.add(fill)
            tally.addView(
                seg,
                android.widget.LinearLayout.LayoutParams(0, activity.dp(8), 1f).apply { if (i < partCount - 1) marginEnd = activity.dp(6) },
            )
        }
        // Replaced on every draw, so tick() scales the views now on screen rather than a discarded
        // page's.
        segFills = slots
        tick()
        words.addView(tally, activity.lp(8))
        player.addView(words, android.widget.LinearLayout.LayoutParams(0, -2, 1f))
        page.addView(player, activity.lp())
        return page
    }

    /** Fills the progress bar of the part now playing on whichever play page is showing. */
    fun tick() {
        if (page == Page.EP_PLAY) {
            epTick()
            return
        }
        if (page == Page.PATH_PLAY) {
            val fills = pathFills
            val current = pathParts.getOrNull(pathPart)
            // With no current path part the index is -1, and getOrNull leaves every bar as it is.
            fills.getOrNull(current?.bar ?: -1)?.scaleX = activity.storyPartDone()
            return
        }
        if (page != Page.PLAY) return
        // getOrNull keeps a part index past the drawn segments from throwing.
        segFills.getOrNull(part)?.scaleX = activity.storyPartDone()
    }
}
