package org.velleren.kidsplayer.offlinetest

import android.animation.Animator
import android.animation.ValueAnimator
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import java.util.Locale

class Storyteller(private val activity: KidActivity) {

    private val main = Handler(Looper.getMainLooper())
    private enum class Page { HERO, PLACE, OBJECT, PLAY, KEEP, MINE, PATHS, PATH_PICK, PATH_PLAY, PATH_ASK, PATH_END, SERIES, EP_PLAY, EP_ASK, EP_END }
    private var page: Page? = null
    private var pack: StoryPack? = null
    private var pathEnding: String? = null
    private var tapLock = false

    private fun objectsEndPage(st: PathStory): View {
        val ending = st.magicObject(pathEnding)
        // If the ending cannot be resolved, show the paths page and set page to match what is
        // shown.
        if (ending == null) {
            page = Page.PATHS
            return pathsPage()
        }
        val objects = st.magicObjects()
        // Only endings that match one of this story's objects are counted, so the count never
        // exceeds objects.size.
        val tried = foundEndings(st).filter { id -> objects.any { it.id == id } }.toSet()
        // A non-blank name wins over the label. Its first letter is lowercased so it reads
        // mid-sentence after "You used".
        val used = (ending.name?.takeIf { it.isNotBlank() } ?: ending.label)
            .replaceFirstChar { it.lowercase(Locale.ROOT) }
        // Back link on top; the picture, the object row and the count on the left,
        // the end buttons on the right
        val col = activity.vertical()
        col.setBackgroundColor(0xFF034D33.toInt())
        col.setPadding(activity.dp(20), activity.dp(20), activity.dp(22), activity.dp(18))
        col.addView(pathBack(), LinearLayout.LayoutParams(-1, activity.dp(44)))
        col.addView(activity.horizontal().apply {
            clipChildren = false
            addView(activity.vertical().apply {
                clipChildren = false
                addView(FrameLayout(activity).apply {
                    background = activity.rounded(0xFF12261B.toInt(), 16); clipToOutline = true
                    // A non-blank story-wide end picture replaces the chosen object's picture.
                    fill(this, st.endPicture?.takeIf { it.isNotBlank() } ?: ending.picture)
                }, LinearLayout.LayoutParams(activity.dp(168), activity.dp(126)))
                addView(activity.horizontal().apply {
                    clipChildren = false
                    contentDescription = "You used $used." +
                        " ${tried.size} of ${objects.size} objects tried."
                    objects.forEachIndexed { i, obj ->
                        if (i > 0) addView(View(activity), LinearLayout.LayoutParams(0, 1, 1f))
                        addView(FrameLayout(activity).apply {
                            clipChildren = false
                            addView(FrameLayout(activity).apply {
                                background = activity.rounded(0xFF12261B.toInt(), 10); clipToOutline = true
                                fill(this, obj.picture)
                                // Tried: yellow frame and a check. Not tried: dimmed
                                if (obj.id in tried) foreground = activity.rounded(0, 10, 0xFFFFDA02.toInt(), 3)
                                else alpha = 0.6f
                            }, FrameLayout.LayoutParams(-1, -1))
                            if (obj.id in tried) addView(FrameLayout(activity).apply {
                                background = GradientDrawable().apply {
                                    shape = GradientDrawable.OVAL; setColor(0xFFFFDA02.toInt())
                                }
                                addView(activity.icon(R.drawable.ic_check, 0xFF034D33.toInt(), 12),
                                    FrameLayout.LayoutParams(activity.dp(12), activity.dp(12), Gravity.CENTER))
                            }, FrameLayout.LayoutParams(activity.dp(20), activity.dp(20), Gravity.TOP or Gravity.END).apply {
                                // Negative margins push the badge 5 dp past the tile's corner. The
                                // clipChildren = false settings on its ancestors keep it from
                                // being cut off.
                                topMargin = -activity.dp(5); rightMargin = -activity.dp(5)
                            })
                        }, LinearLayout.LayoutParams(activity.dp(50), activity.dp(50)))
                    }
                }, LinearLayout.LayoutParams(activity.dp(168), -2).apply { topMargin = activity.dp(10) })
                // Count right under the row
                addView(activity.text("${tried.size} of ${objects.size} objects tried", 14f, -1, Typeface.BOLD)
                    .apply { maxLines = 1; setLineSpacing(0f, 1f) }, activity.lp(8))
            }, LinearLayout.LayoutParams(activity.dp(168), -2).apply { marginEnd = activity.dp(18) })
            addView(activity.vertical().apply {
                addView(activity.text("The end!", 28f, -1, Typeface.BOLD).apply {
                    setLineSpacing(0f, 1f)
                })
                addView(activity.pill("Try another object", R.drawable.ic_sparkle, -1, 0xFF034D33.toInt(), 18f, 22, 16, 18) {}
                        .apply {
                            // The pill is filled white, so the flash has to be dark green.
                            tapped(this, onDark = false) { openPick(st, jump = true) }
                            gravity = Gravity.CENTER
                        },
                    LinearLayout.LayoutParams(-1, activity.dp(52)).apply { topMargin = activity.dp(9) })
                // The fill is translucent and isDark would call it light, so a white flash is
                // forced.
                addView(activity.pill("Try the other way", R.drawable.ic_fork, 0x26FFFFFF, -1, 16f, 20, 16, 18) {}
                        .apply {
                            tapped(this, onDark = true) { otherWay() }
                            gravity = Gravity.CENTER
                        },
                    LinearLayout.LayoutParams(-1, activity.dp(46)).apply { topMargin = activity.dp(9) })
                addView(activity.pill("Start from the beginning", R.drawable.ic_restart, 0x26FFFFFF, -1, 16f, 20, 16, 18) {}
                        .apply {
                            tapped(this, onDark = true) { openPick(st, jump = false) }
                            gravity = Gravity.CENTER
                        },
                    LinearLayout.LayoutParams(-1, activity.dp(46)).apply { topMargin = activity.dp(9) })
            }, LinearLayout.LayoutParams(0, -2, 1f))
        }, LinearLayout.LayoutParams(-1, 0, 1f).apply { topMargin = activity.dp(10) })
        // This stays unclipped as well, so the badges near the row edge show in full.
        col.clipChildren = false
        return col
    }

    // Flashes the view, then runs the action; taps in between are ignored
    private fun tapped(v: View, onDark: Boolean? = null, run: () -> Unit) {
        v.setOnClickListener {
            // Taps on any view wired through here are dropped while another tap's delay is
            // pending.
            if (tapLock) return@setOnClickListener
            tapLock = true
            flash(v, onDark)
            // The lock is cleared just before the action runs, so only one tap is handled per 180
            // ms across every view wired here, and the flash gets that long on screen before the
            // action runs.
            main.postDelayed({ tapLock = false; run() }, 180)
        }
    }

    // Light-up flash: white over dark surfaces, dark green over light ones;
    // it fades out after a quarter second
    private fun flash(v: View, onDark: Boolean? = null) {
        // An unmeasured view would get an empty overlay, so the flash is skipped, but the caller
        // still posts the action.
        if (v.width == 0 || v.height == 0) return
        val bg = v.background as? GradientDrawable
        val overlay = GradientDrawable().apply {
            // Round backgrounds get a round overlay, the rest the same corner radius
            if (bg?.shape == GradientDrawable.OVAL) shape = GradientDrawable.OVAL
            else cornerRadius = bg?.cornerRadius ?: 0f
            // Dark or light comes from the caller, else from the view's background
            val dark = onDark ?: isDark(v.background)
            setColor(if (dark) 0x66FFFFFF else 0x33034D33)
            setBounds(0, 0, v.width, v.height)
        }
        v.overlay.add(overlay)
        // The overlay stays at full alpha for 250 ms, then fades from 255 to 0 over 450 ms.
        ValueAnimator.ofInt(255, 0).apply {
            startDelay = 250
            duration = 450
            addUpdateListener {
                overlay.alpha = it.animatedValue as Int
                v.invalidate()
            }
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {}
                override fun onAnimationCancel(animation: Animator) {}
                override fun onAnimationRepeat(animation: Animator) {}
                // A cancelled animator also ends, so the overlay is removed either way.
                override fun onAnimationEnd(animation: Animator) { v.overlay.remove(overlay) }
            })
            start()
        }
    }

    private fun isDark(bg: Drawable?): Boolean {
        val color = when (bg) {
            is GradientDrawable -> bg.color?.defaultColor
            is ColorDrawable -> bg.color
            else -> null
        } ?: return false
        // A background at half alpha or less counts as light. A translucent pill such as
        // 0x26FFFFFF (alpha 38) would read as light, so callers on dark pages pass onDark
        // explicitly.
        if (Color.alpha(color) <= 128) return false
        // Weighted luma from 0 to 1. For 0xFF034D33, (0.299·3 + 0.587·77 + 0.114·51) / 255 ≈ 0.20,
        // which is dark. For 0xFFE8F5EE it is ≈ 0.94, which is light.
        val luma = (0.299 * Color.red(color) + 0.587 * Color.green(color)
            + 0.114 * Color.blue(color)) / 255
        return luma < 0.6
    }

    // Center-crops the picture into the rounded box; a book icon when there is none
    private fun addPicture(box: FrameLayout, c: StoryChoice, radius: Int = 14) {
        // The light background shows around the icon when there is no picture.
        box.background = activity.rounded(0xFFE8F5EE.toInt(), radius); box.clipToOutline = true
        val bmp = picture(c.picture)
        if (bmp != null) {
            box.addView(ImageView(activity).apply {
                setImageBitmap(bmp); scaleType = ImageView.ScaleType.CENTER_CROP
            }, FrameLayout.LayoutParams(-1, -1))
        } else {
            box.addView(activity.icon(R.drawable.ic_book, 0xFF034D33.toInt(), 30),
                FrameLayout.LayoutParams(activity.dp(30), activity.dp(30), Gravity.CENTER))
        }
    }

    private fun threePictures(c: Triple<StoryChoice, StoryChoice, StoryChoice>,
                              sizeDp: Int, nameColor: Int?): View =
        activity.horizontal().apply {
            gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
            listOf(c.first, c.second, c.third).forEachIndexed { i, choice ->
                addView(activity.vertical().apply {
                    gravity = Gravity.CENTER_HORIZONTAL
                    addView(FrameLayout(activity).apply { addPicture(this, choice) },
                        LinearLayout.LayoutParams(activity.dp(sizeDp), activity.dp(sizeDp)))
                    // A null nameColor means the pictures have no captions.
                    if (nameColor != null) addView(activity.text(choice.name, 14f, nameColor, Typeface.BOLD).apply {
                        gravity = Gravity.CENTER; maxLines = 2; ellipsize = TextUtils.TruncateAt.END
                    }, LinearLayout.LayoutParams(activity.dp(sizeDp), -2).apply { topMargin = activity.dp(4) })
                }, LinearLayout.LayoutParams(-2, -2).apply {
                    // Gaps go only between the three pictures, with none after the last. Large
                    // tiles (over 60 dp) get 8 dp and small ones 3 dp.
                    if (i < 2) marginEnd = activity.dp(if (sizeDp > 60) 8 else 3)
                })
            }
        }

    private fun notReady(): View {
        val col = activity.vertical()
        col.setBackgroundColor(0xFFFAFAF7.toInt())
        col.setPadding(activity.dp(20), activity.dp(20), activity.dp(22), activity.dp(18))
        val back = activity.pill("Mixette Originals", R.drawable.ic_back, 0xFFE8F5EE.toInt(), 0xFF034D33.toInt(), 16f, 20, 12, 18) {}
        // No onDark is passed, so the light background gives a dark green flash.
        tapped(back) { activity.leaveStory() }
        back.contentDescription = "Back to Mixette Originals"
        col.addView(back, LinearLayout.LayoutParams(-2, activity.dp(44)))
        notReadyInto(col)
        return col
    }

    // Adds the not-ready message to the given column
    private fun notReadyInto(col: LinearLayout) {
        col.addView(activity.text("The stories are not ready yet.", 20f, 0xFF034D33.toInt(), Typeface.BOLD), activity.lp(14))
        col.addView(activity.text("A grown-up can look in Grown-ups, Storyteller.", 16f, 0xFF4A4A4A.toInt()), activity.lp(6))
    }

    /**
     * Off is checked before the pack, so a hub that is off never reports a pack problem.
     */
    fun hubStatus(): String = when {
        !on -> "Off"
        pack() == null -> "Pack problem"
        else -> "On"
    }
}
