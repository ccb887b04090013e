package org.velleren.kidsplayer.offlinetest

import android.content.SharedPreferences
import android.graphics.Color
import android.text.TextUtils
import android.text.format.DateUtils
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import com.google.gson.Gson
import java.util.Locale

class Storyteller(
    private val activity: KidActivity,
    private val prefs: SharedPreferences,
    private val gson: Gson,
) {
    companion object

    private enum class Page { HERO, PLACE, OBJECT, PLAY, KEEP, MINE, PATHS, PATH_PICK, PATH_PLAY, PATH_ASK, PATH_END, SERIES, EP_PLAY, EP_ASK, EP_END }
    /** How far a chosen series episode has got. */
    private enum class EpStage { IDLE, BEFORE, ASK, PATH, ENDED }

    private var page: Page = Page.HERO
    private var packProblem = ""
    private var busy = false
    private var ticket = 0
    private var endedKey: String? = null
    private var playing: Triple<StoryChoice, StoryChoice, StoryChoice>? = null

    fun parentPage(col: LinearLayout) {
        col.addView(
            activity.text(
                "Your child picks a hero, a place and an object from pictures, then hears the story they make. It plays from this player, with or without internet. Nothing about your child leaves the player.",
                14f, 0xFF4A4A4A.toInt(),
            ),
            activity.lp(2),
        )

        val row = activity.horizontal()
        listOf(true to "On", false to "Off").forEachIndexed { i, (value, label) ->
            val selected = on == value
            val b = activity.text(label, 16f, if (selected) Color.WHITE else 0xFF034D33.toInt(), 1).apply {
                gravity = Gravity.CENTER
                background = activity.rounded(if (selected) 0xFF034D33.toInt() else 0xFFE8F5EE.toInt(), 22)
                isClickable = true
                contentDescription = "Storyteller $label" + if (selected) ", chosen" else ""
                setOnClickListener {
                    // Tapping the chosen option again does nothing.
                    if (on != value) {
                        on = value
                        activity.redraw()
                    }
                }
            }
            row.addView(b, LinearLayout.LayoutParams(0, activity.dp(44), 1f).apply {
                if (i == 0) setMarginEnd(activity.dp(8))
            })
        }
        col.addView(row, activity.lp(12))

        if (!on) {
            col.addView(
                activity.text(
                    "Off: Mixette Originals is hidden from the kid screen and the storyteller does not run.",
                    14f, 0xFF4A4A4A.toInt(),
                ),
                activity.lp(8),
            )
            return
        }

        col.addView(
            activity.text(
                "On: Mixette Originals is at the top of the menu on the left of the kid screen.",
                14f, 0xFF4A4A4A.toInt(),
            ),
            activity.lp(8),
        )

        val pack = pack()
        val box = activity.vertical().apply {
            // The box turns yellow while the pack has a problem.
            background = activity.rounded(if (packProblem.isEmpty()) 0xFFE8F5EE.toInt() else 0xFFFFDA02.toInt(), 14)
            setPadding(activity.dp(14), activity.dp(12), activity.dp(14), activity.dp(12))
        }
        box.addView(activity.text(pack?.title ?: "Story pack", 16f, 0xFF034D33.toInt(), 1))
        if (pack != null) {
            box.addView(
                activity.text(
                    "${pack.heroes.size} heroes · ${pack.places.size} places · ${pack.objects.size} objects · ${pack.heroes.size * pack.places.size * pack.objects.size} stories",
                    14f, 0xFF034D33.toInt(),
                ),
            )
        }
        // One progress line per path story.
        pack?.pathStories()?.forEach { st ->
            val done = foundEndings(st)
            // Only found endings that belong to this story count as tried objects.
            val tried = done.count { st.endingIds().contains(it) }
            val progress = if (st.hasObjects()) {
                "$tried of ${st.magicObjects().size} objects tried"
            } else {
                "${foundEndings(st).size} of ${st.endings().size} endings found"
            }
            box.addView(activity.text("Choose your path: ${st.title} ($progress)", 14f, 0xFF034D33.toInt()))
        }
        if (packProblem.isNotEmpty()) {
            box.addView(activity.text("Problem: $packProblem", 14f, 0xFF034D33.toInt(), 1), activity.lp(4))
        }
        col.addView(box, activity.lp(12))
        // No narrator choice is offered without a pack.
        if (pack == null) return

        narratorChoice(col, pack)
    }

    /** Who reads the stories, picked from the voices the pack ships. */
    private fun narratorChoice(col: LinearLayout, pack: StoryPack) {
        val voices = pack.voices()
        // With one voice its name is shown without a choice; with none, nothing is shown.
        if (voices.size < 2) {
            voices.firstOrNull()?.let {
                col.addView(activity.text("Narrator: ${it.name}", 14f, 0xFF4A4A4A.toInt()), activity.lp(8))
            }
            return
        }
        val current = narrator(pack)
        col.addView(activity.text("NARRATOR", 13f, 0xFF4A4A4A.toInt(), 1), activity.lp(20))
        col.addView(
            activity.text(
                "Who reads the stories on this player. Tap a name to hear the voice.",
                14f, 0xFF4A4A4A.toInt(),
            ),
            activity.lp(2),
        )
        val row = activity.horizontal()
        voices.forEachIndexed { i, v ->
            val selected = v.id == current?.id
            val b = activity.text(v.name, 16f, if (selected) Color.WHITE else 0xFF034D33.toInt(), 1).apply {
                gravity = Gravity.CENTER
                background = activity.rounded(if (selected) 0xFF034D33.toInt() else 0xFFE8F5EE.toInt(), 22)
                isClickable = true
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
                setPadding(activity.dp(6), 0, activity.dp(6), 0)
                contentDescription =
                    "Narrator ${v.name}${if (selected) ", chosen" else ""}"
                setOnClickListener { setNarrator(pack, v); activity.redraw() }
            }
            row.addView(b, LinearLayout.LayoutParams(0, activity.dp(44), 1f).apply {
                // Gaps go between buttons, not after the last one.
                if (i < voices.size - 1) setMarginEnd(activity.dp(8))
            })
        }
        col.addView(row, activity.lp(10))
    }

    /** How long ago a time was, as short lower-case text. */
    private fun ago(millis: Long): String {
        // Times under a minute ago, or in the future, read "just now".
        val thirtySee = System.currentTimeMillis() - millis < 60_000
        return if (thirtySee) "just now"
        else DateUtils.getRelativeTimeSpanString(millis).toString().lowercase(Locale.ROOT)
    }

    // ---- the choose your own path series ----

    private var seriesCache: SeriesStory? = null
    private var seriesLoaded = false
    private var episodeNumber = 0
    private var epStage = EpStage.IDLE
    private var epPick: String? = null
    private var epPart = 0
    private var epTicket = 0

    /** The series pack, read once; null when it cannot be read. */
    private fun series(): SeriesStory? {
        // The flag is set before reading, so a failed read is not retried and null is returned
        // from then on.
        if (!seriesLoaded) {
            seriesLoaded = true
            seriesCache = runCatching {
                activity.assets.open("story/series/chloe/series.json").use {
                    gson.fromJson(it.reader(Charsets.UTF_8), SeriesStory::class.java)
                }
            }.onFailure { Log.w("PixStory", "series: ${it.message}") }.getOrNull()
        }
        return seriesCache
    }

    /**
     * Each episode gets its own URI, such as "pix:story:ser:<id>:3" for episode 3, so
     * storyActive() can tell which episode is playing.
     */
    private fun serUri(s: SeriesStory, n: Int): String = "pix:story:ser:${s.id}:$n"

    /** Episode numbers the child has reached the end of. */
    private fun heard(s: SeriesStory): Set<Int> =
        prefs.getStringSet("ser:${s.id}:heard", emptySet())?.mapNotNull { it.toIntOrNull() }?.toSet()
            ?: emptySet()

    private fun markHeard(s: SeriesStory, n: Int) {
        // A new set is stored rather than the one prefs returned; adding an episode already heard
        // leaves the set unchanged. commit() writes before returning.
        prefs.edit().putStringSet("ser:${s.id}:heard", heard(s).map { it.toString() }.toSet() + n.toString()).commit()
    }

    /** episode number -> path id, the threads the child has followed. */
    fun seriesPicks(s: SeriesStory): Map<Int, String> =
        s.list().mapNotNull { e ->
            prefs.getString("ser:${s.id}:pick:${e.n}", null)?.let { e.n to it }
        }.toMap()

    private fun savePick(s: SeriesStory, n: Int, pathId: String) {
        prefs.edit().putString("ser:${s.id}:pick:$n", pathId).commit()
    }

    private fun openSeries() {
        ticket++
        busy = false
        releaseName()
        Log.i("PixStory", "series page")
        page = Page.SERIES
        activity.showStory()
    }

    private fun chooseEpisode(e: SeriesEpisode) {
        val s = series() ?: return
        if (!e.ready()) {
            toast("Episode ${e.n} is coming soon.")
            return
        }
        // An episode already under way resumes instead of starting over.
        if (episodeNumber == e.n && epStage != EpStage.IDLE && epStage != EpStage.ENDED) {
            if (epStage == EpStage.ASK) { page = Page.EP_ASK; activity.showStory(); return }
            // Playing stages resume only if the active story is still this episode's URI;
            // otherwise the episode restarts.
            if (activity.storyActive() == serUri(s, e.n)) {
                page = Page.EP_PLAY
                activity.showStory()
                return
            }
        }
        playEpisode(e)
    }

    private fun playEpisode(e: SeriesEpisode) {
        val s = series() ?: return
        pathReset()
        episodeNumber = e.n
        epPick = null
        epStage = EpStage.BEFORE
        epPart = 0
        Log.i("PixStory", "series ${s.id} episode ${e.n}: before")
        page = Page.EP_PLAY
        val played = playEp(s, e, listOf(e.before!!)) {
            // The choice appears when the story has ended, not when audio has started.
            epStage = EpStage.ASK
            Log.i("PixStory", "series ${s.id} episode ${e.n}: the choice waits")
            page = Page.EP_ASK
            activity.storyEnded(true)
        }
        // If playback did not start, the stage drops to IDLE and the series list shows again, so a
        // later tap restarts the episode.
        if (played) activity.showStory() else {
            epStage = EpStage.IDLE
            page = Page.SERIES
            activity.redraw()
        }
    }

    private fun playEp(s: SeriesStory, e: SeriesEpisode, files: List<String>, onEnded: () -> Unit): Boolean {
        // Each playback takes a new epoch; the part and end callbacks act only while it is still
        // the latest, so a callback from an earlier run, such as the before part replaced by a
        // path pick, changes nothing.
        val epoch = ++epTicket
        ticket++
        busy = false
        releaseName()
        endedKey = null; playing = null
        val played = activity.playStoryParts("${s.title}: ${e.title}", serUri(s, e.n), files.size, { i, mp ->
            openAsset(mp, files[i])
        }, { i ->
            if (epoch == epTicket) {
                epPart = i
                // Redraw only while the episode page is on screen; a hidden screen just keeps the
                // part index.
                if (page == Page.EP_PLAY && activity.storyOnScreen()) activity.redraw()
            }
        }, {
            if (epoch == epTicket) onEnded()
        })
        // The toast shows only while the story screen is visible.
        if (!played && activity.storyOnScreen()) toast("That episode could not be played.")
        return played
    }

    private fun pickEpisodePath(o: SeriesPath) {
        val s = series() ?: return
        val e = s.episode(episodeNumber) ?: return
        // Only while the choice waits, and only once.
        if (epStage != EpStage.ASK) return
        activity.stopStory()
        epPick = o.id
        savePick(s, e.n, o.id)
        epStage = EpStage.PATH
        epPart = 0
        Log.i("PixStory", "series ${s.id} episode ${e.n}: picked ${o.id}")
        page = Page.EP_PLAY
        // Two parts play in order, the chosen piece then the shared after part, so epPart is 0 or
        // 1.
        val played = playEp(s, e, listOf(o.piece!!, e.after!!)) {
            epStage = EpStage.ENDED
            markHeard(s, e.n)
            Log.i("PixStory", "series ${s.id} episode ${e.n}: heard")
            page = Page.EP_END
            activity.storyEnded(true)
        }
        if (!played) { epStage = EpStage.ASK; page = Page.EP_ASK }
        activity.redraw()
    }

    private fun hearAgain() {
        val s = series() ?: return
        val e = s.episode(episodeNumber) ?: return
        val again = e.again ?: return
        if (epStage != EpStage.ASK) return
        // The end callback does nothing, so the stage stays ASK and the choice waits again after
        // the replay.
        playEp(s, e, listOf(again)) {}
        activity.redraw()
    }

    private fun seriesBack() {
        when (page) {
            // Back from the series list goes to the path stories; from any episode page it goes to
            // the series list.
            Page.SERIES -> page = Page.PATHS
            else -> page = Page.SERIES
        }
        activity.redraw()
    }

    /**
     * The pill gets an empty click handler; tapped() attaches the real action.
     */
    private fun navyPill(label: String, desc: String, run: () -> Unit): View =
        activity.pill(label, R.drawable.ic_back, 0x29FFFFFF, Color.WHITE, 16f, 20, 10, 16) {}
            .apply { tapped(this, true) { run() }; contentDescription = desc }

    private fun yellowButton(label: String, icon: Int, desc: String, run: () -> Unit): View =
        activity.pill(label, icon, 0xFFFFDA02.toInt(), 0xFF034D33.toInt(), 17f, 18, 14, 18) {}
            .apply { tapped(this) { run() }; contentDescription = desc }
}
