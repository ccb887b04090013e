package org.velleren.kidsplayer.offlinetest

import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView

class Storyteller(private val activity: KidActivity) {
    /**
     * Must be assigned before it is read, or lateinit throws.
     */
    private lateinit var page: Page

    private enum class Page {
        HERO,
        PLACE,
        OBJECT,
        PLAY,
        KEEP,
        MINE,
        PATHS,
        PATH_PICK,
        PATH_PLAY,
        PATH_ASK,
        PATH_END,
        SERIES,
        EP_PLAY,
        EP_ASK,
        EP_END
    }

    private fun backdrop(box: FrameLayout, name: String?, dim: Int) {
        if (name != null) picture(name, 480)?.let { bitmap ->
            box.addView(ImageView(activity).apply {
                setImageBitmap(bitmap)
                scaleType = ImageView.ScaleType.CENTER_CROP
            }, FrameLayout.LayoutParams(-1, -1))
        }
        // The dim layer is always added, even without a picture. dim is the alpha from 0 to 255,
        // and 0 makes it fully transparent.
        box.addView(View(activity).apply {
            setBackgroundColor(Color.argb(dim, 14, 27, 36))
        }, FrameLayout.LayoutParams(-1, -1))
    }

    private fun roundPic(name: String?, radius: Int) = FrameLayout(activity).apply {
        background = activity.rounded(0xFF1B2C38.toInt(), radius)
        // Clipping to the rounded background keeps the cropped picture inside the rounded corners.
        clipToOutline = true
        if (name != null) picture(name, 480)?.let { bitmap ->
            addView(ImageView(activity).apply {
                setImageBitmap(bitmap)
                scaleType = ImageView.ScaleType.CENTER_CROP
            }, FrameLayout.LayoutParams(-1, -1))
        }
    }

    private fun checkDot(): View = FrameLayout(activity).apply {
        background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(0xFF5BC195.toInt())
        }
        addView(activity.icon(R.drawable.ic_check, 0xFF034D33.toInt(), 15),
            FrameLayout.LayoutParams(activity.dp(15), activity.dp(15), Gravity.CENTER))
    }

    // A series card: two faded cards stacked behind the cover, which opens the series.
    private fun seriesCard(s: SeriesStory): View = FrameLayout(activity).apply {
        // The back strip is inset 16dp on each side and the middle one 8dp, so the stack narrows
        // towards the back.
        addView(View(activity).apply {
            background = activity.rounded(0xFF2E4A55.toInt(), 12)
            alpha = 0.55f
        }, FrameLayout.LayoutParams(-1, activity.dp(16)).apply {
            leftMargin = activity.dp(16)
            rightMargin = activity.dp(16)
        })
        addView(View(activity).apply {
            background = activity.rounded(0xFF3C5E6A.toInt(), 14)
            alpha = 0.85f
        }, FrameLayout.LayoutParams(-1, activity.dp(16)).apply {
            leftMargin = activity.dp(8)
            rightMargin = activity.dp(8)
            topMargin = activity.dp(4)
        })
        val card = FrameLayout(activity).apply {
            background = activity.rounded(0xFF0E1B24.toInt(), 16)
            clipToOutline = true
            isClickable = true
            contentDescription = s.title + ". " + s.count() + " episodes, " +
                "one choice in each. See the episodes"
            tapped(this) { openSeries() }
        }
        picture(s.picture, 720)?.let { bitmap ->
            card.addView(ImageView(activity).apply {
                setImageBitmap(bitmap)
                scaleType = ImageView.ScaleType.CENTER_CROP
            }, FrameLayout.LayoutParams(-1, -1))
        }
        card.addView(View(activity).apply {
            // BOTTOM_TOP puts the darkest stop at the bottom, behind the title and subtitle.
            background = GradientDrawable(
                GradientDrawable.Orientation.BOTTOM_TOP,
                intArrayOf(0xE0081218.toInt(), 0x80081218.toInt(),
                    0x1A081218, 0x1A081218)
            )
        }, FrameLayout.LayoutParams(-1, -1))
        // Episode count pill in the top left corner of the cover.
        card.addView(activity.text(s.count().toString() + " EPISODES", 14f,
            0xFFFFDA02.toInt(), Typeface.BOLD).apply {
            gravity = Gravity.CENTER
            letterSpacing = 0.04f
            setPadding(activity.dp(10), 0, activity.dp(10), 0)
            background = activity.rounded(0xBF081218.toInt(), 14)
            setLineSpacing(0f, 1f)
            includeFontPadding = false
        }, FrameLayout.LayoutParams(-2, activity.dp(28)).apply {
            topMargin = activity.dp(10)
            leftMargin = activity.dp(10)
        })
        card.addView(activity.vertical().apply {
            setPadding(activity.dp(14), 0, activity.dp(14), activity.dp(12))
            addView(activity.text(s.title, 19f, -1, Typeface.BOLD).apply {
                maxLines = 2
                setLineSpacing(0f, 1f)
                setShadowLayer(6f, 0f, 1f, 0x99000000.toInt())
            })
            addView(activity.text("One choice in each episode", 14f,
                0xE6FFFFFF.toInt()).apply {
                setLineSpacing(0f, 1f)
            }, activity.lp(4))
        }, FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM))
        // The 9dp top margin lets the two faded strips peek out above the cover. Views added
        // earlier draw behind, so the strips at 0dp and 4dp stay behind the cover.
        addView(card, FrameLayout.LayoutParams(-1, -1).apply {
            topMargin = activity.dp(9)
        })
    }

    // One series: its cover with title, summary and play button on the left,
    // the episode list on the right. Falls back to the paths page without a series.
    private fun seriesPage(): View {
        // With no series, the stored page is switched to PATHS before building that page, so the
        // recorded page always matches the view that is returned.
        val s = series() ?: run {
            this.page = Page.PATHS
            return pathsPage()
        }
        val heard = heard(s)
        val next = s.next(heard)
        val upNext = s.upNext(heard)
        val row = activity.horizontal().apply { setBackgroundColor(0xFF0E1B24.toInt()) }

        val heroBox = FrameLayout(activity).apply {
            // dim is 0 here because the gradient below does the darkening instead.
            backdrop(this, s.picture, dim = 0)
            addView(View(activity).apply {
                background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    intArrayOf(0x400A141B, 0x800A141B.toInt(), 0xF50A141B.toInt(),
                        0xF50A141B.toInt()))
            }, FrameLayout.LayoutParams(-1, -1))
        }
        val hero = activity.vertical().apply {
            setPadding(activity.dp(16), activity.dp(12), activity.dp(16),
                activity.dp(14))
            // Added after the backdrop and gradient so the text and buttons draw on top of them.
            heroBox.addView(this, FrameLayout.LayoutParams(-1, -1))
        }
        val back = FrameLayout(activity).apply {
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(0x2EFFFFFF)
            }
            isClickable = true
            contentDescription = "Back to Choose your path"
            addView(activity.icon(R.drawable.ic_back, -1, 22),
                FrameLayout.LayoutParams(activity.dp(22), activity.dp(22), Gravity.CENTER))
            tapped(this, onDark = true, ::seriesBack)
        }
        hero.addView(back, LinearLayout.LayoutParams(activity.dp(44), activity.dp(44)))
        // A weighted spacer takes the free height, pushing the title, summary and play button to
        // the bottom of the cover.
        hero.addView(View(activity), LinearLayout.LayoutParams(1, 0, 1f))
        hero.addView(activity.text(s.title, 24f, -1,
            Typeface.BOLD).apply { setLineSpacing(0f, 1f) })
        s.summary?.let {
            hero.addView(activity.text(it, 14f, 0xE6FFFFFF.toInt()).apply {
                setLineSpacing(0f, 1.05f)
            }, activity.lp(6))
        }
        // With no next episode, the play button is left out entirely.
        if (next != null) {
            hero.addView(yellowButton("Play Episode ${next.n}", R.drawable.ic_play,
                "Play Episode ${next.n}, ${next.title}") { chooseEpisode(next) }
                , LinearLayout.LayoutParams(-2, activity.dp(44)).apply {
                    topMargin = activity.dp(10)
                })
        }
        // Width 0 with weights 43 and 57 splits the row 43:57 between the cover and the episode
        // list.
        row.addView(heroBox, LinearLayout.LayoutParams(0, -1, 43f))

        // Episode total and how many of the series' episodes were heard.
        val light = activity.vertical().apply {
            setPadding(activity.dp(12), activity.dp(12), activity.dp(14), activity.dp(12))
            addView(activity.horizontal().apply {
                setPadding(activity.dp(2), 0, activity.dp(2), activity.dp(4))
                addView(activity.text("${s.count()} EPISODES", 14f,
                    0xBFFFFFFF.toInt(), Typeface.BOLD).apply {
                    letterSpacing = 0.04f
                }, LinearLayout.LayoutParams(0, -2, 1f))
                // Only numbers that are episodes of this series are counted, so stray entries in
                // the heard set don't inflate the total. For example, heard {1, 2, 9} in a
                // three-episode series shows "2 heard".
                addView(activity.text("${heard.count { s.episode(it) != null }} heard",
                    14f, 0xBFFFFFFF.toInt()))
            })
            for (episode in s.list()) {
                // Up next is matched by episode number. When upNext is null, no row is
                // highlighted.
                addView(episodeRow(s, episode, episode.n in heard, upNext?.n == episode.n),
                    LinearLayout.LayoutParams(-1, activity.dp(64)).apply {
                        topMargin = activity.dp(6)
                    })
            }
        }
        // The list scrolls when there are more rows than fit. Each row is 64dp plus a 6dp gap.
        val scroll = ScrollView(activity).apply {
            isVerticalScrollBarEnabled = false
            addView(light)
        }
        row.addView(scroll, LinearLayout.LayoutParams(0, -1, 57f))
        return row
    }

    // One episode row: picture, number, title and its state (heard, coming soon or up next).
    private fun episodeRow(
        s: SeriesStory,
        e: SeriesEpisode,
        heard: Boolean,
        next: Boolean
    ): View = activity.horizontal().apply {
        // Read once and reused for the picture alpha, the title colour, the description and the
        // state badge.
        val ready = e.ready()
        gravity = Gravity.CENTER_VERTICAL
        setPadding(activity.dp(6), activity.dp(6), activity.dp(10), activity.dp(6))
        // The up next row gets a yellow tint. Other rows get a faint white fill.
        background = activity.rounded(
            if (next) 0x1FFFDA02 else 0x0FFFFFFF, 12,
            if (next) 0xFFFFDA02.toInt() else 0, 2
        )
        isClickable = true
        // Order matters: heard wins over every other state, and "up next" is announced only for a
        // ready episode.
        contentDescription = "Episode ${e.n}, ${e.title}" + when {
            heard -> ", heard"
            next && ready -> ", up next"
            !ready -> ", coming soon"
            else -> ""
        }
        tapped(this, onDark = true) { chooseEpisode(e) }
        addView(roundPic(e.picture, 8).apply {
            if (!ready) alpha = 0.55f
        }, LinearLayout.LayoutParams(activity.dp(70), activity.dp(50)))
        addView(activity.vertical().apply {
            setPadding(activity.dp(10), 0, activity.dp(6), 0)
            addView(activity.text("Episode ${e.n}", 14f,
                if (next) 0xFFFFDA02.toInt() else 0xBFFFFFFF.toInt(), Typeface.BOLD).apply {
                setLineSpacing(0f, 1f)
            })
            addView(activity.text(e.title, 16f,
                if (ready) -1 else 0xB3FFFFFF.toInt(), Typeface.BOLD).apply {
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
                setLineSpacing(0f, 1f)
            }, activity.lp(2))
        }, LinearLayout.LayoutParams(0, -2, 1f))
        // Heard shows the check, otherwise an unready episode shows "Coming soon" even when it is
        // next. Only a ready, unheard next episode gets the "Up next" pill.
        when {
            heard -> addView(checkDot(),
                LinearLayout.LayoutParams(activity.dp(26), activity.dp(26)))
            !ready -> addView(activity.text("Coming soon", 14f,
                0xBFFFFFFF.toInt(), Typeface.BOLD).apply {
                gravity = Gravity.CENTER
                setPadding(activity.dp(9), 0, activity.dp(9), 0)
                background = activity.rounded(0x1FFFFFFF, 13)
                includeFontPadding = false
            }, LinearLayout.LayoutParams(-2, activity.dp(26)))
            next -> addView(activity.text("Up next", 14f,
                0xFF034D33.toInt(), Typeface.BOLD).apply {
                gravity = Gravity.CENTER
                setPadding(activity.dp(9), 0, activity.dp(9), 0)
                background = activity.rounded(0xFFFFDA02.toInt(), 13)
                includeFontPadding = false
            }, LinearLayout.LayoutParams(-2, activity.dp(26)))
        }
    }

}
