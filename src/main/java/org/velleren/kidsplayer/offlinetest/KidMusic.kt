/*
 * Keeps the kid's music: mixes stored as JSON in prefs with a list of deleted mixes that can be
 * brought back, the Music tab's tiles, and a shelf player that plays Spotify entries by posting
 * tasks on the main handler. A ShelfRun holds the mutable refs (flag, paused, position, index,
 * counter, result) that are handed to each task built by start, advance, resume and check, so they
 * share one state. ShelfNow.run points at the current run. playShelf connects through
 * spotifyRemote, builds the run and posts start; toggleShelf, shelfStep and stopShelf change the
 * refs and post again; shelfEnded clears the run and the bar. startTally adds each playing second
 * to a tally, and the grown-ups' pages edit, reorder, delete and restore mixes.
 */
package org.velleren.kidsplayer.offlinetest

import android.content.Context
import android.graphics.Typeface
import android.media.AudioManager
import android.net.Uri
import android.text.InputType
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import com.spotify.android.appremote.api.ConnectionParams
import com.spotify.android.appremote.api.Connector
import com.spotify.android.appremote.api.SpotifyAppRemote
import com.spotify.protocol.types.PlayerState
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlin.jvm.internal.Ref

// The kid's music (mixes, the Music tab, the shelf player's screens) and its grown-ups' page.

/** One shelf as it plays: the holders and values the shelf player's tasks carry. */
class ShelfRun(
    val a: KidActivity,
    val remote: SpotifyAppRemote,
    val shelf: KidActivity.Shelf,
    val items: List<KidActivity.Track>,
    var queue: List<KidActivity.Track>,
    val shuffle: Boolean,
    val repeat: Boolean,
    val am: AudioManager,
    val volume: Int,
) {
    /**
     * Starts true; stopShelf sets it to false, so tasks still holding this ref can see the run was
     * stopped. ShelfNow.of compares this ref by identity to tell whether a run is still the
     * current one.
     */
    val flag = Ref.BooleanRef().apply { element = true }
    /**
     * Set by toggleShelf when pausing and cleared by toggleShelf and shelfStep; ShelfNow.playing
     * reads it together with the last player state.
     */
    val paused = Ref.BooleanRef()
    val position = Ref.LongRef()
    /**
     * Position in queue, not items. shelfStep and the song list set it to one less than the wanted
     * entry before posting advance(); for example, going to entry 4 stores 3.
     */
    val index = Ref.IntRef()
    val counter = Ref.IntRef()
    /**
     * Starts as Unit, not null, so tasks share a non-null holder from the start.
     */
    val result = Ref.ObjectRef<Any>().apply { element = Unit }
    /**
     * Last known Spotify player state. It is read for the bar title, playing(), seeking, lyrics
     * timing and shelfHeard's check for a new song.
     */
    var state: PlayerState? = null

    /**
     * Every call builds a new task over the same shared refs and values. Only start takes a
     * caller's offset; advance, resume and check pass 0L, and only check also gets paused.
     */
    fun start(offset: Long) = ShelfPlaybackStartTask(flag, position, offset, index, items, result, a, remote, shelf, counter,
        queue, shuffle, repeat, am, volume)
    fun advance() = ShelfPlaybackAdvanceTask(flag, position, 0L, index, items, result, a, remote, shelf, counter,
        queue, shuffle, repeat, am, volume)
    fun resume() = ShelfPlaybackResumeTask(flag, position, 0L, index, items, result, a, remote, shelf, counter,
        queue, shuffle, repeat, am, volume)
    fun check() = ShelfPlaybackCheckTask(flag, paused, position, 0L, index, items, result, a, remote, shelf, counter,
        queue, shuffle, repeat, am, volume)

    /** The queue entry playing now. */
    fun entry(): KidActivity.Track? = queue.getOrNull(index.element)
}

/** What plays on Spotify now, for the player bar, the song list, the lyrics and the tally. */
object ShelfNow {
    /**
     * Null while no shelf plays. shelfEnded clears it only when the ending run is this one, so an
     * old run ending cannot clear a newer run.
     */
    var run: ShelfRun? = null
    /** The open song list's marker (a [TrackUriHandler]). */
    var onTrack: ((String) -> Unit)? = null
    /** The activity whose listening ticker runs. */
    var ticking: KidActivity? = null

    const val POLL_MS = 1000L
    /**
     * Delay before the check task after a pause, a skip or a seek.
     */
    const val CHECK_MS = 800L
    const val RETRY_MS = 1500L
    const val RESTORE_MS = 600L
    /** How near its end a paused track counts as over. */
    const val END_MS = 1500L
    /** Starts tried again before the shelf player gives up. */
    const val TRIES = 3

    /** The run that [flag] belongs to, while it is the one playing. */
    fun of(flag: Ref.BooleanRef): ShelfRun? = run?.takeIf { it.flag === flag }

    /**
     * True only when a run exists, its own paused flag is false and the last state is not paused.
     * A run with no state yet counts as playing, because a null isPaused is not true.
     */
    fun playing(): Boolean = run?.let { !it.paused.element && it.state?.isPaused != true } == true
}

/** A playlist, album, show or artist: Spotify plays its own songs in turn. */
fun isSpotifyList(uri: String): Boolean =
    SpotifyLinks.fromBrowseUri(uri)?.hasSongsInside == true || uri.startsWith("spotify:artist:")

/** Posts one step of the shelf player; a newer step, a tap or a stop drops the pending one. */
fun KidActivity.shelfPost(task: Runnable, ms: Long) {
    // Every shelf step is posted with ShelfNow as its token, so this drops whatever step was
    // pending and leaves at most one waiting.
    main.removeCallbacksAndMessages(ShelfNow)
    main.postDelayed(task, ShelfNow, ms)
}

// ─── mixes and the track cache ───────────────────────────────────────────────

fun KidActivity.loadMixes(): List<KidActivity.Mix> {
    // A missing key parses "[]"; bad JSON is caught by runCatching, so both give an empty list.
    val mixes: List<KidActivity.Mix> = runCatching {
        gson.fromJson<List<KidActivity.Mix>>(prefs.getString("mixes", null) ?: "[]", LoadMixesTypeToken.type)
    }.getOrNull().orEmpty()
    // mixOrder is a list of ids saved beside the mixes. Services.keepOrder gets that order and the
    // id of each mix.
    val order: List<String> = runCatching {
        gson.fromJson<List<String>>(prefs.getString("mixOrder", null) ?: "[]", LoadMixesOrderTypeToken.type)
    }.getOrNull().orEmpty()
    return Services.keepOrder(mixes, order) { it.id }
}

fun KidActivity.saveMixes(mixes: List<KidActivity.Mix>) {
    // The list and its id order are written in one edit, so after every save the order matches the
    // list.
    prefs.edit().putString("mixes", gson.toJson(mixes)).putString("mixOrder", gson.toJson(mixes.map { it.id })).apply()
}

/**
 * Entries whose mix is null are dropped. The rest are sorted with DeletedMixesComparator before
 * anyone reads them.
 */
fun KidActivity.deletedMixes(): List<KidActivity.DeletedMix> = runCatching {
    gson.fromJson<List<KidActivity.DeletedMix>>(prefs.getString("deletedMixes", null) ?: "[]", DeletedMixesTypeToken.type)
}.getOrNull().orEmpty().filter { it.mix != null }.sortedWith(DeletedMixesComparator)

/**
 * Removes the mix and records it with the time and its old index, so restoreMix can put it back in
 * place. An unknown id changes nothing.
 */
fun KidActivity.deleteMix(id: String) {
    val mixes = loadMixes()
    val i = mixes.indexOfFirst { it.id == id }
    if (i < 0) return
    saveMixes(mixes.filterIndexed { j, _ -> j != i })
    // This runs after saveMixes in a second edit. deletedMixes() is read again here, so earlier
    // deletions stay in the list.
    prefs.edit().putString("deletedMixes", gson.toJson(deletedMixes() + KidActivity.DeletedMix(mixes[i], System.currentTimeMillis(), i))).apply()
}

/** Brings a deleted mix back where it was in the order. */
fun KidActivity.restoreMix(d: KidActivity.DeletedMix) {
    val m = d.mix ?: return
    // Any live mix with the same id is removed first, so restoring twice cannot make a duplicate.
    val mixes = loadMixes().filter { it.id != m.id }.toMutableList()
    // The old index is clamped to the current size. For example, a mix deleted at index 5 when
    // three mixes are left goes in at index 3, the end.
    mixes.add(d.index.coerceIn(0, mixes.size), m)
    saveMixes(mixes)
    // The restored mix leaves the deleted list, matched by id.
    prefs.edit().putString("deletedMixes", gson.toJson(deletedMixes().filter { it.mix?.id != m.id })).apply()
}

/**
 * Keys are "tracks:" plus a mix id or a Spotify list uri; shelfHeard and openSongs use the list
 * uri.
 */
fun KidActivity.cachedTracks(key: String): List<KidActivity.Track> = runCatching {
    gson.fromJson<List<KidActivity.Track>>(prefs.getString("tracks:$key", null) ?: "[]", CachedTracksTypeToken.type)
}.getOrNull().orEmpty()

fun KidActivity.cacheTracks(key: String, tracks: List<KidActivity.Track>) {
    prefs.edit().putString("tracks:$key", gson.toJson(tracks)).apply()
}

/** The items of a mix as tracks, named from the mix's cache. */
fun KidActivity.mixTracks(m: KidActivity.Mix): List<KidActivity.Track> {
    val names = cachedTracks(m.id).associateBy { it.uri }
    // A uri with no cached name is shown by the text after its last colon; for example,
    // "spotify:track:abc" is shown as "abc".
    return m.items.map { names[it] ?: KidActivity.Track(it, it.substringAfterLast(':')) }
}

/**
 * Adds the pasted [text] (Spotify links, Music Cloud links, Amazon list links, "Name | address"
 * lines) to mix [id]; gives one message per line that was not added.
 */
fun KidActivity.addToMix(id: String, text: String): List<String> {
    // Each non-blank line is checked in order: Amazon list link, Music Cloud link, any other known
    // non-Spotify kind kept as typed, and otherwise Spotify parsing, which can give several items
    // for one line.
    val problems = ArrayList<String>()
    val found = ArrayList<KidActivity.Track>()
    for (line in text.lines().filter { it.isNotBlank() }) {
        val addr = Services.lineAddress(line)
        // A "Name | address" line gives its name from the text before the pipe. Without a pipe the
        // name is empty, and each branch picks its own default.
        val name = if (line.contains("|")) line.substringBefore("|").trim() else ""
        val amz = AmazonLinks.parse(addr)
        val kind = SourceKind.of(addr)
        when {
            amz != null -> found += KidActivity.Track(AmazonLinks.shelfUri(amz.id), name.ifEmpty { "Amazon list" })
            kind == SourceKind.TUNED -> when (val r = TunedLinks.parse(addr)) {
                is LinkResult.Ok -> found += KidActivity.Track(r.item.uri, name.ifEmpty { "Music Cloud ${r.item.type}" })
                is LinkResult.Problem -> problems += "${r.input}: ${r.reason}"
            }
            kind != null && kind != SourceKind.SPOTIFY -> found += KidActivity.Track(addr, name.ifEmpty { addr })
            else -> for (r in SpotifyLinks.parseAll(addr)) when (r) {
                is LinkResult.Ok -> found += KidActivity.Track(r.item.uri, name.ifEmpty { Titles.fetch(r.item) ?: "Spotify ${r.item.type}" })
                is LinkResult.Problem -> problems += "${r.input}: ${r.reason}"
            }
        }
    }
    val mixes = loadMixes()
    // Mixes are read only after parsing. If the mix has gone by then, only the parse problems come
    // back and the found items are dropped.
    val m = mixes.firstOrNull { it.id == id } ?: return problems
    val items = m.items.toMutableList()
    val names = cachedTracks(id).toMutableList()
    for (t in found) {
        // An item already in the mix is skipped with no message.
        if (t.uri in items) continue
        if (!Services.canAdd(items, t.uri)) {
            problems += "${t.name}: a mix keeps to one music service, and this one plays from " +
                "${serviceName(Services.serviceOf(items))}. Make a new mix for it."
            continue
        }
        items += t.uri
        names += t
    }
    // Only the matching mix is replaced, keeping its id and name; the new track names go to the
    // mix's own cache key.
    saveMixes(mixes.map { if (it.id == id) KidActivity.Mix(m.id, m.name, items) else it })
    cacheTracks(id, names)
    return problems
}

/**
 * FILE, POD, STORY and null all give "no service"; musicSection compares against that text to
 * leave out a tile's subtitle.
 */
fun serviceName(k: SourceKind?): String = when (k) {
    SourceKind.SPOTIFY -> "Spotify"
    SourceKind.TUNED -> "Music Cloud"
    SourceKind.AMAZON -> "Amazon Music"
    else -> "no service"
}

// ─── the kid's Music tab ─────────────────────────────────────────────────────

/** The mixes the kid sees: hidden by the service switches, Amazon lists merged back in their place. */
fun KidActivity.kidMixes(): List<KidActivity.Mix> {
    val all = loadMixes()
    // Both switches count as off until a grown-up turns them on.
    val spotifyOn = prefs.getBoolean("spotifyOn", false)
    val tgOn = prefs.getBoolean("tgOn", false)
    val (plain, amz) = Services.splitMixes(all) { it.items }
    // Only plain mixes pass through the switch filter. The Amazon mixes and the full id order go
    // to Services.mergeMixes unfiltered.
    return Services.mergeMixes(plain.filter { Services.mixShown(it.items, spotifyOn, tgOn) }, amz, all.map { it.id }) { it.id }
}

/** The shelf lines the kid sees on the Music tab (podcast lines live on their own tabs). */
fun KidActivity.kidLines(): List<String> {
    // splitShelves gives three parts; the middle one (podcast lines) is not used on this tab.
    val (plain, _, amz) = Services.splitShelves(shelfLines().joinToString("\n"))
    val spotifyOn = prefs.getBoolean("spotifyOn", false)
    val tgOn = prefs.getBoolean("tgOn", false)
    // Plain lines are filtered by the service switches; Amazon lines are added after them without
    // that filter.
    return plain.lines().filter { it.isNotBlank() && Services.shown(Services.lineAddress(it), spotifyOn, tgOn) } +
        amz.lines().filter { it.isNotBlank() }
}

fun KidActivity.musicSection(col: LinearLayout) {
    // Starting the tally here is harmless when it already runs, because startTally returns early
    // for the same activity.
    startTally()
    nowPlaying(col)
    val mixes = kidMixes()
    val lines = kidLines()
    val family = familyMusic()
    if (mixes.isEmpty() && lines.isEmpty() && family.isEmpty()) {
        col.addView(text("Nothing here yet. A grown-up can add music in Grown-ups.", 16f, 0xFF4A4A4A.toInt()), lp(16))
        return
    }
    // Every picture chosen is added here and passed to each later forName call, across mixes,
    // shelf lines and family groups.
    val used = ArrayList<String>()
    for (m in mixes) {
        val pic = PlaylistPictures.forName(m.name, used).also { used += it }
        tile(col, m.name, "${m.items.size} songs", PlaylistPictures.bitmap(this, pic)) { playMix(m) }
    }
    for (line in lines) {
        val uri = Services.lineAddress(line)
        val name = line.substringBefore("|").trim()
        val item = SpotifyLinks.fromBrowseUri(uri)
        // Spotify browse items use their cover; other lines, and items with no cover, fall back to
        // a named picture.
        val pic = item?.let { Covers.get(this, it) }
            ?: PlaylistPictures.bitmap(this, PlaylistPictures.forName(name, used).also { used += it })
        tile(col, name, serviceName(SourceKind.of(uri)).takeIf { it != "no service" }, pic) { playItem(name, uri) }
    }
    for ((name, songs) in family) {
        val pic = PlaylistPictures.forName(name, used).also { used += it }
        tile(col, name, "Family music · " + SdText.songs(songs.size), PlaylistPictures.bitmap(this, pic)) { playFiles(name, songs) }
    }
}

/** The family music the website sent, as files: each group's songs, then each family list's in its order. */
private fun KidActivity.familyMusic(): List<Pair<String, List<KidActivity.Track>>> {
    val store = PodSync.store(this)
    val byId = HashMap<String, KidActivity.Track>()
    // byId is filled while mapping every family show, before the "music" filter, so family lists
    // can use songs from any family group.
    val groups = store.ids().mapNotNull { store.show(it) }.filter { FamilyShows.isFamily(it.feedUrl) }.map { s ->
        s to s.eps.sortedBy { it.number }.mapNotNull { e ->
            val f = store.fileOf(s.id!!, e) ?: return@mapNotNull null
            KidActivity.Track(SourceKind.FILE.prefix + f.path, e.title.orEmpty()).also { t -> FamilyCopy.idOf(f.name)?.let { byId[it] = t } }
        }
    }.filter { it.first.kind == "music" }.map { (s, songs) -> s.name to songs }
    // A missing or unreadable "famLists" value gives no lists.
    val lists = runCatching { gson.fromJson(prefs.getString("famLists", null), Array<WebLink.FamList>::class.java) }.getOrNull().orEmpty()
    // List file ids with no stored song are dropped, and groups or lists left empty do not show.
    return (groups + lists.map { l -> l.name to l.files.mapNotNull(byId::get) }).filter { it.second.isNotEmpty() }
}

private fun KidActivity.tile(col: LinearLayout, name: String, sub: String?, pic: android.graphics.Bitmap?, onTap: () -> Unit) {
    val row = horizontal().apply {
        background = rounded(0xFFE8F5EE.toInt(), 16)
        setPadding(dp(10), dp(10), dp(14), dp(10))
        contentDescription = name
        setOnClickListener { onTap() }
    }
    // A 64dp square with a yellow rounded background; clipToOutline makes the picture follow those
    // rounded corners.
    row.addView(ImageView(this).apply {
        pic?.let { setImageBitmap(it) }
        scaleType = ImageView.ScaleType.CENTER_CROP
        background = rounded(0xFFFFDA02.toInt(), 12)
        clipToOutline = true
    }, LinearLayout.LayoutParams(dp(64), dp(64)).apply { marginEnd = dp(14) })
    val words = vertical()
    words.addView(text(name, 18f, 0xFF034D33.toInt(), Typeface.BOLD))
    sub?.let { words.addView(text(it, 13f, 0xFF4A4A4A.toInt())) }
    // Width 0 with weight 1 lets the words take the rest of the row.
    row.addView(words, LinearLayout.LayoutParams(0, -2, 1f))
    col.addView(row, lp(10))
}

/** What plays, with its song list, lyrics, shuffle and repeat. */
private fun KidActivity.nowPlaying(col: LinearLayout) {
    val run = ShelfNow.run
    val file = storyActive()?.takeIf { SourceKind.of(it) == SourceKind.FILE }
    // The card shows only while a shelf runs or an active story is a file.
    if (run == null && file == null) return
    val card = vertical().apply { background = rounded(0xFF034D33.toInt(), 16); setPadding(dp(14), dp(12), dp(14), dp(12)) }
    // The title prefers the song Spotify reports, then the shelf name, then the player bar's
    // title.
    val title = run?.state?.track?.name ?: run?.shelf?.name ?: outside?.title ?: "Your song"
    card.addView(text(title, 18f, 0xFFFFFFFF.toInt(), Typeface.BOLD))
    val buttons = horizontal()
    fun button(label: String, on: Boolean, go: () -> Unit) = buttons.addView(
        pill(label, 0, if (on) 0xFFFFDA02.toInt() else 0xFFE8F5EE.toInt(), 0xFF034D33.toInt(), 14f, 0, 0, 12, go),
        LinearLayout.LayoutParams(-2, dp(36)).apply { marginEnd = dp(8); topMargin = dp(8) })
    if (run != null) button("Songs", false) { openSongs() }
    button("Lyrics", false) { openLyrics() }
    if (run != null) {
        // Shuffle and repeat are only read when playShelf builds a run, so toggling them changes
        // the next shelf, not the one playing.
        button("Shuffle", prefs.getBoolean("shuffle", false)) { prefs.edit().putBoolean("shuffle", !prefs.getBoolean("shuffle", false)).apply(); redraw() }
        button("Repeat", prefs.getBoolean("repeat", false)) { prefs.edit().putBoolean("repeat", !prefs.getBoolean("repeat", false)).apply(); redraw() }
    }
    card.addView(buttons)
    col.addView(card, lp(4))
}

// ─── playing ─────────────────────────────────────────────────────────────────

/** Plays one shelf line through its own source. */
fun KidActivity.playItem(name: String, uri: String) {
    startTally()
    when (SourceKind.of(uri)) {
        // A single Spotify line plays as a shelf with one entry.
        SourceKind.SPOTIFY -> playShelf(KidActivity.Shelf(name, uri, listOf(uri)), listOf(KidActivity.Track(uri, name)), 0)
        SourceKind.FILE -> playFiles(name, listOf(KidActivity.Track(uri, name)))
        SourceKind.STORY -> showStory()
        // Podcast lines switch to the Podcasts tab and save it as the current tab.
        SourceKind.POD -> { tab = KidSections.PODCASTS; prefs.edit().putString("tab", tab).apply(); redraw() }
        SourceKind.TUNED -> { stopShelf(); playTuned(name, uri) }
        SourceKind.AMAZON -> { stopShelf(); playAmazonLine(name, uri) }
        null -> hint("This can't be played here.")
    }
}

/** Plays a mix through the service it keeps to. */
fun KidActivity.playMix(m: KidActivity.Mix) {
    val tracks = mixTracks(m)
    // Nothing plays for an empty mix.
    if (tracks.isEmpty()) { hint("This mix is empty."); return }
    when (Services.serviceOf(m.items)) {
        SourceKind.SPOTIFY -> {
            val songs = tracks.filter { SourceKind.of(it.uri) == SourceKind.SPOTIFY }
            // Non-Spotify items are left out, and the shelf gets an empty uri. playShelf's
            // fallback then uses the entry's own uri.
            playShelf(KidActivity.Shelf(m.name, "", songs.map { it.uri }), songs, 0)
        }
        // Only the mix's first Music Cloud item plays; Amazon works the same way on the next line.
        SourceKind.TUNED -> playItem(m.name, m.items.first { SourceKind.of(it) == SourceKind.TUNED })
        SourceKind.AMAZON -> playItem(m.name, m.items.first { SourceKind.of(it) == SourceKind.AMAZON })
        else -> tracks.filter { SourceKind.of(it.uri) == SourceKind.FILE }.takeIf { it.isNotEmpty() }
            ?.let { playFiles(m.name, it) } ?: playItem(m.name, m.items.first())
    }
}

/** Files (pix:local:) play one after the other on the activity's player, each as its own song. */
fun KidActivity.playFiles(name: String, files: List<KidActivity.Track>) {
    stopShelf()
    // from(i) plays file i. Its end callback calls from(i + 1), so the files chain one after
    // another until the last, which only redraws.
    fun from(i: Int) {
        val f = files[i]
        val ok = playStoryParts(f.name.ifEmpty { name }, f.uri, 1, { _, mp ->
            val p = f.uri.removePrefix(SourceKind.FILE.prefix)
            // content: uris need the Context and Uri form of setDataSource; anything else is used
            // as a file path.
            if (p.startsWith("content:")) mp.setDataSource(this, Uri.parse(p)) else mp.setDataSource(p)
        }, { redraw() }, { if (i + 1 < files.size) from(i + 1) else redraw() })
        // When a file can't start, the chain stops there and onNext and onPrevious keep their old
        // values.
        if (!ok) { hint("This song can't be played."); return }
        onNext = { if (i + 1 < files.size) from(i + 1) }
        // Previous on the first file plays it again from the start.
        onPrevious = { from(maxOf(0, i - 1)) }
    }
    from(0)
    redraw()
}

/** Plays [shelf] on Spotify from [items] entry [at], connecting first when needed. */
fun KidActivity.playShelf(shelf: KidActivity.Shelf, items: List<KidActivity.Track>, at: Int) {
    // Any story and any earlier shelf stop before the new shelf connects, so the two never play
    // together.
    stopStory()
    stopShelf()
    startTally()
    // Where the remote can't play, Spotify's media session plays the entry instead.
    spotifyRemote({ playFallback(shelf.name, shelf.uri.ifEmpty { items[at.coerceIn(0, items.lastIndex)].uri }) }) { remote ->
        val am = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val shuffle = prefs.getBoolean("shuffle", false)
        // The shuffled queue is a new list; items keeps the shelf's own order for the song list.
        val queue = if (shuffle) items.shuffled() else items
        val run = ShelfRun(this, remote, shelf, items, queue, shuffle, prefs.getBoolean("repeat", false), am,
            am.getStreamVolume(AudioManager.STREAM_MUSIC))
        // at counts in items order, so a shuffled queue starts at 0 instead; otherwise at is
        // clamped into range.
        run.index.element = if (shuffle) 0 else at.coerceIn(0, items.lastIndex)
        ShelfNow.run = run
        // The shelf player shuffles its own queue; Spotify plays each entry in order.
        SpotifySource { KidRemote.app }.setShuffle(false)
        showShelf(run, shelf.name)
        // The start task is posted with no delay and offset 0.
        shelfPost(run.start(0L), 0)
        redraw()
    }
}

/** The player bar for the playing shelf. */
fun KidActivity.showShelf(run: ShelfRun, title: String) {
    outside = KidActivity.Outside(title, { ShelfNow.playing() }, { toggleShelf() }, { shelfStep(1) }, { shelfStep(-1) },
        { ms -> run.state?.let { SpotifySource { KidRemote.app }.seekTo(maxOf(0L, it.playbackPosition + ms)) }; shelfPost(run.check(), ShelfNow.CHECK_MS) },
        SourceKind.SPOTIFY)
}

fun KidActivity.toggleShelf() {
    val run = ShelfNow.run ?: return
    if (ShelfNow.playing()) {
        // paused is set before Spotify pauses, so playing() is false at once, without waiting for
        // a new player state.
        run.paused.element = true
        SpotifySource { KidRemote.app }.pause()
        shelfPost(run.check(), ShelfNow.CHECK_MS)
    } else {
        run.paused.element = false
        // Resuming goes through the resume task rather than calling Spotify directly.
        shelfPost(run.resume(), 0)
    }
}

/** Next or previous: inside a list Spotify skips, between entries the shelf player moves. */
fun KidActivity.shelfStep(delta: Int) {
    val run = ShelfNow.run ?: return
    val e = run.entry() ?: return
    run.paused.element = false
    // Inside a playlist, album, show or artist, Spotify itself moves between songs, and a check
    // follows.
    if (isSpotifyList(e.uri)) {
        val s = SpotifySource { KidRemote.app }
        if (delta > 0) s.skipNext() else s.skipPrevious()
        shelfPost(run.check(), ShelfNow.CHECK_MS)
        return
    }
    // Stores one less than the target, which advance then starts from. From 3, next stores 3 and
    // previous stores 1; from 0, previous stores -1, the floor.
    run.index.element = maxOf(-1, run.index.element + delta - 1)
    shelfPost(run.advance(), 0)
}

fun KidActivity.stopShelf() {
    val run = ShelfNow.run ?: return
    // The flag goes false before anything else, so a task already running sees the stop; pending
    // steps are then dropped.
    run.flag.element = false
    main.removeCallbacksAndMessages(ShelfNow)
    SpotifySource { KidRemote.app }.pause()
    shelfEnded(run, null)
}

/** The shelf is over (played out, stopped or given up): the bar goes. */
fun KidActivity.shelfEnded(run: ShelfRun?, msg: String?) {
    if (run != null && ShelfNow.run === run) ShelfNow.run = null
    // The bar is cleared only when no run is left, so an old run ending does not remove a newer
    // run's bar.
    if (ShelfNow.run == null) outside = null
    // A message, when given, is flashed as an error.
    msg?.let { flash(it, true) }
    redraw()
}

/** A song of the playing shelf was heard: the bar, the song list and the list's track cache follow. */
fun KidActivity.shelfHeard(run: ShelfRun, entry: KidActivity.Track, track: com.spotify.protocol.types.Track) {
    // Returns early when run.state already names this track, so the state must be updated only
    // after this call for a new song to count.
    val fresh = run.state?.track?.uri != track.uri
    if (!fresh) return
    if (isSpotifyList(entry.uri)) {
        // Heard songs of a Spotify list are added to that list's cache one at a time; this is what
        // openSongs shows for a list.
        val cached = cachedTracks(entry.uri)
        if (cached.none { it.uri == track.uri })
            cacheTracks(entry.uri, cached + KidActivity.Track(track.uri, track.name, track.artist.name, track.duration))
    }
    showShelf(run, track.name)
    // The Music tab redraws only when no page and no story is on top.
    if (pages.isEmpty() && !storyShown) redraw()
}

/** The one connection to the Spotify app, made when first needed; [then] runs once it stands, [orElse] when it fails (true: handled). */
fun KidActivity.spotifyRemote(orElse: () -> Boolean = { false }, then: (SpotifyAppRemote) -> Unit) {
    // An already connected remote is used at once.
    KidRemote.app?.takeIf { it.isConnected }?.let { then(it); return }
    // While a connection is in progress, later calls return without running then or orElse, so
    // those requests are dropped.
    if (KidRemote.connecting) return
    KidRemote.connecting = true
    KidRemote.connectingSince = System.currentTimeMillis()
    // The client id comes from prefs; a missing one is passed as an empty string.
    val params = ConnectionParams.Builder(prefs.getString("spClient", null).orEmpty())
        .setRedirectUri("$packageName://spotify").showAuthView(true).build()
    SpotifyAppRemote.connect(this, params, object : Connector.ConnectionListener {
        override fun onConnected(spotifyAppRemote: SpotifyAppRemote) {
            KidRemote.connecting = false
            KidRemote.app = spotifyAppRemote
            KidRemote.lastError = ""
            // The old subscription is cancelled so only one feeds events. Each new state passes
            // its track uri to the song list's marker when one is set.
            KidRemote.stateSub?.cancel()
            KidRemote.stateSub = spotifyAppRemote.playerApi.subscribeToPlayerState()
                .setEventCallback { s -> s.track?.uri?.let { ShelfNow.onTrack?.invoke(it) } }
            then(spotifyAppRemote)
        }

        override fun onFailure(throwable: Throwable) {
            KidRemote.connecting = false
            KidRemote.lastError = throwable.message ?: throwable.toString()
            KidRemote.refusedAt = System.currentTimeMillis()
            // orElse runs first, and the failure is flashed only when it returns false.
            if (!orElse()) flash("Spotify can't be reached: ${KidRemote.lastError}", true)
        }
    })
}

// ─── song list and lyrics ────────────────────────────────────────────────────

/** The songs of what plays; the playing one is marked, a tap plays it. */
fun KidActivity.openSongs() {
    val run = ShelfNow.run ?: return
    val entry = run.entry() ?: return
    val list = isSpotifyList(entry.uri)
    // For a list, the songs are only those heard so far and cached by shelfHeard; otherwise they
    // are the shelf's entries in their own order.
    val tracks = if (list) cachedTracks(entry.uri) else run.items
    openPage {
        parentScreen("Songs") { col ->
            val now = text("", 15f, 0xFF4A4A4A.toInt())
            col.addView(now, lp(8))
            val rows = vertical()
            tracks.forEachIndexed { i, t ->
                rows.addView(text("${i + 1}. ${t.name}", 17f, 0xFF034D33.toInt(), Typeface.BOLD).apply {
                    setPadding(dp(14), dp(12), dp(14), dp(12))
                    setOnClickListener {
                        // Inside a list, Spotify jumps to that song by its position.
                        if (list) SpotifySource { KidRemote.app }.skipToIndex(entry.uri, i)
                        else { run.index.element = run.queue.indexOfFirst { it.uri == t.uri } - 1; shelfPost(run.advance(), 0) }
                    }
                }, lp(6))
            }
            if (tracks.isEmpty()) col.addView(text("The songs show here as they play.", 15f, 0xFF4A4A4A.toInt()), lp(8))
            col.addView(rows, lp(4))
            val mark = TrackUriHandler(this, rows, run.items, tracks, now)
            // Registered as ShelfNow.onTrack so each player-state event moves the mark; it is also
            // marked once now from the last state.
            ShelfNow.onTrack = mark
            run.state?.track?.uri?.let { mark(it) }
        }
    }
}

/** The words of the playing song, the current line marked; says so when there are none. */
fun KidActivity.openLyrics() {
    val run = ShelfNow.run
    val track = run?.state?.track
    val file = storyActive()?.takeIf { SourceKind.of(it) == SourceKind.FILE }
    var result: Lyrics.Result? = null
    // The page builder is kept in a ref so the fetch thread can tell whether this page is still on
    // top.
    val build = Ref.ObjectRef<() -> View>()
    build.element = {
        parentScreen("Lyrics") { col ->
            col.addView(text(track?.name ?: outside?.title ?: "", 16f, 0xFF4A4A4A.toInt()), lp(4))
            when (val r = result) {
                null -> col.addView(text("Looking for the words…", 16f, 0xFF4A4A4A.toInt()), lp(12))
                is Lyrics.Result.Found -> lyricLines(col, r.lyr, run)
                Lyrics.Result.NotFound -> col.addView(text("No lyrics found for this song.", 17f, 0xFF034D33.toInt(), Typeface.BOLD), lp(12))
                Lyrics.Result.Failed -> col.addView(text("The lyrics could not be fetched. Try again later.", 17f, 0xFF034D33.toInt(), Typeface.BOLD), lp(12))
            }
        }
    }
    openPage(build.element)
    // Lyrics are looked up off the main thread, and the result is posted back to it.
    Thread {
        val r = when {
            // Lyrics are read from the file only when no shelf runs; otherwise they are looked up
            // by song, with the duration turned from milliseconds to seconds.
            file != null && run == null -> OwnLyrics.fromFile(File(file.removePrefix(SourceKind.FILE.prefix)))
                ?.let { Lyrics.Result.Found(it) } ?: Lyrics.Result.NotFound
            track != null -> Lyrics.fetch(track.name, track.artist.name, null, track.duration / 1000)
            else -> Lyrics.Result.NotFound
        }
        // The page redraws only if it is still the top page; otherwise the result is kept but not
        // shown.
        main.post { result = r; if (pages.lastOrNull() === build.element) redraw() }
    }.start()
}

private fun KidActivity.lyricLines(col: LinearLayout, lyr: Lyrics.Lyr, run: ShelfRun?) {
    // Unsynced lyrics show as one block of plain text with no marking.
    if (!lyr.synced) { col.addView(text(lyr.plain, 17f, 0xFF034D33.toInt()), lp(12)); return }
    val views = lyr.l.map { line -> text(line, 17f, 0xFF4A4A4A.toInt()).also { col.addView(it, lp(6)) } }
    val mark = object : Runnable {
        override fun run() {
            // The line is picked from the last known playback position, or from 0 when no shelf
            // runs.
            val at = Lyrics.lineAt(lyr.t, run?.state?.playbackPosition ?: 0L)
            views.forEachIndexed { i, v ->
                v.setTextColor(if (i == at) 0xFF034D33.toInt() else 0xFF4A4A4A.toInt())
                v.setTypeface(null, if (i == at) Typeface.BOLD else Typeface.NORMAL)
            }
            // Marking repeats every second while the column is on screen and stops once it is
            // detached.
            if (col.isAttachedToWindow) main.postDelayed(this, 1000)
        }
    }
    main.post(mark)
}

// ─── listening time ──────────────────────────────────────────────────────────

/** Counts each second something plays into the tally, by day and service. */
fun KidActivity.startTally() {
    // One ticker per activity; calling again from the same activity starts nothing new.
    if (ShelfNow.ticking === this) return
    ShelfNow.ticking = this
    val tick = object : Runnable {
        override fun run() {
            // A ticker stops for good once another activity, or none, is ticking.
            if (ShelfNow.ticking !== this@startTally) return
            // A playing story comes first, then a playing shelf, then the player bar's own source;
            // when none plays the uri is null.
            val uri = when {
                storyPlaying() -> storyActive()
                ShelfNow.playing() -> SourceKind.SPOTIFY.prefix
                outside?.playing?.invoke() == true -> outside?.kind?.prefix
                else -> null
            }
            // The day key uses a fixed US-locale format, so keys stay the same whatever the device
            // language.
            tallySecond(uri, SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date()))
            main.postDelayed(this, 1000)
        }
    }
    main.postDelayed(tick, 1000)
    // On destroy the activity stops ticking, if it was the ticker, and stops any shelf.
    destroyHooks += { if (ShelfNow.ticking === this) ShelfNow.ticking = null; stopShelf() }
}

/** One second of [uri] on [day] into the tally kept in prefs. */
fun KidActivity.tallySecond(uri: String?, day: String) {
    // When ListenTally.serviceOf gives no service for the uri, this second is not counted.
    val service = ListenTally.serviceOf(uri) ?: return
    // Read, add one and write back each second, all in prefs.
    val t = ListenTally(prefs.getString("listenTally", null))
    t.add(day, service, 1)
    prefs.edit().putString("listenTally", t.toJson()).apply()
}

// ─── grown-ups ───────────────────────────────────────────────────────────────

fun KidActivity.parentMusic(col: LinearLayout) {
    startTally()
    heading(col, "Music")
    row(col, "Mixes", "${loadMixes().size} mixes") { openPage { mixesPage() } }
    val deleted = deletedMixes()
    if (deleted.isNotEmpty()) row(col, "Deleted mixes", "${deleted.size} to bring back") { openPage { deletedPage() } }
    val on = prefs.getBoolean("spotifyOn", false)
    // The switch flips on each tap, and only Spotify's visibility.
    row(col, "Spotify: ${if (on) "on" else "off"}", if (on) "Tap to hide Spotify items and mixes" else "Tap to show Spotify items and mixes") {
        prefs.edit().putBoolean("spotifyOn", !on).apply()
        // Turning Spotify off also stops a shelf that is playing.
        if (on) stopShelf()
        redraw()
    }
    val tally = ListenTally(prefs.getString("listenTally", null)).summary()
    // This row does nothing when tapped.
    row(col, "Listening time", tally.ifEmpty { "Nothing played yet" }) {}
}

private fun KidActivity.field(hint: String, multi: Boolean = false): EditText = EditText(this).apply {
    this.hint = hint
    // Multi-line fields also drop the single-line setting on the next line.
    inputType = InputType.TYPE_CLASS_TEXT or (if (multi) InputType.TYPE_TEXT_FLAG_MULTI_LINE else 0)
    isSingleLine = !multi
}

private fun KidActivity.button(col: LinearLayout, label: String, onTap: () -> Unit) {
    col.addView(pill(label, 0, 0xFF034D33.toInt(), 0xFFFFFFFF.toInt(), 15f, 0, 0, 16, onTap),
        LinearLayout.LayoutParams(-2, dp(44)).apply { topMargin = dp(8) })
}

private fun KidActivity.mixesPage(): View = parentScreen("Mixes") { col ->
    val name = field("New mix name")
    col.addView(name, lp(12))
    button(col, "Make mix") {
        val n = name.text.toString().trim()
        if (n.isEmpty()) { hint("Give the mix a name."); return@button }
        // New ids are "m" plus the first 8 characters of a random UUID. Pipes in the name become
        // slashes because a pipe splits names from addresses in these lines.
        saveMixes(loadMixes() + KidActivity.Mix("m" + UUID.randomUUID().toString().take(8), n.replace("|", "/"), emptyList()))
        redraw()
    }
    // The service part of the subtitle shows only when Services.serviceOf finds a service for the
    // items.
    for (m in loadMixes()) row(col, m.name, "${m.items.size} items${if (Services.serviceOf(m.items) != null) " · " + serviceName(Services.serviceOf(m.items)) else ""}") {
        openPage { mixPage(m.id) }
    }
}

private fun KidActivity.mixPage(id: String): View {
    // A mix deleted while its page was open shows a short notice instead.
    val m = loadMixes().firstOrNull { it.id == id } ?: return parentScreen("Mix") { col ->
        col.addView(text("This mix is gone.", 16f, 0xFF4A4A4A.toInt()), lp(12))
    }
    return parentScreen(m.name) { col ->
        val tracks = mixTracks(m)
        if (tracks.isEmpty()) col.addView(text("Nothing in this mix yet.", 15f, 0xFF4A4A4A.toInt()), lp(8))
        tracks.forEach { t -> col.addView(text("• ${t.name}", 15f, 0xFF034D33.toInt()), lp(6)) }
        val paste = field("Paste links or \"Name | address\" lines, one a line", true)
        col.addView(paste, lp(16))
        button(col, "Add") {
            val text = paste.text.toString()
            // addToMix runs on a background thread, and its messages are flashed on the main
            // thread.
            Thread {
                val problems = addToMix(id, text)
                main.post {
                    flash(problems.joinToString("\n").ifEmpty { "Added." }, problems.isNotEmpty())
                    redraw()
                }
            }.start()
        }
        val rename = field("New name")
        col.addView(rename, lp(16))
        button(col, "Rename") {
            val n = rename.text.toString().trim().replace("|", "/")
            // An empty name leaves the mix as it is, but the page still redraws.
            if (n.isNotEmpty()) saveMixes(loadMixes().map { if (it.id == id) KidActivity.Mix(it.id, n, it.items) else it })
            redraw()
        }
        button(col, "Move up") { moveMix(id, -1) }
        button(col, "Move down") { moveMix(id, 1) }
        // Deleting closes the page, since the mix it shows is gone.
        button(col, "Delete mix") { deleteMix(id); flash("Deleted. Grown-ups can bring it back.", false); closePage() }
    }
}

fun KidActivity.moveMix(id: String, delta: Int) {
    val mixes = loadMixes().toMutableList()
    val i = mixes.indexOfFirst { it.id == id }
    val j = i + delta
    // A mix that isn't found, or a move past either end, changes nothing.
    if (i < 0 || j !in mixes.indices) return
    // For example, with [a, b, c], moving c by -1 removes it from index 2 and inserts it at 1,
    // giving [a, c, b].
    mixes.add(j, mixes.removeAt(i))
    saveMixes(mixes)
    redraw()
}

private fun KidActivity.deletedPage(): View = parentScreen("Deleted mixes") { col ->
    val fmt = SimpleDateFormat("d MMM, HH:mm", Locale.getDefault())
    for (d in deletedMixes()) {
        val m = d.mix ?: continue
        row(col, m.name, "Deleted ${fmt.format(Date(d.at))} · tap to bring back") {
            restoreMix(d)
            flash("${m.name} is back.", false)
            redraw()
        }
    }
}

/** Logs one line of the shelf player. */
fun shelfLog(s: String) { Log.i("PixShelf", s) }
