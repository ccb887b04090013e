/*
 * Builds the grown-ups' Spotify section and the pages behind it: sign-in, the saved library,
 * search, drilling into artists and albums, adding items to a mix or to the kid's list, and a
 * fallback player that follows Spotify's media session. Each page is a builder lambda handed to
 * openPage and rebuilt on redraw. Network work runs on plain threads, and the results come back
 * through main.post before any view is touched. Per-page state such as the query, the search
 * ticket and the extra song pages lives in captured locals, so it survives redraws. Prefs hold the
 * token under "spToken" and a pending share under "pendingShare", and the kid's list stores "name
 * | uri" lines.
 */
package org.velleren.kidsplayer.offlinetest

import android.graphics.Typeface
import android.text.InputType
import android.util.Log
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import com.spotify.sdk.android.auth.SpotifySignIn

// Spotify in the grown-ups' area: library, search, names and covers, shared links.

private const val GREEN = 0xFF034D33.toInt()
private const val GREY = 0xFF4A4A4A.toInt()

/** What the Web API sign-in asks for: the saved playlists, albums, shows and audiobooks. */
private val SCOPES = arrayOf("playlist-read-private", "user-library-read", "user-read-playback-position")

/**
 * Maps Spotify item types to labels. A type missing from the map gives null, which callers turn
 * into an empty string and drop from the subtitle.
 */
private val KINDS = mapOf("playlist" to "Playlist", "album" to "Album", "single" to "Single", "show" to "Podcast",
    "audiobook" to "Audiobook", "track" to "Song", "artist" to "Artist")

/** The search's hit kinds in the order they are shown, with their headings. */
private val HEADINGS = listOf("artist" to "Artists", "track" to "Songs", "album" to "Albums", "playlist" to "Playlists", "show" to "Podcasts")

/**
 * The library and search rows appear only while a token is saved. The shared-link row appears only
 * while a share is pending.
 */
fun KidActivity.parentSpotify(col: LinearLayout) {
    heading(col, "Spotify")
    prefs.getString("pendingShare", null)?.let { p ->
        row(col, "Shared: ${p.substringBefore("|").trim().ifEmpty { "a Spotify link" }}", "Tap to add it") { openPage { sharedPage(p) } }
    }
    val token = prefs.getString("spToken", null)
    row(col, if (token == null) "Sign in to Spotify" else "Signed in to Spotify",
        if (token == null) "To see your library and to search" else "Tap to sign in again") { signIn() }
    if (token != null) {
        row(col, "Your library", "Playlists, albums, shows and audiobooks you saved") { libraryPage(token) }
        row(col, "Search Spotify", "Songs, artists, albums, playlists and podcasts") { openSearch(token) }
    }
    row(col, "Kid's list", "Spotify links on their own, named and with covers") { openPage { kidListPage() } }
    // Tapping this row opens the notification access settings, or flashes an error when they can't
    // be opened.
    val access = MediaFallback.hasAccess(this)
    row(col, "Backup player: ${if (access) "on" else "off"}",
        if (access) "Music plays through Spotify's own controls when its remote can't"
        else "Tap to allow notification access, so music still plays when Spotify's remote can't") {
        MediaFallback.accessSettings(this).onFailure { flash("The notification access settings can't be opened here.", true) }
    }
}

/** Spotify's sign-in; the token it hands back is what Library asks with. */
private fun KidActivity.signIn() {
    // The client id comes from prefs and is empty when unset. On success the token is saved. The
    // page redraws either way, so the rows switch between signed-in and signed-out.
    SpotifySignIn.signIn(this, prefs.getString("spClient", null).orEmpty(), MainActivity.REDIRECT, SCOPES) { token, why ->
        if (token != null) prefs.edit().putString("spToken", token).apply() else flash("Spotify sign-in failed: $why", true)
        redraw()
    }
}

/** A grown-ups' page that [fill] fills once [load] has run off the main thread. */
private fun <T> KidActivity.fetchPage(title: String, load: () -> T, fill: (LinearLayout, T) -> Unit) {
    // A one-slot holder: while it is empty, build shows the placeholder; once the load is done,
    // the same build lambda fills the page from got[0].
    val got = ArrayList<T>(1)
    val build: () -> View = {
        parentScreen(title) { col ->
            if (got.isEmpty()) col.addView(text("Asking Spotify…", 16f, GREY), lp(12)) else fill(col, got[0])
        }
    }
    openPage(build)
    Thread {
        val r = load()
        // The redraw happens only if this page's builder is still on top. A page covered by
        // another one shows the stored result when it is drawn again.
        main.post { got += r; if (pages.lastOrNull() === build) redraw() }
    }.start()
}

/** Says why a list is empty or short: Spotify's refusal, or [none]. */
private fun KidActivity.answer(col: LinearLayout, code: Int, none: String, empty: Boolean) {
    // -1 reads as unreachable and any other non-200 code is shown as is, so 401 gives "Spotify
    // answered HTTP 401.". With 200, the text is added only when the list is empty; otherwise
    // nothing is added.
    val said = when {
        code == -1 -> "Spotify can't be reached."
        code != 200 -> "Spotify answered HTTP $code."
        empty -> none
        else -> return
    }
    col.addView(text(said, 15f, GREY), lp(8))
}

private fun KidActivity.libraryPage(token: String) = fetchPage("Your library", { Library.read(token) }) { col, (items, note) ->
    note?.let { col.addView(text(it, 15f, GREEN, Typeface.BOLD), lp(8)) }
    // The empty message is skipped when a note already explains the list.
    if (items.isEmpty() && note == null) col.addView(text("Nothing is saved in this Spotify account yet.", 15f, GREY), lp(8))
    // The subtitle joins the kind label and sub with " · ", dropping empty parts. A show with an
    // empty sub reads just "Podcast".
    for (li in items) row(col, li.title, listOf(KINDS[li.kind].orEmpty(), li.sub).filter { it.isNotEmpty() }.joinToString(" · ")) {
        // Rows without an item do nothing when tapped.
        li.item?.let { addPage(li.title, it.uri) }
    }
}

private fun KidActivity.openSearch(token: String) {
    var q = ""
    var said = ""
    var hits: List<Library.Hit> = emptyList()
    // asked counts searches. Each search takes the next number as its ticket.
    var asked = 0
    var results: LinearLayout? = null
    fun show() {
        // Before the page is built there is nowhere to show results, so this returns.
        val r = results ?: return
        r.removeAllViews()
        if (said.isNotEmpty()) r.addView(text(said, 15f, GREY), lp(8))
        // Hits are grouped in the HEADINGS order. Hit kinds absent from HEADINGS are never shown.
        for ((kind, title) in HEADINGS) {
            val some = hits.filter { it.kind == kind }
            if (some.isEmpty()) continue
            r.addView(text(title, 16f, GREEN, Typeface.BOLD), lp(14))
            some.forEach { hitRow(r, token, it, it.sub) }
        }
    }
    fun search() {
        val words = q.trim()
        // A reply is dropped unless its ticket is still the latest. If "a" gets ticket 1 and "ab"
        // ticket 2, a late reply for 1 fails 1 != 2 and is ignored.
        val ticket = ++asked
        hits = emptyList()
        said = if (words.isEmpty()) "" else "Searching…"
        show()
        // An empty query clears the results without asking Spotify.
        if (words.isEmpty()) return
        Thread {
            val (found, code) = Library.search(token, words)
            main.post {
                if (ticket != asked) return@post
                hits = found
                said = if (code != 200) "Spotify search failed (HTTP $code)." else if (found.isEmpty()) "Nothing found for \"$words\"." else ""
                show()
            }
        }.start()
    }
    // One shared Runnable, so removeCallbacks can cancel the pending delayed search.
    val later = Runnable { search() }
    openPage {
        parentScreen("Search Spotify") { col ->
            val field = EditText(this).apply {
                hint = "Songs, artists, albums, podcasts"
                isSingleLine = true
                imeOptions = EditorInfo.IME_ACTION_SEARCH
                // Restores the query when the page is rebuilt. The watcher is attached after this
                // line, so the restore doesn't schedule a search.
                setText(q)
            }
            val clear = text("✕", 22f, GREY).apply {
                contentDescription = "Clear"
                setPadding(dp(12), dp(8), dp(12), dp(8))
                visibility = if (q.isEmpty()) View.GONE else View.VISIBLE
                setOnClickListener { field.setText("") }
            }
            // Typing searches after a pause; the keyboard's search key at once.
            field.addTextChangedListener(SearchFieldWatcher(clear) { t ->
                if (t != q) { q = t; main.removeCallbacks(later); main.postDelayed(later, 600) }
            })
            // The search key cancels the pending delayed search and runs it now. Returning true
            // consumes the action.
            field.setOnEditorActionListener { _, _, _ -> main.removeCallbacks(later); search(); true }
            col.addView(horizontal().apply { addView(field, LinearLayout.LayoutParams(0, -2, 1f)); addView(clear) }, lp(12))
            // The results view is new on every build, and show() refills it from hits.
            results = vertical().also { col.addView(it, lp(4)) }
            show()
        }
    }
}

/** One hit: an artist opens its songs and albums, an album its tracks, anything else is added. */
private fun KidActivity.hitRow(col: LinearLayout, token: String, h: Library.Hit, sub: String?) {
    // An empty subtitle becomes null, so the row shows none.
    row(col, h.title, sub?.ifEmpty { null }) {
        val item = h.item
        when {
            h.kind == "artist" -> openArtist(token, h.artistId.orEmpty(), h.title)
            // Albums open their track list. Other hits with an item go to addPage. A non-artist
            // hit without an item does nothing.
            item != null && item.type == "album" -> openAlbum(token, item, h.title)
            item != null -> addPage(h.title, item.uri)
        }
    }
}

/** An artist's songs, a page of ten at a time while more follow, then its albums and singles. */
private fun KidActivity.openArtist(token: String, id: String, name: String) {
    // later collects the songs fetched through "More songs" across redraws. next is the offset of
    // the next page, starting at 10 after the first page at 0. more stays null until such a fetch
    // answers, and then replaces the first load's flag.
    val later = ArrayList<Library.Hit>()
    var next = 10
    var more: Boolean? = null
    fetchPage(name, { Library.artistSongs(token, id, name, 0, 1) to Library.artistAlbums(token, id) }) { col, (songs, albums) ->
        col.addView(text("Songs", 16f, GREEN, Typeface.BOLD), lp(14))
        // The first and later song pages are merged and repeated URIs dropped. Hits without an
        // item all share the null key, so only the first of them stays.
        answer(col, songs.second, "No songs found.", songs.first.isEmpty())
        (songs.first + later).distinctBy { it.item?.uri }.forEach { hitRow(col, token, it, it.sub) }
        if (more ?: songs.third) row(col, "More songs") {
            Thread {
                val (hits, code, after) = Library.artistSongs(token, id, name, next, 1)
                main.post {
                    // On failure, next and more stay as they were, so tapping again retries the
                    // same offset. A success at offset 10 moves next to 20.
                    if (code == 200) { later += hits; next += 10; more = after } else flash("Spotify answered HTTP $code.", false)
                    redraw()
                }
            }.start()
        }
        col.addView(text("Albums and singles", 16f, GREEN, Typeface.BOLD), lp(14))
        answer(col, albums.second, "No albums or singles.", albums.first.isEmpty())
        albums.first.forEach { hitRow(col, token, it, listOf(KINDS[it.kind].orEmpty(), it.sub).filter { s -> s.isNotEmpty() }.joinToString(" · ")) }
    }
}

/**
 * Tracks get no subtitle, since hitRow receives null.
 */
private fun KidActivity.openAlbum(token: String, album: SpotifyItem, name: String) =
    fetchPage(name, { Library.albumTracks(token, album.id, name) }) { col, (tracks, code) ->
        row(col, "The whole album", name) { addPage(name, album.uri) }
        col.addView(text("Songs", 16f, GREEN, Typeface.BOLD), lp(14))
        answer(col, code, "No songs found.", tracks.isEmpty())
        tracks.forEach { hitRow(col, token, it, null) }
    }

/** Where to add [name]: one of the mixes, or the kid's list on its own. */
internal fun KidActivity.addPage(name: String, uri: String) = openPage {
    parentScreen("Add") { col ->
        col.addView(text(name, 18f, GREEN, Typeface.BOLD), lp(8))
        addTargets(col, name, uri) { closePage() }
    }
}

private fun KidActivity.addTargets(col: LinearLayout, name: String, uri: String, done: () -> Unit) {
    // Stored lines are "name | uri" and the name is read as the text before the first "|", so
    // "Rock | Roll" is kept as "Rock / Roll".
    val clean = name.replace("|", "/")
    val mixes = loadMixes()
    if (mixes.isEmpty()) col.addView(text("No mixes yet: make one in Mixes to add to it.", 15f, GREY), lp(8))
    for (m in mixes) row(col, "To the mix ${m.name}", "${m.items.size} items") {
        Thread {
            // Runs off the main thread. An empty problem list means success, which flashes the
            // confirmation and calls done.
            val problems = addToMix(m.id, "$clean | $uri")
            main.post {
                flash(problems.joinToString("\n").ifEmpty { "Added to ${m.name}." }, problems.isNotEmpty())
                if (problems.isEmpty()) done()
            }
        }.start()
    }
    row(col, "To the kid's list", "On its own, with its cover") {
        Thread {
            // With no name, the title is fetched from the link, and falls back to "Spotify item".
            addShelfLine(clean.ifEmpty { SpotifyLinks.fromBrowseUri(uri)?.let { Titles.fetch(it) } ?: "Spotify item" }, uri)
            fetchCovers()
            main.post { flash("Added to the kid's list.", false); done() }
        }.start()
    }
}

/** Fetches the covers the kid's Spotify items are still missing. */
private fun KidActivity.fetchCovers() {
    // Lines whose address isn't a Spotify browse URI map to null and are skipped.
    Covers.fetchMissing(this, shelfLines().mapNotNull { SpotifyLinks.fromBrowseUri(Services.lineAddress(it)) })
}

/** The kid's Spotify items on their own: links pasted here get their names and covers. */
private fun KidActivity.kidListPage(): View = parentScreen("Kid's list") { col ->
    col.addView(text("These show on the kid's Music tab on their own. Tap one to take it off.", 15f, GREY), lp(8))
    val paste = EditText(this).apply {
        hint = "Paste Spotify links, one a line"
        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
    }
    col.addView(paste, lp(12))
    col.addView(pill("Add links", 0, GREEN, 0xFFFFFFFF.toInt(), 15f, 0, 0, 16) {
        // The pasted text is read on the main thread before the worker starts.
        val text = paste.text.toString()
        Thread {
            val problems = ArrayList<String>()
            // Each parsed link is either added with its fetched title or reported as a problem.
            // All problems are flashed together at the end.
            for (r in SpotifyLinks.parseAll(text)) when (r) {
                is LinkResult.Ok -> addShelfLine(Titles.fetch(r.item) ?: "Spotify ${r.item.type}", r.item.uri)
                is LinkResult.Problem -> problems += "${r.input}: ${r.reason}"
            }
            fetchCovers()
            main.post { flash(problems.joinToString("\n").ifEmpty { "Added." }, problems.isNotEmpty()); redraw() }
        }.start()
    }, LinearLayout.LayoutParams(-2, dp(44)).apply { topMargin = dp(8) })
    for (line in shelfLines()) {
        val uri = Services.lineAddress(line)
        // Only Spotify lines are listed here.
        if (SourceKind.of(uri) != SourceKind.SPOTIFY) continue
        val name = line.substringBefore("|").trim()
        val r = horizontal().apply {
            background = rounded(0xFFF3F7F4.toInt(), 12)
            setPadding(dp(10), dp(8), dp(14), dp(8))
            contentDescription = name
            setOnClickListener { removeShelfLine(uri); flash("$name is off the kid's list.", false); redraw() }
        }
        r.addView(ImageView(this).apply {
            // The image is set only when Covers.get returns a bitmap. Otherwise the rounded
            // background shows.
            SpotifyLinks.fromBrowseUri(uri)?.let { Covers.get(this@kidListPage, it) }?.let { setImageBitmap(it) }
            scaleType = ImageView.ScaleType.CENTER_CROP
            background = rounded(0xFFFFDA02.toInt(), 8)
            // Clips the cover to the rounded background's corners.
            clipToOutline = true
        }, LinearLayout.LayoutParams(dp(48), dp(48)).apply { marginEnd = dp(12) })
        r.addView(text(name, 16f, GREEN, Typeface.BOLD), LinearLayout.LayoutParams(0, -2, 1f))
        col.addView(r, lp(8))
    }
}

/** What ShareActivity left ("name | uri"): added where the grown-up says, or let go. */
private fun KidActivity.sharedPage(p: String): View = parentScreen("Shared") { col ->
    val name = p.substringBefore("|").trim()
    // Clears the pending share before closing, so the Shared row leaves the Spotify section
    // whether the item was added or let go.
    val gone = { prefs.edit().remove("pendingShare").apply(); closePage() }
    // With no name, the address itself is the heading.
    col.addView(text(name.ifEmpty { Services.lineAddress(p) }, 18f, GREEN, Typeface.BOLD), lp(8))
    col.addView(text("Shared with the player from another app.", 15f, GREY), lp(4))
    addTargets(col, name, Services.lineAddress(p), gone)
    row(col, "Let it go", "Nothing is added") { gone() }
}

/**
 * Plays [uri] through Spotify's media session, for when its remote can't; false without
 * notification access. The player bar follows the session.
 */
fun KidActivity.playFallback(name: String, uri: String): Boolean {
    // Returning false lets the caller know nothing was started.
    if (!MediaFallback.hasAccess(this)) return false
    // Seeking adds ms to the session's position and clamps at 0. At 5000 ms, a seek of -10000 goes
    // to 0.
    fun bar(title: String) = KidActivity.Outside(title, { MediaFallback.now?.playing == true }, { MediaFallback.toggle() },
        { MediaFallback.next() }, { MediaFallback.previous() },
        { ms -> MediaFallback.seek(maxOf(0L, (MediaFallback.now?.positionMs ?: 0L) + ms)) }, SourceKind.SPOTIFY)
    var shown = bar(name)
    MediaFallback.log = { Log.i("PixFallback", it) }
    // A session change swaps the bar only while this call's bar is still the shown one. Once
    // another player has replaced outside, changes are ignored.
    MediaFallback.onChange = {
        if (outside === shown) {
            // Takes the session's title, or name when it is empty or null. shown is updated so the
            // identity check keeps matching.
            shown = bar(MediaFallback.now?.title?.ifEmpty { null } ?: name)
            outside = shown
            // The redraw happens only on the kid's home screen with no story showing.
            if (pages.isEmpty() && !storyShown) redraw()
        }
    }
    // Any playing story stops before the bar is switched to the fallback player.
    stopStory()
    outside = shown
    MediaFallback.play(this, uri, name)
    redraw()
    return true
}
