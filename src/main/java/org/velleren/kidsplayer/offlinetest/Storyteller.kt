/*
 * Plays the three kinds of story offered by the kid activity. The first is a make-your-own story
 * built from a picked hero, place and object. The second is a set of branching path stories whose
 * spoken questions the child answers, and the third is a series of episodes with one choice in
 * each. All progress lives in fields plus a Page value. screen() builds a fresh view for the
 * current page each time the activity redraws, and taps change fields, then call showStory, redraw
 * or playStoryParts on the activity. Audio is handed to the activity's player as a count of parts
 * with an opener that resolves each file through openAsset. Part and end callbacks return guarded
 * by the counters ticket, pathTicket and epTicket, so callbacks from a run that was replaced do
 * nothing. The pack is built lazily by pack() and cached until release or a pack change, while
 * settings, the kept-story shelf, found endings and series progress are stored in
 * SharedPreferences.
 */
package org.velleren.kidsplayer.offlinetest

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.text.format.DateUtils
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.io.InputStreamReader
import java.util.Locale

/**
 * Plays the interactive stories. The bundled pack is read from pack.json in assets/story and the
 * installed packs are merged over it.
 */
class Storyteller(private val activity: KidActivity) {

    /**
     * Stage of the episode under way. BEFORE is set while its opening part plays, ASK while the
     * choice waits, PATH while the chosen piece and the after part play, and ENDED once both have
     * finished. IDLE means there is no episode, or its opening could not be played.
     */
    private enum class EpStage { IDLE, BEFORE, ASK, PATH, ENDED }

    /**
     * Which screen screen() builds. HERO to MINE belong to the make-your-own story, PATHS to
     * PATH_END to the path stories, and SERIES to EP_END to the series. back() maps every value to
     * the screen it leads back to.
     */
    private enum class Page {
        HERO, PLACE, OBJECT, PLAY, KEEP, MINE,
        PATHS, PATH_PICK, PATH_PLAY, PATH_ASK, PATH_END,
        SERIES, EP_PLAY, EP_ASK, EP_END
    }

    /**
     * Progress of the current path run. PLAYING is set when a run starts. ASKING is set once its
     * chime or question part begins, or when the question is replayed. WAITING means the question
     * was asked again MAX_AGAIN times. PICKED holds from an answer until the next run starts, and
     * ENDED follows the last part. answer() accepts a tap only in ASKING or WAITING.
     */
    private enum class PathState { IDLE, PLAYING, ASKING, WAITING, PICKED, ENDED }

    /**
     * Holds the on switch, the narrator, the kept and erased shelf, found path endings and series
     * progress. The hidden-story set lives in a separate "kid" preferences file, see hidden().
     */
    private val prefs = activity.getSharedPreferences("storyteller", Context.MODE_PRIVATE)
    /**
     * Reads pack.json and the series file, and writes and reads the kept and erased lists of the
     * shelf.
     */
    private val gson = Gson()
    /**
     * Main-thread handler for every delayed step: the tap delay, the spoken-name backstop, asking
     * again and the pause after a pick. Posted work therefore runs on the same thread as the views
     * it changes.
     */
    private val main = Handler(Looper.getMainLooper())

    /** What is wrong with the pack, joined with "; ". Empty when nothing is. */
    private var packProblem: String = ""

    /**
     * Files brought by installed packs, keyed by their name inside the pack. Anything not in here
     * is read from the assets.
     */
    private var downloaded: Map<String, File> = emptyMap()

    /**
     * The cached pack, null until pack() builds it and also null while the pack has problems.
     * release() and reloadNow() set it back to null so the next pack() call reads everything
     * again.
     */
    private var pack: StoryPack? = null
    /**
     * Decoded pictures keyed by name only, so the keep width of the first call for a name decides
     * its size for every later call. A failed decode is stored as null, and getOrPut treats a null
     * value as absent, so the next call for that name tries to decode it again.
     */
    private val pictures = HashMap<String, Bitmap?>()

    /**
     * While true, the restart question card covers the path play page. screen() clears it on any
     * other page, so leaving the page drops the card.
     */
    private var askRestart = false
    /**
     * Set by pick() while the picked name is being spoken. It makes a second card tap do nothing
     * until the name finishes and the next page comes up.
     */
    private var busy = false
    /**
     * Key of the story offered on the keep page. keepPage() shows the hero picks instead when this
     * is null or names choices the pack no longer has.
     */
    private var endedKey: String? = null
    /**
     * The n of the episode under way, looked up again through series().episode() on every page and
     * tick.
     */
    private var episodeNumber = 0
    /**
     * Index of the part now playing within the current playEp run. In the PATH stage, 0 is the
     * chosen path piece and 1 is the after part.
     */
    private var epPart = 0
    /**
     * Id of the path the child chose in the current episode. The end page falls back to the saved
     * pick when this is null.
     */
    private var epPick: String? = null
    /**
     * Raised by every playEp call. Part and end callbacks compare it with the value they captured
     * and ignore themselves when it has moved.
     */
    private var epTicket = 0
    /**
     * The elapsed and total time labels of the episode play page. epTick() rewrites the first of
     * them.
     */
    private var epTimes: Pair<TextView, TextView>? = null
    private var hero: StoryChoice? = null
    /**
     * Key of the kept story to mark on the shelf, with a gold ring on a cover card or a tinted
     * background on a three-picture card.
     */
    private var highlight: String? = null
    /**
     * The single player for short clips such as names and questions. Its completion listeners
     * compare identity, so a finished older player never releases a newer one.
     */
    private var namePlayer: MediaPlayer? = null
    /**
     * Id of the object tapped on the pick page during the PICKED_MS pause. It dims the other cards
     * and blocks further taps until pickObject's delayed step clears it.
     */
    private var objectPicked: String? = null
    /**
     * Index of the part now playing in the make-your-own story. playPage() and tick() use it to
     * fill the matching progress segment.
     */
    private var part = 0
    /**
     * The path story under way, or null after pathReset().
     */
    private var path: PathStory? = null
    /**
     * How many times the current question has been asked again. askAgainNow() stops at MAX_AGAIN,
     * and every new run or replay resets it to 0.
     */
    private var pathAgain = 0
    /**
     * Id the path run ended on: an ending id for plain stories, an object id for stories with
     * objects. The end pages look it up and fall back to the paths page when it matches nothing.
     */
    private var pathEnding: String? = null
    /**
     * True once the question has been asked again. The ask page then shows the askAgain text, a
     * lit speaker button and white rings on the unanswered cards.
     */
    private var pathGlow = false
    /**
     * Id of the chosen magic object. startPath() keeps it for stories with objects, so "Start from
     * the beginning" can still end on it.
     */
    private var pathObject: String? = null
    /**
     * Index into pathParts of the part now playing, set by the part callback of the current run.
     */
    private var pathPart = 0
    /**
     * Answer tapped for the current question. It stays set until pathGoOn() starts the next run,
     * and while set further answer taps do nothing.
     */
    private var pathPicked: String? = null
    /**
     * Last picture carried by a played part. The play page shows it instead of the story's own
     * picture.
     */
    private var pathPicture: String? = null
    /**
     * Index of the question the current run asks, set by pathGoOn() to the number of answers so
     * far.
     */
    private var pathQ = 0
    /**
     * Raised whenever a path run starts, is reset or must stop reacting: pathGoOn, pathReset,
     * openPick, replayQuestion, answer, pickObject, open and play. Delayed and player callbacks
     * compare it with a captured copy.
     */
    private var pathTicket = 0
    /**
     * Path whose object pick page is open. pathPickPage() falls back to the paths page without it.
     */
    private var pickFor: PathStory? = null
    /**
     * True when the pick page came from "Try another object". pickObject() then replays only the
     * object's part, provided every question of the same path is answered.
     */
    private var pickJump = false
    private var place: StoryChoice? = null
    /**
     * Choices of the make-your-own story handed to the player. playPage() needs both this and a
     * matching active uri, or it shows the hero pick page.
     */
    private var playing: Triple<StoryChoice, StoryChoice, StoryChoice>? = null
    /**
     * Whether audio was playing when the restart card opened. keepListening() resumes only in that
     * case.
     */
    private var restartWasPlaying = false
    /**
     * The series read by series(). Together with seriesLoaded this makes the read happen once, and
     * a failed read stays null without another try.
     */
    private var seriesCache: SeriesStory? = null
    private var seriesLoaded = false
    /**
     * Shared by every view wired through tapped(). From one tap until its action runs TAP_MS
     * later, taps on any tapped view are ignored, not only on the same one.
     */
    private var tapLock = false
    private var thing: StoryChoice? = null
    /**
     * Raised by almost every navigation and playback start. sayName's callback compares it with
     * the value pick() captured, so a name finishing after the child moved on does not change the
     * page.
     */
    private var ticket = 0
    /**
     * The voice picker overlay attached to the window's decor view, or null. closeVoicePicker()
     * removes it.
     */
    private var voicePicker: View? = null

    private var page = Page.HERO
    /**
     * Key of the make-your-own story handed to the player. URI_PREFIX plus this key is compared
     * with activity.storyActive().
     */
    private var playingKey: String = ""
    /**
     * One fill view per part segment of the make-your-own play page. tick() scales the one at
     * index part.
     */
    private var segFills: List<View> = emptyList()
    private var pathState = PathState.IDLE
    /**
     * Answer ids in question order. Its size is the number of answered questions and so also the
     * index of the next question. otherWay() pops the last entry.
     */
    private val pathPicks = mutableListOf<String>()
    /**
     * Parts of the current path run, each carrying the progress bar it fills. tick() looks up the
     * bar of pathPart.
     */
    private var pathParts: List<PathPart> = emptyList()
    /**
     * One fill view per progress bar of the path play page, replaced on every rebuild.
     */
    private var pathFills: List<View> = emptyList()
    /**
     * A single Runnable instance, so that one removeCallbacks(askAgain) call cancels any pending
     * ask-again, wherever it was posted from.
     */
    private val askAgain = Runnable { askAgainNow() }
    private var epStage = EpStage.IDLE
    /**
     * Fills of the episode play page: before, path and after, in that order. epTick() scales them.
     */
    private var epFills: List<View> = emptyList()

    /**
     * Defaults to true when the switch was never set, so stories are on at first run.
     */
    val on: Boolean get() = prefs.getBoolean(ON, true)

    /** Keys of the hidden stories, such as "app:<id>". */
    fun hidden(): Set<String> =
            activity.getSharedPreferences("kid", Context.MODE_PRIVATE)
                    .getStringSet(HIDDEN, null)?.toSet() ?: emptySet()

    /**
     * Reads the current set and writes a new one with the id added or removed. Hiding an id twice,
     * or showing one that is not hidden, leaves the set as it was.
     */
    fun setHidden(id: String, hide: Boolean) {
        val set = hidden()
        activity.getSharedPreferences("kid", Context.MODE_PRIVATE).edit()
                .putStringSet(HIDDEN, if (hide) set + id else set - id).apply()
    }

    /**
     * Leaves out paths hidden under "app:<id>" and those in OFF_LIST. hidden() is read again for
     * every path checked.
     */
    private fun visiblePaths(p: StoryPack): List<PathStory> = p.pathStories()
            .filter { "app:${it.id}" !in hidden() && it.id !in OFF_LIST }

    /** The story switches: key, title and whether the story is on. */
    fun originals(): List<Triple<String, String, Boolean>> {
        // Without a pack there are no switches, so setOriginalOn() then only changes the overall
        // switch.
        val p = pack() ?: return emptyList()
        val set = hidden()
        // The make-your-own switch has the fixed key "app:en-1", which section() also checks.
        // Every third value includes on, so all of them read false while stories are off.
        return listOf(Triple("app:en-1", "Make a new story", on && "app:en-1" !in set))
                .plus(p.pathStories().map {
                    Triple("app:${it.id}", it.title, on && "app:${it.id}" !in set)
                })
    }

    /**
     * Turning one story on while stories are off leaves only that one on. Turning the last one
     * off switches stories off.
     */
    fun setOriginalOn(key: String, value: Boolean) {
        // Example: stories are off and "app:x" is turned on. Every other key gets hidden, "app:x"
        // gets shown, then the switch goes on, so only that story appears.
        if (value && !on) {
            originals().forEach { setHidden(it.first, it.first != key) }
            setOn(true)
            return
        }
        // The third value already includes on. Hiding the last visible story therefore leaves none
        // on, and setOn(false) releases everything too.
        setHidden(key, !value)
        if (originals().none { it.third }) setOn(false)
    }

    fun setOn(value: Boolean) {
        // Written with commit, so the new value is on disk before the log line and before
        // release() runs.
        prefs.edit().putBoolean(ON, value).commit()
        Log.i(TAG, "switch ${if (value) "on" else "off"}")
        // Turning stories off also stops playback and drops the loaded pack and pictures.
        if (!value) release()
    }

    /** Stops whatever plays and forgets the loaded pack. */
    fun release() {
        // Raising ticket voids a pending spoken-name callback, and pathReset() below raises
        // pathTicket and cancels asking again. Every story kind is dropped in one go.
        ticket++
        busy = false
        tapLock = false
        releaseName()
        activity.stopStory()
        page = Page.HERO
        clearPicks()
        playing = null
        endedKey = null
        pathReset()
        pack = null
        pictures.clear()
    }

    /** While a story is active the reload waits until it has ended. */
    fun packsChanged() {
        // The change is remembered. While a story is active nothing is reloaded here, and pack()
        // performs the reload on its first call after the story has ended.
        reloadWanted = true
        if (activity.storyActive() == null) reloadNow()
    }

    private var reloadWanted = false

    private fun reloadNow() {
        // Without a pending change this does nothing, so the cached pack and pictures survive.
        if (!reloadWanted) return
        reloadWanted = false
        pack = null
        pictures.clear()
        Log.i(Packs.TAG, "storyteller re-reads its stories")
    }

    /**
     * The bundled pack with the installed packs merged over it, or null when pack.json is
     * missing, unreadable or has problems. Problems and missing files end up in [packProblem].
     */
    private fun pack(): StoryPack? {
        // The deferred reload from packsChanged() happens here, once no story is active.
        if (reloadWanted && activity.storyActive() == null) reloadNow()
        pack?.let { return it }
        // Any error opening or parsing pack.json turns into a null pack here instead of an
        // exception.
        val built = runCatching {
            activity.assets.open("$DIR/pack.json").use {
                gson.fromJson(InputStreamReader(it, Charsets.UTF_8), StoryPack::class.java)
            }
        }.getOrNull()
        // A readable pack reports its own problems. An unreadable one gives a single problem
        // string, and any problem blocks loading.
        val problems = built?.problems() ?: listOf("pack.json is missing or unreadable")

        // File names the assets hold: those directly under story/, plus each voice folder's files
        // as "folder/name". If listing fails the set is empty, and every file the pack names then
        // counts as missing.
        val assetFiles = runCatching {
            (activity.assets.list(DIR)?.toSet() ?: emptySet()) +
                    (built?.voices() ?: emptyList()).flatMap { v ->
                        activity.assets.list("$DIR/${v.folder}")?.map { "${v.folder}/$it" } ?: emptyList()
                    }
        }.getOrDefault(emptySet())

        // Installed packs are merged only over a bundled pack without problems. An exception
        // during the merge falls back to the bundled stories alone.
        val merged = if (problems.isEmpty()) {
            runCatching {
                Packs.merge(built!!, PackSync.store(activity).installedPacks(), assetFiles, gson)
            }.onFailure { Log.w(Packs.TAG, "merge failed, bundled stories only: $it") }
                    .getOrNull()
        } else null

        // With a merge, the packs that were used and the ones skipped are logged for support;
        // nothing else reads them here.
        if (merged != null) {
            if (merged.used.isNotEmpty()) Log.i(Packs.TAG, "stories from packs: ${merged.used.joinToString()}")
            merged.skipped.forEach { Log.w(Packs.TAG, "pack skipped: $it") }
        }

        // The merged pack wins over the bundled one, and only a successful merge supplies
        // downloaded files for openAsset() and picture().
        val effective = merged?.pack ?: built
        downloaded = merged?.files ?: emptyMap()
        // Missing files are names the pack lists that neither the assets nor the downloads hold.
        // They go into packProblem but do not stop loading, because loaded below depends on
        // problems alone.
        val findings = (if (problems.isEmpty()) effective!!.files()
        .filter { it !in assetFiles && it !in downloaded }
        .map { "missing file $it" } else emptyList())
        val all = problems + findings
        packProblem = all.joinToString("; ")
        if (packProblem.isNotEmpty()) Log.w(TAG, "pack problem: $packProblem")
        // With problems the cache stays null. Every later pack() call therefore rebuilds, and logs
        // the problem again.
        val loaded = if (problems.isEmpty()) effective else null
        pack = loaded
        return loaded
    }

    /**
     * The pack resolves the saved narrator id, so an unknown or absent id gives whatever default
     * the pack chooses. A null result hides the header voice button.
     */
    private fun narrator(p: StoryPack): StoryNarrator? = p.narrator(prefs.getString(NARRATOR, null))

    /**
     * After saving, the hero question, or the first hero's name when the pack has no hero
     * question, is spoken in the new voice as a preview. Nothing is spoken while a story plays, so
     * the preview never talks over it.
     */
    private fun setNarrator(p: StoryPack, n: StoryNarrator) {
        prefs.edit().putString(NARRATOR, n.id).commit()
        Log.i(TAG, "narrator ${n.id}")
        // storyPlaying() guards only the preview, the saved choice applies either way.
        if (!activity.storyPlaying())
            clip(p.audioPath(n, p.askHero ?: p.heroes.first().sayName))
    }

    /**
     * Maps a file name to the current narrator's recording through the pack. clip() and
     * openAsset() then open the result.
     */
    private fun audio(p: StoryPack, file: String): String = p.audioPath(narrator(p), file)

    /**
     * Decoded downsampled by powers of two while the width stays at least [keep], and cached.
     * Null when the picture cannot be read.
     */
    private fun picture(name: String, keep: Int = 360): Bitmap? =
            pictures.getOrPut(name) {
                // Any error while opening or decoding gives null, and callers then draw a book
                // icon or a plain block.
                runCatching {
                    // A downloaded file with the same name takes precedence over the bundled
                    // asset.
                    val file = downloaded[name]
                    fun open(): InputStream =
                            if (file != null) FileInputStream(file) else activity.assets.open("$DIR/$name")
                    // The first pass reads only the size. The stream is used up by it, which is
                    // why open() is called a second time for the real decode.
                    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                    open().use { BitmapFactory.decodeStream(it, null, bounds) }
                    // Example: 2000 px wide with keep 360. 1000 ≥ 360 so sample becomes 2, 500 ≥
                    // 360 so it becomes 4, 250 < 360 stops, and the picture decodes 500 px wide.
                    var sample = 1
                    while (bounds.outWidth / (sample * 2) >= keep) sample *= 2
                    open().use {
                        BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply {
                            inSampleSize = sample
                        })
                    }
                }.getOrNull()
            }

    /**
     * Looks in three places: a downloaded file, then the asset through a file descriptor, then a
     * cached copy. The last is needed because openFd fails for assets stored compressed.
     */
    private fun openAsset(mp: MediaPlayer, name: String) {
        // Downloaded files win, so an installed pack can replace a bundled recording with the same
        // name.
        val file = downloaded[name]
        if (file != null) {
            mp.setDataSource(file.path)
            return
        }
        val asset = "$DIR/$name"
        // A failed openFd is expected for compressed assets and just leads to the copy below.
        val descriptor = runCatching { activity.assets.openFd(asset) }.getOrNull()
        if (descriptor != null) {
            descriptor.use { mp.setDataSource(it.fileDescriptor, it.startOffset, it.length) }
        } else {
            // Without a descriptor the asset is copied to the cache once and played from there.
            val copy = File(activity.cacheDir, "$DIR/$name")
            // An existing copy is reused, so each compressed asset is written to the cache once.
            if (!copy.exists()) {
                copy.parentFile?.mkdirs()
                // Copied beside it first, so a copy cut midway is never taken for the whole file.
                val part = File(copy.path + ".part")
                activity.assets.open(asset).use { input ->
                    FileOutputStream(part).use { input.copyTo(it) }
                }
                // The finished copy only takes the final name here. An interrupted copy is left as
                // a .part file, which FileOutputStream overwrites on the next try.
                part.renameTo(copy)
            }
            mp.setDataSource(copy.path)
        }
    }

    // the hero, place and object a kept story's key names, or null when the pack lacks one of them.
    private fun choices(p: StoryPack, key: String?): Triple<StoryChoice, StoryChoice, StoryChoice>? {
        // A null key, or one that does not split into three ids, gives null, as does any id
        // missing from the pack. Kept stories from a removed pack are therefore left out instead
        // of breaking a card.
        val (heroId, placeId, thingId) = StoryPack.split(key ?: return null) ?: return null
        val h = p.hero(heroId) ?: return null
        val pl = p.place(placeId) ?: return null
        val t = p.thing(thingId) ?: return null
        return Triple(h, pl, t)
    }

    // the kept stories this pack can still tell.
    private fun keptHere(p: StoryPack, s: StoryShelf = shelf()): List<KeptStory> =
        s.kept.filter { choices(p, it.key) != null }

    /**
     * Example: heroes "Fox", place "Woods", object "Lamp" give "Fox · Woods · Lamp".
     */
    private fun title(c: Triple<StoryChoice, StoryChoice, StoryChoice>): String =
        "${c.first.name} \u00b7 ${c.second.name} \u00b7 ${c.third.name}"

    // title and play count of every kept story this pack can tell.
    fun keptForCopy(): List<Pair<String, Int>> {
        // Empty when the pack cannot load, since no key can be resolved then.
        val pk = pack() ?: return emptyList()
        return keptHere(pk).mapNotNull { k -> choices(pk, k.key)?.let { title(it) to k.plays } }
    }

    /**
     * Both lists are read from preferences on every call, so every reader sees the last saved
     * state. Unreadable JSON gives an empty list rather than an error.
     */
    private fun shelf(): StoryShelf {
        val kept = runCatching {
            gson.fromJson<List<KeptStory?>>(
                prefs.getString(KEPT, "[]"), object : TypeToken<List<KeptStory?>>() {}.type
            )
        }.getOrNull() ?: emptyList()
        val erased = runCatching {
            gson.fromJson<List<ErasedStory?>>(
                prefs.getString(ERASED, "[]"), object : TypeToken<List<ErasedStory?>>() {}.type
            )
        }.getOrNull() ?: emptyList()

        // Null entries and entries without a key are dropped, so the shelf only ever holds stories
        // that can be looked up.
        val out = StoryShelf(
            kept.filterNotNull().filter { it.key != null },
            erased.filterNotNull().filter { it.story?.key != null })
        // forgetOld prunes by the current time and reports whether it removed anything. Only then
        // is the pruned shelf written back.
        if (out.forgetOld(System.currentTimeMillis())) save(out)
        return out
    }

    /**
     * Both lists are written together with commit, so a following shelf() reads exactly this
     * state.
     */
    private fun save(s: StoryShelf) {
        prefs.edit()
            .putString(KEPT, gson.toJson(s.kept))
            .putString(ERASED, gson.toJson(s.erased))
            .commit()
    }

    // change the shelf, save it, and say what happened. every change goes through here.
    private fun change(doing: String, change: (StoryShelf) -> Unit) {
        // Reads, changes and saves within one call, so no cached shelf can go stale between
        // changes. The log reports the counts after the change.
        val s = shelf()
        change(s)
        save(s)
        Log.i(TAG, "$doing: ${s.kept.size} kept, ${s.erased.size} in Recently deleted")
    }

    private fun clearPicks() {
        hero = null; place = null; thing = null
    }

    // go to another screen and speak its question.
    private fun go(p: Page) {
        // busy is cleared because the new page's cards must accept taps, even if a name was still
        // being spoken.
        page = p
        busy = false
        activity.redraw()
        ask(p)
    }

    // speak the question a screen asks, if it has one.
    private fun ask(p: Page) {
        // Uses the cached field rather than pack(), so speaking a question never triggers a load.
        // Without a pack nothing is said.
        val pk = pack ?: return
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
        // Releasing first keeps a single clip playing. A new question or name cuts off the old
        // one.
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
        // A clip that cannot be opened is released and skipped. The page works the same, only
        // silently.
        if (!ok) {
            runCatching { player.release() }
            return
        }
        namePlayer = player
        // Only this same player releases itself on completion. A newer clip started meanwhile
        // keeps its own player.
        player.setOnCompletionListener {
            if (namePlayer === player) releaseName()
        }
        player.start()
    }

    private fun toast(msg: String) {
        activity.flash(msg, true)
    }

    /**
     * Adds the home row of story cards to col: make-your-own, and path stories when any are
     * visible. Nothing is added while stories are off, and only the not-ready message when the
     * pack cannot load.
     */
    fun section(col: LinearLayout, wide: Boolean) {
        if (!on) return
        val pk = pack()
        if (pk == null) { notReadyInto(col); return }
        // The cards fill the row's height, so no gravity is wanted.
        val row = activity.horizontal().apply { gravity = Gravity.NO_GRAVITY }

        // "app:en-1" is the make-your-own switch from originals().
        val noMake = hidden().contains("app:en-1")
        val noPaths = visiblePaths(pk).isEmpty()

        if (noMake && noPaths) {
            col.addView(activity.text("Ask a grown-up to add some with the gear button at the top.", 17f, 0xFF034D33.toInt()),
                LinearLayout.LayoutParams(-1, -2).apply { topMargin = activity.dp(24) }); return
        }
        // Each card takes an equal weighted share of the row.
        if (!noMake) {
            // the pack's make card picture, or its cover when it has none.
            val cover = pk.makeCard ?: pk.cover
            row.addView(typeCard("Make a new story", "Pick a hero, a place and an object",
                cover, "Make a new story: pick a hero, a place and an object", R.drawable.ic_pencil) { open() },
                LinearLayout.LayoutParams(0, -1, 1f))
        }
        if (!noPaths) row.addView(typeCard("Choose your path", "You pick what happens next",
            pk.pathsCard, "Choose your path: you pick what happens next", R.drawable.ic_fork) { openPaths() },
            LinearLayout.LayoutParams(0, -1, 1f).also { if (!noMake) it.marginStart = activity.dp(12) })
        // A single card gets an empty weighted spacer, so it fills half the row instead of all of
        // it.
        if (row.childCount == 1) row.addView(View(activity), LinearLayout.LayoutParams(0, 1, 1f).also { it.marginStart = activity.dp(12) })
        // This is the full screen height in dp. For example, 1920 px at density 3
        // gives 640 dp, and stage is max(254, 574) minus the bar.
        val screenDp = (activity.screenHeightPx() / activity.resources.displayMetrics.density).toInt()
        // maxOf keeps a floor of 254 dp before the bar height is taken off, so the cards keep a
        // height on short screens.
        val stage = maxOf(254, screenDp - 66) - activity.barDp()
        col.addView(row, LinearLayout.LayoutParams(-1, activity.dp(stage)))
    }

    // one story type: the pack's picture filling it, the title and a shadowed sub-line
    // at the bottom, and a Start pill at the top end. without a picture it is a plain block.
    private fun typeCard(title: String, sub: String, pic: String?, desc: String, icon: Int, then: () -> Unit): View {
        // A missing or unreadable picture leaves only the dark rounded block behind the words.
        val art = pic?.let { picture(it, 480) }
        val card = FrameLayout(activity).apply {
            isClickable = true; contentDescription = desc
            background = activity.rounded(0xFF034D33.toInt(), 18); clipToOutline = true
        }
        // Both the card and its Start pill call then through tapped(), so one tap lock covers
        // both.
        tapped(card) { then() }
        // The bottom-up gradient darkens only under the title and sub-line, so white text reads
        // over any picture.
        if (art != null) {
            card.addView(ImageView(activity).apply {
                setImageBitmap(art); scaleType = ImageView.ScaleType.CENTER_CROP
            }, FrameLayout.LayoutParams(-1, -1))
            card.addView(View(activity).apply {
                background = GradientDrawable(
                    GradientDrawable.Orientation.BOTTOM_TOP,
                    intArrayOf(0xE0000000.toInt(), 0x73000000, 0, 0))
            }, FrameLayout.LayoutParams(-1, -1))
        }
        // The overlay holds the title and sub-line at the bottom of the card.
        val overlay = activity.vertical().apply { setPadding(activity.dp(14), 0, activity.dp(12), activity.dp(12)) }
        overlay.addView(activity.text(title, 22f, 0xFFFFFFFF.toInt(), Typeface.BOLD).apply {
            maxLines = 2; ellipsize = TextUtils.TruncateAt.END
            setLineSpacing(0f, 1.0f); setShadowLayer(6f, 0f, 1f, 0x99000000.toInt())
        })
        overlay.addView(activity.text(sub, 13f, 0xFFFFFFFF.toInt()).apply {
            maxLines = 2; setLineSpacing(0f, 1.0f)
            setShadowLayer(6f, 0f, 1f, 0x99000000.toInt())
        }, activity.lp(3))
        card.addView(overlay, FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM))
        // The pill gets the same description as the card, so a screen reader announces both the
        // same way.
        val pill = activity.pill("Start", icon, 0xFFFFDA02.toInt(), 0xFF034D33.toInt(), 16f, 18, 12, 16) { then() }
        pill.contentDescription = desc
        card.addView(pill, FrameLayout.LayoutParams(-2, activity.dp(44), Gravity.END or Gravity.TOP).apply {
            topMargin = activity.dp(12); rightMargin = activity.dp(12)
        })
        return card
    }

    // the top-bar button is the narrator button.
    fun headerButton(): View? = voiceButton()

    // the top-bar voice button: mic + "Narrator"; only when there is more than one voice.
    private fun voiceButton(): View? {
        // Returns null while off, without a pack or narrator, or with fewer than two voices. There
        // is then no header button.
        if (!on) return null
        val pk = pack() ?: return null
        val who = narrator(pk) ?: return null
        if (pk.voices().size < 2) return null
        return activity.horizontal().apply {
            gravity = Gravity.CENTER_VERTICAL
            background = activity.rounded(0xFFE8F5EE.toInt(), 20)
            setPadding(activity.dp(4), 0, activity.dp(14), 0); isClickable = true
            contentDescription = "Narrator: ${who.name}. Tap to change"
            // The click listener is installed through tapped(), which gives the flash and the
            // shared tap lock.
            tapped(this) { openVoicePicker(pk) }
            addView(FrameLayout(activity).apply {
                background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setColor(0xFF034D33.toInt())
                }
                addView(activity.icon(R.drawable.ic_mic, 0xFFFFFFFF.toInt(), 18),
                    FrameLayout.LayoutParams(activity.dp(18), activity.dp(18), Gravity.CENTER))
            }, LinearLayout.LayoutParams(activity.dp(32), activity.dp(32)).apply { marginEnd = activity.dp(8) })
            addView(activity.text("Narrator", 15f, 0xFF034D33.toInt(), Typeface.BOLD).apply {
                maxLines = 1; setLineSpacing(0f, 1.0f)
            })
        }
    }

    // a sheet over the whole screen with one tile per voice; tapping a tile picks that voice.
    private fun openVoicePicker(p: StoryPack) {
        // Closing first means a second open never stacks two sheets.
        closeVoicePicker()
        // The sheet goes onto the window's decor view, so it covers the whole window, above the
        // activity's own layout.
        val screen = activity.window.decorView as ViewGroup
        // The clickable shade swallows taps, so nothing under the sheet reacts while it is open.
        val overlay = FrameLayout(activity).apply {
            setBackgroundColor(0x8C034D33.toInt()); isClickable = true
        }
        val panel = activity.vertical().apply {
            background = activity.rounded(0xFFFFFFFF.toInt(), 22)
            setPadding(activity.dp(18), activity.dp(14), activity.dp(18), activity.dp(16))
        }
        val bar = activity.horizontal().apply { gravity = Gravity.CENTER_VERTICAL }
        bar.addView(activity.text("Narrator", 21f, 0xFF034D33.toInt(), Typeface.BOLD),
            LinearLayout.LayoutParams(0, -2, 1f))
        val done = activity.text("Done", 16f, 0xFFFFFFFF.toInt(), Typeface.BOLD).apply {
            gravity = Gravity.CENTER
            background = activity.rounded(0xFF034D33.toInt(), 20)
            setPadding(activity.dp(18), 0, activity.dp(18), 0)
            isClickable = true; contentDescription = "Done"
        }
        tapped(done) { closeVoicePicker(); activity.redraw() }
        bar.addView(done, LinearLayout.LayoutParams(-2, activity.dp(44)))
        panel.addView(bar)

        val row = activity.horizontal()
        // Each voice with its card, so paintVoicePicker() can restyle every card after each pick.
        val rings = ArrayList<Pair<StoryNarrator, FrameLayout>>()
        for ((i, n) in p.voices().withIndex()) {
            val card = FrameLayout(activity).apply { isClickable = true }
            card.addView(activity.vertical().apply {
                gravity = Gravity.CENTER
                addView(FrameLayout(activity).apply {
                    background = GradientDrawable().apply {
                        shape = GradientDrawable.OVAL
                        setColor(0xFF034D33.toInt())
                    }
                    addView(activity.icon(R.drawable.ic_speaker, 0xFFFFFFFF.toInt(), 30),
                        FrameLayout.LayoutParams(activity.dp(30), activity.dp(30), Gravity.CENTER))
                }, LinearLayout.LayoutParams(activity.dp(64), activity.dp(64)))
                addView(activity.text(n.name, 22f, 0xFF034D33.toInt(), Typeface.BOLD).apply {
                    gravity = Gravity.CENTER
                }, activity.lp(8))
            }, FrameLayout.LayoutParams(-1, -1, Gravity.CENTER))
            val tick = FrameLayout(activity).apply {
                tag = "tick"
                background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setColor(0xFF034D33.toInt())
                }
                addView(activity.icon(R.drawable.ic_check, 0xFFFFFFFF.toInt(), 16),
                    FrameLayout.LayoutParams(activity.dp(16), activity.dp(16), Gravity.CENTER))
            }
            card.addView(tick, FrameLayout.LayoutParams(activity.dp(26), activity.dp(26), Gravity.END or Gravity.TOP)
                .apply { topMargin = activity.dp(10); rightMargin = activity.dp(10) })
            // A tap saves and previews the voice, then repaints, moving the ring and tick to this
            // card.
            tapped(card) { setNarrator(p, n); paintVoicePicker(p, rings) }
            rings.add(n to card)
            row.addView(card, LinearLayout.LayoutParams(0, activity.dp(150), 1f).apply {
                // Margins go between the cards, not after the last one.
                if (i < p.voices().size - 1) marginEnd = activity.dp(12)
            })
        }
        panel.addView(row, activity.lp(12))
        panel.addView(activity.text("Tap a name to hear the voice.", 14f, 0xFF4A4A4A.toInt()).apply {
            gravity = Gravity.CENTER
        }, activity.lp(10))
        overlay.addView(panel, FrameLayout.LayoutParams(activity.dp(420), -2, Gravity.CENTER))
        // Painted once before showing, so the current narrator is ringed from the start.
        paintVoicePicker(p, rings)
        screen.addView(overlay, ViewGroup.LayoutParams(-1, -1))
        // Remembered so that closeVoicePicker() can find and remove it.
        voicePicker = overlay
        Log.i(TAG, "voice picker")
    }

    /** A box whose height is three quarters of its width. */
    private inner class FourByThree : FrameLayout(activity) {
        /**
         * Example: given 400 px of width, the height is forced to exactly 300 px, whatever height
         * was offered.
         */
        override fun onMeasure(w: Int, h: Int) {
            super.onMeasure(w, MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(w) * 3 / 4, MeasureSpec.EXACTLY))
        }
    }

    /** A box as tall as it is wide. */
    private inner class SquareByWidth : FrameLayout(activity) {
        /**
         * Passing the width spec as the height spec gives the box the same size both ways.
         */
        override fun onMeasure(w: Int, h: Int) {
            super.onMeasure(w, w)
        }
    }

    /**
     * The local val on shadows the class switch; inside this loop it means "this card is the
     * chosen narrator".
     */
    private fun paintVoicePicker(pack: StoryPack, list: List<Pair<StoryNarrator, FrameLayout>>) {
        // Null when no narrator resolves, and then no card shows as chosen.
        val selected = narrator(pack)?.id
        list.forEach { (n, face) ->
            val on = n.id == selected
            face.background = activity.rounded(if (on) 0xFFE8F5EE.toInt() else 0xFFFFFFFF.toInt(), 18, if (on) 0xFF034D33.toInt() else 0xFFE5E5E5.toInt(), if (on) 3 else 1)
            face.findViewWithTag<View>("tick")?.visibility = if (on) View.VISIBLE else View.GONE
            face.contentDescription = n.name + " tells the story" + (if (on) ", chosen" else "") + ". Tap to hear " + n.name
        }
    }
    fun closeVoicePicker() {
        // Does nothing when no picker is open.
        val v = voicePicker ?: return
        (v.parent as? ViewGroup)?.removeView(v)
        voicePicker = null
    }

    // ─── My stories ───────────────────────────────────────────────────────────

    private fun openMine() {
        // Without a pack the shelf cannot resolve any story, so nothing opens.
        pack() ?: return
        Log.i(TAG, "my stories")
        // The same trio as the other entry points: void pending name callbacks, free taps, stop
        // the clip.
        ticket++; busy = false; releaseName()
        page = Page.MINE
        activity.showStory()
    }

    /* A shelf that scrolls, with an X on each card to erase it. */
    private fun minePage(): View {
        // screen() shows notReady() before reaching here when the pack is missing, so pack() is
        // non-null on this path.
        val pack = pack()!!
        val wrap = activity.vertical().apply { setBackgroundColor(0xFFFAFAF7.toInt()) }
        wrap.addView(topRow("Saved Stories", null),
            LinearLayout.LayoutParams(-1, activity.dp(62)))

        val body = activity.vertical().apply { setPadding(activity.dp(20), activity.dp(6), activity.dp(22), 0) }
        // Only stories this pack can still tell. Example: four kept stories make a row of three
        // and a row of one plus two blank fillers.
        val kept = keptHere(pack)
        if (kept.isEmpty()) body.addView(emptyShelf(), activity.lp())
        else kept.chunked(3).forEachIndexed { ri, row ->
            body.addView(LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL
                // Every row gets three weighted slots, so a short last row keeps its cards the
                // same width as full rows.
                for (i in 0 until 3) {
                    val s = row.getOrNull(i)
                    val choices = if (s == null) null else choices(pack, s.key)
                    val card: View = if (s == null || choices == null) View(activity)
                        else keptCard(pack, s, choices)
                    // Margins go only between slots, not after the third.
                    addView(card, LinearLayout.LayoutParams(0, -2, 1f).apply { if (i < 2) marginEnd = activity.dp(12) })
                }
            }, activity.lp(if (ri == 0) 0 else 12))
        }
        // The shelf scrolls on its own.
        wrap.addView(
            ScrollView(activity).apply {
                addView(body)
                isVerticalScrollBarEnabled = false
                clipToPadding = false
                setPadding(0, 0, 0, activity.dp(14))
            },
            LinearLayout.LayoutParams(-1, 0, 1f),
        )
        return wrap
    }

    /** A kept story as a card: its drawn cover with the title over it, or else
     *  its three pictures with their names. */
    private fun keptCard(p: StoryPack, s: KeptStory, c: Triple<StoryChoice, StoryChoice, StoryChoice>): View {

        /* Use the story's cover when it has one; otherwise fall back to the
         * three tiles. */
        val story = p.fullStory(c.first.id, c.second.id)
        // The cover card needs a non-blank picture name that also decodes. Otherwise the
        // three-picture card further down is used.
        story?.picture?.takeIf { it.isNotBlank() }?.let { file -> picture(file, 480)?.let { cover ->
            val title = story?.title?.takeIf { it.isNotBlank() } ?: (c.first.name + " \u00b7 " + c.second.name)
            // A leading article in the third choice's name goes lower case after "with".
            val who = ("^(A|An|The) ".toRegex().containsMatchIn(c.third.name).let { if (it) c.third.name.replaceFirstChar { ch -> ch.lowercase() } else c.third.name })
            val info = "with $who"
            // The cover is held at four by three whatever the width of the column.
            val root = FourByThree().apply { background = activity.rounded(0xFF034D33.toInt(), 14); clipToOutline = true }
            // The kept story to mark, for example the one just saved, gets a gold ring drawn over
            // the picture.
            if (s.key == highlight) root.foreground = GradientDrawable().apply { cornerRadius = activity.dp(14).toFloat(); setStroke(activity.dp(3), 0xFFFFDA02.toInt()) }
            root.isClickable = true
            root.contentDescription = "Play " + title + ", " + info
            // Tapping remembers the card as highlighted, then plays the story.
            tapped(root) { highlight = s.key; play(p, c) }
            root.addView(ImageView(activity).apply { setImageBitmap(cover); scaleType = ImageView.ScaleType.CENTER_CROP }, FrameLayout.LayoutParams(-1, -1))
            // A dark gradient under the words.
            val band = View(activity).apply { background = GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, intArrayOf(0xD9000000.toInt(), 0x80000000.toInt(), 0x0D000000, 0x00000000)) }
            root.addView(band, FrameLayout.LayoutParams(-1, -1))
            root.addView(activity.vertical().apply {
                setPadding(activity.dp(8), 0, activity.dp(8), activity.dp(7))
                addView(activity.text(title, 12f, 0xFFFFFFFF.toInt(), Typeface.BOLD).apply { maxLines = 2; ellipsize = TextUtils.TruncateAt.END; setLineSpacing(0f, 1f); setShadowLayer(6f, 0f, 1f, 0x99000000.toInt()) })
                addView(activity.text(info, 10f, 0xFFFFFFFF.toInt()).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END; setLineSpacing(0f, 1f); setShadowLayer(6f, 0f, 1f, 0x99000000.toInt()) }, activity.lp(1))
            }, FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM))
            // The erase button sits in the top end corner, over the picture.
            root.addView(eraseButton(s, onPicture = true), FrameLayout.LayoutParams(activity.dp(40), activity.dp(40), Gravity.END or Gravity.TOP))
            return root
        } }

        return keptCardThree(p, s, c)
    }

    /** A kept story with no cover: its three pictures and their names. */
    private fun keptCardThree(p: StoryPack, s: KeptStory, c: Triple<StoryChoice, StoryChoice, StoryChoice>): View {
        // Without a cover, the highlighted story is marked by a tinted background rather than a
        // ring.
        val box = FrameLayout(activity).apply {
            background = activity.rounded(if (s.key == highlight) 0xFFE8F5EE.toInt() else 0xFFFFFFFF.toInt(), 14, 0xFFE5E5E5.toInt(), 1)
            clipToOutline = true
        }
        val stack = activity.vertical()
        // The whole card is one button that plays the story.
        stack.isClickable = true; stack.contentDescription = "Play " + title(c)
        stack.setPadding(activity.dp(8), activity.dp(8), activity.dp(8), activity.dp(8))
        // The play tap is on the inner stack, so the erase button added to the box on top receives
        // its own taps.
        tapped(stack) { highlight = s.key; play(p, c) }
        stack.addView(LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL
            listOf(c.first, c.second, c.third).forEachIndexed { i, choice ->
                addView(SquareByWidth().also { addPicture(it, choice, radius = 10) },
                    LinearLayout.LayoutParams(0, -2, 1f).apply { if (i < 2) marginEnd = activity.dp(3) }) }
        }, activity.lp())
        listOf(c.first, c.second, c.third).forEachIndexed { i, choice ->
            stack.addView(activity.text(choice.name, 12f, 0xFF1A1A1A.toInt(), Typeface.BOLD).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END; setLineSpacing(0f, 1f)
                // The third name keeps space on its right so it does not run under the erase
                // button at the bottom end.
                if (i == 2) setPadding(0, 0, activity.dp(26), 0) }, activity.lp(if (i == 0) 5 else 0))
        }
        box.addView(stack, FrameLayout.LayoutParams(-1, -2))
        box.addView(eraseButton(s, onPicture = false), FrameLayout.LayoutParams(activity.dp(40), activity.dp(40), Gravity.END or Gravity.BOTTOM))
        return box
    }

    /* Erasing takes a long press; a plain tap only flashes the button and says
       how to do it. */

    private fun eraseButton(s: KeptStory, onPicture: Boolean): View {
        // The plain click uses flash() directly rather than tapped(), so it neither takes the tap
        // lock nor waits.
        val ex = FrameLayout(activity).apply {
            isClickable = true; isLongClickable = true; contentDescription = "Erase this story. Press and hold."
            // A tap only teaches: it flashes the button and gives a hint.
            setOnClickListener { flash(it); activity.hint("Press and hold to erase this story.") }
            // Returning true marks the long press as handled, so no click follows it.
            setOnLongClickListener {
                // Erasing stamps the time. The log then counts the shelf's erased list as
                // "Recently deleted".
                change("erased ${s.key} by the child") { it.erase(s.key, System.currentTimeMillis()) }
                activity.hint("Story erased.")
                // The shelf is rebuilt without the erased story.
                activity.redraw()
                true
            }
        }
        if (onPicture) {
            // On a picture, the X sits on a dark disc.
            ex.addView(FrameLayout(activity).apply {
                background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(0x61000000) }
                addView(activity.icon(R.drawable.ic_close, 0xE6FFFFFF.toInt(), 13), FrameLayout.LayoutParams(activity.dp(13), activity.dp(13), Gravity.CENTER))
            }, FrameLayout.LayoutParams(activity.dp(26), activity.dp(26), Gravity.CENTER))
        } else {
            ex.addView(activity.icon(R.drawable.ic_close, 0xFF4A4A4A.toInt(), 16), FrameLayout.LayoutParams(activity.dp(16), activity.dp(16), Gravity.CENTER))
        }
        return ex
    }

    // ─── the empty shelf ──────────────────────────────────────────────────────

    private fun emptyShelf(): View = activity.horizontal().apply {
        // A dashed outline: 7 dp dashes with 5 dp gaps.
        background = GradientDrawable().apply { setColor(0xFFFFFFFF.toInt()); cornerRadius = activity.dp(14).toFloat(); setStroke(activity.dp(2), PALE, activity.dp(7).toFloat(), activity.dp(5).toFloat()) }
        setPadding(activity.dp(16), activity.dp(14), activity.dp(16), activity.dp(14))
        // Three empty squares where a card's pictures would be.
        addView(activity.horizontal().apply { for (i in 0 until 3) addView(View(activity).apply { background = activity.rounded(0xFFE8F5EE.toInt(), 10) },
            LinearLayout.LayoutParams(activity.dp(40), activity.dp(40)).apply { if (i < 2) marginEnd = activity.dp(4) }) },
            LinearLayout.LayoutParams(-2, -2).apply { marginEnd = activity.dp(14) })
        addView(activity.vertical().apply { addView(activity.text("Stories you save will be here", 16f, 0xFF034D33.toInt(), Typeface.BOLD)); addView(activity.text("When a story ends, tap Yes, keep it.", 14f, 0xFF4A4A4A.toInt()), activity.lp(3)) }, LinearLayout.LayoutParams(0, -2, 1f))
    }

    // ─── the tile ─────────────────────────────────────────────────────────────

    private fun open() {
        // Starts the make-your-own story at the hero step. Without a pack it only shows a toast.
        pack() ?: run { toast("The stories are not ready yet. A grown-up can look in Grown-ups, Storyteller."); return }
        Log.i(TAG, "tile")
        // Everything pending is stopped before the story screen opens: name callbacks, asking
        // again, path callbacks and playback.
        ticket++; busy = false; releaseName()
        main.removeCallbacks(askAgain)
        pathTicket++
        activity.stopStory()
        // What pauseForStory does is up to the activity. It is called after the story player has
        // stopped and before the pick page opens.
        activity.pauseForStory()
        highlight = null
        clearPicks()
        page = Page.HERO
        // The question is spoken after the page is shown. pack() above has already filled the
        // field that ask() reads.
        activity.showStory()
        ask(page)
    }

    /** Back to the story that was playing, without starting anything over. */
    fun openPlaying() {
        // Returns to whichever story the activity is playing, without starting anything.
        ticket++; busy = false; releaseName()
        // A series counts as playing only while one of its episodes is the
        // active story.
        if (series() != null && activity.storyActive()?.startsWith("${URI_PREFIX}ser:") == true) { page = Page.EP_PLAY; activity.showStory(); return }
        // A path counts as playing only while its own uri is active. Then it returns to the ask
        // page if a question is being asked, or else to the play page.
        val st = path
        // In every other case the page becomes PLAY, and playPage() itself falls back to the hero
        // picks when no make-your-own story is playing.
        page = when {
            st != null && activity.storyActive() == pathUri(st) ->
                if (pathState == PathState.ASKING) Page.PATH_ASK else Page.PATH_PLAY
            else -> Page.PLAY
        }
        activity.showStory()
    }

    fun screen(): View? {
        // Null while off, so the activity has nothing to show.
        if (!on) return null
        // The restart card belongs to the path play page alone, and any other page drops it.
        if (page != Page.PATH_PLAY) askRestart = false
        if (pack() == null) return notReady() // The stories are not here yet: say so.
        // Views are built anew on every call from the current fields. Nothing of an earlier build
        // is reused apart from the decoded pictures.
        return when (page) {
            Page.HERO -> pickPage(0)
            Page.PLACE -> pickPage(1)
            Page.OBJECT -> pickPage(2)
            Page.PLAY -> playPage()
            Page.KEEP -> keepPage()
            Page.MINE -> minePage()
            Page.PATHS -> activity.withPlayerBar(pathsPage())
            Page.PATH_PICK -> pathPickPage()
            Page.PATH_PLAY -> pathPlayPage()
            Page.PATH_ASK -> pathAskPage()
            Page.PATH_END -> pathEndPage()
            Page.SERIES -> activity.withPlayerBar(seriesPage())
            Page.EP_PLAY -> episodePlayPage()
            Page.EP_ASK -> episodeAskPage()
            Page.EP_END -> episodeEndPage()
        }
    }

    /** Android back at any point in the tile. */
    fun back() {
        // Any back press first voids the pending name callback and stops a spoken clip.
        ticket++; busy = false; releaseName()
        when (page) {
            Page.HERO -> activity.leaveStory()
            Page.PLACE -> go(Page.HERO)
            Page.OBJECT -> go(Page.PLACE)
            Page.PLAY -> activity.leaveStory()
            // Backing out of the keep page declines the story and clears the picks.
            Page.KEEP -> { endedKey = null; clearPicks(); page = Page.HERO; activity.leaveStory() }
            Page.MINE -> activity.leaveStory()
            Page.PATHS -> activity.leaveStory()
            // Going back from the pick page keeps any earlier path state and pathObject. Only the
            // pick in progress is dropped.
            Page.PATH_PICK -> { pickFor = null; objectPicked = null; page = Page.PATHS; activity.redraw() }
            // With the restart card showing, back acts as "Keep listening" instead of leaving the
            // page.
            Page.PATH_PLAY -> {
                if (page == Page.PATH_PLAY && askRestart) { keepListening(); return }
                // Leaving the play page cancels asking again but leaves the path and its audio
                // alone, so choosePath() can bring the child back to it.
                main.removeCallbacks(askAgain); page = Page.PATHS; activity.redraw()
            }
            // From the ask page, leaving drops asking again. The question stays answerable if the
            // path is chosen again.
            Page.PATH_ASK -> { main.removeCallbacks(askAgain); page = Page.PATHS; activity.redraw() }
            Page.PATH_END -> { main.removeCallbacks(askAgain); page = Page.PATHS; activity.redraw() }
            Page.SERIES -> seriesBack()
            Page.EP_PLAY -> seriesBack()
            Page.EP_ASK -> seriesBack()
            Page.EP_END -> seriesBack()
        }
    }

/**
 * Make-your-own story: pick a hero, then a place, then an object, and the story plays.
 * Each step is one page of equal cards in a single row.
 */
    private fun pickPage(step: Int): View {
        // screen() guarantees a pack here. The chosen card of the step is the one whose id matches
        // the stored pick.
        val p = pack()!!
        val (heading, cards, chosen) = when (step) {
            0 -> Triple("Pick your hero", p.heroes, hero)
            1 -> Triple("Pick a place", p.places, place)
            else -> Triple("Pick an object", p.objects, thing)
        }
        val page = activity.vertical()
        page.setBackgroundColor(0xFFFAFAF7.toInt())

        // The step dots sit at the end of the title row.
        page.addView(topRow(heading, stepDots(step)), LinearLayout.LayoutParams(-1, activity.dp(62)))

        val strip = activity.horizontal()
        strip.gravity = Gravity.NO_GRAVITY
        strip.setPadding(activity.dp(20), activity.dp(6), activity.dp(22), activity.dp(16))
        // Each card calls pick() with its own step, whether or not a pick is already being spoken.
        cards.forEachIndexed { i, card ->
            val view = choiceCard(card, card.id == chosen?.id) { pick(step, card) }
            // Weighted, so every card shares the one row equally.
            val lp = LinearLayout.LayoutParams(0, -1, 1f)
            if (i > 0) lp.marginStart = activity.dp(10)
            strip.addView(view, lp)
        }
        page.addView(strip, LinearLayout.LayoutParams(-1, 0, 1f))
        return page
    }

    private fun topRow(title: String, trailing: View?): View {
        val row = activity.horizontal()
        row.gravity = Gravity.CENTER_VERTICAL
        row.setPadding(activity.dp(20), activity.dp(14), activity.dp(22), 0)

        // The back arrow goes through tapped(), so the flash shows before back() runs.
        val back = activity.roundButton(R.drawable.ic_back, 0xFFE8F5EE.toInt(), 0xFF034D33.toInt(), 44, 22, "Back") { }
        tapped(back) { this.back() }
        row.addView(back)
        val titleView = activity.text(title, 22f, 0xFF034D33.toInt(), Typeface.BOLD)
        titleView.maxLines = 1
        titleView.ellipsize = TextUtils.TruncateAt.END
        row.addView(titleView, LinearLayout.LayoutParams(0, -2, 1f).apply {
            marginStart = activity.dp(12); marginEnd = activity.dp(6)
        })
        if (trailing != null) row.addView(trailing)
        return row
    }

    /** Where we are: three dots, the current one larger and the ones up to it filled. */
    private fun stepDots(step: Int): View {
        // Example: step 1 gives dots 0 and 1 filled, dot 1 at 10 dp and the others at 8 dp, and
        // dot 2 pale.
        val row = activity.horizontal()
        row.gravity = Gravity.CENTER_VERTICAL
        row.contentDescription = "Step ${step + 1} of 3"
        for (i in 0 until 3) {
            val dot = View(activity)
            val size = if (i == step) 10 else 8
            dot.background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(if (i <= step) 0xFF034D33.toInt() else PALE)
            }
            val lp = LinearLayout.LayoutParams(activity.dp(size), activity.dp(size))
            if (i < 2) lp.marginEnd = activity.dp(6)
            row.addView(dot, lp)
        }
        return row
    }

    /**
     * A choice card (a hero, a place or an object): its picture, or its card art, or a book
     * icon when it has neither, with its name along the bottom.
     */
    private fun choiceCard(choice: StoryChoice, chosen: Boolean, onAll: () -> Unit): View {
        // The plain picture comes first. Card art is the fallback, decoded wider at keep 720.
        val bitmap = picture(choice.picture)
            ?: choice.card?.let { picture(it, 720) }

        return FrameLayout(activity).apply {
            isClickable = true
            contentDescription = choice.name

            // The ring moves at once, without waiting for a redraw, but only when no name is being
            // spoken.
            setOnClickListener {
                if (!busy) {
                    // Ring only this card: clear the ring from every card in the row.
                    (parent as? ViewGroup)?.let { row -> for (i in 0 until row.childCount) (row.getChildAt(i) as? FrameLayout)?.foreground = null }
                    foreground = activity.rounded(0, 16, 0xFF05A069.toInt(), 3)
                    flash(this)
                }
                // Always called; pick() then ignores the tap itself while busy.
                onAll()
            }

            // An illustrated card gets a dark background behind the picture, a plain card a pale
            // one.
            val illustrated = bitmap != null
            background = activity.rounded(if (illustrated) 0xFF034D33.toInt() else 0xFFE8F5EE.toInt(), 16)
            clipToOutline = true // the picture and its wash stay rounded with the card
            // The pick remembered from earlier, for example after going back, is ringed when the
            // page is built.
            if (chosen) foreground = activity.rounded(0, 16, 0xFF05A069.toInt(), 3)

            if (bitmap != null) {
                addView(ImageView(activity).apply { setImageBitmap(bitmap); scaleType = ImageView.ScaleType.CENTER_CROP }, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
                // Darken the bottom so the name reads over the picture.
                val wash = View(activity).apply { background = GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, intArrayOf(0xCC000000.toInt(), 0x55000000, 0x00000000, 0x00000000)) }
                addView(wash, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
            } else {
                addView(
                    activity.icon(R.drawable.ic_book, 0xFF034D33.toInt(), 40),
                    FrameLayout.LayoutParams(activity.dp(40), activity.dp(40), Gravity.CENTER)
                )
            }

            val name = activity.text(choice.name, 18f, if (bitmap != null) 0xFFFFFFFF.toInt() else 0xFF034D33.toInt(), Typeface.BOLD)
            name.maxLines = 3
            name.ellipsize = TextUtils.TruncateAt.END
            name.setLineSpacing(0f, 1.0f)
            if (bitmap != null) name.setShadowLayer(6f, 0f, 1f, 0x99000000.toInt())
            addView(name, FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM).apply {
                leftMargin = activity.dp(12); rightMargin = activity.dp(10); bottomMargin = activity.dp(10)
            })
        }
    }

    /**
     * Records the pick, speaks its name, then moves to the next step. The last step starts the
     * story.
     */
    private fun pick(step: Int, choice: StoryChoice) {
        if (busy) return // still hearing the last name out — one pick at a time
        busy = true
        when (step) {
            0 -> hero = choice
            1 -> place = choice
            else -> thing = choice
        }
        // The choice id goes to the log only.
        Log.i(TAG, "pick ${choice.id}")

        // Say the picked name, then move on — unless something else started meanwhile.
        val mine = ++ticket
        // The callback runs once the name finishes, fails or times out, see sayName().
        sayName(choice) {
            // A moved ticket means the child went elsewhere meanwhile. The same happens when the
            // story screen is gone. Either way the page is left alone.
            if (mine != ticket || !activity.storyOnScreen()) return@sayName
            busy = false
            when (step) {
                0 -> go(Page.PLACE)
                1 -> go(Page.OBJECT)
                else -> startNew() // the object is the third pick: on to the story
            }
        }
    }

    /**
     * Speaks a choice's name and then calls then, exactly once, whatever happens to the clip.
     */
    private fun sayName(choice: StoryChoice, then: () -> Unit) {
        releaseName()
        var done = false // whichever callback comes first finishes; the rest do nothing

        // The player is created before finish(), which compares against it to release only its own
        // clip.
        val player = MediaPlayer()
        // Three routes lead here: completion plus 250 ms, a failed open plus 500 ms, and the
        // backstop. The done flag lets only the first of them through.
        fun finish() { if (!done) { done = true; if (namePlayer === player) releaseName(); then() } }
        val opened = runCatching {
            player.setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
            // The pack's own recording of the name if it has one, else the name's own path.
            val n = pack?.let { audio(it, choice.sayName) } ?: choice.sayName
            openAsset(player, n)
            player.prepare()
        }.isSuccess
        if (!opened) {
            // A name that cannot be played still moves on after half a second, so picking never
            // gets stuck on a missing recording.
            runCatching { player.release() }; main.postDelayed({ finish() }, 500)
            return
        }
        namePlayer = player
        // The short pause after completion lets the name settle before the page changes.
        player.setOnCompletionListener { main.postDelayed({ finish() }, 250) }
        player.start()
        // Backstop in case completion never arrives.
        main.postDelayed({ finish() }, player.duration.coerceIn(0, 4000) + 1500L)
    }

    /**
     * Release errors are ignored, and the field is cleared either way.
     */
    private fun releaseName() {
        namePlayer?.let { runCatching { it.release() } }
        namePlayer = null
    }

    /**
     * Any pick still missing sends the child back to that step instead of playing.
     */
    private fun startNew() {
        val p = pack() ?: return
        // go() also speaks the step's question, so the child hears what to pick.
        val h = hero ?: run { go(Page.HERO); return }
        val pl = place ?: run { go(Page.PLACE); return }
        val o = thing ?: run { go(Page.OBJECT); return }
        play(p, Triple(h, pl, o))
    }

    /** Hands the story's parts to the activity's player and shows the play page. */
    private fun play(p: StoryPack, c: Triple<StoryChoice, StoryChoice, StoryChoice>) {
        // The key joins the three ids, and URI_PREFIX plus this key is the uri the activity
        // reports for this story.
        val key = StoryPack.key(c.first.id, c.second.id, c.third.id)
        // Part files are resolved for the current narrator once, here; changing the voice
        // afterwards does not change this run.
        val parts = p.partPaths(c.first, c.second, c.third, narrator(p))
        // Pending path work is cancelled and its callbacks voided, so a path run cannot act on top
        // of this story.
        main.removeCallbacks(askAgain)

        pathTicket++
        ticket++
        endedKey = null

        // Set before handing over, so the part callback and playPage() can read the choices.
        playing = c
        playingKey = key
        part = 0
        // Hands over the title, the uri, the part count, an opener for part i, a callback per part
        // and an end callback. false means the player refused before anything played.
        val setUp = activity.playStoryParts(
            title(c),
            "$URI_PREFIX$key",
            parts.size,
            { i: Int, mp: MediaPlayer -> openAsset(mp, parts[i]) },
            { i: Int ->
                part = i
                Log.i(TAG, "part ${i + 1} of ${parts.size}")
                // Only the make-your-own play page redraws on each part, and only while the story
                // screen is showing.
                if (page != Page.PLAY || !activity.storyOnScreen()) return@playStoryParts
                activity.redraw()
            },
            { ended(key) },
        )
        // The failed story is forgotten, so playPage() would fall back to the picks.
        if (!setUp) {
            // Refused before any part played: say so and stay where we are.
            playing = null
            if (activity.storyOnScreen()) {
                toast("That story could not be played.")
            }
            return
        }
        Log.i(TAG, "play $key")
        // Only stories already on the shelf get a play counted and time stamped.
        if (shelf().isKept(key)) change("played $key") { s -> s.played(key, System.currentTimeMillis()) }
        // The page is set only after the player accepted the story.
        page = Page.PLAY
        activity.showStory()
    }

    /** The story finished: clear the picks and go back to the first step. */
    private fun ended(key: String) {
        // End callback of the make-your-own story. It clears the picks and puts the next visit on
        // the hero step.
        Log.i(TAG, "end $key")
        ticket++
        busy = false
        releaseName()
        playing = null
        clearPicks()
        page = Page.HERO
        // storyEnded is told false here; the path and series end callbacks pass true.
        activity.storyEnded(false)
    }

    /**
     * Also repairs the page: when nothing is playing, or another story holds the player, the hero
     * picks show and page is set to match.
     */
    private fun playPage(): View {
        val c = playing
        // Comparing the active uri with playingKey catches a story replaced by another story kind.
        if (c == null || activity.storyActive() != "$URI_PREFIX$playingKey") {
            page = Page.HERO
            return pickPage(0)
        }
        // Read once, so the button and the line below agree for this build.
        val moving = activity.storyPlaying()
        val page = activity.vertical()
        page.setBackgroundColor(0xFF034D33.toInt())
        page.setPadding(activity.dp(20), activity.dp(20), activity.dp(22), activity.dp(18))

        val top = activity.horizontal()
        val back = activity.pill("Acme Tales", R.drawable.ic_back, 0x26FFFFFF, 0xFFFFFFFF.toInt(), 16f, 20, 12, 18) { }
        tapped(back, true) { activity.leaveStory() }
        back.contentDescription = "Back to Acme Tales"
        top.addView(back, LinearLayout.LayoutParams(-2, activity.dp(44)))
        page.addView(top, LinearLayout.LayoutParams(-1, activity.dp(44)))

        val stage = activity.vertical()
        stage.gravity = Gravity.CENTER
        stage.addView(threePictures(c, 72, 0xFFFFFFFF.toInt()))
        page.addView(stage, LinearLayout.LayoutParams(-1, 0, 1f))

        val player = activity.horizontal()
        player.background = activity.rounded(0x1AFFFFFF, 20)
        player.setPadding(activity.dp(14), activity.dp(12), activity.dp(14), activity.dp(12))
        // The icon and label follow the playing state read above. The next redraw shows the new
        // state after a toggle.
        val toggle = activity.roundButton(
            if (moving) R.drawable.ic_pause else R.drawable.ic_play, 0xFFFFFFFF.toInt(), 0xFF034D33.toInt(), 68, 32,
            if (moving) "Pause" else "Play",
        ) { }
        // Through tapped(), so the button flashes before the player toggles.
        tapped(toggle) { activity.toggleStory() }
        player.addView(toggle, LinearLayout.LayoutParams(activity.dp(68), activity.dp(68)).also { it.marginEnd = activity.dp(16) })
        val words = activity.vertical()
        val line = activity.text(if (moving) "Your story is playing" else "Paused", 20f, 0xFFFFFFFF.toInt(), Typeface.BOLD)
        line.maxLines = 1
        line.ellipsize = TextUtils.TruncateAt.END
        line.setLineSpacing(0f, 1.0f)
        words.addView(line)
        // One segment per part: the parts already played are full, the current one fills as it plays.
        val p = pack
        // The count is recomputed from the pack so it matches what play() handed over.
        val partCount = if (p != null) p.partPaths(c.first, c.second, c.third, narrator(p)).size else 5
        val tally = activity.horizontal()
        tally.contentDescription = "Part ${part + 1} of $partCount"
        val slots = ArrayList<View>()
        // One segment per part, each with equal weight in the row.
        repeat(partCount) { i ->
            val seg = FrameLayout(activity)
            seg.background = activity.rounded(0x40FFFFFF, 4)
            seg.clipToOutline = true
            val fill = View(activity)
            fill.setBackgroundColor(0xFFFFDA02.toInt())
            fill.pivotX = 0f
            // Finished parts are full. The current one and later ones start empty, and tick()
            // below sets the current one.
            fill.scaleX = if (i < part) 1f else 0f
            seg.addView(fill, FrameLayout.LayoutParams(-1, -1))
            slots.add(fill)
            tally.addView(
                seg,
                LinearLayout.LayoutParams(0, activity.dp(8), 1f).apply { if (i < partCount - 1) marginEnd = activity.dp(6) },
            )
        }
        // Kept for tick(), which scales the current fill between redraws.
        segFills = slots
        // Called right away so a rebuilt page shows the current part's progress without waiting
        // for the next tick.
        tick()
        words.addView(tally, activity.lp(8))
        player.addView(words, LinearLayout.LayoutParams(0, -2, 1f))
        page.addView(player, activity.lp())
        return page
    }

    /** Fills the progress bar of the part now playing on whichever play page is showing. */
    fun tick() {
        // The series play page has its own bar layout, handled by epTick().
        if (page == Page.EP_PLAY) {
            epTick()
            return
        }
        // On the path page several parts can share one bar, for example an answer's piece and its
        // shared then part. Each of them refills that same bar from its own progress.
        if (page == Page.PATH_PLAY) {
            val fills = pathFills
            val current = pathParts.getOrNull(pathPart)
            // An unknown part gives index -1, which getOrNull turns into no change.
            fills.getOrNull(current?.bar ?: -1)?.scaleX = activity.storyPartDone()
            return
        }
        // Any other page has no bar to fill.
        if (page != Page.PLAY) return
        // The current segment shows the fraction of the part done, as reported by the activity.
        segFills.getOrNull(part)?.scaleX = activity.storyPartDone()
    }

    /**
     * Fills a box with a picture decoded at keep 480, or a centred book icon.
     */
    private fun fill(layout: FrameLayout, path: String?) {
        val bmp = if (path != null) picture(path, 480) else null
        if (bmp != null) {
            val img = ImageView(activity)
            img.setImageBitmap(bmp)
            img.setScaleType(ImageView.ScaleType.CENTER_CROP)
            layout.addView(img, FrameLayout.LayoutParams(-1, -1))
        } else {
            // This is used when the path is null or the picture could not be loaded. The 30dp
            // icon sits in the middle of the cover.
            layout.addView(
                activity.icon(R.drawable.ic_book, Color.WHITE, 30),
                FrameLayout.LayoutParams(activity.dp(30), activity.dp(30), Gravity.CENTER)
            )
        }
    }

    // A darker lower third so white label text always reads on ANY story art.
    private fun darkFade(): View {
        // Used under answer and object labels, the same colours as the wash on choice cards.
        val fade = View(activity)
        fade.setBackground(
            GradientDrawable(
                GradientDrawable.Orientation.BOTTOM_TOP,
                intArrayOf(0xCC000000.toInt(), 0x55000000, 0x00000000, 0x00000000)
            )
        )
        return fade
    }

    /**
     * A 2 dp outline of 4 dp dashes with 3 dp gaps, used for endings not yet found.
     */
    private fun dashed(color: Int, radius: Int): GradientDrawable {
        val d = GradientDrawable()
        d.setCornerRadius(activity.dp(radius).toFloat())
        d.setStroke(activity.dp(2), color, activity.dp(4).toFloat(), activity.dp(3).toFloat())
        return d
    }

    /** The paths home: one card per visible path, plus the series card when there is one. */
    private fun pathsPage(): View {
        // screen() guarantees a pack here. Stories with objects get a card showing objects tried,
        // the rest a plain type card.
        val pack = pack()!!
        val wrap = activity.vertical()
        wrap.setBackgroundColor(0xfffafaf7.toInt())
        wrap.addView(
            topRow("Choose your path", null),
            LinearLayout.LayoutParams(-1, activity.dp(62))
        )
        val four = activity.horizontal()
        four.setPadding(activity.dp(20), activity.dp(8), activity.dp(22), activity.dp(12))
        val cards = ArrayList<View>()
        // Example: one question gives "One story, 1 choice", three give "One story, 3 choices".
        for (p in visiblePaths(pack)) cards.add(
            if (p.hasObjects()) pathCard(p)
            else {
                val qn = p.questions().size
                typeCard(p.title, "One story, $qn choice" + (if (qn == 1) "" else "s"),
                    p.picture, "${p.title}. One story, $qn choice" + (if (qn == 1) "" else "s") + ". Start",
                    R.drawable.ic_fork
                ) { choosePath(p) }
            }
        )
        // The series card comes after the path cards, and only when the series file could be read.
        val ser = series()
        if (ser != null) cards.add(seriesCard(ser))
        for ((i, c) in cards.withIndex()) {
            val lp = LinearLayout.LayoutParams(0, -1, 1f)
            if (i > 0) lp.setMarginStart(activity.dp(12))
            four.addView(c, lp)
        }
        // A single card keeps half the width thanks to an empty weighted partner.
        if (cards.size == 1) {
            val hole = View(activity)
            val hp = LinearLayout.LayoutParams(0, 1, 1f)
            hp.setMarginStart(activity.dp(12))
            four.addView(hole, hp)
        }
        wrap.addView(four, LinearLayout.LayoutParams(-1, 0, 1f))
        return wrap
    }

    /**
     * A path card: picture cover, title, and one chip per ending (a star once found, a dashed
     * "?" until then) followed by the found tally.
     */
    private fun pathCard(st: PathStory): View {
        // Objects paths have their own card: one swatch per MAGIC object instead of ending palettes.
        if (st.hasObjects()) return objectsCard(st)
        // Found endings come from preferences, so progress survives restarts.
        val found = foundEndings(st)
        val all = st.endings()
        val card = activity.vertical()
        card.setBackground(activity.rounded(Color.WHITE, 16, 0xFFE5E5E5.toInt(), 1))
        card.setClipToOutline(true)
        card.setClickable(true)
        // Read as, for example, "Story. You found 2 of 3 endings.".
        card.setContentDescription("${st.title}. You found ${found.size} of ${all.size} endings.")
        tapped(card) { choosePath(st) }
        val cover = FrameLayout(activity)
        cover.setBackgroundColor(0xff034d33.toInt())
        fill(cover, st.picture)
        card.addView(cover, LinearLayout.LayoutParams(-1, activity.dp(136)))
        val title = activity.text(st.title, 17f, 0xff1a1a1a.toInt(), Typeface.BOLD)
        title.setMaxLines(2)
        title.setEllipsize(TextUtils.TruncateAt.END)
        title.setLineSpacing(0f, 1f)
        title.setPadding(activity.dp(12), activity.dp(9), activity.dp(12), 0)
        card.addView(title, activity.lp())
        val strip = activity.horizontal()
        strip.setPadding(activity.dp(12), activity.dp(8), activity.dp(12), activity.dp(12))
        // The chips follow the story's own ending order, found ones as stars and the rest as
        // dashed "?".
        for (e in all) {
            if (found.contains(e.id)) {
                // Found ending: a star chip.
                val chip = FrameLayout(activity)
                val bg = GradientDrawable()
                bg.shape = GradientDrawable.OVAL
                bg.setColor(0xff034d33.toInt())
                chip.background = bg
                chip.addView(
                    activity.icon(R.drawable.ic_star, 0xffffda02.toInt(), 14),
                    FrameLayout.LayoutParams(activity.dp(14), activity.dp(14), Gravity.CENTER)
                )
                val lp = LinearLayout.LayoutParams(activity.dp(24), activity.dp(24))
                lp.setMarginEnd(activity.dp(6))
                strip.addView(chip, lp)
            } else {
                // Not found yet: a "?" in a dashed ring.
                val q = activity.text("?", 13f, 0xff048a5a.toInt(), Typeface.BOLD)
                q.gravity = Gravity.CENTER
                q.background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setStroke(activity.dp(2), 0xff7fb79a.toInt(), activity.dp(3).toFloat(), activity.dp(2).toFloat())
                }
                q.setLineSpacing(0f, 1f)
                q.includeFontPadding = false
                val lp = LinearLayout.LayoutParams(activity.dp(22), activity.dp(22))
                lp.setMarginEnd(activity.dp(6))
                strip.addView(q, lp)
            }
        }
        val cap = activity.text(
            "${found.size} of ${all.size} endings found", 13f, 0xff034d33.toInt(),
            Typeface.BOLD
        )
        cap.setMaxLines(1)
        cap.setLineSpacing(0f, 1f)
        val clp = LinearLayout.LayoutParams(-2, -2)
        clp.setMarginStart(activity.dp(2))
        strip.addView(cap, clp)
        card.addView(strip, activity.lp())
        return card
    }

    /**
     * Objects-path card: the same picture cover and title, then one round picture swatch per
     * magic object (gold-ringed once tried) followed by the tried tally.
     */
    private fun objectsCard(st: PathStory): View {
        // The story's magic objects, in the order the chips appear.
        val objs = st.magicObjects()
        // Only found ids that are objects of this story count. Example: three objects and found
        // {a, x}, where x is no object, gives 1 of 3.
        val found = foundEndings(st).filter { it in objs.map { o -> o.id } }.toSet()
        // Before anything is tried the caption invites, for example "3 objects to try"; afterwards
        // it counts, for example "1 of 3 objects tried".
        val cap = if (found.isEmpty()) "${objs.size} objects to try" else "${found.size} of ${objs.size} objects tried"
        val card = activity.vertical()
        card.setBackground(activity.rounded(Color.WHITE, 16, 0xFFE5E5E5.toInt(), 1))
        card.setClipToOutline(true)
        card.setClickable(true)
        card.setContentDescription("${st.title}. ${if (found.isEmpty()) "${objs.size} magic objects to try." else "You tried ${found.size} of ${objs.size} magic objects."}")
        tapped(card) { choosePath(st) }
        val cover = FrameLayout(activity)
        cover.setBackgroundColor(0xff034d33.toInt())
        fill(cover, st.picture)
        card.addView(cover, LinearLayout.LayoutParams(-1, activity.dp(136)))
        val title = activity.text(st.title, 17f, 0xff1a1a1a.toInt(), Typeface.BOLD)
        title.setMaxLines(2)
        title.setEllipsize(TextUtils.TruncateAt.END)
        title.setLineSpacing(0f, 1f)
        title.setPadding(activity.dp(12), activity.dp(9), activity.dp(12), 0)
        card.addView(title, activity.lp())
        val strip = activity.horizontal()
        strip.setPadding(activity.dp(12), activity.dp(8), activity.dp(12), activity.dp(12))
        // One picture swatch per object: a thicker gold ring once tried, a faint thin ring until then.
        for (obj in objs) {
            val tried = found.contains(obj.id)
            val chip = pictureNode(obj.picture, if (tried) 0xffffda02.toInt() else 0x14000000, 1f, if (tried) 2 else 1)
            val lp = LinearLayout.LayoutParams(activity.dp(24), activity.dp(24))
            lp.setMarginEnd(activity.dp(5))
            strip.addView(chip, lp)
        }
        val capView = activity.text(cap, 13f, 0xff034d33.toInt(), Typeface.BOLD)
        capView.setMaxLines(1)
        capView.setLineSpacing(0f, 1f)
        val clp = LinearLayout.LayoutParams(-2, -2)
        clp.setMarginStart(activity.dp(3))
        strip.addView(capView, clp)
        card.addView(strip, activity.lp())
        return card
    }

    /** A round picture swatch whose ring colour and width show its state. */
    private fun pictureNode(path: String?, ring: Int, alpha: Float, strokeDp: Int = 2): View {
        val node = FrameLayout(activity)
        val bg = GradientDrawable()
        bg.shape = GradientDrawable.OVAL
        // Clipping to the oval outline keeps the picture round.
        bg.setColor(0xff514e46.toInt()); node.background = bg
        node.setClipToOutline(true)
        if (path != null) {
            val bmp = picture(path, 480)
            if (bmp != null) { val img = ImageView(activity)
                img.setImageBitmap(bmp); img.scaleType = ImageView.ScaleType.CENTER_CROP
                node.addView(img, FrameLayout.LayoutParams(-1, -1)) }
        }
        // The ring is a foreground, so it draws over the picture, not under it.
        node.foreground = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setStroke(activity.dp(strokeDp), ring)
        }
        // The alpha lets callers fade a swatch not yet reached.
        node.alpha = alpha
        return node
    }

    /**
     * The object pick page: one card per magic object of the chosen path. Falls back to the
     * paths page when there is no path with objects to pick for.
     */
    private fun pathPickPage(): View {
        // Read once so the null check and the loop see the same path.
        val p = pickFor
        // Also repairs the page when the pick page is shown without a story that has objects.
        if (p == null || !p.hasObjects()) { page = Page.PATHS; return pathsPage() }
        val wrap = activity.vertical()
        wrap.setBackgroundColor(0xfffafaf7.toInt())
        // The object question is the header title; a blank one falls back to the default ask.
        wrap.addView(topRow(p.objectAsk?.takeIf { it.isNotBlank() } ?: "Pick a magic object", null),
            LinearLayout.LayoutParams(-1, activity.dp(62)))
        val row = activity.horizontal()
        row.gravity = Gravity.NO_GRAVITY
        row.setPadding(activity.dp(20), activity.dp(6), activity.dp(22), activity.dp(16))
        for ((i, o) in p.magicObjects().withIndex()) {
            val card = objectCard(o)
            val lp = LinearLayout.LayoutParams(0, -1, 1f)
            if (i > 0) lp.setMarginStart(activity.dp(10))
            row.addView(card, lp)
        }
        wrap.addView(row, LinearLayout.LayoutParams(-1, 0, 1f))
        return wrap
    }

    /**
     * One object card: the picture at the top, a dark fade with the object's label in white,
     * picks the object on tap while nothing is picked yet. Once one is picked, the others dim and
     * the chosen card gets a ring and a tick.
     */
    private fun objectCard(o: PathObject): View {
        // Read once, so every part of this card agrees on what was picked.
        val sel = objectPicked
        val bmp = picture(o.picture, 480)
        val card = FrameLayout(activity)
        card.setClickable(true)
        card.setContentDescription(o.name?.takeIf { it.isNotBlank() } ?: o.label)
        // The background takes the colour of the picture's bottom row, so the space under the 210
        // dp square blends with it.
        card.setBackground(activity.rounded(if (bmp != null) bottomColor(bmp) else 0xff034d33.toInt(), 16))
        card.setClipToOutline(true)
        // Once an object is picked, every other card fades to 35 %.
        if (sel != null && sel != o.id) card.alpha = 0.35f
        // Only the first pick counts, until pickObject's delayed step clears objectPicked.
        card.setOnClickListener { if (objectPicked == null) pickObject(o) }
        // The picture as a square, centred at the top.
        if (bmp != null) {
            val img = ImageView(activity)
            img.setImageBitmap(bmp)
            img.scaleType = ImageView.ScaleType.CENTER_CROP
            card.addView(img, FrameLayout.LayoutParams(
                activity.dp(210),
                activity.dp(210),
                Gravity.TOP or Gravity.CENTER_HORIZONTAL))
        } else {
            card.addView(activity.icon(R.drawable.ic_book, Color.WHITE, 30),
                FrameLayout.LayoutParams(activity.dp(30), activity.dp(30), Gravity.CENTER))
        }
        // The fade covers the whole card, so the label reads over the picture and its background
        // alike.
        card.addView(darkFade(), FrameLayout.LayoutParams(-1, -1))
        val label = activity.text(o.label, 18f, Color.WHITE, Typeface.BOLD)
        label.setMaxLines(2)
        label.setEllipsize(TextUtils.TruncateAt.END)
        label.setLineSpacing(0f, 1f)
        label.setShadowLayer(6f, 0f, 1f, 0x99000000.toInt())
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the label sits at the bottom edge over
        // the fade.
        val llp = FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM)
        llp.leftMargin = activity.dp(12)
        llp.rightMargin = activity.dp(10)
        llp.bottomMargin = activity.dp(10)
        card.addView(label, llp)
        // Only the picked card gets the double ring and the gold tick.
        if (sel == o.id) {
            // The chosen object: an outer dark ring with an inset gold ring.
            val inset = activity.dp(2)
            val ring = android.graphics.drawable.LayerDrawable(arrayOf<Drawable>(
                activity.rounded(0, 16, 0xff034d33.toInt(), 2),
                activity.rounded(0, 14, 0xffffda02.toInt(), 4)))
            // The gold layer is inset 2 dp on each side, so it sits inside the dark outer ring.
            ring.setLayerInset(1, inset, inset, inset, inset)
            card.foreground = ring
            // A gold tick chip at the top end corner.
            val tick = FrameLayout(activity)
            tick.background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(0xffffda02.toInt())
            }
            tick.addView(activity.icon(R.drawable.ic_check, 0xff034d33.toInt(), 20),
                FrameLayout.LayoutParams(activity.dp(20), activity.dp(20), Gravity.CENTER))
            val tlp = FrameLayout.LayoutParams(activity.dp(36), activity.dp(36), Gravity.TOP or Gravity.END)
            tlp.topMargin = activity.dp(10); tlp.rightMargin = activity.dp(10)
            card.addView(tick, tlp)
        }
        return card
    }

    /**
     * The average colour of the bitmap's bottom row (sampling every fourth pixel), or the default
     * card colour when there is nothing to sample or the bitmap can't be read.
     */
    private fun bottomColor(b: Bitmap): Int {
        // Any error while reading pixels falls back to the default card colour.
        return try {
            var r = 0L; var g = 0L; var bl = 0L; var n = 0
            // Only the last row is sampled, since it meets the background under the square
            // picture.
            val y = b.height - 1
            // Example: a 10 px wide bitmap samples x = 0, 4 and 8, so n = 3.
            var x = 0
            // The colour sums are Longs, so wide bitmaps cannot overflow them.
            while (x < b.width) {
                val c = b.getPixel(x, y)
                r += Color.red(c); g += Color.green(c); bl += Color.blue(c)
                n++; x += 4
            }
            // n is 0 only for a bitmap with no width.
            if (n == 0) return 0xff034d33.toInt()
            Color.rgb((r / n).toInt(), (g / n).toInt(), (bl / n).toInt())
        } catch (_: Throwable) {
            0xff034d33.toInt()
        }
    }

    /**
     * The chosen object in a gold frame, placed in the top end corner of the play page.
     */
    private fun cornerCard(o: PathObject): View {
        val box = FrameLayout(activity)
        box.setBackground(activity.rounded(0xFFFFDA02.toInt(), 15))
        val nm = o.name?.takeIf { it.isNotBlank() } ?: o.label
        // Example: the label "Magic Key" reads "Your magic object: magic Key"; only the first
        // character is lowered.
        box.contentDescription = "Your magic object: " + nm.replaceFirstChar { it.lowercase() }
        val img = FrameLayout(activity)
        img.setBackground(activity.rounded(0xFF12261B.toInt(), 12)); img.clipToOutline = true
        fill(img, o.picture)
        box.addView(
            img,
            FrameLayout.LayoutParams(activity.dp(62), activity.dp(62), Gravity.CENTER)
        )
        return box
    }
    /**
     * A done node is a dark disc with a gold ring and a tick, an open one a dashed "?".
     */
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
                includeFontPadding = false
                setLineSpacing(0f, 1f)
                background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setStroke(activity.dp(2), 0x8CFFFFFF.toInt(), activity.dp(3).toFloat(), activity.dp(2).toFloat())
                }
            }
        }

    /**
     * Builds the path play page: the picture and the choice just made, the play controls and
     * restart, and bars with question nodes.
     */
    private fun pathPlayPage(): View {
        val st = path
        // Also repairs the page: when this path is not the active story the paths page shows, and
        // page is set to match.
        if (st == null || activity.storyActive() != pathUri(st)) {
            page = Page.PATHS
            return pathsPage()
        }
        // Null for stories without objects, which then get no corner card and no object node.
        val obj = st.magicObject(pathObject)
        // Read once, so the button, the headline and "Paused" agree.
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
                        // The last picture a part brought, else the story's own picture.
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
                            ellipsize = TextUtils.TruncateAt.END
                            setLineSpacing(0f, 1f)
                        })
                        // the choice just made, sitting under the title
                        val last = pathPicks.lastOrNull()
                            ?.let { id -> st.questions().getOrNull(pathPicks.size - 1)?.answers()?.firstOrNull { it.id == id } }
                        // The latest answer is looked up on the question at the index of the last
                        // pick. Before any answer nothing is added.
                        if (last != null) addView(
                            activity.horizontal().apply {
                                background = activity.rounded(0x1FFFFFFF, 18)
                                setPadding(
                                    activity.dp(5), activity.dp(5),
                                    activity.dp(12), activity.dp(5)
                                )
                                // With an object the node shows the answer's own picture,
                                // otherwise a plain tick node.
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
                                    ellipsize = TextUtils.TruncateAt.END
                                    setLineSpacing(0f, 1f)
                                })
                            },
                            LinearLayout.LayoutParams(-2, -2).apply { topMargin = activity.dp(8) }
                        )
                    },
                    LinearLayout.LayoutParams(activity.dp(250), -2)
                )
            }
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
                        // Example: a hero "Mia" gives "Mia's story is playing". A blank hero gives
                        // the generic line.
                        val headline = st.hero?.takeIf { it.isNotBlank() }?.let { "$it's story is playing" }
                            ?: "Your story is playing"
                        addView(
                            activity.horizontal().apply {
                                gravity = Gravity.CENTER_VERTICAL
                                addView(
                                    activity.text(if (playing) headline else "Paused", 20f, Color.WHITE, Typeface.BOLD).apply {
                                        maxLines = 1; ellipsize = TextUtils.TruncateAt.END
                                        setLineSpacing(0f, 1f)
                                    },
                                    LinearLayout.LayoutParams(0, -2, 1f)
                                )
                                // Start again goes through tapped() as if on a dark surface, so
                                // its flash is white.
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
                        // 0 before the first part reports, so no bar is full yet.
                        val partBar = pathParts.getOrNull(pathPart)?.bar ?: 0
                        // bar index -> question (and so saved answer) at that part
                        val barToQuestion = st.questions().indices.associateBy { st.barsBefore(it) }
                        // The description counts parts and choices, for example "Part 2 of 4. 1 of
                        // 2 choices made.".
                        val tracker = activity.horizontal().apply {
                            contentDescription = "Part ${partBar + 1} of $total. ${pathPicks.size} of ${st.questions().size} choices made.${if (obj != null) " Your object's part and the end come last." else ""}"
                            val fills = mutableListOf<View>()
                            // -1 never matches a bar, so stories without objects draw no object
                            // node.
                            val objectBar = if (obj != null) st.objectBar() else -1
                            // Each bar is preceded by its question node, and by the object node
                            // when it is the object's bar.
                            for (bar in 0 until total) {
                                // A question is made once its index is below the number of
                                // answers.
                                barToQuestion[bar]?.let { q ->
                                    val made = q < pathPicks.size
                                    // with a magic object, the picture of the answer
                                    // picked at this part shows as the node
                                    val face = if (obj != null && made)
                                        st.questions().getOrNull(q)?.answers()
                                            ?.firstOrNull { it.id == pathPicks[q] }?.picture else null
                                    addView(
                                        (if (face != null) pictureNode(face, 0xFFFFDA02.toInt(), 1f) else pathNode(made)).apply {
                                            layoutParams = LinearLayout.LayoutParams(activity.dp(if (made) 26 else 22), activity.dp(if (made) 26 else 22)).apply { setMarginEnd(activity.dp(6)) }
                                        }
                                    )
                                }
                                // The object node lights up gold and opaque once the current bar
                                // has reached the object's bar.
                                if (obj != null && bar == objectBar) {
                                    // Before that the node stays faded at 75 % with a pale ring.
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
                                            pivotX = 0f
                                            // Bars before the current one are full. The current
                                            // one is left to tick().
                                            scaleX = if (bar < partBar) 1f else 0f
                                        }
                                        addView(fill, FrameLayout.LayoutParams(-1, -1))
                                        fills.add(fill)
                                    },
                                    LinearLayout.LayoutParams(0, activity.dp(8), 1f).apply {
                                        if (bar < total - 1) setMarginEnd(activity.dp(6))
                                    }
                                )
                            }
                            // Stored before tick() so the current bar fills on this very build.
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
        // Without an object there is no corner card, only the optional restart card on top.
        if (obj == null) return if (askRestart) withRestartCard(col, st) else col
        // The corner card is layered over the page's top end corner.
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
        // The restart card covers the framed page, corner card included.
        return if (askRestart) withRestartCard(edged, st) else edged
    }

    // The story is paused behind the restart card and resumed if they keep
    // listening.
    private fun askStartAgain() {
        // Remembered so keepListening() resumes only audio that this question paused.
        restartWasPlaying = activity.storyPlaying()
        askRestart = true
        Log.i(TAG, "path start again asked")
        // Pausing through toggleStory when audio plays; otherwise showStory brings the page up
        // with the card showing.
        if (restartWasPlaying) activity.toggleStory() else activity.showStory()
    }

    /**
     * Closes the restart card and resumes the story, unless it was already paused when the card
     * opened.
     */
    private fun keepListening() {
        askRestart = false
        Log.i(TAG, "path start again: kept listening")
        // resume only if it was playing when the card opened and is stopped now
        if (restartWasPlaying && !activity.storyPlaying()) activity.toggleStory() else activity.showStory()
    }

    /**
     * Stories with objects start again from a fresh object pick, without a jump; the rest restart
     * at once.
     */
    private fun startAgain(st: PathStory) {
        askRestart = false
        Log.i(TAG, "path start again: " + st.id)
        // startPath keeps the current pathObject, but openPick lets the child choose again.
        if (st.hasObjects()) openPick(st, false) else startPath(st)
    }

    /**
     * True only on the path ask page and the keep page.
     */
    fun holdsBatteryCard(): Boolean = page == Page.PATH_ASK || page == Page.KEEP

    /**
     * Layers the restart question over the given page.
     */
    private fun withRestartCard(under: View, st: PathStory): View {
        val box = FrameLayout(activity)
        box.addView(under, FrameLayout.LayoutParams(-1, -1))
        // The clickable shade swallows taps, so the page under the card cannot be used until the
        // child answers.
        val shade = FrameLayout(activity).apply {
            setBackgroundColor(0x8C031E14.toInt())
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
        // Example: hero "Mia" asks "Start Mia's story again?".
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
        // "Yes" sits on a dark button, so its flash is white, while "Keep listening" is on a light
        // one.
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

    // --- branching paths ---
    private fun pathAskPage(): View {
        val st = path
        // A missing path or question index sends the child back to the paths page.
        val q = st?.questions()?.getOrNull(pathQ) ?: run { page = Page.PATHS; return pathsPage() }
        val col = activity.vertical()
        col.setBackgroundColor(0xFF034D33.toInt())
        col.setPadding(activity.dp(20), activity.dp(16), activity.dp(22), activity.dp(18))
        val head = activity.horizontal()
        // The speaker works through roundButton's own action, without tapped(), so it replays at
        // once with no tap lock.
        val mic = activity.roundButton(if (pathGlow) R.drawable.ic_speaker2 else R.drawable.ic_speaker, if (pathGlow) Color.WHITE else 0x26FFFFFF, if (pathGlow) 0xFF034D33.toInt() else Color.WHITE, 44, 24, "Hear the question again") { replayQuestion() }
        head.addView(mic, LinearLayout.LayoutParams(activity.dp(44), activity.dp(44)).apply { marginEnd = activity.dp(12) })
        // After asking again, the page shows the askAgain wording instead of the first question
        // text.
        val ask = activity.text(if (pathGlow) q.askAgain else q.ask, 21f, Color.WHITE, Typeface.BOLD).apply { maxLines = 2; ellipsize = TextUtils.TruncateAt.END; setLineSpacing(0f, 1f) }
        head.addView(ask, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        col.addView(head, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, activity.dp(44)))
        val row = activity.horizontal()
        row.gravity = Gravity.NO_GRAVITY
        // Cards share the row by weight, in the question's answer order.
        q.answers().forEachIndexed { i, o ->
            val card = answerCard(o)
            row.addView(card, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f).apply { if (i > 0) marginStart = activity.dp(12) })
        }
        col.addView(row, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f).apply { topMargin = activity.dp(12) })
        return col
    }
    /**
     * One answer as a picture card with its label over a dark fade.
     */
    private fun answerCard(o: PathOption): View {
        val pick = pathPicked
        val card = FrameLayout(activity).apply {
            isClickable = true
            contentDescription = o.label
            background = activity.rounded(0xFF12261B.toInt(), 18)
            clipToOutline = true
            // Once an answer is picked, the others fade to 35 %.
            if (pick != null && pick != o.id) alpha = 0.35f
            // Only the first tap counts, and answer() checks again.
            setOnClickListener { if (pathPicked == null) answer(o) }
        }
        fill(card, o.picture)
        card.addView(darkFade(), FrameLayout.LayoutParams(-1, -1))
        val label = activity.text(o.label, 20f, Color.WHITE, Typeface.BOLD).apply { maxLines = 2; ellipsize = TextUtils.TruncateAt.END; setLineSpacing(0f, 1f); setShadowLayer(6f, 0f, 1f, 0x99000000.toInt()) }
        card.addView(label, FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM).apply { leftMargin = activity.dp(14); rightMargin = activity.dp(12); bottomMargin = activity.dp(11) })
        // The picked card gets a gold ring and a tick for the pause before the story goes on.
        if (pick == o.id) {
            card.foreground = activity.rounded(Color.TRANSPARENT, 18, 0xFFFFDA02.toInt(), 4)
            val check = FrameLayout(activity).apply {
                background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(0xFFFFDA02.toInt()) }
                addView(activity.icon(R.drawable.ic_check, 0xFF034D33.toInt(), 20), FrameLayout.LayoutParams(activity.dp(20), activity.dp(20), Gravity.CENTER))
            }
            card.addView(check, FrameLayout.LayoutParams(activity.dp(36), activity.dp(36), Gravity.END or Gravity.TOP).apply { topMargin = activity.dp(10); rightMargin = activity.dp(10) })
        } else if (pick == null && pathGlow) {
            // While the question is being asked again, the unanswered cards glow with a white
            // ring.
            card.foreground = activity.rounded(Color.TRANSPARENT, 18, 0xFFFFFFFF.toInt(), 4)
        }
        return card
    }

    // Stories with objects have their own end page;
    // plain endings show the single big end panel.
    private fun pathEndPage(): View {
        // Shows the ending just reached and the trail of endings found so far.
        val st = path
        // Stories with objects end on an object, so their end page is built elsewhere.
        if (st != null && st.hasObjects()) return objectsEndPage(st)
        // pathEnding must name one of this story's endings, or the paths page shows instead.
        val e = st?.endings()?.firstOrNull { it.id == pathEnding }
        if (st == null || e == null) { page = Page.PATHS; return pathsPage() }
        // Read after ended() saved the new ending, so the trail already includes it.
        val found = foundEndings(st)
        val col = activity.vertical()
        col.setBackgroundColor(0xFF034D33.toInt())
        col.setPadding(activity.dp(20), activity.dp(20), activity.dp(22), activity.dp(18))
        col.addView(pathBack(), LinearLayout.LayoutParams(-1, activity.dp(44)))
        val body = activity.horizontal()
        val panel = FrameLayout(activity).apply { background = activity.rounded(0xFF12261B.toInt(), 18); clipToOutline = true }
        // An ending's own end picture is preferred to its answer picture.
        fill(panel, e.endPicture ?: e.picture)
        panel.addView(darkFade(), FrameLayout.LayoutParams(-1, -1))
        panel.addView(activity.text(e.label, 20f, Color.WHITE, Typeface.BOLD).apply { maxLines = 2; setLineSpacing(0f, 1f); setShadowLayer(6f, 0f, 1f, 0x99000000.toInt()) },
            FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM).apply { leftMargin = activity.dp(14); rightMargin = activity.dp(12); bottomMargin = activity.dp(11) })
        body.addView(panel, LinearLayout.LayoutParams(activity.dp(200), activity.dp(200)).apply { marginEnd = activity.dp(18) })
        val right = activity.vertical()
        right.addView(activity.text("The end!", 28f, Color.WHITE, Typeface.BOLD).apply { setLineSpacing(0f, 1f) })
        // Ending trail — found endings as thumbnails, the rest as dashed "?" slots
        val trail = activity.horizontal()
        // The trail follows the story's ending order, found ones as thumbnails with a star and the
        // rest as dashed "?" slots.
        st.endings().forEach { o ->
            if (o.id in found) {
                val thumb = FrameLayout(activity).apply { background = activity.rounded(0xFF12261B.toInt(), 10); clipToOutline = true; foreground = activity.rounded(Color.TRANSPARENT, 10, 0xFFFFDA02.toInt(), 2) }
                fill(thumb, o.endPicture ?: o.picture)
                val badge = FrameLayout(activity).apply {
                    background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(0xFFFFDA02.toInt()) }
                    addView(activity.icon(R.drawable.ic_star, 0xFF034D33.toInt(), 11), FrameLayout.LayoutParams(activity.dp(11), activity.dp(11), Gravity.CENTER))
                }
                thumb.addView(badge, FrameLayout.LayoutParams(activity.dp(18), activity.dp(18), Gravity.END or Gravity.TOP).apply { topMargin = activity.dp(3); rightMargin = activity.dp(3) })
                trail.addView(thumb, LinearLayout.LayoutParams(activity.dp(64), activity.dp(46)).apply { marginEnd = activity.dp(10) })
            } else {
                val q = activity.text("?", 20f, Color.WHITE, Typeface.BOLD).apply { gravity = Gravity.CENTER; includeFontPadding = false; setLineSpacing(0f, 1f); background = dashed(0x8CFFFFFF.toInt(), 10) }
                trail.addView(q, LinearLayout.LayoutParams(activity.dp(60), activity.dp(42)).apply { marginEnd = activity.dp(10) })
            }
        }
        // Example: two of three endings found reads "You found 2 of 3 endings".
        trail.addView(activity.text("You found ${found.size} of ${st.endings().size} endings", 14f, Color.WHITE, Typeface.BOLD).apply { maxLines = 2; setLineSpacing(0f, 1f) }, LinearLayout.LayoutParams(0, -2, 1f))
        right.addView(trail, activity.lp(10))
        val other = activity.pill("Try the other way", R.drawable.ic_fork, Color.WHITE, 0xFF034D33.toInt(), 18f, 22, 16, 18) { }
        // Takes back the last answer and asks that question again.
        tapped(other, false) { otherWay() }
        other.gravity = Gravity.CENTER
        right.addView(other, LinearLayout.LayoutParams(-1, activity.dp(52)).apply { topMargin = activity.dp(12) })
        val again = activity.pill("Start from the beginning", R.drawable.ic_restart, 0x26FFFFFF, Color.WHITE, 16f, 20, 16, 18) { }
        // Starts the same story from its opening, with every answer cleared.
        tapped(again, true) { startPath(st) }
        again.gravity = Gravity.CENTER
        right.addView(again, LinearLayout.LayoutParams(-1, activity.dp(46)).apply { topMargin = activity.dp(10) })
        body.addView(right, LinearLayout.LayoutParams(0, -2, 1f))
        col.addView(body, LinearLayout.LayoutParams(-1, 0, 1f).apply { topMargin = activity.dp(10) })
        return col
    }

    /**
     * The end page of a story with objects: the object used, every object tried or not, and what
     * to do next.
     */
    private fun objectsEndPage(st: PathStory): View {
        // Here pathEnding holds an object id, set by ended() for stories with objects.
        val ending = st.magicObject(pathEnding)
        if (ending == null) {
            page = Page.PATHS
            return pathsPage()
        }
        val objects = st.magicObjects()
        // Only ids of this story's objects count as tried.
        val tried = foundEndings(st).filter { id -> objects.any { it.id == id } }.toSet()
        // Example: an object named "Golden Key" is read as "You used golden Key."; only the first
        // character is lowered.
        val used = (ending.name?.takeIf { it.isNotBlank() } ?: ending.label)
            .replaceFirstChar { it.lowercase(Locale.ROOT) }
        // Back link on top; the picture, the object row and the count on the left,
        // the end buttons on the right
        val col = activity.vertical()
        col.setBackgroundColor(0xFF034D33.toInt())
        col.setPadding(activity.dp(20), activity.dp(20), activity.dp(22), activity.dp(18))
        col.addView(pathBack(), LinearLayout.LayoutParams(-1, activity.dp(44)))
        // clipChildren is turned off along the chain of parents, so the tick chips can reach past
        // their frames.
        col.addView(activity.horizontal().apply {
            clipChildren = false
            addView(activity.vertical().apply {
                clipChildren = false
                addView(FrameLayout(activity).apply {
                    background = activity.rounded(0xFF12261B.toInt(), 16); clipToOutline = true
                    // The story's own end picture, when set, wins over the object's picture.
                    fill(this, st.endPicture?.takeIf { it.isNotBlank() } ?: ending.picture)
                }, LinearLayout.LayoutParams(activity.dp(168), activity.dp(126)))
                addView(activity.horizontal().apply {
                    clipChildren = false
                    contentDescription = "You used $used." +
                        " ${tried.size} of ${objects.size} objects tried."
                    // Empty weighted views between the chips spread them evenly across the 168 dp
                    // column.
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
                            // Only tried objects get a tick chip in their corner.
                            if (obj.id in tried) addView(FrameLayout(activity).apply {
                                background = GradientDrawable().apply {
                                    shape = GradientDrawable.OVAL; setColor(0xFFFFDA02.toInt())
                                }
                                addView(activity.icon(R.drawable.ic_check, 0xFF034D33.toInt(), 12),
                                    FrameLayout.LayoutParams(activity.dp(12), activity.dp(12), Gravity.CENTER))
                            }, FrameLayout.LayoutParams(activity.dp(20), activity.dp(20), Gravity.TOP or Gravity.END).apply {
                                // Negative margins push the chip 5 dp past the frame's top and end
                                // edges.
                                topMargin = -activity.dp(5); rightMargin = -activity.dp(5)
                            })
                        }, LinearLayout.LayoutParams(activity.dp(50), activity.dp(50)))
                    }
                }, LinearLayout.LayoutParams(activity.dp(168), -2).apply { topMargin = activity.dp(10) })
                // Count right under the row
                addView(activity.text("${tried.size} of ${objects.size} objects tried", 14f, Color.WHITE, Typeface.BOLD)
                    .apply { maxLines = 1; setLineSpacing(0f, 1f) }, activity.lp(8))
            }, LinearLayout.LayoutParams(activity.dp(168), -2).apply { marginEnd = activity.dp(18) })
            addView(activity.vertical().apply {
                addView(activity.text("The end!", 28f, Color.WHITE, Typeface.BOLD).apply {
                    setLineSpacing(0f, 1f)
                })
                addView(activity.pill("Try another object", R.drawable.ic_sparkle, -1, 0xFF034D33.toInt(), 18f, 22, 16, 18) {}
                        .apply {
                            // jump = true: after the new pick only that object's part plays, and
                            // the answers are kept.
                            tapped(this, onDark = false) { openPick(st, jump = true) }
                            gravity = Gravity.CENTER
                        },
                    LinearLayout.LayoutParams(-1, activity.dp(52)).apply { topMargin = activity.dp(9) })
                addView(activity.pill("Try the other way", R.drawable.ic_fork, 0x26FFFFFF, -1, 16f, 20, 16, 18) {}
                        .apply {
                            // Takes back the last answer, as on the plain end page.
                            tapped(this, onDark = true) { otherWay() }
                            gravity = Gravity.CENTER
                        },
                    LinearLayout.LayoutParams(-1, activity.dp(46)).apply { topMargin = activity.dp(9) })
                addView(activity.pill("Start from the beginning", R.drawable.ic_restart, 0x26FFFFFF, -1, 16f, 20, 16, 18) {}
                        .apply {
                            // jump = false: after the new pick the story starts from its opening.
                            tapped(this, onDark = true) { openPick(st, jump = false) }
                            gravity = Gravity.CENTER
                        },
                    LinearLayout.LayoutParams(-1, activity.dp(46)).apply { topMargin = activity.dp(9) })
            }, LinearLayout.LayoutParams(0, -2, 1f))
        }, LinearLayout.LayoutParams(-1, 0, 1f).apply { topMargin = activity.dp(10) })
        // Set on the column too, so the chips that stick out are not clipped at the top level.
        col.clipChildren = false
        return col
    }

    // Flashes the view, then runs the action; taps in between are ignored
    private fun tapped(v: View, onDark: Boolean? = null, run: () -> Unit) {
        // Replaces the view's click listener with a flash followed by the action.
        v.setOnClickListener {
            // A tap on any tapped view is ignored while another tap waits for its action.
            if (tapLock) return@setOnClickListener
            tapLock = true
            flash(v, onDark)
            // The action runs TAP_MS later, so the flash is seen before the screen changes. The
            // lock is freed right before the action runs.
            main.postDelayed({ tapLock = false; run() }, TAP_MS)
        }
    }

    // Light-up flash: white over dark surfaces, dark green over light ones;
    // it fades out after a quarter second
    private fun flash(v: View, onDark: Boolean? = null) {
        // A view not laid out yet has no size to cover, so it gets no flash.
        if (v.width == 0 || v.height == 0) return
        // The overlay copies the background's oval shape or corner radius, so the flash matches
        // the view's outline.
        val bg = v.background as? GradientDrawable
        val overlay = GradientDrawable().apply {
            // Round backgrounds get a round overlay, the rest the same corner radius
            if (bg?.shape == GradientDrawable.OVAL) shape = GradientDrawable.OVAL
            else cornerRadius = bg?.cornerRadius ?: 0f
            // Dark or light comes from the caller, else from the view's background
            val dark = onDark ?: isDark(v.background)
            // White on dark surfaces, green on light ones.
            setColor(if (dark) 0x66FFFFFF else 0x33034D33)
            // Bounds have to be set by hand because a view overlay draws its drawables at the
            // bounds they are given.
            setBounds(0, 0, v.width, v.height)
        }
        // The overlay draws over the view and its children without changing the layout.
        v.overlay.add(overlay)
        // Full brightness holds for 250 ms, then fades over 450 ms, about 0.7 s in all.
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
                // The overlay is removed when the fade ends, so repeated taps do not pile up
                // drawables.
                override fun onAnimationEnd(animation: Animator) { v.overlay.remove(overlay) }
            })
            start()
        }
    }

    /**
     * Guesses whether a background is dark from its solid colour. Backgrounds of other kinds count
     * as light.
     */
    private fun isDark(bg: Drawable?): Boolean {
        val color = when (bg) {
            is GradientDrawable -> bg.color?.defaultColor
            is ColorDrawable -> bg.color
            else -> null
        } ?: return false
        // A colour at half opacity or less counts as light, since what is behind it shows through.
        if (Color.alpha(color) <= 128) return false
        // Example: colour 0xFF034D33 gives (0.299·3 + 0.587·77 + 0.114·51) / 255 ≈ 0.20, below
        // 0.6, so dark. White gives 1.0, so light.
        val luma = (0.299 * Color.red(color) + 0.587 * Color.green(color)
            + 0.114 * Color.blue(color)) / 255
        // 0.6 is the cut-off between dark and light.
        return luma < 0.6
    }

    // Center-crops the picture into the rounded box; a book icon when there is none
    private fun addPicture(box: FrameLayout, c: StoryChoice, radius: Int = 14) {
        // The pale rounded background shows around the book icon when there is no picture.
        box.background = activity.rounded(0xFFE8F5EE.toInt(), radius); box.clipToOutline = true
        // Decoded at the default keep width of 360, and cached under the choice's picture name.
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

    /**
     * The three choices side by side, each with an optional name under it.
     */
    private fun threePictures(c: Triple<StoryChoice, StoryChoice, StoryChoice>,
                              sizeDp: Int, nameColor: Int?): View =
        activity.horizontal().apply {
            gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
            listOf(c.first, c.second, c.third).forEachIndexed { i, choice ->
                addView(activity.vertical().apply {
                    gravity = Gravity.CENTER_HORIZONTAL
                    addView(FrameLayout(activity).apply { addPicture(this, choice) },
                        LinearLayout.LayoutParams(activity.dp(sizeDp), activity.dp(sizeDp)))
                    if (nameColor != null) addView(activity.text(choice.name, 14f, nameColor, Typeface.BOLD).apply {
                        gravity = Gravity.CENTER; maxLines = 2; ellipsize = TextUtils.TruncateAt.END
                    }, LinearLayout.LayoutParams(activity.dp(sizeDp), -2).apply { topMargin = activity.dp(4) })
                }, LinearLayout.LayoutParams(-2, -2).apply {
                    // Large pictures, over 60 dp, get 8 dp gaps and small ones 3 dp.
                    if (i < 2) marginEnd = activity.dp(if (sizeDp > 60) 8 else 3)
                })
            }
        }

    /**
     * The page screen() shows while the pack cannot load, with a back pill and the message.
     */
    private fun notReady(): View {
        val col = activity.vertical()
        col.setBackgroundColor(0xFFFAFAF7.toInt())
        col.setPadding(activity.dp(20), activity.dp(20), activity.dp(22), activity.dp(18))
        // The pill's own action is empty; tapped() below sets what it does.
        val back = activity.pill("Mixette Originals", R.drawable.ic_back, 0xFFE8F5EE.toInt(), 0xFF034D33.toInt(), 16f, 20, 12, 18) {}
        tapped(back) { activity.leaveStory() }
        back.contentDescription = "Back to Mixette Originals"
        col.addView(back, LinearLayout.LayoutParams(-2, activity.dp(44)))
        // The same message that section() shows on the home screen.
        notReadyInto(col)
        return col
    }

    // Adds the not-ready message to the given column
    private fun notReadyInto(col: LinearLayout) {
        col.addView(activity.text("The stories are not ready yet.", 20f, 0xFF034D33.toInt(), Typeface.BOLD), activity.lp(14))
        col.addView(activity.text("A grown-up can look in Grown-ups, Storyteller.", 16f, 0xFF4A4A4A.toInt()), activity.lp(6))
    }

    /**
     * "Pack problem" only when pack() returns null. Missing files alone still read "On", though
     * parentPage() shows them.
     */
    fun hubStatus(): String = when {
        !on -> "Off"
        // Calling pack() here can trigger a load or a deferred reload.
        pack() == null -> "Pack problem"
        else -> "On"
    }

    /**
     * Builds the grown-up settings: a description, the On/Off switch, one switch per story, then,
     * while on, the pack box and narrator choice.
     */
    fun parentPage(col: LinearLayout) {
        col.addView(
            activity.text(
                "Your child picks a hero, a place and an object from pictures, then hears the story they make. It plays from this player, with or without internet. Nothing about your child leaves the player.",
                14f, 0xFF4A4A4A.toInt(),
            ),
            activity.lp(2),
        )

        val row = activity.horizontal()
        // Two equal buttons, On first; the selected one is filled dark.
        listOf(true to "On", false to "Off").forEachIndexed { i, (value, label) ->
            val selected = on == value
            val b = activity.text(label, 16f, if (selected) Color.WHITE else 0xFF034D33.toInt(), Typeface.BOLD).apply {
                gravity = Gravity.CENTER
                background = activity.rounded(if (selected) 0xFF034D33.toInt() else 0xFFE8F5EE.toInt(), 22)
                isClickable = true
                contentDescription = "Storyteller $label" + if (selected) ", chosen" else ""
                setOnClickListener {
                    // Tapping the already chosen state does nothing.
                    if (on != value) {
                        setOn(value)
                        activity.redraw()
                    }
                }
            }
            row.addView(b, LinearLayout.LayoutParams(0, activity.dp(44), 1f).apply {
                if (i == 0) setMarginEnd(activity.dp(8))
            })
        }
        col.addView(row, activity.lp(12))
        // One switch per story; turning one on while stories are off turns on that one alone.
        originals().forEach { (key, title, shown) ->
            activity.row(col, title, if (shown) "On: tap to hide it" else "Hidden: tap to show it") { setOriginalOn(key, !shown); activity.redraw() }
        }

        if (!on) {
            col.addView(
                activity.text(
                    "Off: Mixette Originals is hidden from the kid screen and the storyteller does not run.",
                    14f, 0xFF4A4A4A.toInt(),
                ),
                activity.lp(8),
            )
            return
        }

        col.addView(
            activity.text(
                "On: Mixette Originals is at the top of the menu on the left of the kid screen.",
                14f, 0xFF4A4A4A.toInt(),
            ),
            activity.lp(8),
        )

        // Loaded after the switch rows, so a pack problem still shows in the box below.
        val pack = pack()
        val box = activity.vertical().apply {
            // The box turns yellow whenever packProblem is non-empty, missing files included.
            background = activity.rounded(if (packProblem.isEmpty()) 0xFFE8F5EE.toInt() else 0xFFFFDA02.toInt(), 14)
            setPadding(activity.dp(14), activity.dp(12), activity.dp(14), activity.dp(12))
        }
        box.addView(activity.text(pack?.title ?: "Story pack", 16f, 0xFF034D33.toInt(), Typeface.BOLD))
        // Example: 3 heroes, 4 places and 5 objects read "3 heroes · 4 places · 5 objects · 60
        // stories".
        if (pack != null) {
            box.addView(
                activity.text(
                    "${pack.heroes.size} heroes · ${pack.places.size} places · ${pack.objects.size} objects · ${pack.heroes.size * pack.places.size * pack.objects.size} stories",
                    14f, 0xFF034D33.toInt(),
                ),
            )
        }
        // One progress line per path story.
        pack?.pathStories()?.forEach { st ->
            val done = foundEndings(st)
            // For stories with objects, tried counts the found ids that the story lists among its
            // ending ids.
            val tried = done.count { st.endingIds().contains(it) }
            // Stories with objects report objects tried, the rest endings found.
            val progress = if (st.hasObjects()) {
                "$tried of ${st.magicObjects().size} objects tried"
            } else {
                "${foundEndings(st).size} of ${st.endings().size} endings found"
            }
            box.addView(activity.text("Choose your path: ${st.title} ($progress)", 14f, 0xFF034D33.toInt()))
        }
        // The full problem text, joined with "; ", is shown to grown-ups.
        if (packProblem.isNotEmpty()) {
            box.addView(activity.text("Problem: $packProblem", 14f, 0xFF034D33.toInt(), Typeface.BOLD), activity.lp(4))
        }
        col.addView(box, activity.lp(12))
        // Without a pack there are no voices to offer.
        if (pack == null) return

        // The narrator choice comes last.
        narratorChoice(col, pack)
    }

    /** Who reads the stories, picked from the voices the pack ships. */
    private fun narratorChoice(col: LinearLayout, pack: StoryPack) {
        // Voices the pack ships, in pack order.
        val voices = pack.voices()
        // With one voice its name is shown. With none, nothing is.
        if (voices.size < 2) {
            voices.firstOrNull()?.let {
                col.addView(activity.text("Narrator: ${it.name}", 14f, 0xFF4A4A4A.toInt()), activity.lp(8))
            }
            return
        }
        // Null when no narrator resolves, and then no button shows as chosen.
        val current = narrator(pack)
        col.addView(activity.text("NARRATOR", 13f, 0xFF4A4A4A.toInt(), Typeface.BOLD), activity.lp(20))
        col.addView(
            activity.text(
                "Who reads the stories on this player. Tap a name to hear the voice.",
                14f, 0xFF4A4A4A.toInt(),
            ),
            activity.lp(2),
        )
        val row = activity.horizontal()
        // One equal button per voice; the current one is filled.
        voices.forEachIndexed { i, v ->
            val selected = v.id == current?.id
            val b = activity.text(v.name, 16f, if (selected) Color.WHITE else 0xFF034D33.toInt(), Typeface.BOLD).apply {
                gravity = Gravity.CENTER
                background = activity.rounded(if (selected) 0xFF034D33.toInt() else 0xFFE8F5EE.toInt(), 22)
                isClickable = true
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
                setPadding(activity.dp(6), 0, activity.dp(6), 0)
                contentDescription =
                    "Narrator ${v.name}${if (selected) ", chosen" else ""}"
                // A tap saves and previews the voice, then redraws to move the fill.
                setOnClickListener { setNarrator(pack, v); activity.redraw() }
            }
            row.addView(b, LinearLayout.LayoutParams(0, activity.dp(44), 1f).apply {
                if (i < voices.size - 1) setMarginEnd(activity.dp(8))
            })
        }
        col.addView(row, activity.lp(10))
    }

    /** How long ago a time was, as short lower-case text. */
    private fun ago(millis: Long): String {
        // Anything under a minute reads "just now". Older times use the platform's relative text
        // in lower case, for example "5 minutes ago".
        val underAMinute = System.currentTimeMillis() - millis < 60_000
        return if (underAMinute) "just now"
        else DateUtils.getRelativeTimeSpanString(millis).toString().lowercase(Locale.ROOT)
    }

    // ---- the choose your own path series ----

    /** The series pack, read once; null when it cannot be read. */
    private fun series(): SeriesStory? {
        // Read at most once for this object, since seriesLoaded is never set back to false.
        if (!seriesLoaded) {
            // Set before reading, so a failed read is not tried again.
            seriesLoaded = true
            // Any error leaves the cache null and is logged with its message.
            seriesCache = runCatching {
                activity.assets.open("story/series/chloe/series.json").use {
                    gson.fromJson(it.reader(Charsets.UTF_8), SeriesStory::class.java)
                }
            }.onFailure { Log.w(TAG, "series: ${it.message}") }.getOrNull()
        }
        // Null hides the series card and sends every series page back to the paths page.
        return seriesCache
    }

    /**
     * Example: id "s" and episode 2 give URI_PREFIX + "ser:s:2". openPlaying() checks the "ser:"
     * part.
     */
    private fun serUri(s: SeriesStory, n: Int): String = "${URI_PREFIX}ser:${s.id}:$n"

    /** Episode numbers the child has reached the end of. */
    private fun heard(s: SeriesStory): Set<Int> =
        prefs.getStringSet("ser:${s.id}:heard", emptySet())?.mapNotNull { it.toIntOrNull() }?.toSet()
            ?: emptySet()

    /**
     * A new set is written instead of changing the stored one, since the set getStringSet returns
     * must not be modified.
     */
    private fun markHeard(s: SeriesStory, n: Int) {
        // Adding a number already heard leaves the set as it was.
        prefs.edit().putStringSet("ser:${s.id}:heard", heard(s).map { it.toString() }.toSet() + n.toString()).commit()
    }

    /** episode number -> path id, the threads the child has followed. */
    fun seriesPicks(s: SeriesStory): Map<Int, String> =
        s.list().mapNotNull { e ->
            prefs.getString("ser:${s.id}:pick:${e.n}", null)?.let { e.n to it }
        }.toMap()

    /**
     * One key per episode, so picking again in that episode overwrites the earlier choice.
     */
    private fun savePick(s: SeriesStory, n: Int, pathId: String) {
        prefs.edit().putString("ser:${s.id}:pick:$n", pathId).commit()
    }

    /**
     * Opens the episode list without stopping the audio that plays.
     */
    private fun openSeries() {
        ticket++
        busy = false
        releaseName()
        Log.i(TAG, "series page")
        page = Page.SERIES
        activity.showStory()
    }

    /**
     * Plays or resumes an episode from a row or a play button.
     */
    private fun chooseEpisode(e: SeriesEpisode) {
        val s = series() ?: return
        // An episode not ready yet only shows a toast.
        if (!e.ready()) {
            toast("Episode ${e.n} is coming soon.")
            return
        }
        // An episode already under way resumes instead of starting over.
        if (episodeNumber == e.n && epStage != EpStage.IDLE && epStage != EpStage.ENDED) {
            // The waiting choice comes back even when no audio plays.
            if (epStage == EpStage.ASK) { page = Page.EP_ASK; activity.showStory(); return }
            // Mid-episode audio resumes only while this episode's uri is active; otherwise the
            // episode starts again from its opening.
            if (activity.storyActive() == serUri(s, e.n)) {
                page = Page.EP_PLAY
                activity.showStory()
                return
            }
        }
        // Every other case starts the episode from its opening.
        playEpisode(e)
    }

    /**
     * Plays the opening, then waits for the choice.
     */
    private fun playEpisode(e: SeriesEpisode) {
        val s = series() ?: return
        // The path story state is reset first, so a path run cannot react to this audio.
        pathReset()
        episodeNumber = e.n
        // A pick from an earlier play of this episode is cleared here; its saved copy remains.
        epPick = null
        epStage = EpStage.BEFORE
        epPart = 0
        Log.i(TAG, "series ${s.id} episode ${e.n}: before")
        page = Page.EP_PLAY
        // before is required here; !! throws when it is null.
        val played = playEp(s, e, listOf(e.before!!)) {
            // The choice appears when the story has ended, not when audio has started.
            epStage = EpStage.ASK
            Log.i(TAG, "series ${s.id} episode ${e.n}: the choice waits")
            page = Page.EP_ASK
            activity.storyEnded(true)
        }
        // When the player refuses, the stage goes back to IDLE and the episode list shows again.
        if (played) activity.showStory() else {
            epStage = EpStage.IDLE
            page = Page.SERIES
            activity.redraw()
        }
    }

    /**
     * Hands the given files to the player under this episode's uri and returns whether it accepted
     * them.
     */
    private fun playEp(s: SeriesStory, e: SeriesEpisode, files: List<String>, onEnded: () -> Unit): Boolean {
        // Callbacks keep this epoch and act only while it is still the newest.
        val epoch = ++epTicket
        // Raising ticket voids a pending spoken-name callback.
        ticket++
        busy = false
        releaseName()
        // Clearing these makes the make-your-own pages fall back to the picks while an episode
        // plays.
        endedKey = null; playing = null
        // The title shows the series and episode titles together.
        val played = activity.playStoryParts("${s.title}: ${e.title}", serUri(s, e.n), files.size, { i, mp ->
            openAsset(mp, files[i])
        }, { i ->
            if (epoch == epTicket) {
                // epPart counts within this run, so the after part of a PATH run is 1.
                epPart = i
                if (page == Page.EP_PLAY && activity.storyOnScreen()) activity.redraw()
            }
        }, {
            // onEnded runs only for the newest run, so ending an older run does not move the page.
            if (epoch == epTicket) onEnded()
        })
        // The toast only shows while the story screen is visible.
        if (!played && activity.storyOnScreen()) toast("That episode could not be played.")
        return played
    }

    /**
     * Records the child's choice and plays its piece and then the after part.
     */
    private fun pickEpisodePath(o: SeriesPath) {
        val s = series() ?: return
        // Without the current episode nothing happens.
        val e = s.episode(episodeNumber) ?: return
        // Only while the choice waits, and only once.
        if (epStage != EpStage.ASK) return
        // Stops whatever plays, for example "Hear it again", before the chosen piece starts.
        activity.stopStory()
        epPick = o.id
        // Saved before playback, so the end page and seriesPicks() have it even if the player
        // refuses.
        savePick(s, e.n, o.id)
        epStage = EpStage.PATH
        epPart = 0
        Log.i(TAG, "series ${s.id} episode ${e.n}: picked ${o.id}")
        page = Page.EP_PLAY
        // piece and after are required here; !! throws when either is null.
        val played = playEp(s, e, listOf(o.piece!!, e.after!!)) {
            epStage = EpStage.ENDED
            markHeard(s, e.n)
            Log.i(TAG, "series ${s.id} episode ${e.n}: heard")
            page = Page.EP_END
            activity.storyEnded(true)
        }
        // If the player refuses, the choice is offered again, though the saved pick stays.
        if (!played) { epStage = EpStage.ASK; page = Page.EP_ASK }
        activity.redraw()
    }

    /**
     * Plays the episode's again recording while the choice waits.
     */
    private fun hearAgain() {
        val s = series() ?: return
        val e = s.episode(episodeNumber) ?: return
        // An episode without again has no "Hear it again" pill and nothing to play.
        val again = e.again ?: return
        if (epStage != EpStage.ASK) return
        // The empty end callback leaves the stage at ASK, so the choice keeps waiting.
        playEp(s, e, listOf(again)) {}
        activity.redraw()
    }

    /**
     * Back inside the series goes from the list to the paths page and from any episode page to the
     * list.
     */
    private fun seriesBack() {
        when (page) {
            // Audio is not stopped, so chooseEpisode() can resume it.
            Page.SERIES -> page = Page.PATHS
            else -> page = Page.SERIES
        }
        activity.redraw()
    }

    /**
     * A translucent back pill for the dark series pages; its tap goes through tapped() with a
     * white flash.
     */
    private fun navyPill(label: String, desc: String, run: () -> Unit): View =
        activity.pill(label, R.drawable.ic_back, 0x29FFFFFF, Color.WHITE, 16f, 20, 10, 16) {}
            .apply { tapped(this, true) { run() }; contentDescription = desc }

    /**
     * The yellow action pill; its tap goes through tapped() as well.
     */
    private fun yellowButton(label: String, icon: Int, desc: String, run: () -> Unit): View =
        activity.pill(label, icon, 0xFFFFDA02.toInt(), 0xFF034D33.toInt(), 17f, 18, 14, 18) {}
            .apply { tapped(this) { run() }; contentDescription = desc }

    /**
     * Lays a cropped picture across the box, with a navy veil of alpha dim on top: 0 leaves the
     * picture clear, 255 hides it.
     */
    private fun backdrop(box: FrameLayout, name: String?, dim: Int) {
        if (name != null) picture(name, 480)?.let { bitmap ->
            box.addView(ImageView(activity).apply {
                setImageBitmap(bitmap)
                scaleType = ImageView.ScaleType.CENTER_CROP
            }, FrameLayout.LayoutParams(-1, -1))
        }
        box.addView(View(activity).apply {
            // The veil is added even without a picture.
            setBackgroundColor(Color.argb(dim, 14, 27, 36))
        }, FrameLayout.LayoutParams(-1, -1))
    }

    /**
     * A rounded dark frame with the picture cropped into it, or left empty when there is none.
     */
    private fun roundPic(name: String?, radius: Int) = FrameLayout(activity).apply {
        background = activity.rounded(0xFF1B2C38.toInt(), radius)
        clipToOutline = true
        if (name != null) picture(name, 480)?.let { bitmap ->
            addView(ImageView(activity).apply {
                setImageBitmap(bitmap)
                scaleType = ImageView.ScaleType.CENTER_CROP
            }, FrameLayout.LayoutParams(-1, -1))
        }
    }

    /**
     * A round green tick, used for heard episodes and the recap of the choice made.
     */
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
        // Two faded strips at the top, each narrower than the last, look like episodes stacked
        // behind the cover.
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
        // The cover itself is pushed 9 dp down by its layout below, so the strips peek out above
        // it.
        val card = FrameLayout(activity).apply {
            background = activity.rounded(NAVY, 16)
            clipToOutline = true
            isClickable = true
            contentDescription = s.title + ". " + s.count() + " episodes, " +
                "one choice in each. See the episodes"
            // Tapping the cover opens the episode list.
            tapped(this) { openSeries() }
        }
        // Decoded at keep 720, since the cover fills a whole card.
        picture(s.picture, 720)?.let { bitmap ->
            card.addView(ImageView(activity).apply {
                setImageBitmap(bitmap)
                scaleType = ImageView.ScaleType.CENTER_CROP
            }, FrameLayout.LayoutParams(-1, -1))
        }
        card.addView(View(activity).apply {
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
            addView(activity.text(s.title, 19f, Color.WHITE, Typeface.BOLD).apply {
                maxLines = 2
                setLineSpacing(0f, 1f)
                setShadowLayer(6f, 0f, 1f, 0x99000000.toInt())
            })
            addView(activity.text("One choice in each episode", 14f,
                0xE6FFFFFF.toInt()).apply {
                setLineSpacing(0f, 1f)
            }, activity.lp(4))
        }, FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM))
        // The 9 dp top margin is what leaves the strips visible.
        addView(card, FrameLayout.LayoutParams(-1, -1).apply {
            topMargin = activity.dp(9)
        })
    }

    // One series: its cover with title, summary and play button on the left,
    // the episode list on the right. Falls back to the paths page without a series.
    private fun seriesPage(): View {
        // Without a series the paths page shows, and page is set to match.
        val s = series() ?: run {
            page = Page.PATHS
            return pathsPage()
        }
        // Read once per build and shared by the button, the count and every row.
        val heard = heard(s)
        // The episode the play button offers, or no button when the series has none.
        val next = s.next(heard)
        // The episode marked "Up next" in the list.
        val upNext = s.upNext(heard)
        val row = activity.horizontal().apply { setBackgroundColor(NAVY) }

        val heroBox = FrameLayout(activity).apply {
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
            heroBox.addView(this, FrameLayout.LayoutParams(-1, -1))
        }
        val back = FrameLayout(activity).apply {
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(0x2EFFFFFF)
            }
            isClickable = true
            contentDescription = "Back to Choose your path"
            addView(activity.icon(R.drawable.ic_back, Color.WHITE, 22),
                FrameLayout.LayoutParams(activity.dp(22), activity.dp(22), Gravity.CENTER))
            // Back goes through tapped() with a white flash on the dark disc.
            tapped(this, onDark = true, ::seriesBack)
        }
        hero.addView(back, LinearLayout.LayoutParams(activity.dp(44), activity.dp(44)))
        // The weighted spacer pushes the title, summary and button to the bottom of the cover.
        hero.addView(View(activity), LinearLayout.LayoutParams(1, 0, 1f))
        hero.addView(activity.text(s.title, 24f, Color.WHITE,
            Typeface.BOLD).apply { setLineSpacing(0f, 1f) })
        s.summary?.let {
            hero.addView(activity.text(it, 14f, 0xE6FFFFFF.toInt()).apply {
                setLineSpacing(0f, 1.05f)
            }, activity.lp(6))
        }
        // Only shown when the series offers a next episode.
        if (next != null) {
            hero.addView(yellowButton("Play Episode ${next.n}", R.drawable.ic_play,
                "Play Episode ${next.n}, ${next.title}") { chooseEpisode(next) }
                , LinearLayout.LayoutParams(-2, activity.dp(44)).apply {
                    topMargin = activity.dp(10)
                })
        }
        // The cover takes 43 parts of the width and the list 57.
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
                // Only heard numbers that are still episodes of this series are counted.
                addView(activity.text("${heard.count { s.episode(it) != null }} heard",
                    14f, 0xBFFFFFFF.toInt()))
            })
            // Rows follow the series order, each 64 dp high.
            for (episode in s.list()) {
                // The up-next row is the one matching upNext's number.
                addView(episodeRow(s, episode, episode.n in heard, upNext?.n == episode.n),
                    LinearLayout.LayoutParams(-1, activity.dp(64)).apply {
                        topMargin = activity.dp(6)
                    })
            }
        }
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
        // Episodes not ready get a faded picture, grey title and a "Coming soon" badge, and
        // tapping them shows a toast.
        val ready = e.ready()
        gravity = Gravity.CENTER_VERTICAL
        setPadding(activity.dp(6), activity.dp(6), activity.dp(10), activity.dp(6))
        // The up-next row gets a yellow border and tint; the others have no visible border.
        background = activity.rounded(
            if (next) 0x1FFFDA02 else 0x0FFFFFFF, 12,
            if (next) 0xFFFFDA02.toInt() else 0, 2
        )
        isClickable = true
        // The states are checked in order: heard wins over up next, which only applies when ready,
        // and then coming soon.
        contentDescription = "Episode ${e.n}, ${e.title}" + when {
            heard -> ", heard"
            next && ready -> ", up next"
            !ready -> ", coming soon"
            else -> ""
        }
        // Each row calls chooseEpisode(), which resumes, starts or refuses as needed.
        tapped(this, onDark = true) { chooseEpisode(e) }
        addView(roundPic(e.picture, 8).apply {
            // Faded to 55 % while not ready.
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
        // The badge uses the same order: a tick for heard, then coming soon, then up next.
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

    /**
     * The episode play page: artwork, titles, play and back 15 s, and a three-part progress bar.
     */
    private fun episodePlayPage(): View {
        val story = series() ?: return seriesPage()
        val episode = story.episode(episodeNumber) ?: return seriesPage()
        // During the path stage the chosen path's picture replaces the episode picture while its
        // piece plays.
        val onPath = epStage == EpStage.PATH
        // epPick can be null, in which case no path is shown.
        val shownPath = episode.path(epPick)
        // The swap happens only for part 0 of the path stage, so the after part shows the episode
        // picture again.
        val card = if (onPath && epPart == 0 && shownPath?.picture != null)
            shownPath.picture else episode.picture

        val root = FrameLayout(activity).apply { setBackgroundColor(NAVY) }
        // The episode picture, heavily veiled, sits behind the whole page.
        backdrop(root, episode.picture, 185)

        val body = activity.vertical().apply {
            setPadding(activity.dp(20), activity.dp(12), activity.dp(20), activity.dp(16))
        }
        body.addView(
            navyPill("All episodes", "Back to all episodes") { seriesBack() },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, activity.dp(44))
        )

        val row = activity.horizontal().apply { gravity = Gravity.CENTER_VERTICAL }
        val art = roundPic(card, 16).apply {
            elevation = activity.dp(8).toFloat()
        }
        row.addView(art, LinearLayout.LayoutParams(activity.dp(240), activity.dp(180)).apply {
            marginEnd = activity.dp(20)
        })

        val right = activity.vertical()
        right.addView(activity.text("EPISODE ${episode.n} OF ${story.count()}", 14f, 0xFFFFDA02.toInt(), Typeface.BOLD).apply {
            letterSpacing = 0.04f
        })
        right.addView(activity.text(episode.title, 26f, Color.WHITE, Typeface.BOLD).apply {
            setLineSpacing(0f, 1.0f)
            maxLines = 2
        }, activity.lp(6))
        right.addView(activity.text(story.title, 15f, 0xD9FFFFFF.toInt()), activity.lp(6))

        // Play / Pause and back 15 seconds.
        val controls = activity.horizontal().apply { gravity = Gravity.CENTER_VERTICAL }
        // Read once per build for the icon and the description.
        val playing = activity.storyPlaying()
        val pp = FrameLayout(activity).apply {
            background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(Color.WHITE) }
            isClickable = true
            contentDescription = if (playing) "Pause" else "Play"
            addView(
                activity.icon(
                    if (playing) R.drawable.ic_pause else R.drawable.ic_play, NAVY, 26
                ),
                FrameLayout.LayoutParams(activity.dp(26), activity.dp(26), Gravity.CENTER)
            )
            // A direct listener, without tapped(), so play and pause answer at once.
            setOnClickListener { activity.toggleStory() }
        }
        controls.addView(pp, LinearLayout.LayoutParams(activity.dp(64), activity.dp(64)))
        val back = activity.text("15", 15f, Color.WHITE, Typeface.BOLD).apply {
            gravity = Gravity.CENTER
            isClickable = true
            contentDescription = "Back 15 seconds"
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL; setColor(0x29ffffff)
            }
            setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
            text = "↺ 15"
            // Seeks 15 seconds back within the current part, through the activity.
            setOnClickListener { activity.storySeekBy(-15000) }
        }
        controls.addView(
            back,
            LinearLayout.LayoutParams(activity.dp(56), activity.dp(56)).apply {
                marginStart = activity.dp(12)
            }
        )
        right.addView(controls, activity.lp(10))
        row.addView(right, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        body.addView(row, LinearLayout.LayoutParams(-1, 0, 1f).apply { topMargin = activity.dp(10) })

        // Progress bar: the before part, a diamond for the choice, the chosen path, a gap,
        // then the after part. Each part is weighted by its length in seconds.
        val before = (episode.beforeSec ?: 1.0).toFloat()
        val shownAfter = episode.path(epPick)
        // Before a pick the bar is sized from the first path's seconds. Any missing length counts
        // as one second so its segment stays visible.
        val aSec = ((shownAfter?.sec ?: episode.a?.sec) ?: 1.0).toFloat()
        // Example: 30, 20 and 50 seconds give weights of 30:20:50.
        val after = (episode.afterSec ?: 1.0).toFloat()

        val progressRow = activity.horizontal().apply { gravity = Gravity.CENTER_VERTICAL }
        val fills = ArrayList<View>()

        // One track of the given weight with a fill starting empty, added to fills in call order.
        fun segment(parent: LinearLayout, weight: Float): FrameLayout {
            val track = FrameLayout(activity).apply {
                background = activity.rounded(0x38ffffff, 3)
                clipToOutline = true
            }
            val fill = View(activity).apply {
                setBackgroundColor(0xFFFFDA02.toInt())
                pivotX = 0f
                // Every fill starts empty, and epTick() below sets them.
                scaleX = 0f
            }
            track.addView(fill, FrameLayout.LayoutParams(-1, -1))
            fills.add(fill)
            parent.addView(
                track,
                LinearLayout.LayoutParams(0, activity.dp(6), weight)
            )
            return track
        }

        // The before part is drawn first, then the diamond marking the choice.
        segment(progressRow, before)
        // Diamond marking the choice point.
        val d = View(activity).apply {
            background = activity.rounded(Color.TRANSPARENT, 2, 0xFFFFDA02.toInt(), 2)
            rotation = 45f
        }
        progressRow.addView(d, LinearLayout.LayoutParams(activity.dp(12), activity.dp(12)).apply {
            marginStart = activity.dp(6)
            marginEnd = activity.dp(6)
        })
        // The path segment sits between the diamond and the gap.
        segment(progressRow, aSec)
        // A small gap between the path part and the after part.
        progressRow.addView(View(activity), LinearLayout.LayoutParams(activity.dp(5), 1))
        // The after part is drawn last, matching index 2 in epTick().
        segment(progressRow, after)
        body.addView(progressRow, activity.lp(8))

        val timesRow = activity.horizontal()
        val tLeft = activity.text("", 14f, 0xD9FFFFFF.toInt())
        timesRow.addView(tLeft, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        // "Your choice" appears only while the opening plays, pointing at the choice to come.
        if (epStage == EpStage.BEFORE) timesRow.addView(
            activity.text("Your choice", 14f, 0xFFFFDA02.toInt(), Typeface.BOLD),
            LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        )
        // The total is the sum of the three weights. With missing lengths it includes their
        // one-second defaults.
        val tRight = activity.text(clock((before + aSec + after).toDouble()), 14f, 0xD9FFFFFF.toInt()).apply {
            gravity = Gravity.END
        }
        timesRow.addView(tRight, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        body.addView(timesRow, activity.lp(6))

        // Stored before epTick(), so this build shows the right progress right away.
        epFills = fills
        epTimes = tLeft to tRight
        epTick()

        root.addView(body, FrameLayout.LayoutParams(-1, -1))
        return root
    }

    /**
     * Fills the episode bar and updates the elapsed time from how much of the current part is
     * done.
     */
    private fun epTick() {
        val story = series() ?: return
        val episode = story.episode(episodeNumber) ?: return
        // Fraction of the current part that is done, as reported by the activity.
        val frac = activity.storyPartDone()
        // Missing lengths count as zero here, unlike the one-second weights in the layout, so they
        // add no time.
        val before = episode.beforeSec ?: 0.0
        val chosen = episode.path(epPick)
        val aSec = (chosen?.sec ?: episode.a?.sec) ?: 0.0
        val afterSec = episode.afterSec ?: 0.0

        val activeSeg: Int
        val elapsed: Double
        // Picks which segment is filling and how much time has passed.
        when (epStage) {
            // Example: halfway through the opening, with 30 s before, reads 15 s.
            EpStage.BEFORE -> { activeSeg = 0; elapsed = frac * before }
            // Example: epPart 1 at half way, with 30, 20 and 50 s, gives segment 2 and 30 + 20 +
            // 25 = 75 s.
            EpStage.PATH -> if (epPart == 0) {
                activeSeg = 1; elapsed = before + frac * aSec
            } else {
                activeSeg = 2; elapsed = before + aSec + frac * afterSec
            }
            else -> { activeSeg = 0; elapsed = 0.0 }
        }
        // Segments before the active one are full and later ones are empty. In ASK, ENDED and IDLE
        // the first takes the reported fraction and the time reads zero.
        epFills.forEachIndexed { i, f ->
            f.scaleX = when {
                i < activeSeg -> 1f
                i == activeSeg -> frac
                else -> 0f
            }
        }
        // Only the elapsed label changes; the total was set when the page was built.
        epTimes?.first?.text = clock(elapsed)
    }

    // ===== Episode question: one picture card per path =====

    private fun episodeAskPage(): View {
        // The choice page: one picture card per path of the episode.
        val story = series() ?: return seriesPage()
        val episode = story.episode(episodeNumber) ?: return seriesPage()
        val root = FrameLayout(activity).apply { setBackgroundColor(NAVY) }
        // A slightly heavier veil than on the play page keeps the cards in front.
        backdrop(root, episode.picture, 200)

        val body = activity.vertical().apply {
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(activity.dp(20), activity.dp(12), activity.dp(20), activity.dp(14))
        }

        val top = activity.horizontal().apply { gravity = Gravity.CENTER_VERTICAL }
        top.addView(
            activity.text("Episode ${episode.n} · ${episode.title}", 14f, 0xFFFFDA02.toInt(), Typeface.BOLD).apply {
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
            },
            LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        )
        // "Hear it again" appears only when the episode has an again recording.
        if (episode.again != null) top.addView(
            activity.pill(
                "Hear it again", R.drawable.ic_speaker, 0x29ffffff, -1, 15f, 18, 12, 16
            ) {}.apply { tapped(this, onDark = true) { hearAgain() } },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, activity.dp(44))
        )
        body.addView(top, LinearLayout.LayoutParams(-1, activity.dp(44)))

        // A fallback question is shown when the episode has none.
        body.addView(activity.text(episode.ask ?: "What should happen?", 24f, Color.WHITE, Typeface.BOLD).apply {
            gravity = Gravity.CENTER
        }, activity.lp(6))

        val pathsRow = activity.horizontal().apply { gravity = Gravity.CENTER }
        // One fixed 178 dp card per path, with 22 dp gaps between them.
        episode.paths().forEachIndexed { i, p ->
            val cell = activity.vertical().apply {
                gravity = Gravity.CENTER_HORIZONTAL
                isClickable = true
                contentDescription = p.label
                // A tap records the choice; pickEpisodePath() accepts it only while the choice
                // waits.
                tapped(this, onDark = true) { pickEpisodePath(p) }
            }
            val art = roundPic(p.picture, 18).apply {
                foreground = activity.rounded(Color.TRANSPARENT, 18, 0x59ffffff, 2)
                elevation = activity.dp(8).toFloat()
            }
            cell.addView(art, LinearLayout.LayoutParams(activity.dp(178), activity.dp(178)))
            cell.addView(
                activity.text(p.label, 17f, Color.WHITE, Typeface.BOLD).apply { gravity = Gravity.CENTER },
                activity.lp(8)
            )
            pathsRow.addView(
                cell,
                LinearLayout.LayoutParams(activity.dp(178), ViewGroup.LayoutParams.WRAP_CONTENT)
                    .apply { if (i > 0) marginStart = activity.dp(22) }
            )
        }
        // The row takes the remaining height, and its content width keeps it centred.
        body.addView(
            pathsRow,
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 0, 1f).apply {
                topMargin = activity.dp(4)
            }
        )
        root.addView(body, FrameLayout.LayoutParams(-1, -1))
        return root
    }

    /** Episode End page. */
    private fun episodeEndPage(): View {
        // The end page: a recap of the choice and a preview of the next episode.
        val story = series() ?: return seriesPage()
        val ep = story.episode(episodeNumber) ?: return seriesPage()

        val root = FrameLayout(activity).apply { setBackgroundColor(NAVY) }
        // The veil is lighter than on the other pages because a left-to-right gradient is added on
        // top.
        backdrop(root, ep.picture, 165)
        root.addView(View(activity).apply {
            // The gradient darkens the left side under the text and leaves more of the picture on
            // the right.
            background = GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                intArrayOf((0xE6 shl 24) or 0x0A141B, (0x66 shl 24) or 0x0A141B))
        }, FrameLayout.LayoutParams(-1, -1))

        val body = activity.vertical()
        body.setPadding(activity.dp(20), activity.dp(12), activity.dp(20), activity.dp(16))
        body.addView(navyPill("All episodes", "Back to all episodes") { seriesBack() },
            LinearLayout.LayoutParams(-2, activity.dp(44)))

        // This local main is a layout and shadows the handler field within the method.
        val main = activity.horizontal(); main.setGravity(Gravity.CENTER_VERTICAL)

        // Left side: end note, cliffhanger title and choice recap.
        val left = activity.vertical()
        left.addView(activity.text("End of Episode ${ep.n}", 14f, 0xCCFFFFFF.toInt(), Typeface.BOLD))
        val note = activity.text("To be continued", 28f, 0xFFFFDA02.toInt(), Typeface.BOLD)
        note.setLineSpacing(0f, 1.0f)
        left.addView(note, activity.lp(8))
        // The pick in memory, or the saved one when the page is reached without it.
        val picked = epPick ?: prefs.getString("ser:${story.id}:pick:${ep.n}", null)
        // An unknown or missing pick leaves out the "Your choice" recap.
        ep.path(picked)?.let { p ->
            val mine = activity.horizontal(); mine.setGravity(Gravity.CENTER_VERTICAL)
            mine.background = activity.rounded(0x1FFFFFFF, 14)
            mine.setPadding(activity.dp(10), activity.dp(8), activity.dp(14), activity.dp(8))
            mine.addView(checkDot(), LinearLayout.LayoutParams(activity.dp(26), activity.dp(26))
                .apply { marginEnd = activity.dp(10) })
            val t = activity.vertical()
            t.addView(activity.text("Your choice", 14f, 0xCCFFFFFF.toInt()))
            // The path's picked wording is preferred to its label.
            t.addView(activity.text(p.picked ?: p.label, 16f, Color.WHITE, Typeface.BOLD))
            mine.addView(t)
            left.addView(mine, LinearLayout.LayoutParams(-2, -2).apply { topMargin = activity.dp(12) })
        }
        main.addView(left, LinearLayout.LayoutParams(0, -2, 1f).apply { marginEnd = activity.dp(22) })

        // Right side: preview of the next episode, or "Coming soon" until it is ready.
        val next = story.list().firstOrNull { it.n > ep.n }
        // The first episode numbered after this one is previewed. After the last episode the right
        // side stays empty.
        if (next != null) {
            val btn = activity.vertical()
            btn.background = activity.rounded(0xC70A141B.toInt(), 18, 0x24FFFFFF, 1)
            btn.setPadding(activity.dp(12), activity.dp(12), activity.dp(12), activity.dp(12))
            btn.addView(roundPic(next.picture, 12),
                LinearLayout.LayoutParams(-1, activity.dp(120)))
            btn.addView(activity.text("Episode ${next.n}", 14f, 0xFFFFDA02.toInt(), Typeface.BOLD), activity.lp(6))
            val t = activity.text(next.title, 17f, Color.WHITE, Typeface.BOLD)
            t.maxLines = 2; t.setLineSpacing(0f, 1.0f)
            btn.addView(t, activity.lp(4))
            // A ready next episode gets a play button, otherwise a "Coming soon" plate.
            if (next.ready()) {
                btn.addView(yellowButton("Play Episode ${next.n}", R.drawable.ic_play,
                    "Play Episode ${next.n}, ${next.title}") { chooseEpisode(next) },
                    LinearLayout.LayoutParams(-1, activity.dp(44)).apply { topMargin = activity.dp(8) })
            } else {
                val soon = activity.text("Coming soon", 16f, 0xCCFFFFFF.toInt(), Typeface.BOLD)
                soon.setGravity(Gravity.CENTER)
                soon.background = activity.rounded(0x1FFFFFFF, 22)
                soon.includeFontPadding = false
                btn.addView(soon, LinearLayout.LayoutParams(-1, activity.dp(44)).apply { topMargin = activity.dp(8) })
            }
            main.addView(btn, LinearLayout.LayoutParams(activity.dp(248), -2))
        }

        body.addView(main, LinearLayout.LayoutParams(-1, 0, 1f))
        root.addView(body, FrameLayout.LayoutParams(-1, -1))
        return root
    }

    // ─── choose your path ─────────────────────────────────────────────────────

    /** Each path story gets its own uri, so storyActive() can tell which path is playing. */
    private fun pathUri(st: PathStory): String = "${URI_PREFIX}path:${st.id}"

    /** Ending ids (object ids in a story with objects) the child has reached in [st]. */
    private fun foundEndings(st: PathStory): Set<String> =
        prefs.getStringSet("path:${st.id}:found", emptySet())?.toSet() ?: emptySet()

    /** Forgets the path under way, so nothing of it is asked or shown again. */
    private fun pathReset() {
        // The ticket moves, so a pending part, end or pick callback of the old path does nothing.
        pathTicket++
        main.removeCallbacks(askAgain)
        // Everything of the old run is cleared, so no question, answer, picture or object carries
        // over.
        path = null
        pathState = PathState.IDLE
        pathPicks.clear()
        pathParts = emptyList()
        pathFills = emptyList()
        pathPart = 0
        pathQ = 0
        pathPicked = null
        pathGlow = false
        pathAgain = 0
        pathEnding = null
        pathObject = null
        pathPicture = null
        pickFor = null
        pickJump = false
        objectPicked = null
        askRestart = false
    }

    /**
     * Opens the paths page. Without a pack it only shows a toast.
     */
    private fun openPaths() {
        pack() ?: run { toast("The stories are not ready yet. A grown-up can look in Grown-ups, Storyteller."); return }
        Log.i(TAG, "paths")
        // Like open() it voids pending name callbacks and cancels asking again, but it leaves
        // playback running.
        ticket++; busy = false; releaseName()
        main.removeCallbacks(askAgain)
        page = Page.PATHS
        activity.showStory()
    }

    /** The back pill on top of the path pages. */
    private fun pathBack(): View {
        // The pill leads back through back(), which for path pages returns to the paths page.
        val top = activity.horizontal()
        val back = activity.pill("Choose your path", R.drawable.ic_back, 0x26FFFFFF, Color.WHITE, 16f, 20, 12, 18) { }
        // On a dark page, so the flash is white.
        tapped(back, true) { this.back() }
        back.contentDescription = "Back to Choose your path"
        top.addView(back, LinearLayout.LayoutParams(-2, activity.dp(44)))
        return top
    }

    /** A path card was tapped: a path already under way carries on, any other starts. */
    private fun choosePath(st: PathStory) {
        // Resumes the path already under way, or else starts the chosen one.
        Log.i(TAG, "path ${st.id}")
        // Resuming only applies to the same path; a path that has ended or is idle starts again
        // below.
        if (path?.id == st.id) {
            // A question still waiting comes back as it was; a path still playing comes back to
            // its play page.
            if (pathState == PathState.ASKING || pathState == PathState.WAITING) { page = Page.PATH_ASK; activity.showStory(); return }
            if (pathState == PathState.PLAYING && activity.storyActive() == pathUri(st)) { page = Page.PATH_PLAY; activity.showStory(); return }
        }
        // Stories with magic objects start with the object pick.
        if (st.hasObjects()) openPick(st, jump = false) else startPath(st)
    }

    /** The magic object pick of [st]. With [jump] the picked object's part plays next, not the start. */
    private fun openPick(st: PathStory, jump: Boolean) {
        // Stops everything else before the pick page shows: the name clip, asking again, path
        // callbacks and the player.
        ticket++; busy = false; releaseName()
        main.removeCallbacks(askAgain)
        // Voids callbacks of the path run, but keeps path and pathPicks for a jump.
        pathTicket++
        activity.stopStory()
        // The restart card closes when the pick page opens.
        askRestart = false
        pickFor = st
        pickJump = jump
        // No object is picked yet on the new page.
        objectPicked = null
        Log.i(TAG, "path ${st.id}: object pick")
        page = Page.PATH_PICK
        activity.showStory()
    }

    /**
     * Records the tapped object, shows it picked for PICKED_MS, then carries on with the story.
     */
    private fun pickObject(o: PathObject) {
        val st = pickFor ?: return
        // Setting this dims the other cards and blocks further picks.
        objectPicked = o.id
        Log.i(TAG, "path ${st.id}: object ${o.id}")
        // The redraw shows the ring and tick before the delay.
        activity.redraw()
        // Captured so that leaving the page, or any new run, cancels the step below.
        val mine = ++pathTicket
        // The picked card shows its ring and tick for a moment before the story goes on.
        main.postDelayed({
            // The step is dropped if the child went back or another run began.
            if (mine != pathTicket || page != Page.PATH_PICK) return@postDelayed
            // The object is taken only now, after the pause.
            pathObject = o.id
            pickFor = null
            objectPicked = null
            // A jump keeps the answers of the run that ended and plays only the object's part.
            if (pickJump && path?.id == st.id && pathPicks.size == st.questions().size) {
                // Clearing the ending lets the new object's run end on its own object.
                pathEnding = null
                // With every question answered, pathGoOn() plays only the object's part and the
                // closing.
                pathGoOn(st, withAnswer = false)
            } else startPath(st)
        }, PICKED_MS)
    }

    /** Starts [st] from its opening, keeping the magic object already picked. */
    private fun startPath(st: PathStory) {
        // Starts the story over from its opening.
        main.removeCallbacks(askAgain)
        askRestart = false
        path = st
        // Stories without objects must not end on an object left from another story.
        if (!st.hasObjects()) pathObject = null
        // All answers are cleared, so the run starts from the first question.
        pathPicks.clear()
        pathQ = 0
        pathEnding = null
        pathPicture = null
        pickFor = null
        objectPicked = null
        Log.i(TAG, "path ${st.id}: start")
        // With no answers, this plays the opening and asks the first question.
        pathGoOn(st, withAnswer = false)
    }

    /**
     * Plays what follows the answers so far: with [withAnswer] the last answer's piece and its
     * shared then part; then the next question, or after the last one the magic object's part
     * and the closing. From the start this is the opening and the first question.
     */
    private fun pathGoOn(st: PathStory, withAnswer: Boolean) {
        // Builds the next run of parts and hands it to the player. Example: with two questions,
        // the first run is the opening, chime and question 1.
        val p = pack() ?: return
        val qs = st.questions()
        // k is both the number of answers and the index of the next question.
        val k = pathPicks.size
        val parts = ArrayList<PathPart>()
        // The opening is played only before any answer; a blank opening is skipped.
        if (k == 0) st.opening?.takeIf { it.isNotBlank() }?.let { parts += PathPart(it, null, PathPart.Kind.PIECE, 0) }
        // Without withAnswer, as after otherWay or a jump, the last answer's piece is not heard
        // again.
        if (withAnswer && k > 0) {
            val q = qs[k - 1]
            // Example: after answering question 1, its piece then its then part play on the bar
            // before question 1's.
            q.answers().firstOrNull { it.id == pathPicks[k - 1] }?.let { parts += PathPart(it.piece, it.picture, PathPart.Kind.PIECE, st.barsBefore(k - 1)) }
            // A shared part carries no picture of its own answer: it uses the question's then
            // picture.
            q.then?.takeIf { it.isNotBlank() }?.let { parts += PathPart(it, q.thenPicture, PathPart.Kind.PIECE, st.barsBefore(k - 1), shared = true) }
        }
        // A next question asks. Past the last one, the object's part and the closing play.
        val next = qs.getOrNull(k)
        if (next != null) {
            // The question index is set here, before the chime and question parts play.
            pathQ = k
            // The chime is a recording in the pack root, rung before each question.
            p.chime?.takeIf { it.isNotBlank() }?.let { parts += PathPart(it, null, PathPart.Kind.CHIME, st.barsBefore(k)) }
            // The question recording is a QUESTION part, so the page turns to asking when it
            // starts.
            parts += PathPart(next.question, null, PathPart.Kind.QUESTION, st.barsBefore(k))
        } else st.magicObject(pathObject)?.let { o ->
            parts += PathPart(o.piece, o.picture, PathPart.Kind.PIECE, st.objectBar())
            // The closing shares the object's bar, so it refills that bar as it plays.
            st.closing?.takeIf { it.isNotBlank() }?.let { parts += PathPart(it, null, PathPart.Kind.PIECE, st.objectBar(), shared = true) }
        }
        // A new run clears the old pick, glow and ask-again count.
        main.removeCallbacks(askAgain)
        pathPicked = null
        pathGlow = false
        pathAgain = 0
        // Stored for tick() and the play page.
        pathParts = parts
        pathPart = 0
        // PLAYING stays until a chime or question part starts, or until the run ends.
        pathState = PathState.PLAYING
        // As with an episode, each run takes a new ticket; callbacks of an older run do nothing.
        val epoch = ++pathTicket
        // Raising ticket voids pending name callbacks.
        ticket++
        busy = false
        releaseName()
        // Clearing these makes the make-your-own pages fall back while a path plays.
        endedKey = null; playing = null

        // Runs after the last part, or at once when there is nothing to play.
        fun ended() {
            pathState = PathState.ENDED
            // A story with objects ends on its object, any other on its last answer.
            val ending = if (st.hasObjects()) pathObject else pathPicks.lastOrNull()
            // Read by the end pages to show what was reached.
            pathEnding = ending
            // Adds the ending to a new found set, so it counts on the cards and end pages from now
            // on.
            if (ending != null) prefs.edit().putStringSet("path:${st.id}:found", foundEndings(st) + ending).commit()
            Log.i(TAG, "path ${st.id}: ended on $ending")
            page = Page.PATH_END
            activity.storyEnded(true)
        }
        // With no parts the story ends at once.
        if (parts.isEmpty()) { ended(); return }
        // The reader's voice resolves every recording except the chime.
        val reader = p.reader(st, narrator(p))
        val played = activity.playStoryParts(st.title, pathUri(st), parts.size, { i, mp ->
            // The chime is read from the pack root, everything else in the story's voice.
            openAsset(mp, if (parts[i].kind == PathPart.Kind.CHIME) parts[i].file else p.audioPath(reader, parts[i].file))
        }, { i ->
            if (epoch == pathTicket) {
                // Only the newest run updates the part and its picture.
                pathPart = i
                // A part without a picture keeps the last one shown.
                parts[i].picture?.let { pathPicture = it }
                // The question page comes up as the chime and the question are heard.
                if (parts[i].kind != PathPart.Kind.PIECE) {
                    pathState = PathState.ASKING
                    // The page switches to asking only from the play page, not from the paths page
                    // or elsewhere.
                    if (page == Page.PATH_PLAY) page = Page.PATH_ASK
                }
                // The redraw happens only while the story screen shows one of the two path pages.
                if ((page == Page.PATH_PLAY || page == Page.PATH_ASK) && activity.storyOnScreen()) activity.redraw()
            }
        }, {
            // An older run's end is ignored.
            if (epoch == pathTicket) {
                // Without a next question this run was the ending.
                if (next == null) ended() else {
                    // The question has been heard: the choice waits, and is asked again later.
                    Log.i(TAG, "path ${st.id}: question ${k + 1} waits")
                    // The player is told the story ended, although the question now waits for a
                    // tap.
                    activity.storyEnded(true)
                    // Asking again starts AGAIN_MS after the question finishes.
                    main.postDelayed(askAgain, AGAIN_MS)
                }
            }
        })
        // If playback did not start, the paths page shows again, so a later tap starts over.
        if (played) { page = Page.PATH_PLAY; activity.showStory() } else {
            if (activity.storyOnScreen()) toast("That story could not be played.")
            // The state goes back to IDLE, so choosePath() does not try to resume the failed run.
            pathState = PathState.IDLE
            page = Page.PATHS
            activity.redraw()
        }
    }

    /** The question went unanswered: say it again (at most MAX_AGAIN times) with the cards lit. */
    private fun askAgainNow() {
        // Asks the current question again while the child has not answered.
        val st = path ?: return
        val q = st.questions().getOrNull(pathQ) ?: return
        val p = pack() ?: return
        // Stops once the question is answered or is no longer being asked.
        if (pathState != PathState.ASKING || pathPicked != null) return
        // Only asked again while the question page is in front of the child.
        if (page != Page.PATH_ASK || !activity.storyOnScreen()) return
        // Example: heard at 0 s, asked again at 10 s and 20 s, then WAITING at 30 s with nothing
        // more posted.
        if (pathAgain >= MAX_AGAIN) { pathState = PathState.WAITING; return }
        // The count goes up before the clip, so a failing clip still counts toward the limit.
        pathAgain++
        pathGlow = true
        Log.i(TAG, "path ${st.id}: question ${pathQ + 1} asked again")
        activity.redraw()
        // The again recording is played as a clip in the story's voice.
        clip(p.audioPath(p.reader(st, narrator(p)), q.again))
        // The next ask is counted from the start of this clip, not from its end.
        main.postDelayed(askAgain, AGAIN_MS)
    }

    /** The speaker on the question page: the question once more, and the wait starts afresh. */
    private fun replayQuestion() {
        // Replays the question now and restarts the ask-again countdown from zero.
        val st = path ?: return
        val q = st.questions().getOrNull(pathQ) ?: return
        val p = pack() ?: return
        // After an answer, replaying does nothing.
        if (pathPicked != null) return
        main.removeCallbacks(askAgain)
        // A question still being heard is stopped, so the two do not overlap.
        pathTicket++
        activity.stopStory()
        // ASKING is set directly, since the question plays as a clip and not as a part.
        pathState = PathState.ASKING
        pathAgain = 0
        pathGlow = false
        activity.redraw()
        // The full question, not the again wording.
        clip(p.audioPath(p.reader(st, narrator(p)), q.question))
        // A fresh countdown to asking again.
        main.postDelayed(askAgain, AGAIN_MS)
    }

    /**
     * Records the answer, stops all audio, shows the pick, then plays what follows.
     */
    private fun answer(o: PathOption) {
        val st = path ?: return
        // Only the first tap on a waiting question counts.
        if (pathPicked != null || (pathState != PathState.ASKING && pathState != PathState.WAITING)) return
        // Asking again is cancelled first, so it cannot talk over the answer.
        main.removeCallbacks(askAgain)
        // Captured so that any later run or reset cancels the delayed step.
        val mine = ++pathTicket
        // Stops the question or chime if it is still playing.
        activity.stopStory()
        releaseName()
        // Setting this fades the other cards and shows the tick.
        pathPicked = o.id
        pathState = PathState.PICKED
        // The answer is stored at the index of its question, since pathPicks grows one per
        // answered question.
        pathPicks.add(o.id)
        Log.i(TAG, "path ${st.id}: question ${pathQ + 1} answered ${o.id}")
        activity.redraw()
        // The picked card shows its tick for a moment before the story goes on.
        main.postDelayed({ if (mine == pathTicket) pathGoOn(st, withAnswer = true) }, PICKED_MS)
    }

    /** Takes back the last answer and asks its question again, so the other way can be tried. */
    private fun otherWay() {
        // Example: with answers [a, b], b is dropped and question 2 is asked again at once.
        val st = path ?: return
        // With no answers there is nothing to take back.
        if (pathPicks.isEmpty()) return
        // Only the last answer is removed; earlier ones stay.
        pathPicks.removeAt(pathPicks.size - 1)
        pathEnding = null
        Log.i(TAG, "path ${st.id}: the other way")
        // No answer piece is replayed. The chime and the question play again.
        pathGoOn(st, withAnswer = false)
    }

    // ─── keeping a story ──────────────────────────────────────────────────────

    /** Asks whether to keep the story that just ended: yes puts it on the shelf, no starts over. */
    private fun keepPage(): View {
        // screen() guarantees a pack here.
        val p = pack()!!
        // The ended story's key, and its choices from this pack.
        val key = endedKey
        // Null when the key no longer resolves in this pack.
        val c = choices(p, key)
        // Without an ended story there is nothing to keep, so the first pick page shows instead.
        if (key == null || c == null) { page = Page.HERO; return pickPage(0) }
        val col = activity.vertical()
        col.setBackgroundColor(0xFFFAFAF7.toInt())
        col.addView(topRow("Keep this story?", null), LinearLayout.LayoutParams(-1, activity.dp(62)))
        val body = activity.vertical().apply {
            gravity = Gravity.CENTER
            setPadding(activity.dp(20), activity.dp(6), activity.dp(22), activity.dp(16))
        }
        // The three pictures at 96 dp with their names, so the child sees which story is meant.
        body.addView(threePictures(c, 96, 0xFF034D33.toInt()))
        val row = activity.horizontal().apply { gravity = Gravity.CENTER }
        val yes = activity.pill("Yes, keep it", R.drawable.ic_check, 0xFF034D33.toInt(), Color.WHITE, 18f, 22, 16, 18) { }
        // A dark button, so the flash is white.
        tapped(yes, true) {
            // The story goes onto the shelf with the current time.
            change("kept $key") { it.keep(key, System.currentTimeMillis()) }
            endedKey = null
            clearPicks()
            // The kept story is marked on the shelf it goes to.
            highlight = key
            // The shelf opens with the new story marked.
            openMine()
        }
        yes.gravity = Gravity.CENTER
        yes.contentDescription = "Yes, keep this story"
        row.addView(yes, LinearLayout.LayoutParams(-2, activity.dp(52)).apply { marginEnd = activity.dp(12) })
        val no = activity.pill("No, thanks", R.drawable.ic_close, 0xFFE8F5EE.toInt(), 0xFF034D33.toInt(), 18f, 22, 16, 18) { }
        // Declining forgets the story and starts over at the hero step, speaking its question.
        tapped(no) { endedKey = null; clearPicks(); go(Page.HERO) }
        no.gravity = Gravity.CENTER
        no.contentDescription = "No, do not keep this story"
        row.addView(no, LinearLayout.LayoutParams(-2, activity.dp(52)))
        body.addView(row, activity.lp(18))
        col.addView(body, LinearLayout.LayoutParams(-1, 0, 1f))
        return col
    }

    /**
     * Keys and timings shared by the whole class.
     */
    companion object {
        /**
         * Ten seconds between asking a question again.
         */
        private const val AGAIN_MS = 10000L
        private const val DIR = "story"
        private const val ERASED = "erased"
        /**
         * Public name of the hidden-story set in the "kid" preferences, read and written by
         * hidden() and setHidden().
         */
        const val HIDDEN = "storiesHidden"
        private const val KEPT = "kept"
        /**
         * A question is asked again at most twice before it just waits.
         */
        private const val MAX_AGAIN = 2
        private const val NARRATOR = "narrator"
        private const val NAVY = -15852764
        private const val ON = "on"
        private const val PALE = -4203061
        /**
         * How long a picked answer or object stays on screen before the story goes on.
         */
        private const val PICKED_MS = 1200L
        const val SAVING = false
        private const val TAG = "PixStory"
        /**
         * Delay between a tap's flash and its action, during which the shared tap lock is held.
         */
        private const val TAP_MS = 180L
        /**
         * Start of every story uri this class hands to the player, followed by the key,
         * "path:<id>" or "ser:<id>:<n>".
         */
        const val URI_PREFIX = "pix:story:"

        /** Paths that [visiblePaths] always leaves out. */
        private val OFF_LIST = setOf("s3-1")
    }
}
