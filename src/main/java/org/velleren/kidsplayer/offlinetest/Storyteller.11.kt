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
import android.widget.TextView

class Storyteller(private val activity: KidActivity) {

    private enum class EpStage { IDLE, BEFORE, ASK, PATH, ENDED }

    private var epStage = EpStage.IDLE
    private var episodeNumber = 1
    private var epPick: String? = null
    private var epPart = 0
    private var path: PathStory? = null

    // The episode progress bar: one fill per part, plus its elapsed and total time labels.
    private var epFills: List<View> = emptyList()
    private var epTimes: Pair<TextView, TextView>? = null

    private fun episodePlayPage(): View {
        // If the series or episode can't be found, fall back to the series list instead of drawing
        // an empty page.
        val story = series() ?: return seriesPage()
        val episode = story.episode(episodeNumber) ?: return seriesPage()
        val onPath = epStage == EpStage.PATH
        val shownPath = episode.path(epPick)
        // The path's own picture shows only during the first path part, and only if it has one.
        // Otherwise the episode picture is used.
        val card = if (onPath && epPart == 0 && shownPath?.picture != null)
            shownPath.picture else episode.picture

        val root = FrameLayout(activity).apply { setBackgroundColor(-0xf1e4dc) }
        backdrop(root, episode.picture, 185)

        val body = activity.vertical().apply {
            setPadding(activity.dp(20), activity.dp(12), activity.dp(20), activity.dp(16))
        }
        body.addView(
            navyPill("All episodes", "Back to all episodes") { seriesBack() },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, activity.dp(44))
        )

        val row = activity.horizontal().apply { gravity = Gravity.CENTER_VERTICAL }
        val art = roundPic(card, 16).apply {
            elevation = activity.dp(8).toFloat()
        }
        row.addView(art, LinearLayout.LayoutParams(activity.dp(240), activity.dp(180)).apply {
            marginEnd = activity.dp(20)
        })

        val right = activity.vertical()
        right.addView(activity.text("EPISODE ${episode.n} OF ${story.count()}", 14f, -0x25fe, Typeface.BOLD).apply {
            letterSpacing = 0.04f
        })
        right.addView(activity.text(episode.title, 26f, -1, Typeface.BOLD).apply {
            setLineSpacing(0f, 1.0f)
            maxLines = 2
        }, activity.lp(6))
        right.addView(activity.text(story.title, 15f, -0x26000001), activity.lp(6))

        // Play / Pause and back 15 seconds.
        val controls = activity.horizontal().apply { gravity = Gravity.CENTER_VERTICAL }
        val playing = activity.storyPlaying()
        val pp = FrameLayout(activity).apply {
            background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(-1) }
            isClickable = true
            // Label and icon reflect the play state at build time. They change only when the page
            // is rebuilt.
            contentDescription = if (playing) "Pause" else "Play"
            addView(
                activity.icon(
                    if (playing) R.drawable.ic_pause else R.drawable.ic_play, -0xf1e4dc, 26
                ),
                FrameLayout.LayoutParams(activity.dp(26), activity.dp(26), Gravity.CENTER)
            )
            setOnClickListener { activity.toggleStory() }
        }
        controls.addView(pp, LinearLayout.LayoutParams(activity.dp(64), activity.dp(64)))
        val back = activity.text("15", 15f, -1, Typeface.BOLD).apply {
            gravity = Gravity.CENTER
            isClickable = true
            contentDescription = "Back 15 seconds"
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL; setColor(0x29ffffff)
            }
            setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
            text = "↺ 15"
            // -15000 milliseconds, matching the 15-second label.
            setOnClickListener { activity.storySeekBy(-15000) }
        }
        controls.addView(
            back,
            LinearLayout.LayoutParams(activity.dp(56), activity.dp(56)).apply {
                marginStart = activity.dp(12)
            }
        )
        right.addView(controls, activity.lp(10))
        // The text column takes the width left over beside the 240dp picture.
        row.addView(right, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        // Zero height with weight 1 lets the row take the space left after the pill and progress
        // bar.
        body.addView(row, LinearLayout.LayoutParams(-1, 0, 1f).apply { topMargin = activity.dp(10) })

        // Progress bar: the before part, a diamond for the choice, the chosen path, a gap,
        // then the after part. Each part is weighted by its length in seconds.
        val before = (episode.beforeSec ?: 1.0).toFloat()
        val shownAfter = episode.path(epPick)
        // The chosen path's length is used when there is a pick, otherwise path a's, so the bar is
        // sized before any choice is made.
        val aSec = ((shownAfter?.sec ?: episode.a?.sec) ?: 1.0).toFloat()
        val after = (episode.afterSec ?: 1.0).toFloat()

        val hs = activity.horizontal().apply { gravity = Gravity.CENTER_VERTICAL }
        val fills = ArrayList<View>()

        fun segment(parent: LinearLayout, weight: Float): FrameLayout {
            val track = FrameLayout(activity).apply {
                background = activity.rounded(0x38ffffff, 3)
                // Keeps the scaled fill inside the rounded track's corners.
                clipToOutline = true
            }
            val fill = View(activity).apply {
                setBackgroundColor(-0x25fe)
                // Scaling pivots on the left edge so the fill grows rightward, starting empty.
                pivotX = 0f
                scaleX = 0f
            }
            track.addView(fill, FrameLayout.LayoutParams(-1, -1))
            fills.add(fill)
            parent.addView(
                track,
                LinearLayout.LayoutParams(0, activity.dp(6), weight)
            )
            return track
        }

        segment(hs, before)
        // Diamond marking the choice point.
        val d = View(activity).apply {
            background = activity.rounded(Color.TRANSPARENT, 2, -0x25fe, 2)
            rotation = 45f
        }
        hs.addView(d, LinearLayout.LayoutParams(activity.dp(12), activity.dp(12)).apply {
            marginStart = activity.dp(6)
            marginEnd = activity.dp(6)
        })
        segment(hs, aSec)
        // A small gap between the path part and the after part.
        hs.addView(View(activity), LinearLayout.LayoutParams(activity.dp(5), 1))
        segment(hs, after)
        body.addView(hs, activity.lp(8))

        val tv = activity.horizontal()
        val tLeft = activity.text("", 14f, -0x26000001)
        tv.addView(tLeft, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        // The label only shows before the choice, as a third equal-weight column between the two
        // times.
        if (epStage == EpStage.BEFORE) tv.addView(
            activity.text("Your choice", 14f, -0x25fe, Typeface.BOLD),
            LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        )
        // The total is fixed when the page is built, e.g. 60 + 90 + 30 = 180 seconds. epTick only
        // updates the left label.
        val tRight = activity.text(clock(before + aSec + after), 14f, -0x26000001).apply {
            gravity = Gravity.END
        }
        tv.addView(tRight, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        body.addView(tv, activity.lp(6))

        // Keep references so epTick can move the bar without rebuilding the page. Calling it once
        // here shows the current progress right away.
        epFills = fills
        epTimes = tLeft to tRight
        epTick()

        root.addView(body, FrameLayout.LayoutParams(-1, -1))
        return root
    }

    private fun epTick() {
        val story = series() ?: return
        val episode = story.episode(episodeNumber) ?: return
        val frac = activity.storyPartDone()
        // Missing lengths count as zero here. The layout uses 1.0 instead so that no segment gets
        // a zero weight.
        val before = (episode.beforeSec ?: 0.0).toDouble()
        val chosen = episode.path(epPick)
        val aSec = ((chosen?.sec ?: episode.a?.sec) ?: 0.0).toDouble()
        val afterSec = (episode.afterSec ?: 0.0).toDouble()

        val activeSeg: Int
        val elapsed: Double
        when (epStage) {
            // Elapsed seconds across the whole episode. With before 60, path 90, after 30 and frac
            // 0.5: BEFORE gives 30, path part 0 gives 105, and the after part gives 165.
            EpStage.BEFORE -> { activeSeg = 0; elapsed = frac * before }
            EpStage.PATH -> if (epPart == 0) {
                activeSeg = 1; elapsed = before + frac * aSec
            } else {
                activeSeg = 2; elapsed = before + aSec + frac * afterSec
            }
            else -> { activeSeg = 0; elapsed = 0.0 }
        }
        // Fill indices follow the order of the segment() calls: 0 is before, 1 is the path, 2 is
        // after. Parts before the active one show full, the active one shows frac, later ones stay
        // empty.
        epFills.forEachIndexed { i, f ->
            f.scaleX = when {
                i < activeSeg -> 1f
                i == activeSeg -> frac
                else -> 0f
            }
        }
        epTimes?.first?.text = clock(elapsed)
    }

    // ===== Episode question: one picture card per path =====

    private fun episodeAskPage(): View {
        val story = series() ?: return seriesPage()
        val episode = story.episode(episodeNumber) ?: return seriesPage()
        val root = FrameLayout(activity).apply { setBackgroundColor(-0xf1e4dc) }
        backdrop(root, episode.picture, 200)

        val body = activity.vertical().apply {
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(activity.dp(20), activity.dp(12), activity.dp(20), activity.dp(14))
        }

        val top = activity.horizontal().apply { gravity = Gravity.CENTER_VERTICAL }
        top.addView(
            activity.text("Episode ${episode.n} · ${episode.title}", 14f, -0x25fe, Typeface.BOLD).apply {
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
            },
            LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        )
        // The button only appears when the episode has an again clip.
        if (episode.again != null) top.addView(
            activity.pill(
                "Hear it again", R.drawable.ic_speaker, 0x29ffffff, -1, 15f, 18, 12, 16
            ) {}.apply { tapped(this, onDark = true) { hearAgain() } },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, activity.dp(44))
        )
        body.addView(top, LinearLayout.LayoutParams(-1, activity.dp(44)))

        // Generic question when the episode defines none.
        body.addView(activity.text(episode.ask ?: "What should happen?", 24f, -1, Typeface.BOLD).apply {
            gravity = Gravity.CENTER
        }, activity.lp(6))

        val pathsRow = activity.horizontal().apply { gravity = Gravity.CENTER }
        episode.paths().forEachIndexed { i, p ->
            val cell = activity.vertical().apply {
                gravity = Gravity.CENTER_HORIZONTAL
                isClickable = true
                contentDescription = p.label
                tapped(this, onDark = true) { pickEpisodePath(p) }
            }
            val art = roundPic(p.picture, 18).apply {
                foreground = activity.rounded(Color.TRANSPARENT, 18, 0x59ffffff, 2)
                elevation = activity.dp(8).toFloat()
            }
            cell.addView(art, LinearLayout.LayoutParams(activity.dp(178), activity.dp(178)))
            cell.addView(
                activity.text(p.label, 17f, -1, Typeface.BOLD).apply { gravity = Gravity.CENTER },
                activity.lp(8)
            )
            // The left margin is added only from the second card on, so the row stays centred.
            pathsRow.addView(
                cell,
                LinearLayout.LayoutParams(activity.dp(178), ViewGroup.LayoutParams.WRAP_CONTENT)
                    .apply { if (i > 0) marginStart = activity.dp(22) }
            )
        }
        body.addView(
            pathsRow,
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 0, 1f).apply {
                topMargin = activity.dp(4)
            }
        )
        root.addView(body, FrameLayout.LayoutParams(-1, -1))
        return root
    }

}
