package org.velleren.kidsplayer.offlinetest

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.TextView
import com.google.gson.Gson
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.io.InputStreamReader

/**
 * Plays the interactive stories. The bundled pack is read from pack.json in assets/story and the
 * installed packs are merged over it.
 */
class Storyteller(private val a: KidActivity) {

    private enum class EpStage { IDLE, BEFORE, ASK, PATH, ENDED }

    private enum class Page {
        HERO, PLACE, OBJECT, PLAY, KEEP, MINE,
        PATHS, PATH_PICK, PATH_PLAY, PATH_ASK, PATH_END,
        SERIES, EP_PLAY, EP_ASK, EP_END
    }

    private enum class PathState { IDLE, PLAYING, ASKING, WAITING, PICKED, ENDED }

    private val prefs = a.getSharedPreferences("storyteller", Context.MODE_PRIVATE)
    private val gson = Gson()
    private val main = Handler(Looper.getMainLooper())

    /** What is wrong with the pack, joined with "; ". Empty when nothing is. */
    private var packProblem: String = ""

    /**
     * Files brought by installed packs, keyed by their name inside the pack. Anything not in here
     * is read from the assets.
     */
    private var downloaded: Map<String, File> = emptyMap()

    private var pack: StoryPack? = null
    private val pictures = HashMap<String, Bitmap?>()

    private var askRestart = false
    private var busy = false
    private var endedKey: String? = null
    private var epN = 0
    private var epPart = 0
    private var epPick: String? = null
    private var epTicket = 0
    private var epTimes: Pair<TextView, TextView>? = null
    private var hero: StoryChoice? = null
    private var highlight: String? = null
    private var namePlayer: MediaPlayer? = null
    private var objectPicked: String? = null
    private var part = 0
    private var path: PathStory? = null
    private var pathAgain = 0
    private var pathEnding: String? = null
    private var pathGlow = false
    private var pathObject: String? = null
    private var pathPart = 0
    private var pathPicked: String? = null
    private var pathPicture: String? = null
    private var pathQ = 0
    private var pathTicket = 0
    private var pickFor: PathStory? = null
    private var pickJump = false
    private var place: StoryChoice? = null
    private var playing: Triple<StoryChoice, StoryChoice, StoryChoice>? = null
    private var restartWasPlaying = false
    private var seriesCache: SeriesStory? = null
    private var seriesLoaded = false
    private var tapLock = false
    private var thing: StoryChoice? = null
    private var ticket = 0
    private var voicePicker: View? = null

    private var page = Page.HERO
    private var playingKey: String = ""
    private var segFills: List<View> = emptyList()
    private var pathState = PathState.IDLE
    private val pathPicks = mutableListOf<String>()
    private var pathParts: List<PathPart> = emptyList()
    private var pathFills: List<View> = emptyList()
    private val askAgain = Runnable { askAgainNow() }
    private var epStage = EpStage.IDLE
    private var epFills: List<View> = emptyList()

    val on: Boolean get() = prefs.getBoolean(ON, true)

    /** Keys of the hidden stories, such as "app:<id>". */
    fun hidden(): Set<String> =
            a.getSharedPreferences("kid", Context.MODE_PRIVATE)
                    .getStringSet(HIDDEN, null)?.toSet() ?: emptySet()

    fun setHidden(id: String, hide: Boolean) {
        val set = hidden()
        a.getSharedPreferences("kid", Context.MODE_PRIVATE).edit()
                .putStringSet(HIDDEN, if (hide) set + id else set - id).apply()
    }

    private fun visiblePaths(p: StoryPack): List<PathStory> = p.pathStories()
            .filter { "app:${it.id}" !in hidden() && it.id !in OFF_LIST }

    /** The story switches: key, title and whether the story is on. */
    fun originals(): List<Triple<String, String, Boolean>> {
        val p = pack() ?: return emptyList()
        val set = hidden()
        // The "Make a new story" switch always comes first, before the path stories.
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
        if (value && !on) {
            // Everything except [key] is hidden before stories are switched on, so only that one
            // ends up on.
            originals().forEach { setHidden(it.first, it.first != key) }
            setOn(true)
            return
        }
        setHidden(key, !value)
        // Runs after the switch change above, so originals() reflects the new hidden set.
        if (originals().none { it.third }) setOn(false)
    }

    fun setOn(value: Boolean) {
        // Written with commit rather than apply, so [on] already reads the new value when
        // release() runs.
        prefs.edit().putBoolean(ON, value).commit()
        Log.i(TAG, "switch ${if (value) "on" else "off"}")
        if (!value) release()
    }

    /** Stops whatever plays and forgets the loaded pack. */
    fun release() {
        ticket++
        busy = false
        tapLock = false
        releaseName()
        a.stopStory()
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
        // Set first, so that pack() can still do the reload later if a story is active now.
        reloadWanted = true
        if (a.storyActive() == null) reloadNow()
    }

    private var reloadWanted = false

    private fun reloadNow() {
        if (!reloadWanted) return
        reloadWanted = false
        pack = null
        pictures.clear()
        Log.i("PixPacks", "storyteller re-reads its stories")
    }

    /**
     * The bundled pack with the installed packs merged over it, or null when pack.json is
     * missing, unreadable or has problems. Problems and missing files end up in [packProblem].
     */
    private fun pack(): StoryPack? {
        // A reload that had to wait for the active story is done on the next use once no story is
        // active.
        if (reloadWanted && a.storyActive() == null) reloadNow()
        // Only a pack without problems is cached; a failing pack.json is read again on every call.
        pack?.let { return it }
        val built = runCatching {
            a.assets.open("$DIR/pack.json").use {
                gson.fromJson(InputStreamReader(it, Charsets.UTF_8), StoryPack::class.java)
            }
        }.getOrNull()
        // Gson gives null for empty input, so that counts as missing too.
        val problems = built?.problems() ?: listOf("pack.json is missing or unreadable")

        // Names are the files directly in the story folder plus "folder/name" for each voice
        // folder. If listing fails the set is empty and every file of the pack is reported
        // missing.
        val assetFiles = runCatching {
            (a.assets.list(DIR)?.toSet() ?: emptySet()) +
                    (built?.voices() ?: emptyList()).flatMap { v ->
                        a.assets.list("$DIR/${v.folder}")?.map { "${v.folder}/$it" } ?: emptyList()
                    }
        }.getOrDefault(emptySet())

        // Installed packs are merged only over a bundled pack without problems. If the merge
        // throws, the bundled pack is used alone.
        val merged = if (problems.isEmpty()) {
            runCatching {
                Packs.merge(built!!, PackSync.store(a).installedPacks(), assetFiles, gson)
            }.onFailure { Log.w("PixPacks", "merge failed, bundled stories only: $it") }
                    .getOrNull()
        } else null

        if (merged != null) {
            if (merged.used.isNotEmpty()) Log.i("PixPacks", "stories from packs: ${merged.used.joinToString()}")
            merged.skipped.forEach { Log.w("PixPacks", "pack skipped: $it") }
        }

        val effective = merged?.pack ?: built
        // Emptied when nothing was merged, so every file is read from the assets again.
        downloaded = merged?.files ?: emptyMap()
        // Missing files are only reported here; they do not stop the pack from loading, only the
        // problems do.
        val findings = (if (problems.isEmpty()) effective!!.files()
        .filter { it !in assetFiles && it !in downloaded }
        .map { "missing file $it" } else emptyList())
        val all = problems + findings
        packProblem = all.joinToString("; ")
        if (packProblem.isNotEmpty()) Log.w(TAG, "pack problem: $packProblem")
        val loaded = if (problems.isEmpty()) effective else null
        pack = loaded
        return loaded
    }

    private fun narrator(p: StoryPack): StoryNarrator = p.narrator(prefs.getString(NARRATOR, null))

    private fun setNarrator(p: StoryPack, n: StoryNarrator) {
        prefs.edit().putString(NARRATOR, n.id).commit()
        Log.i(TAG, "narrator ${n.id}")
        if (!a.storyPlaying())
            // Says a sample only when nothing is playing. Without askHero the first hero's name is
            // used, which needs at least one hero.
            clip(p.audioPath(n, p.askHero ?: p.heroes.first().sayName))
    }

    private fun audio(p: StoryPack, file: String): String = p.audioPath(narrator(p), file)

    /**
     * Decoded downsampled by powers of two while the width stays at least [keep], and cached.
     * Null when the picture cannot be read.
     */
    private fun picture(name: String, keep: Int = 360): Bitmap? =
            pictures.getOrPut(name) {
                // A null result is not remembered, since getOrPut treats a null value as absent,
                // so an unreadable picture is tried again on every call.
                runCatching {
                    val file = downloaded[name]
                    fun open(): InputStream =
                            if (file != null) FileInputStream(file) else a.assets.open("$DIR/$name")
                    // The first pass reads only the size, so no pixels are allocated, and it uses
                    // up the stream, which is why the file is opened a second time.
                    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                    open().use { BitmapFactory.decodeStream(it, null, bounds) }
                    var sample = 1
                    // Halves while the next halving still keeps [keep]; with width 1440 and keep
                    // 360 the sample becomes 4 (1440/8 = 180 stops it), decoded width 360. If
                    // bounds could not be read, outWidth is -1 and the sample stays 1.
                    while (bounds.outWidth / (sample * 2) >= keep) sample *= 2
                    open().use {
                        BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply {
                            inSampleSize = sample
                        })
                    }
                }.getOrNull()
            }

    private fun openAsset(mp: MediaPlayer, name: String) {
        val file = downloaded[name]
        if (file != null) {
            mp.setDataSource(file.path)
            return
        }
        val asset = "$DIR/$name"
        // openFd only works for assets stored uncompressed; for the others this is null and the
        // copy below is used.
        val descriptor = runCatching { a.assets.openFd(asset) }.getOrNull()
        if (descriptor != null) {
            descriptor.use { mp.setDataSource(it.fileDescriptor, it.startOffset, it.length) }
        } else {
            // Without a descriptor the asset is copied to the cache once and played from there.
            val copy = File(a.cacheDir, "$DIR/$name")
            if (!copy.exists()) {
                copy.parentFile?.mkdirs()
                a.assets.open(asset).use { input ->
                    FileOutputStream(copy).use { input.copyTo(it) }
                }
            }
            mp.setDataSource(copy.path)
        }
    }

    companion object {
        private const val AGAIN_MS = 10000L
        private const val DIR = "story"
        private const val ERASED = "erased"
        const val HIDDEN = "storiesHidden"
        private const val KEPT = "kept"
        private const val MAX_AGAIN = 2
        private const val NARRATOR = "narrator"
        private const val NAVY = -15852764
        private const val ON = "on"
        private const val PALE = -4203061
        private const val PICKED_MS = 1200L
        const val SAVING = false
        private const val TAG = "PixStory"
        private const val TAP_MS = 180L
        const val URI_PREFIX = "pix:story:"

        /** Paths that [visiblePaths] always leaves out. */
        private val OFF_LIST = setOf("s3-1")
    }
}
