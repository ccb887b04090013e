package org.velleren.kidsplayer.offlinetest

import android.content.SharedPreferences
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout

// The end-of-episode page and the nested helper types (the companion, the
// episode stage, page and path state enums, and the two measured frame layouts).
class Storyteller(private val activity: KidActivity, private val prefs: SharedPreferences) {
    private enum class EpStage { IDLE, BEFORE, ASK, PATH, ENDED }
    private var episodeNumber = 0
    private var epPick: String? = null
    private var path: PathStory? = null
    private enum class PathState { IDLE, PLAYING, ASKING, WAITING, PICKED, ENDED }
    private enum class Page {
        HERO, PLACE, OBJECT, PLAY, KEEP, MINE, PATHS, PATH_PICK, PATH_PLAY, PATH_ASK, PATH_END,
        SERIES, EP_PLAY, EP_ASK, EP_END
    }
    /** Episode End page. */
    private fun episodeEndPage(): View {
        // With no series, or no episode for episodeNumber, the series page is shown instead.
        val story = series() ?: return seriesPage()
        val ep = story.episode(episodeNumber) ?: return seriesPage()

        val root = FrameLayout(activity).apply { setBackgroundColor(-0xf1e4dc) }
        backdrop(root, ep.picture, 165)
        root.addView(View(activity).apply {
            // The same base colour fades from alpha 0xE6 on the left to 0x66 on the right.
            background = GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                intArrayOf((0xE6 shl 24) or 0x0A141B, (0x66 shl 24) or 0x0A141B))
        }, FrameLayout.LayoutParams(-1, -1))

        val body = activity.vertical()
        body.setPadding(activity.dp(20), activity.dp(12), activity.dp(20), activity.dp(16))
        body.addView(navyPill("All episodes", "Back to all episodes") { seriesBack() },
            LinearLayout.LayoutParams(-2, activity.dp(44)))

        val main = activity.horizontal(); main.setGravity(Gravity.CENTER_VERTICAL)

        // Left side: end note, cliffhanger title and choice recap.
        val left = activity.vertical()
        left.addView(activity.text("End of Episode ${ep.n}", 14f, -0x33000001, 1))
        val note = activity.text("To be continued", 28f, -0x25fe, 1)
        note.setLineSpacing(0f, 1.0f)
        left.addView(note, activity.lp(8))
        // A pick held in memory wins. Otherwise the stored value under "ser:<id>:pick:<n>" is
        // used, and the recap row is added only when ep.path returns a path.
        val picked = epPick ?: prefs.getString("ser:${story.id}:pick:${ep.n}", null)
        ep.path(picked)?.let { p ->
            val mine = activity.horizontal(); mine.setGravity(Gravity.CENTER_VERTICAL)
            mine.background = activity.rounded(0x1FFFFFFF, 14)
            mine.setPadding(activity.dp(10), activity.dp(8), activity.dp(14), activity.dp(8))
            mine.addView(checkDot(), LinearLayout.LayoutParams(activity.dp(26), activity.dp(26))
                .apply { marginEnd = activity.dp(10) })
            val t = activity.vertical()
            t.addView(activity.text("Your choice", 14f, -0x33000001))
            t.addView(activity.text(p.picked ?: p.label, 16f, -1, 1))
            mine.addView(t)
            left.addView(mine, LinearLayout.LayoutParams(-2, -2).apply { topMargin = activity.dp(12) })
        }
        // A zero width with weight 1 lets the left column take whatever space the 248dp card
        // leaves.
        main.addView(left, LinearLayout.LayoutParams(0, -2, 1f).apply { marginEnd = activity.dp(22) })

        // Right side: preview of the next episode, or "Coming soon" until it is ready.
        val next = story.list().firstOrNull { it.n > ep.n }
        if (next != null) {
            val btn = activity.vertical()
            btn.background = activity.rounded(0xC70A141B.toInt(), 18, 0x24FFFFFF, 1)
            btn.setPadding(activity.dp(12), activity.dp(12), activity.dp(12), activity.dp(12))
            btn.addView(roundPic(next.picture, 12),
                LinearLayout.LayoutParams(-1, activity.dp(120)))
            btn.addView(activity.text("Episode ${next.n}", 14f, -0x25fe, 1), activity.lp(6))
            val t = activity.text(next.title, 17f, -1, 1)
            t.maxLines = 2; t.setLineSpacing(0f, 1.0f)
            btn.addView(t, activity.lp(4))
            if (next.ready()) {
                btn.addView(yellowButton("Play Episode ${next.n}", R.drawable.ic_play,
                    "Play Episode ${next.n}, ${next.title}") { chooseEpisode(next) },
                    LinearLayout.LayoutParams(-1, activity.dp(44)).apply { topMargin = activity.dp(8) })
            } else {
                val soon = activity.text("Coming soon", 16f, -0x33000001, 1)
                soon.setGravity(Gravity.CENTER)
                soon.background = activity.rounded(0x1FFFFFFF, 22)
                soon.includeFontPadding = false
                btn.addView(soon, LinearLayout.LayoutParams(-1, activity.dp(44)).apply { topMargin = activity.dp(8) })
            }
            main.addView(btn, LinearLayout.LayoutParams(activity.dp(248), -2))
        }

        // A zero height with weight 1 fills the space left below the pill.
        body.addView(main, LinearLayout.LayoutParams(-1, 0, 1f))
        root.addView(body, FrameLayout.LayoutParams(-1, -1))
        return root
    }

    private inner class SquareByWidth : FrameLayout(activity) {
        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            // Passing the width spec as the height spec measures the height under the same
            // constraints as the width, so the frame comes out square.
            super.onMeasure(widthMeasureSpec, widthMeasureSpec)
        }
    }

    private inner class FourByThree : FrameLayout(activity) {
        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            // The height is pinned to three quarters of the measured width, so a 400px width gives
            // exactly 300px. Integer division drops any remainder, so a 401px width also gives
            // 300px.
            val heightSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec) * 3 / 4, MeasureSpec.EXACTLY)
            super.onMeasure(widthMeasureSpec, heightSpec)
        }
    }

    companion object
}
