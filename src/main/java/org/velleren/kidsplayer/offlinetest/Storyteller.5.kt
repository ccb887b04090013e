package org.velleren.kidsplayer.offlinetest

import android.widget.LinearLayout

/**
 * Builds the storyteller's pages for the kid player.
 */
class Storyteller(private val activity: KidActivity) {

    /**
     * Holds the id of the picked object, or null while nothing has been picked.
     */
    private var objectPicked: String? = null
    private var pickFor: PathStory? = null
    /**
     * This must be assigned before it is read; reading it uninitialised throws.
     */
    private lateinit var page: Page

    companion object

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

    private fun fill(layout: android.widget.FrameLayout, path: String?) {
        val bmp = if (path != null) this.picture(path, 480) else null
        if (bmp != null) {
            val img = android.widget.ImageView(this.activity)
            img.setImageBitmap(bmp)
            img.setScaleType(android.widget.ImageView.ScaleType.CENTER_CROP)
            layout.addView(img, android.widget.FrameLayout.LayoutParams(-1, -1))
        } else {
            // This is used when the path is null or the picture could not be loaded. 17 is
            // Gravity.CENTER, so the 30dp icon sits in the middle of the cover.
            layout.addView(
                this.activity.icon(R.drawable.ic_book, -1, 30),
                android.widget.FrameLayout.LayoutParams(this.activity.dp(30), this.activity.dp(30), 17)
            )
        }
    }

    // A darker lower third so white label text always reads on ANY story art.
    private fun darkFade(): android.view.View {
        val fade = android.view.View(this.activity)
        fade.setBackground(
            android.graphics.drawable.GradientDrawable(
                android.graphics.drawable.GradientDrawable.Orientation.BOTTOM_TOP,
                intArrayOf(-0x34000000, 0x55000000, 0x00000000, 0x00000000)
            )
        )
        return fade
    }

    private fun dashed(color: Int, radius: Int): android.graphics.drawable.GradientDrawable {
        val d = android.graphics.drawable.GradientDrawable()
        d.setCornerRadius(this.activity.dp(radius).toFloat())
        // The stroke is 2dp wide, drawn as 4dp dashes with 3dp gaps.
        d.setStroke(this.activity.dp(2), color, this.activity.dp(4).toFloat(), this.activity.dp(3).toFloat())
        return d
    }

    /** The paths home: one card per visible path, plus the series card when there is one. */
    private fun pathsPage(): android.view.View {
        // A pack must be loaded before this page is built; a null pack throws here.
        val pack = this.pack()!!
        val wrap = this.activity.vertical()
        wrap.setBackgroundColor(0xfffafaf7.toInt())
        wrap.addView(
            this.topRow("Choose your path", null),
            android.widget.LinearLayout.LayoutParams(-1, this.activity.dp(62))
        )
        val four = this.activity.horizontal()
        four.setPadding(this.activity.dp(20), this.activity.dp(8), this.activity.dp(22), this.activity.dp(12))
        val cards = ArrayList<android.view.View>()
        // An objects path goes through pathCard, which hands it to objectsCard. Every other path
        // gets a type card that counts its questions.
        for (p in this.visiblePaths(pack)) cards.add(
            if (p.hasObjects()) this.pathCard(p)
            else {
                val qn = p.questions().size
                // qn of 1 gives "1 choice"; 0 or 2 give "0 choices" and "2 choices".
                this.typeCard(p.title, "One story, $qn choice" + (if (qn == 1) "" else "s"),
                    p.picture, "${p.title}. One story, $qn choice" + (if (qn == 1) "" else "s") + ". Start",
                    R.drawable.ic_fork
                ) { this.choosePath(p) }
            }
        )
        val ser = this.series()
        if (ser != null) cards.add(this.seriesCard(ser))
        // Every card gets an equal weight. The 12dp gap goes only before the second and later
        // cards, so the row has no leading margin.
        for ((i, c) in cards.withIndex()) {
            val lp = android.widget.LinearLayout.LayoutParams(0, -1, 1f)
            if (i > 0) lp.setMarginStart(this.activity.dp(12))
            four.addView(c, lp)
        }
        // A lone card would stretch across the whole row. An empty spacer with the same weight and
        // gap keeps it at half width, as if a second card were beside it.
        if (cards.size == 1) {
            val hole = android.view.View(this.activity)
            val hp = android.widget.LinearLayout.LayoutParams(0, 1, 1f)
            hp.setMarginStart(this.activity.dp(12))
            four.addView(hole, hp)
        }
        wrap.addView(four, android.widget.LinearLayout.LayoutParams(-1, 0, 1f))
        return wrap
    }

    /**
     * A path card: picture cover, title, and one chip per ending (a star once found, a dashed
     * "?" until then) followed by the found tally.
     */
    private fun pathCard(st: PathStory): android.view.View {
        // Objects paths have their own card: one swatch per MAGIC object instead of ending palettes.
        if (st.hasObjects()) return this.objectsCard(st)
        val found = this.foundEndings(st)
        val all = st.endings()
        val card = this.activity.vertical()
        card.setBackground(this.activity.rounded(-1, 16, -0x1A1A1B, 1))
        // Clipping to the rounded background keeps the cover picture inside the card's rounded
        // corners.
        card.setClipToOutline(true)
        card.setClickable(true)
        card.setContentDescription("${st.title}. You found ${found.size} of ${all.size} endings.")
        this.tapped(card) { this.choosePath(st) }
        val cover = android.widget.FrameLayout(this.activity)
        cover.setBackgroundColor(0xff034d33.toInt())
        this.fill(cover, st.picture)
        card.addView(cover, android.widget.LinearLayout.LayoutParams(-1, this.activity.dp(136)))
        val title = this.activity.text(st.title, 17f, 0xff1a1a1a.toInt(), android.graphics.Typeface.BOLD)
        title.setMaxLines(2)
        title.setEllipsize(android.text.TextUtils.TruncateAt.END)
        title.setLineSpacing(0f, 1f)
        title.setPadding(this.activity.dp(12), this.activity.dp(9), this.activity.dp(12), 0)
        card.addView(title, this.activity.lp())
        val strip = this.activity.horizontal()
        strip.setPadding(this.activity.dp(12), this.activity.dp(8), this.activity.dp(12), this.activity.dp(12))
        for (e in all) {
            if (found.contains(e.id)) {
                // Found ending: a star chip.
                val chip = android.widget.FrameLayout(this.activity)
                val bg = android.graphics.drawable.GradientDrawable()
                bg.shape = android.graphics.drawable.GradientDrawable.OVAL
                bg.setColor(0xff034d33.toInt())
                chip.background = bg
                chip.addView(
                    this.activity.icon(R.drawable.ic_star, 0xffffda02.toInt(), 14),
                    android.widget.FrameLayout.LayoutParams(this.activity.dp(14), this.activity.dp(14), 17)
                )
                val lp = LinearLayout.LayoutParams(this.activity.dp(24), this.activity.dp(24))
                lp.setMarginEnd(this.activity.dp(6))
                strip.addView(chip, lp)
            } else {
                // Not found yet: a "?" in a dashed ring.
                val q = this.activity.text("?", 13f, 0xff048a5a.toInt(), android.graphics.Typeface.BOLD)
                q.gravity = android.view.Gravity.CENTER
                q.background = android.graphics.drawable.GradientDrawable().apply {
                    shape = android.graphics.drawable.GradientDrawable.OVAL
                    setStroke(activity.dp(2), 0xff7fb79a.toInt(), activity.dp(3).toFloat(), activity.dp(2).toFloat())
                }
                q.setLineSpacing(0f, 1f)
                // Without font padding, the "?" centres vertically inside the 22dp ring.
                q.includeFontPadding = false
                val lp = android.widget.LinearLayout.LayoutParams(this.activity.dp(22), this.activity.dp(22))
                lp.setMarginEnd(this.activity.dp(6))
                strip.addView(q, lp)
            }
        }
        val cap = this.activity.text(
            "${found.size} of ${all.size} endings found", 13f, 0xff034d33.toInt(),
            android.graphics.Typeface.BOLD
        )
        cap.setMaxLines(1)
        cap.setLineSpacing(0f, 1f)
        val clp = android.widget.LinearLayout.LayoutParams(-2, -2)
        clp.setMarginStart(this.activity.dp(2))
        strip.addView(cap, clp)
        card.addView(strip, this.activity.lp())
        return card
    }

    /**
     * Objects-path card: the same picture cover and title, then one round picture swatch per
     * magic object (gold-ringed once tried) followed by the tried tally.
     */
    private fun objectsCard(st: PathStory): android.view.View {
        val objs = st.magicObjects()
        // Only ids of this path's magic objects count as tried, so found.size never exceeds the
        // number of distinct object ids, even when other endings were recorded for the path.
        val found = foundEndings(st).filter { it in objs.map { o -> o.id } }.toSet()
        // With 3 objects and none tried the caption reads "3 objects to try"; after one, "1 of 3
        // objects tried".
        val cap = if (found.isEmpty()) "${objs.size} objects to try" else "${found.size} of ${objs.size} objects tried"
        val card = this.activity.vertical()
        card.setBackground(this.activity.rounded(-1, 16, -0x1A1A1B, 1))
        card.setClipToOutline(true)
        card.setClickable(true)
        card.setContentDescription("${st.title}. ${if (found.isEmpty()) "${objs.size} magic objects to try." else "You tried ${found.size} of ${objs.size} magic objects."}")
        this.tapped(card) { this.choosePath(st) }
        val cover = android.widget.FrameLayout(this.activity)
        cover.setBackgroundColor(0xff034d33.toInt())
        this.fill(cover, st.picture)
        card.addView(cover, android.widget.LinearLayout.LayoutParams(-1, this.activity.dp(136)))
        val title = this.activity.text(st.title, 17f, 0xff1a1a1a.toInt(), android.graphics.Typeface.BOLD)
        title.setMaxLines(2)
        title.setEllipsize(android.text.TextUtils.TruncateAt.END)
        title.setLineSpacing(0f, 1f)
        title.setPadding(this.activity.dp(12), this.activity.dp(9), this.activity.dp(12), 0)
        card.addView(title, this.activity.lp())
        val strip = this.activity.horizontal()
        strip.setPadding(this.activity.dp(12), this.activity.dp(8), this.activity.dp(12), this.activity.dp(12))
        // One picture swatch per object: a thicker gold ring once tried, a faint thin ring until then.
        for (obj in objs) {
            val tried = found.contains(obj.id)
            // The untried ring is black at alpha 0x14, about 8%, so it only faintly outlines the
            // swatch.
            val chip = pictureNode(obj.picture, if (tried) 0xffffda02.toInt() else 0x14000000, 1f, if (tried) 2 else 1)
            val lp = android.widget.LinearLayout.LayoutParams(this.activity.dp(24), this.activity.dp(24))
            lp.setMarginEnd(this.activity.dp(5))
            strip.addView(chip, lp)
        }
        val capView = this.activity.text(cap, 13f, 0xff034d33.toInt(), android.graphics.Typeface.BOLD)
        capView.setMaxLines(1)
        capView.setLineSpacing(0f, 1f)
        val clp = android.widget.LinearLayout.LayoutParams(-2, -2)
        clp.setMarginStart(this.activity.dp(3))
        strip.addView(capView, clp)
        card.addView(strip, this.activity.lp())
        return card
    }

    /** A round picture swatch whose ring colour and width show its state. */
    private fun pictureNode(path: String?, ring: Int, alpha: Float, strokeDp: Int = 2): android.view.View {
        val node = android.widget.FrameLayout(this.activity)
        val bg = android.graphics.drawable.GradientDrawable()
        bg.shape = android.graphics.drawable.GradientDrawable.OVAL
        bg.setColor(0xff514e46.toInt()); node.background = bg
        // Clipping to the oval background cuts the square picture into a circle.
        node.setClipToOutline(true)
        if (path != null) {
            val bmp = picture(path, 480)
            if (bmp != null) { val img = android.widget.ImageView(this.activity)
                img.setImageBitmap(bmp); img.scaleType = android.widget.ImageView.ScaleType.CENTER_CROP
                node.addView(img, android.widget.FrameLayout.LayoutParams(-1, -1)) }
        }
        // The ring is drawn as the foreground so it sits on top of the picture instead of being
        // hidden under it.
        node.foreground = android.graphics.drawable.GradientDrawable().apply {
            shape = android.graphics.drawable.GradientDrawable.OVAL
            setStroke(activity.dp(strokeDp), ring)
        }
        node.alpha = alpha
        return node
    }

    /**
     * The object pick page: one card per magic object of the chosen path. Falls back to the
     * paths page when there is no path with objects to pick for.
     */
    private fun pathPickPage(): android.view.View {
        val p = this.pickFor
        // The page is reset to PATHS as well, so the page state matches the view actually
        // returned.
        if (p == null || !p.hasObjects()) { this.page = Page.PATHS; return this.pathsPage() }
        val wrap = this.activity.vertical()
        wrap.setBackgroundColor(0xfffafaf7.toInt())
        // The object question is the header title; a blank one falls back to the default ask.
        wrap.addView(this.topRow(p.objectAsk?.takeIf { it.isNotBlank() } ?: "Pick a magic object", null),
            android.widget.LinearLayout.LayoutParams(-1, this.activity.dp(62)))
        val row = this.activity.horizontal()
        row.gravity = 0
        row.setPadding(this.activity.dp(20), this.activity.dp(6), this.activity.dp(22), this.activity.dp(16))
        for ((i, o) in p.magicObjects().withIndex()) {
            val card = this.objectCard(o)
            val lp = android.widget.LinearLayout.LayoutParams(0, -1, 1f)
            if (i > 0) lp.setMarginStart(this.activity.dp(10))
            row.addView(card, lp)
        }
        wrap.addView(row, android.widget.LinearLayout.LayoutParams(-1, 0, 1f))
        return wrap
    }

    /**
     * One object card: the picture at the top, a dark fade with the object's label in white,
     * picks the object on tap while nothing is picked yet. Once one is picked, the others dim and
     * the chosen card gets a ring and a tick.
     */
    private fun objectCard(o: PathObject): android.view.View {
        val sel = this.objectPicked
        val bmp = this.picture(o.picture, 480)
        val card = android.widget.FrameLayout(this.activity)
        card.setClickable(true)
        card.setContentDescription(o.name?.takeIf { it.isNotBlank() } ?: o.label)
        // The card's fill is the average colour of the picture's bottom row, so the space below
        // the 210dp square continues the picture's lower edge instead of showing a hard band.
        card.setBackground(this.activity.rounded(if (bmp != null) bottomColor(bmp) else 0xff034d33.toInt(), 16))
        card.setClipToOutline(true)
        // Cards are dimmed only after a pick, and then only the ones that were not chosen.
        if (sel != null && sel != o.id) card.alpha = 0.35f
        // This reads objectPicked at tap time, not the sel captured when the card was built, so
        // once any object is picked, later taps on any card do nothing even before the page is
        // rebuilt.
        card.setOnClickListener { if (this.objectPicked == null) this.pickObject(o) }
        // The picture as a square, centred at the top.
        if (bmp != null) {
            val img = android.widget.ImageView(this.activity)
            img.setImageBitmap(bmp)
            img.scaleType = android.widget.ImageView.ScaleType.CENTER_CROP
            card.addView(img, android.widget.FrameLayout.LayoutParams(
                this.activity.dp(210),
                this.activity.dp(210),
                android.view.Gravity.TOP or android.view.Gravity.CENTER_HORIZONTAL))
        } else {
            card.addView(this.activity.icon(R.drawable.ic_book, -1, 30),
                android.widget.FrameLayout.LayoutParams(this.activity.dp(30), this.activity.dp(30), 17))
        }
        // The fade is added after the picture and before the label, so it darkens the art but not
        // the text.
        card.addView(this.darkFade(), android.widget.FrameLayout.LayoutParams(-1, -1))
        val label = this.activity.text(o.label, 18f, -1, android.graphics.Typeface.BOLD)
        label.setMaxLines(2)
        label.setEllipsize(android.text.TextUtils.TruncateAt.END)
        label.setLineSpacing(0f, 1f)
        label.setShadowLayer(6f, 0f, 1f, -0x67000000)
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, and 80 is Gravity.BOTTOM, so the label sits
        // at the bottom edge over the fade.
        val llp = android.widget.FrameLayout.LayoutParams(-1, -2, 80)
        llp.leftMargin = this.activity.dp(12)
        llp.rightMargin = this.activity.dp(10)
        llp.bottomMargin = this.activity.dp(10)
        card.addView(label, llp)
        if (sel == o.id) {
            // The chosen object: an outer dark ring with an inset gold ring.
            val inset = this.activity.dp(2)
            val ring = android.graphics.drawable.LayerDrawable(arrayOf<android.graphics.drawable.Drawable>(
                this.activity.rounded(0, 16, 0xff034d33.toInt(), 2),
                this.activity.rounded(0, 14, 0xffffda02.toInt(), 4)))
            // The gold layer sits 2dp inside the dark one, and its corner radius is 14 rather than
            // 16, so both curves stay parallel.
            ring.setLayerInset(1, inset, inset, inset, inset)
            card.foreground = ring
            // A gold tick chip at the top end corner.
            val tick = android.widget.FrameLayout(this.activity)
            tick.background = android.graphics.drawable.GradientDrawable().apply {
                shape = android.graphics.drawable.GradientDrawable.OVAL
                setColor(0xffffda02.toInt())
            }
            tick.addView(this.activity.icon(R.drawable.ic_check, 0xff034d33.toInt(), 20),
                android.widget.FrameLayout.LayoutParams(this.activity.dp(20), this.activity.dp(20), 17))
            // 8388661 is Gravity.TOP | Gravity.END.
            val tlp = android.widget.FrameLayout.LayoutParams(this.activity.dp(36), this.activity.dp(36), 8388661)
            tlp.topMargin = this.activity.dp(10); tlp.rightMargin = this.activity.dp(10)
            card.addView(tick, tlp)
        }
        return card
    }

    /**
     * The average colour of the bitmap's bottom row (sampling every fourth pixel), or the default
     * card colour when there is nothing to sample or the bitmap can't be read.
     */
    private fun bottomColor(b: android.graphics.Bitmap): Int {
        return try {
            // The sums are Long, so adding up one sample per four pixels on a very wide bitmap
            // cannot overflow.
            var r = 0L; var g = 0L; var bl = 0L; var n = 0
            // A zero-height bitmap makes y equal to -1. getPixel then throws, and the catch below
            // returns the default colour.
            val y = b.height - 1
            var x = 0
            // Every fourth pixel is sampled. A 480px-wide row gives x = 0, 4, …, 476, which is 120
            // samples.
            while (x < b.width) {
                val c = b.getPixel(x, y)
                r += android.graphics.Color.red(c); g += android.graphics.Color.green(c); bl += android.graphics.Color.blue(c)
                n++; x += 4
            }
            // This is reached only for a zero-width bitmap, where there is nothing to average.
            if (n == 0) return 0xff034d33.toInt()
            android.graphics.Color.rgb((r / n).toInt(), (g / n).toInt(), (bl / n).toInt())
        } catch (_: Throwable) {
            0xff034d33.toInt()
        }
    }
}
