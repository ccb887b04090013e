package org.velleren.kidsplayer.offlinetest

import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout

class Storyteller(private val activity: KidActivity) {
    private var askRestart = false
    private var hero: StoryChoice? = null
    private var path: PathStory? = null
    private var pathObject: String? = null
    private var pathPart = 0
    private var pathPicture: String? = null
    private var restartWasPlaying = false
    private var page = Page.HERO
    private val pathPicks = mutableListOf<String>()    // ids, oldest first
    private var pathParts: List<PathPart> = emptyList()
    private var pathFills = listOf<View>()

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

    private fun cornerCard(o: PathObject): View {
        val box = FrameLayout(activity)
        box.setBackground(activity.rounded(0xFFFFDA02.toInt(), 15))
        // Falls back to the label when the name is null or blank.
        val nm = o.name?.takeIf { it.isNotBlank() } ?: o.label
        // Only the first letter is lowered, so "Wand" reads "Your magic object: wand".
        box.contentDescription = "Your magic object: " + nm.replaceFirstChar { it.lowercase() }
        val img = FrameLayout(activity)
        // Clipping keeps the picture inside the rounded corners.
        img.setBackground(activity.rounded(0xFF12261B.toInt(), 12)); img.clipToOutline = true
        fill(img, o.picture)
        box.addView(
            img,
            FrameLayout.LayoutParams(activity.dp(62), activity.dp(62), Gravity.CENTER)
        )
        return box
    }
    private fun pathNode(done: Boolean): View =
        if (done) {
            FrameLayout(activity).apply {
                background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(0xFF1E3A2B.toInt()); setStroke(activity.dp(2), 0xFFFFDA02.toInt()) }
                addView(activity.icon(R.drawable.ic_check, Color.WHITE, 15),
                    FrameLayout.LayoutParams(activity.dp(15), activity.dp(15), Gravity.CENTER))
            }
        } else {
            activity.text("?", 13f, Color.WHITE, Typeface.BOLD).apply {
                gravity = Gravity.CENTER
                // Dropping the font padding and extra line spacing keeps the "?" centred in the
                // circle.
                includeFontPadding = false
                setLineSpacing(0f, 1f)
                background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    // The outline is dashed, with 3dp dashes and 2dp gaps.
                    setStroke(activity.dp(2), 0x8CFFFFFF.toInt(), activity.dp(3).toFloat(), activity.dp(2).toFloat())
                }
            }
        }


    private fun pathPlayPage(): View {
        val st = path
        // If no path story is set, or the player holds a different story than this path's uri, the
        // list of paths is shown instead, and page is reset so it matches what is on screen.
        if (st == null || activity.storyActive() != pathUri(st)) {
            page = Page.PATHS
            return pathsPage()
        }
        val obj = st.magicObject(pathObject)
        val playing = activity.storyPlaying()
        val col = activity.vertical().apply {
            setBackgroundColor(0xFF034D33.toInt())
            setPadding(activity.dp(20), activity.dp(20), activity.dp(22), activity.dp(18))
            addView(pathBack(), LinearLayout.LayoutParams(-1, activity.dp(44)))

            val head = activity.horizontal().apply {
                gravity = Gravity.CENTER
                addView(
                    FrameLayout(activity).apply {
                        setBackground(activity.rounded(0xFF12261B.toInt(), 14))
                        clipToOutline = true
                        // A picture saved for this path is used before the story's own picture.
                        fill(this, pathPicture ?: st.picture)
                    },
                    LinearLayout.LayoutParams(activity.dp(132), activity.dp(99)).apply {
                        setMarginEnd(activity.dp(16))
                    }
                )
                addView(
                    activity.vertical().apply {
                        addView(activity.text(st.title, 20f, Color.WHITE, Typeface.BOLD).apply {
                            maxLines = 2
                            ellipsize = android.text.TextUtils.TruncateAt.END
                            setLineSpacing(0f, 1f)
                        })
                        // the choice just made, sitting under the title
                        val last = pathPicks.lastOrNull()
                            ?.let { id -> st.questions().getOrNull(pathPicks.size - 1)?.answers()?.firstOrNull { it.id == id } }
                        // last is null when nothing has been picked yet, when the question at
                        // index pathPicks.size - 1 is missing, or when the saved id matches none
                        // of its answers; then no chip is added.
                        if (last != null) addView(
                            activity.horizontal().apply {
                                background = activity.rounded(0x1FFFFFFF, 18)
                                setPadding(
                                    activity.dp(5), activity.dp(5),
                                    activity.dp(12), activity.dp(5)
                                )
                                // Without a magic object the chip shows a plain check node; with
                                // one it shows the picked answer's picture.
                                addView(
                                    (if (obj == null) pathNode(true)
                                    else pictureNode(last.picture, 0xFFFFDA02.toInt(), 1f)).apply {
                                        layoutParams = LinearLayout.LayoutParams(activity.dp(26), activity.dp(26)).apply {
                                            setMarginEnd(activity.dp(7))
                                        }
                                    }
                                )
                                addView(activity.text(last.picked(), 14f, Color.WHITE, Typeface.BOLD).apply {
                                    maxLines = 1
                                    ellipsize = android.text.TextUtils.TruncateAt.END
                                    setLineSpacing(0f, 1f)
                                })
                            },
                            LinearLayout.LayoutParams(-2, -2).apply { topMargin = activity.dp(8) }
                        )
                    },
                    LinearLayout.LayoutParams(activity.dp(250), -2)
                )
            }
            // A height of 0 with weight 1 gives the header whatever height the back bar and player
            // row leave.
            addView(head, LinearLayout.LayoutParams(-1, 0, 1f))

            val listen = activity.horizontal().apply {
                background = activity.rounded(0x1AFFFFFF, 20)
                setPadding(activity.dp(14), activity.dp(12), activity.dp(14), activity.dp(12))
                addView(
                    activity.roundButton(if (playing) R.drawable.ic_pause else R.drawable.ic_play, Color.WHITE, 0xFF034D33.toInt(), 68, 32, if (playing) "Pause" else "Play") { }
                        .also { tapped(it) { activity.toggleStory() } },
                    LinearLayout.LayoutParams(activity.dp(68), activity.dp(68)).apply {
                        setMarginEnd(activity.dp(16))
                    }
                )
                addView(
                    activity.vertical().apply {
                        // Falls back to a generic line when the hero name is null or blank.
                        val headline = st.hero?.takeIf { it.isNotBlank() }?.let { "$it's story is playing" }
                            ?: "Your story is playing"
                        addView(
                            activity.horizontal().apply {
                                gravity = Gravity.CENTER_VERTICAL
                                addView(
                                    activity.text(if (playing) headline else "Paused", 20f, Color.WHITE, Typeface.BOLD).apply {
                                        maxLines = 1; ellipsize = android.text.TextUtils.TruncateAt.END
                                        setLineSpacing(0f, 1f)
                                    },
                                    LinearLayout.LayoutParams(0, -2, 1f)
                                )
                                addView(
                                    activity.pill("Start again", R.drawable.ic_restart, 0x26FFFFFF, Color.WHITE, 16f, 20, 12, 16) { }
                                        .also { tapped(it, true) { askStartAgain() } }.apply {
                                            contentDescription = "Start the story again"
                                        },
                                    LinearLayout.LayoutParams(-2, activity.dp(48)).apply {
                                        setMarginStart(activity.dp(10))
                                    }
                                )
                            }
                        )
                        // progress bars, one per part, with a node before each
                        // question's part and the magic object at its own part
                        val total = st.bars()
                        // If pathPart is outside pathParts (for example, an empty list), this
                        // falls back to bar 0, so no bar is drawn full.
                        val partBar = pathParts.getOrNull(pathPart)?.bar ?: 0
                        // bar index -> question (and so saved answer) at that part
                        val barToQuestion = st.questions().indices.associateBy { st.barsBefore(it) }
                        val tracker = activity.horizontal().apply {
                            // Parts are read out counting from 1, so partBar 2 of 5 bars reads
                            // "Part 3 of 5".
                            contentDescription = "Part ${partBar + 1} of $total. ${pathPicks.size} of ${st.questions().size} choices made.${if (obj != null) " Your object's part and the end come last." else ""}"
                            val fills = mutableListOf<View>()
                            // -1 never equals a bar index, so the object node is skipped when
                            // there is no object.
                            val objectBar = if (obj != null) st.objectBar() else -1
                            for (bar in 0 until total) {
                                barToQuestion[bar]?.let { q ->
                                    val made = q < pathPicks.size
                                    // with a magic object, the picture of the answer
                                    // picked at this part shows as the node
                                    val face = if (obj != null && made)
                                        // If the saved id matches no answer, face stays null and
                                        // the plain node is used.
                                        st.questions().getOrNull(q)?.answers()
                                            ?.firstOrNull { it.id == pathPicks[q] }?.picture else null
                                    addView(
                                        (if (face != null) pictureNode(face, 0xFFFFDA02.toInt(), 1f) else pathNode(made)).apply {
                                            // Answered nodes are drawn at 26dp, and open ones at
                                            // 22dp.
                                            layoutParams = LinearLayout.LayoutParams(activity.dp(if (made) 26 else 22), activity.dp(if (made) 26 else 22)).apply { setMarginEnd(activity.dp(6)) }
                                        }
                                    )
                                }
                                if (obj != null && bar == objectBar) {
                                    // The object counts as reached once the current part is at or
                                    // past its bar.
                                    val got = partBar >= objectBar
                                    addView(
                                        pictureNode(obj.picture, if (got) 0xFFFFDA02.toInt() else 0xB3FFFFFF.toInt(), if (got) 1f else 0.75f).apply {
                                            layoutParams = LinearLayout.LayoutParams(activity.dp(26), activity.dp(26)).apply { setMarginEnd(activity.dp(6)) }
                                        }
                                    )
                                }
                                addView(
                                    FrameLayout(activity).apply {
                                        background = activity.rounded(0x40FFFFFF, 4)
                                        clipToOutline = true
                                        val fill = View(activity).apply {
                                            setBackgroundColor(0xFFFFDA02.toInt())
                                            // Scaling from the left edge makes the fill grow left
                                            // to right. Bars before the current part start full,
                                            // and the current part and later ones start empty.
                                            pivotX = 0f
                                            scaleX = if (bar < partBar) 1f else 0f
                                        }
                                        addView(fill, FrameLayout.LayoutParams(-1, -1))
                                        fills.add(fill)
                                    },
                                    LinearLayout.LayoutParams(0, activity.dp(8), 1f).apply {
                                        // The last bar gets no end margin, so the row ends flush.
                                        if (bar < total - 1) setMarginEnd(activity.dp(6))
                                    }
                                )
                            }
                            // pathFills is replaced before tick() runs, so it holds this page's
                            // bars rather than a previous page's.
                            pathFills = fills
                            tick()
                        }
                        addView(tracker, activity.lp(8))
                    },
                    LinearLayout.LayoutParams(0, -2, 1f)
                )
            }
            addView(listen, activity.lp())
        }
        // Without a magic object there is no corner card to overlay. The restart card, when asked
        // for, still covers the whole page.
        if (obj == null) return if (askRestart) withRestartCard(col, st) else col
        val edged = FrameLayout(activity).apply {
            setBackgroundColor(0xFF034D33.toInt())
            addView(col, FrameLayout.LayoutParams(-1, -1))
            addView(
                cornerCard(obj),
                FrameLayout.LayoutParams(activity.dp(68), activity.dp(68), Gravity.TOP or Gravity.END)
                    .apply {
                        topMargin = activity.dp(15)
                        rightMargin = activity.dp(19)
                    }
            )
        }
        // The restart card wraps the frame that holds the corner card, so it shades that too.
        return if (askRestart) withRestartCard(edged, st) else edged
    }

    // The story is paused behind the restart card and resumed if they keep
    // listening.
    private fun askStartAgain() {
        // This is recorded before pausing, because after toggleStory() storyPlaying() would no
        // longer show the earlier state.
        restartWasPlaying = activity.storyPlaying()
        askRestart = true
        Log.i("PixStory", "path start again asked")
        // When playing, the toggle pauses the story. Otherwise the page is only redrawn, now with
        // the card.
        if (restartWasPlaying) activity.toggleStory() else activity.showStory()
    }

    private fun keepListening() {
        // Cleared before the redraw, so the card is not built again.
        askRestart = false
        Log.i("PixStory", "path start again: kept listening")
        // resume only if it was playing when the card opened and is stopped now
        if (restartWasPlaying && !activity.storyPlaying()) activity.toggleStory() else activity.showStory()
    }

    private fun startAgain(st: PathStory) {
        // Cleared first, so the page that follows is not drawn under the card.
        askRestart = false
        Log.i("PixStory", "path start again: " + st.id)
        // Stories with magic objects go back to the object pick before the path restarts.
        if (st.hasObjects()) openPick(st, false) else startPath(st)
    }

    /**
     * True only on the PATH_ASK and KEEP pages.
     */
    fun holdsBatteryCard(): Boolean = page == Page.PATH_ASK || page == Page.KEEP

    private fun withRestartCard(under: View, st: PathStory): View {
        val box = FrameLayout(activity)
        box.addView(under, FrameLayout.LayoutParams(-1, -1))
        val shade = FrameLayout(activity).apply {
            setBackgroundColor(0x8C031E14.toInt())
            // A clickable shade takes touches itself, so taps outside the card do not reach the
            // page below.
            isClickable = true
        }
        val card = activity.vertical().apply {
            gravity = Gravity.CENTER_HORIZONTAL
            background = activity.rounded(Color.WHITE, 22)
            setPadding(activity.dp(20), activity.dp(18), activity.dp(20), activity.dp(16))
        }
        val badge = FrameLayout(activity).apply {
            background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(0xFFFFDA02.toInt()) }
            addView(activity.icon(R.drawable.ic_restart, 0xFF034D33.toInt(), 34),
                FrameLayout.LayoutParams(activity.dp(34), activity.dp(34), Gravity.CENTER))
        }
        card.addView(badge, LinearLayout.LayoutParams(activity.dp(64), activity.dp(64)))
        // Falls back to a generic question when the hero name is null or blank.
        val question = st.hero?.takeIf { it.isNotBlank() }?.let { "Start $it's story again?" }
            ?: "Start this story again?"
        card.addView(
            activity.text(question, 20f, 0xFF034D33.toInt(), Typeface.BOLD).apply {
                gravity = Gravity.CENTER
                maxLines = 2
                setLineSpacing(0f, 1f)
            },
            activity.lp(10)
        )
        val yes = activity.text("Yes, start again", 18f, Color.WHITE, Typeface.BOLD).apply {
            gravity = Gravity.CENTER
            background = activity.rounded(0xFF034D33.toInt(), 26)
            isClickable = true
            maxLines = 1
        }
        tapped(yes, true) { startAgain(st) }
        card.addView(yes, LinearLayout.LayoutParams(-1, activity.dp(52)).apply { topMargin = activity.dp(14) })
        val keep = activity.text("Keep listening", 18f, 0xFF034D33.toInt(), Typeface.BOLD).apply {
            gravity = Gravity.CENTER
            background = activity.rounded(0xFFE8F5EE.toInt(), 26)
            isClickable = true
            maxLines = 1
        }
        tapped(keep, false) { keepListening() }
        card.addView(keep, LinearLayout.LayoutParams(-1, activity.dp(52)).apply { topMargin = activity.dp(10) })
        shade.addView(card, FrameLayout.LayoutParams(activity.dp(330), -2, Gravity.CENTER))
        box.addView(shade, FrameLayout.LayoutParams(-1, -1))
        return box
    }

}
