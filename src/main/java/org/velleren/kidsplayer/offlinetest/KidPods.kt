/*
 * Builds the kid's Podcasts and Audiobooks tabs and the grown-ups' pages for finding, adding and
 * managing shows and books, all as extensions on KidActivity. Every page reads the shows from
 * PodSync's store when it is built, and writes changes back through store.edit or editPlay,
 * usually followed by PodSync.checkNow so the sync acts on them. startPods hooks the sync so that
 * its progress redraws only the tab or the page opened through openPodPage that is on top.
 * PodsPage keeps search words, results, language picks and a pending season switch across redraws.
 * Playback runs through playStoryParts, and a five-second tick saves the place and marks episodes
 * heard.
 */
package org.velleren.kidsplayer.offlinetest

import android.graphics.Typeface
import android.media.MediaPlayer
import android.os.StatFs
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.LinearLayout
import android.widget.TextView
import java.io.File
import java.net.URI
import java.util.Locale

// Podcasts and audiobooks: the kid's tabs and the grown-ups' pages.

private const val GREEN = 0xFF034D33.toInt()
private const val LIGHT = 0xFFE8F5EE.toInt()
private const val GREY = 0xFF4A4A4A.toInt()
private const val WHITE = 0xFFFFFFFF.toInt()

/** What the podcast pages keep between redraws. */
private object PodsPage {
    // The podcast search words, kept on every keystroke by the search box and set again when a
    // search runs.
    var words = ""
    // Directory results shown under the search box, replaced only when a search answers or the
    // Podcasts row in parentPods resets them.
    var found: List<SearchHit> = emptyList()
    // Status under the search box, such as "Looking…" or a results count; empty means no line is
    // shown.
    var foundLine = ""
    // Null until a chip is tapped; the page then falls back to PodAddText.defaultLang for the
    // device's language.
    var lang: String? = null
    // Same fallback as lang, but for the audiobook list, so the two pages keep separate picks.
    var bookLang: String? = null
    // Filter for the bundled book index; books are matched locally, not by a network search.
    var bookWords = ""
    /** A season switch that drops downloads, waiting for a second tap: show id, season, all seasons. */
    var switching: Triple<String, Int?, Boolean>? = null
    /** Pages that follow the sync as it goes. */
    val pages = HashSet<() -> View>()
}

/** The book index that ships with the player, read once. */
private var bookIndex: List<Book>? = null

/** Starts the podcast sync and has it redraw the screens that show its work. */
fun KidActivity.startPods() {
    // Goes through KidActivity.live rather than this, so a sync callback reaches the current
    // activity. With no page open it redraws only on the Podcasts or Audiobooks tab. With a page
    // open it redraws only if that page's builder is one registered by openPodPage. The trailing
    // Unit gives the lambda the type () -> Unit.
    val follow = {
        KidActivity.live?.let { a ->
            val top = a.pages.lastOrNull()
            if (if (top == null) a.tab == KidSections.PODCASTS || a.tab == KidSections.BOOKS else top in PodsPage.pages) a.redraw()
        }
        Unit
    }
    // The same callback serves both progress and installed episodes, so either one redraws the
    // visible pod screen.
    PodSync.listener = follow
    PodSync.onInstalled = follow
    PodSync.start(this)
}

private fun KidActivity.openPodPage(build: () -> View) {
    // Drops builders no longer on the page stack, so the set stays small and closed pages stop
    // drawing sync updates. Matching is by lambda identity, and the same build object goes to
    // openPage, so `top in PodsPage.pages` finds it.
    PodsPage.pages.retainAll(pages.toSet())
    PodsPage.pages.add(build)
    openPage(build)
}

/**
 * Shape is POD prefix, show id, "/", episode key; showPage relies on this prefix to stop a story
 * from a show being removed.
 */
private fun podUri(id: String, e: PodEp) = SourceKind.POD.prefix + id + "/" + e.key

/** An episode's name: a book's chapter title, or the title without the show's name. */
private fun epName(s: PodShow, e: PodEp): String =
    if (s.book) Books.chapterTitle(e.title, e.number, s.eps.size) else PodText.epTitle(e.title, s.title)

/** The shows the player holds for the Podcasts side, or the books; family music is not here. */
internal fun shows(store: PodStore, books: Boolean): List<PodShow> =
    store.ids().mapNotNull { store.show(it) }.filter { it.book == books && it.kind != "music" }

/** A row of language chips; [picked] is lit. */
private fun KidActivity.chips(col: LinearLayout, langs: List<Pair<String, String>>, picked: String, onPick: (String) -> Unit) {
    val row = horizontal()
    // The picked chip is white text on green, the others green on light.
    for ((code, label) in langs) row.addView(text(label, 14f, if (code == picked) WHITE else GREEN, Typeface.BOLD).apply {
        background = rounded(if (code == picked) GREEN else LIGHT, 16)
        setPadding(dp(12), dp(6), dp(12), dp(6))
        setOnClickListener { onPick(code) }
    }, LinearLayout.LayoutParams(-2, -2).apply { marginEnd = dp(8) })
    col.addView(row, lp(8))
}

// ─── the kid's tabs ──────────────────────────────────────────────────────────

/** The kid's Podcasts or Audiobooks tab: the shows on the player, in the picked language. */
fun KidActivity.podSection(col: LinearLayout, books: Boolean) {
    val store = PodSync.store(this)
    val all = shows(store, books)
    // Both kid tabs share the "podLang" preference, so picking a language on one changes the other
    // too.
    val picked = KidSections.picked(prefs.getString("podLang", null))
    chips(col, KidSections.LANGS, picked) { prefs.edit().putString("podLang", it).apply(); redraw() }
    val list = KidSections.filter(all, picked) { it.lang }
    val tab = if (books) KidSections.BOOKS else KidSections.PODCASTS
    // Two different empty messages: nothing added at all, or shows exist but none in the picked
    // language.
    if (all.isEmpty()) col.addView(text("Nothing here yet. A grown-up can add ${if (books) "audiobooks" else "podcasts"} in Grown-ups.", 16f, GREY), lp(16))
    else if (list.isEmpty()) col.addView(text(KidSections.nothingIn(picked, tab), 16f, GREY), lp(16))
    for (s in list) {
        // A show without an id cannot be opened or played, so it is left out of the tab.
        val id = s.id ?: continue
        val play = store.play(id)
        val eps = PodPlan.kidList(s, play)
        col.addView(vertical().apply {
            background = rounded(KidSections.softColor(s.name), 16)
            setPadding(dp(16), dp(14), dp(16), dp(14))
            addView(text(s.name, 18f, GREEN, Typeface.BOLD))
            // Books show only a chapter count; podcasts also show how many are new.
            addView(text(if (books) PodText.kidHeaderBook(eps.size) else PodText.kidHeader(eps.size, PodPlan.newCount(s, play)), 14f, GREY), lp(2))
            setOnClickListener { openPodPage { kidShow(id) } }
        }, lp(10))
    }
}

/** One show for the kid: its kept episodes, or a book's chapters in order; what is listed counts as seen. */
private fun KidActivity.kidShow(id: String): View {
    val store = PodSync.store(this)
    // The show may have been removed while this page was on the stack; an empty "Gone" screen is
    // returned then.
    val s = store.show(id) ?: return parentScreen("Gone") {}
    val play = store.play(id)
    val eps = PodPlan.kidList(s, play)
    // Counted before the marking below, so the header still shows what was new when the page
    // opened.
    val fresh = PodPlan.newCount(s, play)
    // Marks every listed episode seen, but only when something is new, so opening a show with
    // nothing new writes nothing to the store.
    if (fresh > 0) store.editPlay(id) { p -> eps.forEach { p.map.getOrPut(it.key) { EpPlay() }.seen = true } }
    return withPlayerBar(parentScreen(s.name) { col ->
        col.addView(text(if (s.book) PodText.kidHeaderBook(eps.size) else PodText.kidHeader(eps.size, fresh), 14f, GREY), lp(4))
        if (eps.isEmpty()) col.addView(text("Nothing on the player yet. It comes on Wi-Fi.", 16f, GREY), lp(12))
        // The story URI now playing; a row whose podUri matches gets the ▶ mark.
        val now = storyActive()
        for (e in eps) row(col, (if (podUri(id, e) == now) "▶ " else "") + epName(s, e),
            if (s.book) PodText.kidSubBook(e, play) else PodText.kidSub(e, play)) { playEp(id, e.key) }
    })
}

/** Plays a kept episode on the activity's player from where it stopped; a book goes on to its next chapter. */
private fun KidActivity.playEp(id: String, key: String) {
    val store = PodSync.store(this)
    val s = store.show(id) ?: return
    // Previous and next are taken from the kid's list as it is now, so they follow the same order
    // the kid sees.
    val list = PodPlan.kidList(s, store.play(id))
    val i = list.indexOfFirst { it.key == key }
    val e = list.getOrNull(i) ?: return
    // An episode in the list whose file is not downloaded yet gets a hint instead of playing.
    val file = store.fileOf(id, e) ?: return hint("This one is not on the player yet.")
    val uri = podUri(id, e)
    // Resumes only an unheard episode at its saved position. A heard one, or one with no position
    // saved, starts at 0.
    val from = store.play(id).of(key)?.takeIf { it.heardAt == null }?.pos ?: 0L
    var player: MediaPlayer? = null
    // The first block hands the file to the MediaPlayer and keeps it in player, so the seek and
    // the place-keeping tick can reach it later.
    val ok = playStoryParts(epName(s, e), uri, 1, { _, mp -> mp.setDataSource(file.path); player = mp }, {
        // seekTo takes an Int of milliseconds; a failure is ignored and play goes on from the
        // start.
        if (from > 0) runCatching { player?.seekTo(from.toInt()) }
        PodSync.playing = key
        followPlay(id, e, uri) { player }
        redraw()
    }, {
        // A null position marks the episode heard (see keepPlace) and clears its saved place.
        keepPlace(id, e, null, 0L)
        if (PodSync.playing == key) PodSync.playing = null
        val next = list.getOrNull(i + 1)
        // A book goes straight on to the next chapter in the list; a podcast, or a book's last
        // chapter, ends the story.
        if (s.book && next != null) playEp(id, next.key) else storyEnded(false)
    })
    if (!ok) return hint("This one cannot be played.")
    // Next and previous are set only where a neighbour exists in the list.
    list.getOrNull(i + 1)?.let { n -> onNext = { playEp(id, n.key) } }
    list.getOrNull(i - 1)?.let { p -> onPrevious = { playEp(id, p.key) } }
    redraw()
}

/** Keeps the place every few seconds while [uri] is the one on the player. */
private fun KidActivity.followPlay(id: String, e: PodEp, uri: String, player: () -> MediaPlayer?) {
    val tick = object : Runnable {
        override fun run() {
            // Stops the tick once another story, or none, is active, clearing PodSync.playing only
            // if it still names this episode.
            if (storyActive() != uri) { if (PodSync.playing == e.key) PodSync.playing = null; return }
            // currentPosition or duration can throw if the player has been released; such a
            // failure skips this save only.
            runCatching { player()?.let { keepPlace(id, e, it.currentPosition.toLong(), it.duration.toLong()) } }
            // Posts itself again, so the place is saved about every 5000 ms for as long as this
            // URI plays.
            main.postDelayed(this, 5000)
        }
    }
    main.postDelayed(tick, 5000)
}

/** Where the kid is in an episode (null: played to the end); heard once [PodPlan.isHeard] says so. */
private fun KidActivity.keepPlace(id: String, e: PodEp, pos: Long?, durMs: Long) {
    PodSync.store(this).editPlay(id) { p ->
        val ep = p.map.getOrPut(e.key) { EpPlay() }
        ep.pos = pos
        // heardAt is set once and never cleared here. It is set at the end of play (pos null) or
        // when PodPlan.isHeard accepts the position against a duration from the player's
        // milliseconds or the feed's seconds.
        if (ep.heardAt == null && (pos == null || PodPlan.isHeard(pos, PodPlan.heardDurMs(durMs, e.durSec))))
            ep.heardAt = System.currentTimeMillis()
    }
}

// ─── grown-ups ───────────────────────────────────────────────────────────────

fun KidActivity.parentPods(col: LinearLayout) {
    heading(col, "Podcasts and audiobooks")
    val store = PodSync.store(this)
    val pods = shows(store, false).size
    val books = shows(store, true).size
    // Opening Podcasts clears the old results and status line but keeps the typed words.
    row(col, "Podcasts", if (pods == 0) "Find and add shows" else PodAddText.shows(pods) + " on this player") {
        PodsPage.found = emptyList(); PodsPage.foundLine = ""
        openPodPage { podsPage() }
    }
    row(col, "Audiobooks", if (books == 0) "Find and add books" else "$books on this player") { openPodPage { booksPage() } }
}

/** Wi-Fi, the last check, the space used, what downloads now, and the check button. */
private fun KidActivity.syncStatus(col: LinearLayout) {
    val store = PodSync.store(this)
    val all = store.ids().mapNotNull { store.show(it) }
    // Latest check time over every show in the store, family music included, not only the podcasts
    // or books listed.
    val checked = all.mapNotNull { it.checkedAt }.maxOrNull()
    col.addView(text(PodText.infoLine(PackSync.onWifi(this), checked, all.sumOf { PodPlan.usedBytes(it) },
        System.currentTimeMillis()), 14f, GREY), lp(10))
    val fs = StatFs(filesDir.path)
    // Percent used of the file system holding the app's files directory.
    val pct = PodPlan.usedPercent(fs.totalBytes, fs.availableBytes)
    col.addView(text("Storage $pct% full" + when {
        // The full threshold is checked first, so a value past both shows only the stronger
        // warning.
        pct >= PodPlan.STORAGE_FULL -> " · no room for more episodes"
        pct >= PodPlan.STORAGE_WARN -> " · nearly full"
        else -> ""
    }, 14f, GREY), lp(2))
    // Episode key to display name across all shows; if two shows share a key, toMap keeps the
    // last.
    val names = all.flatMap { s -> s.eps.map { it.key to epName(s, it) } }.toMap()
    // One line per download in progress; a key with no known episode shows no name.
    for ((key, p) in PodSync.progress) col.addView(text(PodText.downloading(p.first, p.second) + " · " + (names[key] ?: ""), 14f, GREEN), lp(4))
    // While the sync is busy the row stops it; otherwise it starts a check and shows the last
    // report's message.
    if (PodSync.busy) row(col, "Stop the download", "Checking the feeds now") { PodSync.cancel() }
    else row(col, "Check now", PodSync.lastReport?.message ?: "Checks on Wi-Fi every 6 hours") {
        // checkNow returns false when it will not start; the hint explains that the check waits
        // for Wi-Fi.
        if (!PodSync.checkNow(this)) hint("Not on Wi-Fi. The player checks when it is back on Wi-Fi.")
        redraw()
    }
}

/** A search box with a clear button; [go] gets the words on the keyboard's action or the button. */
private fun KidActivity.searchBox(col: LinearLayout, hint: String, value: String, keep: (String) -> Unit, go: (String) -> Unit) {
    val clear = text("✕", 18f, GREY).apply { setPadding(dp(10), dp(6), dp(10), dp(6)); contentDescription = "Clear" }
    val box = KidEditText(this).apply {
        this.hint = hint
        setText(value)
        setSingleLine(true)
        imeOptions = EditorInfo.IME_ACTION_SEARCH
        // Any editor action, not only Search, runs go, and returning true consumes the event.
        setOnEditorActionListener { v, _, _ -> go(v.text.toString()); true }
        addTextChangedListener(SearchFieldWatcher(clear, keep))
    }
    // Set only from the starting value; later changes to the text go through SearchFieldWatcher.
    clear.visibility = if (value.isEmpty()) View.GONE else View.VISIBLE
    clear.setOnClickListener { box.setText("") }
    col.addView(horizontal().apply {
        // Width 0 with weight 1 lets the box take the space left after the clear mark and the
        // button.
        addView(box, LinearLayout.LayoutParams(0, -2, 1f))
        addView(clear)
        addView(pill("Search", 0, LIGHT, GREEN, 15f, 0, 0, 16) { go(box.text.toString()) }, LinearLayout.LayoutParams(-2, dp(40)))
    }, lp(6))
}

private fun KidActivity.podsPage(): View = parentScreen("Podcasts") { col ->
    val store = PodSync.store(this)
    syncStatus(col)
    heading(col, "On this player")
    val shows = shows(store, false)
    if (shows.isEmpty()) col.addView(text(PodAddText.addedChip(0), 14f, GREY), lp(6))
    for (s in shows) row(col, s.name, showSub(s)) { openPodPage { showPage(s.id!!) } }

    heading(col, "Find a podcast")
    searchBox(col, "Words to look for", PodsPage.words, { PodsPage.words = it }) { search(it) }
    if (PodsPage.foundLine.isNotEmpty()) col.addView(text(PodsPage.foundLine, 13f, GREY), lp(8))
    // Subtitle joins the artist when not blank, the episode count when known, and "tap to add".
    for (h in PodsPage.found) row(col, h.title, listOfNotNull(h.artist.ifBlank { null }, h.episodes?.let(PodText::episodes), "tap to add")
        .joinToString(" · ")) { addShow(h.feed, h.title, null) }

    heading(col, "Suggested shows")
    // Keeps the picked suggestion language, or else uses a default from the device language.
    val lang = PodsPage.lang ?: PodAddText.defaultLang(Locale.getDefault().language)
    chips(col, PodAddText.LANGS, lang) { PodsPage.lang = it; redraw() }
    for (st in PodAddText.suggested(starters(), lang)) row(col, PodAddText.oneLine(st.title!!, st.what), "tap to add") {
        addShow(st.feed!!, st.title, st.lang)
    }

    heading(col, "Add by address")
    val address = KidEditText(this).apply {
        hint = "Feed address, https://…"
        setSingleLine(true)
        imeOptions = EditorInfo.IME_ACTION_DONE
        // The keyboard's Done action adds the typed address, as the Add button does.
        setOnEditorActionListener { v, _, _ -> addAddress(v.text.toString()); true }
    }
    col.addView(address, lp(6))
    col.addView(pill("Add", 0, LIGHT, GREEN, 15f, 0, 0, 18) { addAddress(address.text.toString()) },
        LinearLayout.LayoutParams(-2, dp(40)).apply { topMargin = dp(8) })
}

/** The line under a show in the grown-ups' list. */
private fun showSub(s: PodShow): String = s.problem ?: if (s.checkedAt == null) "Waiting for the first check" else
    parts(s, s.eps.count { it.file != null }) + " on the player · " + PodPlan.mb(PodPlan.usedBytes(s))

/** [n] of a show's parts: a book's chapters, a podcast's episodes. */
private fun parts(s: PodShow, n: Int): String = if (s.book) Books.chapters(n) else PodText.episodes(n)

/** The starter list: the catalog's, where one is at hand, else the one that ships with the app. */
private fun KidActivity.starters(): List<StarterShow> {
    // Any failure reading the catalog gives null, and so does a catalog that fromCatalog cannot
    // read; both fall back to the list bundled in the app's assets.
    val catalog = runCatching { PackSync.store(this).let { File(it.root, it.channel.catalog).readText() } }.getOrNull()
    return catalog?.let(StarterList::fromCatalog)
        ?: StarterList.parse(runCatching { assets.open("podcasts/starter.json").use { String(it.readBytes()) } }.getOrDefault(""))
}

/** Asks the directory for [words] off the main thread and shows what it found. */
private fun KidActivity.search(words: String) {
    PodsPage.words = words
    // Blank words clear the results at once and send no request.
    if (words.isBlank()) {
        PodsPage.found = emptyList(); PodsPage.foundLine = "Type a few words to look for."; redraw(); return
    }
    PodsPage.foundLine = "Looking…"
    redraw()
    // The request runs on a new thread, so the page stays usable. Any exception, or a status
    // outside 200..299, leaves answer null.
    Thread {
        val answer = runCatching {
            val r = PodSync.Http.open(AppleSearch.url(words), 0L, null)
            r.body.use { if (r.code in 200..299) String(it.readBytes()) else null }
        }.getOrNull()
        // Results go back through main.post, so PodsPage is changed and redrawn only on the main
        // thread.
        main.post {
            PodsPage.found = answer?.let(AppleSearch::parse).orEmpty()
            // Tells apart a search that failed (null), one that found nothing, and one with
            // results.
            PodsPage.foundLine = when {
                answer == null -> "The search did not answer. Try again on Wi-Fi."
                PodsPage.found.isEmpty() -> "No shows found for “${words.trim()}”."
                else -> PodAddText.resultsLine(PodsPage.found.size, words)
            }
            redraw()
        }
    }.start()
}

/** Adds a show or a book by its feed, and has the sync fetch it. */
private fun KidActivity.addShow(feed: String, title: String?, lang: String?, kind: String? = null, author: String? = null) {
    val store = PodSync.store(this)
    // The id comes from the feed, so adding the same feed twice is refused with a hint.
    val id = PodPlan.showId(feed)
    if (store.show(id) != null) return hint("${title ?: "This podcast"} is already on the player.")
    store.create(PodShow().also {
        it.id = id; it.feedUrl = feed.trim(); it.title = title; it.lang = lang; it.kind = kind; it.author = author
        it.addedAt = System.currentTimeMillis()
    })
    // The hint tells whether the sync started now or waits for Wi-Fi.
    hint(if (PodSync.checkNow(this)) "Added ${title ?: "the podcast"}." else "Added. It downloads when the player is on Wi-Fi.")
    redraw()
}

/** A typed feed address: refused unless it is a web address. */
private fun KidActivity.addAddress(raw: String) {
    val t = raw.trim()
    val u = runCatching { URI(t) }.getOrNull()
    // Accepts only http or https with a host; "example.org/feed" parses but has no scheme, so it
    // is refused.
    if (u == null || u.scheme?.lowercase() !in listOf("http", "https") || u.host.isNullOrEmpty())
        return hint("That is not a feed address. It starts with https://")
    addShow(t, null, null)
}

// ─── one show for the grown-ups ──────────────────────────────────────────────

private fun KidActivity.showPage(id: String): View {
    val store = PodSync.store(this)
    val s = store.show(id) ?: return parentScreen("Gone") { it.addView(text("This show is no longer on the player.", 15f, GREY), lp(12)) }
    val play = store.play(id)
    val now = System.currentTimeMillis()
    return parentScreen(s.name) { col ->
        col.addView(text(listOfNotNull(s.author?.ifBlank { null }, parts(s, s.eps.size), "uses " + PodPlan.mb(PodPlan.usedBytes(s)))
            .joinToString(" · "), 14f, GREY), lp(6))
        s.problem?.let { col.addView(text(it, 14f, 0xFFB00020.toInt()), lp(4)) }
        // Mode choices are shown only for ordinary podcasts, not for books or family shows.
        if (!s.book && !FamilyShows.isFamily(s.feedUrl)) modes(col, id, s, play, now)

        // Books list their chapters in chapter order; other podcasts list what PodPlan shows for
        // the season, or across all seasons in pick modes.
        val shown = when {
            s.book -> PodPlan.chapterOrder(s.eps)
            // A family show's recordings: the newest first.
            FamilyShows.isFamily(s.feedUrl) -> s.eps.sortedWith(ParentFamShowComparator())
            else -> PodPlan.shown(s, s.season, s.picks || s.allSeasons == true)
        }
        col.addView(text(if (s.book) Books.chapters(s.eps.size).uppercase() else PodText.listLabel(s, play, shown), 13f, GREEN, Typeface.BOLD), lp(18))
        for (e in shown) {
            // In a pick mode an episode counts as on only when switched on; otherwise it is on
            // unless switched off. So a null on reads as off when picking and on in season mode.
            val on = if (s.picks) e.on == true else e.on != false
            val sub = PodText.grownSub(s, e, play) + if (e.file != null) " · on the player" else ""
            row(col, (if (on) "☑ " else "☐ ") + epName(s, e), sub) {
                // In the kid's list mode, switching one more on is refused once the list holds
                // kidMax.
                if (!on && s.kid && PodPlan.kidFull(s, play)) return@row hint("The player holds ${PodPlan.kidMax(s)} at once. Switch one off first.")
                // Show and play are edited together, so PodPlan.setOn can change the episode's
                // switch and its play record in one step.
                store.edit(id) { sh -> store.editPlay(id) { p -> PodPlan.setOn(sh, p, e.key, !on) } }
                PodSync.checkNow(this)
                redraw()
            }
        }

        // The episode now playing is passed in along with the heard episodes that could be
        // removed.
        val heard = PodPlan.heardRemovable(s, play, emptySet(), PodSync.playing)
        if (heard.isNotEmpty()) row(col, "Remove ${PodText.episodes(heard.size)} already heard", "Frees about ${PodPlan.mb(heard.sumOf { it.bytes ?: 0L })}") {
            // Removal runs through a one-off PodSyncCore on this store, and gives back the count
            // removed and the bytes freed for the hint.
            val (n, freed) = PodSyncCore(store, PodSync.Http, { 0L }, PodSyncLogger(PodSync)).removeHeard(id, heard.map { it.key }.toSet())
            hint("Removed ${PodText.episodes(n)}, ${PodPlan.mb(freed)}.")
            redraw()
        }
        row(col, if (s.book) "Remove this book" else "Remove this podcast", if (s.book) "Its chapters leave the player" else "Its episodes leave the player") {
            // Stops playback if the story on the player belongs to this show, before its files are
            // removed.
            if (storyActive()?.startsWith(SourceKind.POD.prefix + id + "/") == true) stopStory()
            store.remove(id)
            hint("Removed ${s.name}.")
            closePage()
        }
    }
}

/** The show's modes: a season at a time (or the next unheard), picked by you, or the kid's list. */
private fun KidActivity.modes(col: LinearLayout, id: String, s: PodShow, play: PodPlay, now: Long) {
    val store = PodSync.store(this)
    val seasoned = PodPlan.hasSeasons(s)
    heading(col, "Which episodes")
    // Each mode row applies its change to the show, starts a check so downloads follow, and
    // redraws.
    fun mode(label: String, sub: String, lit: Boolean, change: (PodShow) -> Unit) = row(col, (if (lit) "● " else "○ ") + label, sub) {
        store.edit(id, change)
        PodSync.checkNow(this)
        redraw()
    }
    mode(if (seasoned) "A season at a time" else "The next ${PodPlan.NEWEST} not heard yet",
        if (seasoned) "The player keeps the season you choose" else "New ones come as the old ones are heard", !s.picks) { PodPlan.toSeason(it, now) }
    mode("You pick", "Only the episodes you switch on", s.pick) { PodPlan.toPick(it) }
    mode("The kid's list", "Up to ${PodPlan.kidMax(s)} episodes you switch on", s.kid) { PodPlan.toKid(it, store.play(id), now) }
    // Chips carry the count as text; the picked one is turned back into an Int for kidMax.
    if (s.kid) chips(col, PodPlan.KID_MAX_CHOICES.map { "$it" to "$it at once" }, "${PodPlan.kidMax(s)}") { n ->
        store.edit(id) { it.kidMax = n.toInt() }
        redraw()
    }
    // Season rows only make sense in season mode on a show that has seasons.
    if (s.picks || !seasoned) return
    // A pending switch is shown only on the page of the show it was asked for.
    val pending = PodsPage.switching?.takeIf { it.first == id }
    // The season list, plus an all-seasons entry when PodPlan offers one; the Boolean marks that
    // entry.
    val choices = PodPlan.seasons(s, now).map { it to false } +
        listOfNotNull(PodPlan.allSeasonsInfo(s).takeIf { PodPlan.allSeasonsOffered(s) }?.let { it to true })
    for ((si, all) in choices) {
        // All seasons is lit by allSeasons alone; a single season is lit only when allSeasons is
        // not on and its number matches.
        val lit = if (all) s.allSeasons == true else s.allSeasons != true && s.season == si.season
        row(col, (if (lit) "● " else "○ ") + PodText.seasonName(si), PodText.seasonLine(si)) { switchSeason(id, si.season, all) }
        // The warning sits under the row tapped once and says how many downloads would go.
        if (pending != null && pending.second == si.season && pending.third == all) {
            val (losing, unheard) = PodPlan.seasonChangeLoss(s, play, si.season, all)
            col.addView(text("This removes ${PodText.episodes(losing.size)} from the player, $unheard not heard yet. Tap the season again to switch.",
                14f, 0xFFB00020.toInt()), lp(4))
        }
    }
}

/** Switches the season; one that drops downloaded episodes asks for a second tap first. */
private fun KidActivity.switchSeason(id: String, season: Int?, all: Boolean) {
    val store = PodSync.store(this)
    val ask = Triple(id, season, all)
    // A null result means the show is gone, and nothing is switched.
    val losing = store.read(id) { s, p -> PodPlan.seasonChangeLoss(s, p, season, all).first } ?: return
    // A switch that drops downloads needs the same tap twice. For example, tapping season 2 shows
    // the warning; tapping season 2 again switches, while tapping season 3 instead makes that the
    // pending one.
    if (losing.isNotEmpty() && PodsPage.switching != ask) { PodsPage.switching = ask; redraw(); return }
    PodsPage.switching = null
    // Switching a season also puts the show back in season mode.
    store.edit(id) { it.mode = PodPlan.SEASON; it.season = season; it.allSeasons = all }
    PodSync.checkNow(this)
    redraw()
}

// ─── audiobooks ──────────────────────────────────────────────────────────────

private fun KidActivity.books(): List<Book> = bookIndex ?: Books.parse(
    runCatching { assets.open("books/index.json").use { String(it.readBytes()) } }.getOrDefault("")).also { bookIndex = it }

private fun KidActivity.booksPage(): View = parentScreen("Audiobooks") { col ->
    val store = PodSync.store(this)
    syncStatus(col)
    heading(col, "On this player")
    val have = shows(store, true)
    if (have.isEmpty()) col.addView(text("No audiobooks yet.", 14f, GREY), lp(6))
    for (s in have) row(col, s.name, showSub(s)) { openPodPage { showPage(s.id!!) } }

    heading(col, "Find an audiobook")
    val lang = PodsPage.bookLang ?: PodAddText.defaultLang(Locale.getDefault().language)
    chips(col, Books.LANGS, lang) { PodsPage.bookLang = it; redraw() }
    // The search only keeps the words and redraws; the books are filtered below from the bundled
    // index.
    searchBox(col, "Title or author", PodsPage.bookWords, { PodsPage.bookWords = it }) { PodsPage.bookWords = it; redraw() }
    // Matches by picked language and words, then shows at most Books.SHOWN of them.
    val found = Books.list(books(), lang, PodsPage.bookWords).take(Books.SHOWN)
    // With no words typed, an empty list means no books in that language.
    if (found.isEmpty()) col.addView(text(if (PodsPage.bookWords.isBlank()) KidSections.nothingIn(lang, KidSections.BOOKS)
        else "No audiobooks found for “${PodsPage.bookWords.trim()}”.", 14f, GREY), lp(8))
    for (b in found) row(col, b.title, Books.line(b) + " · " + Books.chapters(b.chapters)) {
        // Added with kind BOOK and the book's author, so it lists as an audiobook, not a podcast.
        addShow(b.rss, b.title, b.lang, PodPlan.BOOK, b.author)
    }
}
