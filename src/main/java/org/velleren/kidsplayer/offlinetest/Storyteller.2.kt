package org.velleren.kidsplayer.offlinetest

import android.graphics.Typeface
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.content.SharedPreferences

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class Storyteller(
    private val a: KidActivity,
    private val prefs: SharedPreferences,
    private val gson: Gson,
) {

    companion object

    private var pack: StoryPack? = null

    // Every screen the stories can show.
    private enum class Page { HERO, PLACE, OBJECT, PLAY, KEEP, MINE, PATHS, PATH_PICK, PATH_PLAY, PATH_ASK, PATH_END, SERIES, EP_PLAY, EP_ASK, EP_END }

    private var page: Page? = null       // the screen you are on.
    private var busy = false
    private var hero: StoryChoice? = null    // the picks the three picker pages filled in.
    private var place: StoryChoice? = null
    private var thing: StoryChoice? = null
    private var namePlayer: MediaPlayer? = null    // the short clip playing now, if any.
    private var voicePicker: View? = null

    // the hero, place and object a kept story's key names, or null when the pack lacks one of them.
    private fun choices(p: StoryPack, key: String?): Triple<StoryChoice, StoryChoice, StoryChoice>? {
        // A key that doesn't split, or any one part the pack doesn't have, makes the whole result
        // null; there is never a partial triple.
        val (heroId, placeId, thingId) = StoryPack.split(key) ?: return null
        val h = p.hero(heroId) ?: return null
        val pl = p.place(placeId) ?: return null
        val t = p.thing(thingId) ?: return null
        return Triple(h, pl, t)
    }

    // the kept stories this pack can still tell.
    private fun keptHere(p: StoryPack, s: StoryShelf = shelf()): List<KeptStory> =
        s.kept.filter { choices(p, it.key) != null }

    private fun title(c: Triple<StoryChoice, StoryChoice, StoryChoice>): String =
        "${c.first.name} \u00b7 ${c.second.name} \u00b7 ${c.third.name}"

    // title and play count of every kept story this pack can tell.
    fun keptForCopy(): List<Pair<String, Int>> {
        val pk = pack() ?: return emptyList()
        // keptHere already filtered these, so mapNotNull only guards the lookup it repeats.
        return keptHere(pk).mapNotNull { k -> choices(pk, k.key)?.let { title(it) to k.plays } }
    }

    private fun shelf(): StoryShelf {
        // Bad JSON, or a parse that yields null, falls back to an empty list instead of throwing.
        val kept = runCatching {
            gson.fromJson<List<KeptStory?>>(
                prefs.getString("kept", "[]"), object : TypeToken<List<KeptStory?>>() {}.type
            )
        }.getOrNull() ?: emptyList()
        val erased = runCatching {
            gson.fromJson<List<ErasedStory?>>(
                prefs.getString("erased", "[]"), object : TypeToken<List<ErasedStory?>>() {}.type
            )
        }.getOrNull() ?: emptyList()

        // Null entries and entries without a key are dropped here, so later code can count on
        // `key` (and `story.key`) being set.
        val out = StoryShelf(
            kept.filterNotNull().filter { it.key != null },
            erased.filterNotNull().filter { it.story?.key != null })
        // Reading the shelf can also write it. When forgetOld drops something, the trimmed shelf
        // is saved right away.
        if (out.forgetOld(System.currentTimeMillis())) save(out)
        return out
    }

    /**
     * commit() writes both lists in one edit and returns only after the write, so "kept" and
     * "erased" are stored together.
     */
    private fun save(s: StoryShelf) {
        prefs.edit()
            .putString("kept", gson.toJson(s.kept))
            .putString("erased", gson.toJson(s.erased))
            .commit()
    }

    // change the shelf, save it, and say what happened. every change goes through here.
    private fun change(doing: String, change: (StoryShelf) -> Unit) {
        // Each change starts from a freshly read shelf, not a cached one, so it never writes over
        // a newer saved copy.
        val s = shelf()
        change(s)
        save(s)
        Log.i("PixStory", "$doing: ${s.kept.size} kept, ${s.erased.size} in Recently deleted")
    }

    private fun clearPicks() {
        hero = null; place = null; thing = null
    }

    // go to another screen and speak its question.
    private fun go(p: Page) {
        // The page is set and busy is cleared before the redraw, so the redraw shows the new
        // screen. The question is spoken only after that.
        page = p
        busy = false
        a.redraw()
        ask(p)
    }

    // speak the question a screen asks, if it has one.
    private fun ask(p: Page) {
        val pk = pack ?: return
        // Only these four pages speak a question. Every other page, or one whose question the pack
        // lacks, stays quiet.
        val q = when (p) {
            Page.HERO -> pk.askHero
            Page.PLACE -> pk.askPlace
            Page.OBJECT -> pk.askObject
            Page.KEEP -> pk.askKeep
            else -> null
        } ?: return
        clip(audio(pk, q))
    }

    // play a short spoken clip; if it won't open, drop it quietly.
    private fun clip(path: String) {
        // Only one clip plays at a time; the one before is released first.
        releaseName()
        val player = MediaPlayer()
        val ok = runCatching {
            player.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            )
            openAsset(player, path)
            player.prepare()
        }.isSuccess
        // If any setup step failed, the player is released and never stored, so namePlayer keeps
        // no half-opened player.
        if (!ok) {
            runCatching { player.release() }
            return
        }
        namePlayer = player
        player.setOnCompletionListener {
            // Only the player that is still current releases itself. A clip that was replaced and
            // later finishes leaves the newer clip alone.
            if (namePlayer === player) releaseName()
        }
        player.start()
    }

    private fun toast(msg: String) {
        a.flash(msg, true)
    }

    fun section(col: LinearLayout, wide: Boolean) {
        if (!on) return
        val pk = pack()
        if (pk == null) { notReadyInto(col); return }
        val row = a.horizontal().apply { gravity = Gravity.NO_GRAVITY }

        val none = hidden().contains("app:en-1")
        val noPaths = visiblePaths(pk).isEmpty()

        // When both card kinds are unavailable, a hint for a grown-up takes the place of the row.
        if (none && noPaths) {
            col.addView(a.text("Ask a grown-up to add some with the gear button at the top.", 17f, 0xFF034D33.toInt()),
                LinearLayout.LayoutParams(-1, -2).apply { topMargin = a.dp(24) }); return
        }
        if (!none) {
            // the pack's make card picture, or its cover when it has none.
            val cover = pk.makeCard ?: pk.cover
            row.addView(typeCard("Make a new story", "Pick a hero, a place and an object",
                cover, "Make a new story: pick a hero, a place and an object", R.drawable.ic_pencil) { open() },
                LinearLayout.LayoutParams(0, -1, 1f))
        }
        if (!noPaths) row.addView(typeCard("Choose your path", "You pick what happens next",
            pk.pathsCard, "Choose your path: you pick what happens next", R.drawable.ic_fork) { openPaths() },
            LinearLayout.LayoutParams(0, -1, 1f).also { if (!none) it.marginStart = a.dp(12) })
        // A lone card is padded with an empty weighted view, so it keeps half the row instead of
        // stretching to full width.
        if (row.childCount == 1) row.addView(android.view.View(a), LinearLayout.LayoutParams(0, 1, 1f).also { it.marginStart = a.dp(12) })
        // This is the full screen height in dp, not half of it. For example, 1920 px at density 3
        // gives 640 dp, and stage is max(254, 574) minus the bar.
        val half = (a.screenHeightPx() / a.resources.displayMetrics.density).toInt()
        val stage = maxOf(254, half - 66) - a.barDp()
        col.addView(row, LinearLayout.LayoutParams(-1, a.dp(stage)))
    }

    // one story type: the pack's picture filling it, the title and a shadowed sub-line
    // at the bottom, and a Start pill at the top end. without a picture it is a plain block.
    private fun typeCard(title: String, sub: String, pic: String?, desc: String, icon: Int, then: () -> Unit): View {
        val art = pic?.let { picture(it, 480) }
        val card = FrameLayout(a).apply {
            isClickable = true; contentDescription = desc
            background = a.rounded(0xFF034D33.toInt(), 18); clipToOutline = true
        }
        tapped(card) { then() }
        if (art != null) {
            card.addView(ImageView(a).apply {
                setImageBitmap(art); scaleType = ImageView.ScaleType.CENTER_CROP
            }, FrameLayout.LayoutParams(-1, -1))
            // The shade is darkest at the bottom (alpha 0xE0), lighter a third of the way up
            // (0x73), and clear from two thirds up, so the white text stays readable over the
            // picture.
            card.addView(android.view.View(a).apply {
                background = android.graphics.drawable.GradientDrawable(
                    android.graphics.drawable.GradientDrawable.Orientation.BOTTOM_TOP,
                    intArrayOf(0xE0000000.toInt(), 0x73000000, 0, 0))
            }, FrameLayout.LayoutParams(-1, -1))
        }
        val overlay = a.vertical().apply { setPadding(a.dp(14), 0, a.dp(12), a.dp(12)) }
        overlay.addView(a.text(title, 22f, 0xFFFFFFFF.toInt(), Typeface.BOLD).apply {
            maxLines = 2; ellipsize = android.text.TextUtils.TruncateAt.END
            setLineSpacing(0f, 1.0f); setShadowLayer(6f, 0f, 1f, 0x99000000.toInt())
        })
        overlay.addView(a.text(sub, 13f, 0xFFFFFFFF.toInt()).apply {
            maxLines = 2; setLineSpacing(0f, 1.0f)
            setShadowLayer(6f, 0f, 1f, 0x99000000.toInt())
        }, a.lp(3))
        card.addView(overlay, FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM))
        // The pill runs the same action as tapping the card.
        val pill = a.pill("Start", icon, 0xFFFFDA02.toInt(), 0xFF034D33.toInt(), 16f, 18, 12, 16) { then() }
        pill.contentDescription = desc
        card.addView(pill, FrameLayout.LayoutParams(-2, a.dp(44), Gravity.END or Gravity.TOP).apply {
            topMargin = a.dp(12); rightMargin = a.dp(12)
        })
        return card
    }

    // the top-bar button is the narrator button.
    fun headerButton(): View? = voiceButton()

    // the top-bar voice button: mic + "Narrator"; only when there is more than one voice.
    private fun voiceButton(): View? {
        if (!on) return null
        val pk = pack() ?: return null
        val who = narrator(pk) ?: return null
        // With a single voice there is nothing to choose, so there is no button.
        if (pk.voices().size < 2) return null
        return a.horizontal().apply {
            gravity = Gravity.CENTER_VERTICAL
            background = a.rounded(0xFFE8F5EE.toInt(), 20)
            setPadding(a.dp(4), 0, a.dp(14), 0); isClickable = true
            contentDescription = "Narrator: ${who.name}. Tap to change"
            tapped(this) { openVoicePicker(pk) }
            addView(FrameLayout(a).apply {
                background = android.graphics.drawable.GradientDrawable().apply {
                    shape = android.graphics.drawable.GradientDrawable.OVAL
                    setColor(0xFF034D33.toInt())
                }
                addView(a.icon(R.drawable.ic_mic, 0xFFFFFFFF.toInt(), 18),
                    FrameLayout.LayoutParams(a.dp(18), a.dp(18), Gravity.CENTER))
            }, LinearLayout.LayoutParams(a.dp(32), a.dp(32)).apply { marginEnd = a.dp(8) })
            addView(a.text("Narrator", 15f, 0xFF034D33.toInt(), Typeface.BOLD).apply {
                maxLines = 1; setLineSpacing(0f, 1.0f)
            })
        }
    }

    // a sheet over the whole screen with one tile per voice; tapping a tile picks that voice.
    private fun openVoicePicker(p: StoryPack) {
        // Any open picker is closed first, so there is at most one overlay on the screen.
        closeVoicePicker()
        val screen = a.window.decorView as ViewGroup
        val overlay = FrameLayout(a).apply {
            // A clickable overlay soaks up taps so they don't reach the views beneath it.
            setBackgroundColor(0x8C034D33.toInt()); isClickable = true
        }
        val panel = a.vertical().apply {
            background = a.rounded(0xFFFFFFFF.toInt(), 22)
            setPadding(a.dp(18), a.dp(14), a.dp(18), a.dp(16))
        }
        val bar = a.horizontal().apply { gravity = Gravity.CENTER_VERTICAL }
        bar.addView(a.text("Narrator", 21f, 0xFF034D33.toInt(), Typeface.BOLD),
            LinearLayout.LayoutParams(0, -2, 1f))
        val done = a.text("Done", 16f, 0xFFFFFFFF.toInt(), Typeface.BOLD).apply {
            gravity = Gravity.CENTER
            background = a.rounded(0xFF034D33.toInt(), 20)
            setPadding(a.dp(18), 0, a.dp(18), 0)
            isClickable = true; contentDescription = "Done"
        }
        // The redraw lets the header button pick up the newly chosen narrator.
        tapped(done) { closeVoicePicker(); a.redraw() }
        bar.addView(done, LinearLayout.LayoutParams(-2, a.dp(44)))
        panel.addView(bar)

        val row = a.horizontal()
        // Each voice is paired with its card so paintVoicePicker can mark the chosen one.
        val rings = ArrayList<Pair<StoryNarrator, FrameLayout>>()
        for ((i, n) in p.voices().withIndex()) {
            val card = FrameLayout(a).apply { isClickable = true }
            card.addView(a.vertical().apply {
                gravity = Gravity.CENTER
                addView(FrameLayout(a).apply {
                    background = android.graphics.drawable.GradientDrawable().apply {
                        shape = android.graphics.drawable.GradientDrawable.OVAL
                        setColor(0xFF034D33.toInt())
                    }
                    addView(a.icon(R.drawable.ic_speaker, 0xFFFFFFFF.toInt(), 30),
                        FrameLayout.LayoutParams(a.dp(30), a.dp(30), Gravity.CENTER))
                }, LinearLayout.LayoutParams(a.dp(64), a.dp(64)))
                addView(a.text(n.name, 22f, 0xFF034D33.toInt(), Typeface.BOLD).apply {
                    gravity = Gravity.CENTER
                }, a.lp(8))
            }, FrameLayout.LayoutParams(-1, -1, Gravity.CENTER))
            val tick = FrameLayout(a).apply {
                tag = "tick"
                background = android.graphics.drawable.GradientDrawable().apply {
                    shape = android.graphics.drawable.GradientDrawable.OVAL
                    setColor(0xFF034D33.toInt())
                }
                addView(a.icon(R.drawable.ic_check, 0xFFFFFFFF.toInt(), 16),
                    FrameLayout.LayoutParams(a.dp(16), a.dp(16), Gravity.CENTER))
            }
            card.addView(tick, FrameLayout.LayoutParams(a.dp(26), a.dp(26), Gravity.END or Gravity.TOP)
                .apply { topMargin = a.dp(10); rightMargin = a.dp(10) })
            // The narrator is set first, then the tiles are repainted to match it.
            tapped(card) { setNarrator(p, n); paintVoicePicker(p, rings) }
            rings.add(n to card)
            row.addView(card, LinearLayout.LayoutParams(0, a.dp(150), 1f).apply {
                // There is a gap between cards but none after the last.
                if (i < p.voices().size - 1) marginEnd = a.dp(12)
            })
        }
        panel.addView(row, a.lp(12))
        panel.addView(a.text("Tap a name to hear the voice.", 14f, 0xFF4A4A4A.toInt()).apply {
            gravity = Gravity.CENTER
        }, a.lp(10))
        overlay.addView(panel, FrameLayout.LayoutParams(a.dp(420), -2, Gravity.CENTER))
        // The tiles are painted before the overlay is shown, so it first appears with the current
        // voice marked.
        paintVoicePicker(p, rings)
        screen.addView(overlay, ViewGroup.LayoutParams(-1, -1))
        voicePicker = overlay
        Log.i("PixStory", "voice picker")
    }

}
