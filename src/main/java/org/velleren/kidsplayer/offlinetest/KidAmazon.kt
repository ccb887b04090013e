/*
 * Joins the Amazon Music session to the player's screens: the grown-ups' settings row and list
 * pages, reading a shared playlist link into saved songs, and the kid's pickable song list. A link
 * is parsed by AmazonLinks and read through AmazonSession.startReading. When the read is done, the
 * songs are saved as JSON under "amzPl|<id>" and a "name | address" line goes into "shelvesAmz".
 * On the kid's shelf, a line opens an AmzSongsPage, whose Play button starts an AmzPlay from the
 * picks. showAmazon turns AmazonSession.play into the player bar. readNote and amzBar are
 * file-level, so they outlive page rebuilds, and startAmazon must run before the session's
 * callbacks can reach the screen.
 */
package org.velleren.kidsplayer.offlinetest

import android.graphics.Typeface
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// Amazon Music: the grown-ups' lists and the kid's play.

/** The kid's song list of one Amazon list; the picks are kept while the page is up. */
private class AmzSongsPage(val a: KidActivity, val name: String, val id: String) : () -> View {
    /**
     * Holds song numbers (n) in the order they were tapped; a song's place here gives both its
     * "1." label and its place in the play order.
     */
    val picks = ArrayList<Int>()
    /**
     * As a () -> View, the page rebuilds itself on each redraw, and its own type lets guardOn tell
     * that the kid's list is on top.
     */
    override fun invoke(): View = a.amzSongs(this)
}

/** What the last read said, shown on the grown-ups' Amazon page. */
private var readNote = ""

/** The player bar while Amazon plays the kid's picks. */
private var amzBar: KidActivity.Outside? = null

/** Joins AmazonSession to the screen: the player bar, its events, the guard and the day's limit. */
fun KidActivity.startAmazon() {
    // Any session change rebuilds the bar and then the screen.
    AmazonSession.onChange = { showAmazon(); redraw() }
    // The event's second value is unused; only "problem" adds a message before the same rebuild.
    AmazonSession.onEvent = { ev, _ ->
        if (ev == "problem") flash("Amazon Music did not play the song. Try again.", true)
        showAmazon()
        redraw()
    }
    // The hook answers whether the day's minutes are used up, and when they are it also stops the
    // play and tells the kid.
    AmazonSession.endHook = {
        amzTimeUp().also { up ->
            if (up) {
                AmazonSession.stop("time is up")
                showAmazon()
                flash("Time is up for today.", true)
                redraw()
            }
        }
    }
    // The kid's own song list counts as kid mode too.
    AmazonSession.guardOn = { PixKeys.kidMode || pages.lastOrNull() is AmzSongsPage }
    // Builds the bar at once for a play already running.
    showAmazon()
}

/** The day's listening minutes are used. */
private fun KidActivity.amzTimeUp(): Boolean = AmzTime.isUp(
    prefs.getInt("limitMin", 0), prefs.getString("usedDay", ""),
    SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date()), prefs.getInt("usedSec", 0), prefs.getInt("extraMin", 0))

/** The player bar follows Amazon's play: the picked song's name, or no bar when nothing is picked. */
private fun KidActivity.showAmazon() {
    // With no play, the bar is dropped; outside is cleared only while it is still this bar, so
    // another source's bar stays.
    val p = AmazonSession.play
    if (p == null) {
        if (outside === amzBar) outside = null
        amzBar = null
        return
    }
    // The title comes from the saved song whose n equals the play's position, else from the
    // session's now title, else empty.
    val song = AmazonSession.playlist(p.playlistId)?.songs?.firstOrNull { it.n == p.position }
    // Next and previous move the play index by one; seek adds ms to the current position and stops
    // at 0, so at 3000 ms a jump of -10000 seeks to 0.
    amzBar = KidActivity.Outside(song?.title ?: AmazonSession.now?.title.orEmpty(),
        { AmazonSession.now?.playing == true }, { AmazonSession.toggle() },
        { AmazonSession.play?.let { AmazonSession.next(it.index + 1) } },
        { AmazonSession.play?.let { AmazonSession.next(it.index - 1) } },
        { ms -> AmazonSession.now?.let { AmazonSession.seek(maxOf(0L, it.position() + ms)) } }, SourceKind.AMAZON)
    outside = amzBar
}

/** The Amazon list lines of the player's Amazon shelf. */
private fun KidActivity.amzLines(): List<String> =
    prefs.getString("shelvesAmz", "").orEmpty().lines().filter { it.isNotBlank() }

fun KidActivity.parentAmazon(col: LinearLayout) {
    heading(col, "Amazon Music")
    // The row's text and its tap action both come from this one read of "amazonOn".
    val on = prefs.getBoolean("amazonOn", false)
    row(col, "Amazon Music: ${if (on) "on" else "off"}",
        if (on) "Tap to turn Amazon Music off" else "Tap to let the kid play Amazon Music lists") {
        prefs.edit().putBoolean("amazonOn", !on).apply()
        // Turning Amazon off also stops a play in progress.
        if (on) AmazonSession.stop("Amazon Music turned off")
        showAmazon()
        redraw()
    }
    // A link waiting under "pendingAmz" gets its own row; readAmazon removes the key, so the row
    // goes once a read starts.
    prefs.getString("pendingAmz", null)?.let { link ->
        row(col, "Add the shared Amazon list", link) { openPage { amazonPage() }; readAmazon(AmazonLinks.parse(link)) }
    }
    // The lists row shows only while Amazon is on.
    if (on) row(col, "Amazon lists", "${amzLines().size} lists") { openPage { amazonPage() } }
}

/** The grown-ups' Amazon lists: the link box, the read's progress and the saved lists. */
private fun KidActivity.amazonPage(): View = parentScreen("Amazon lists") { col ->
    if (!MediaFallback.hasAccess(this)) row(col, "Let the player see Amazon Music",
        "Turn on notification access for the player, then come back") { MediaFallback.accessSettings(this) }
    // readNote is file-level, so the read's progress survives each rebuild of this page.
    val note = text(readNote, 15f, 0xFF4A4A4A.toInt())
    val box = EditText(this).apply {
        hint = "Paste an Amazon Music playlist link"
        // The box starts from amzLinkText, which a finished read clears.
        setText(amzLinkText)
        isSingleLine = true
    }
    // The note swaps to a warning while the text is neither blank nor a playlist link, and goes
    // back to readNote otherwise.
    box.addTextChangedListener(ParentAmzAddWatcher(this) {
        note.text = if (amzLinkText.isBlank() || AmazonLinks.parse(amzLinkText) != null) readNote
        else "This is not an Amazon Music playlist link."
    })
    col.addView(box, lp(12))
    col.addView(pill("Read the list", 0, 0xFF034D33.toInt(), 0xFFFFFFFF.toInt(), 15f, 0, 0, 16) {
        readAmazon(AmazonLinks.parse(amzLinkText))
    }, LinearLayout.LayoutParams(-2, dp(44)).apply { topMargin = dp(8) })
    col.addView(note, lp(8))
    for (line in amzLines()) {
        // Shelf lines whose address has no playlist id are skipped.
        val id = AmazonLinks.playlistIdOf(Services.lineAddress(line)) ?: continue
        // The name is whatever stands before the first "|".
        val name = line.substringBefore("|").trim()
        // Shows 0 songs when the list's songs are not saved.
        val songs = AmazonSession.playlist(id)?.songs?.size ?: 0
        row(col, name, "$songs songs · tap to read again or delete") { openPage { amazonListPage(id, name) } }
    }
}

private fun KidActivity.amazonListPage(id: String, name: String): View = parentScreen(name) { col ->
    val pl = AmazonSession.playlist(id)
    col.addView(text(pl?.link.orEmpty(), 14f, 0xFF4A4A4A.toInt()), lp(8))
    // The page closes first; if the list is not saved, pl is null and readAmazon shows the
    // bad-link message.
    row(col, "Read again", "Amazon Music opens and plays the list through, muted") {
        closePage()
        readAmazon(pl?.let { AmazonLinks.parse(it.link) })
    }
    // Deletes, then tells the grown-up and goes back to the lists page.
    row(col, "Delete list") {
        deleteAmazon(id)
        flash("$name is deleted.", false)
        closePage()
    }
}

/** Reads [link]'s songs through Amazon Music and saves the list; a bad link is refused. */
private fun KidActivity.readAmazon(link: AmzLink?) {
    if (link == null) { flash("This is not an Amazon Music playlist link.", true); return }
    prefs.edit().remove("pendingAmz").apply()
    readNote = "Opening Amazon Music…"
    // The saved list, or null, goes along with the link.
    AmazonSession.startReading(this, link, AmazonSession.playlist(link.id), object : AmazonSession.ReadListener {
        override fun progress(count: Int, name: String?) {
            readNote = "Reading ${name ?: "the list"}: $count songs"
            redraw()
        }

        override fun done(pl: AmzPlaylist) {
            // "|" splits a shelf line's name from its address, so a title's own "|" becomes "/".
            val name = (pl.queueTitle ?: "Amazon list").replace("|", "/")
            val uri = AmazonLinks.shelfUri(pl.id)
            // Any line with the same address is dropped before the new one is added, so reading
            // again replaces the line; for example ["A | x", "B | y"] read again as x named "C"
            // gives ["B | y", "C | x"].
            val lines = amzLines().filter { Services.lineAddress(it) != uri } + "$name | $uri"
            // The songs and the shelf lines are written in one edit.
            prefs.edit().putString("amzPl|${pl.id}", AmzJson.toJson(pl)).putString("shelvesAmz", lines.joinToString("\n")).apply()
            addShelfLine(name, uri)
            AmazonSession.forget()
            // Empties the link box on the next redraw.
            amzLinkText = ""
            readNote = "$name is saved: ${pl.songs.size} songs."
            redraw()
        }

        override fun failed(message: String) {
            readNote = message
            flash(message, true)
            redraw()
        }
    })
    redraw()
}

/** Deletes an Amazon list: its shelf lines, its saved songs and its covers. */
private fun KidActivity.deleteAmazon(id: String) {
    val uri = AmazonLinks.shelfUri(id)
    // A play of this list stops before its songs are removed.
    if (AmazonSession.play?.playlistId == id) AmazonSession.stop("list deleted")
    prefs.edit().remove("amzPl|$id")
        .putString("shelvesAmz", amzLines().filter { Services.lineAddress(it) != uri }.joinToString("\n")).apply()
    removeShelfLine(uri)
    AmazonSession.deleteFiles(this, id)
    showAmazon()
}

/** Plays one Amazon list line of the kid's shelf. */
fun KidActivity.playAmazonLine(name: String, uri: String) {
    val id = AmazonLinks.playlistIdOf(uri)
    // Refused when Amazon is off, when the address has no id, or when the list's songs were never
    // saved.
    if (!prefs.getBoolean("amazonOn", false) || id == null || AmazonSession.playlist(id) == null) {
        hint("This list can't be played here.")
        return
    }
    openPage(AmzSongsPage(this, name, id))
}

/** The kid's songs of an Amazon list: tapped songs are picked in turn, Play plays them (all when none is). */
private fun KidActivity.amzSongs(page: AmzSongsPage): View {
    val pl = AmazonSession.playlist(page.id)
    return withPlayerBar(parentScreen(page.name) { col ->
        if (pl == null) return@parentScreen
        col.addView(pill("Play", R.drawable.ic_play, 0xFF034D33.toInt(), 0xFFFFFFFF.toInt(), 16f, 20, 8, 20) {
            // With no picks, Play uses every song in list order; toList copies the picks, so later
            // taps leave the started play alone.
            val picks = page.picks.ifEmpty { pl.songs.map { it.n } }
            AmazonSession.start(AmzPlay(pl.id, picks.toList(), 0))
            showAmazon()
            redraw()
        }, LinearLayout.LayoutParams(-2, dp(48)).apply { topMargin = dp(10) })
        // Set only while the play running is of this list; it marks that song's row.
        val playing = AmazonSession.play?.takeIf { it.playlistId == pl.id }?.position
        AmazonLinks.rows(pl).forEachIndexed { i, r ->
            val song = pl.songs[i]
            // The song's place in picks, or -1; for picks [7, 3], song 3 gives 1 and is shown as
            // "2. ".
            val pick = page.picks.indexOf(song.n)
            val row = horizontal().apply {
                // Picked rows are yellow and the others pale green; the playing song gets a green
                // border 2 wide.
                background = rounded(if (pick >= 0) 0xFFFFDA02.toInt() else 0xFFE8F5EE.toInt(), 12,
                    0xFF034D33.toInt(), if (song.n == playing) 2 else 0)
                setPadding(dp(10), dp(8), dp(12), dp(8))
                contentDescription = r.title
                setOnClickListener {
                    // pick was taken when the row was built; the redraw rebuilds every row, so the
                    // next tap sees the new picks.
                    if (pick >= 0) page.picks.remove(song.n) else page.picks.add(song.n)
                    redraw()
                }
            }
            row.addView(ImageView(this).apply {
                // With no cover, only the white rounded background shows.
                AmazonSession.cover(this@amzSongs, pl.id, song.asin)?.let { setImageBitmap(it) }
                scaleType = ImageView.ScaleType.CENTER_CROP
                background = rounded(0xFFFFFFFF.toInt(), 8)
                clipToOutline = true
            }, LinearLayout.LayoutParams(dp(48), dp(48)).apply { marginEnd = dp(12) })
            val words = vertical()
            words.addView(text((if (pick >= 0) "${pick + 1}. " else "") + r.title, 17f, 0xFF034D33.toInt(), Typeface.BOLD))
            words.addView(text(r.subtitle, 13f, 0xFF4A4A4A.toInt()))
            // Weight 1 gives the words the width left beside the cover.
            row.addView(words, LinearLayout.LayoutParams(0, -2, 1f))
            col.addView(row, lp(8))
        }
    })
}
