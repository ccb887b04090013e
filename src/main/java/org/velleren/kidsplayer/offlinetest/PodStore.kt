package org.velleren.kidsplayer.offlinetest

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * Everything a show is, on disk.
 *
 *   <root>/<showId>/
 *     show.json    the show
 *     play.json    what the player writes about it
 *     <epKey>.<ext> a kept episode
 *     <epKey>.part  one being downloaded
 *
 * Writes go to a temp file that is then renamed: a crashed write leaves the
 * old file, never half a one.
 */
class PodStore(val root: File) {
    /**
     * Cached objects are handed out as is, so changes a caller makes through edit or editPlay are
     * seen by every later show() or play() call.
     */
    private val shows = HashMap<String, PodShow>()
    private val plays = HashMap<String, PodPlay>()

    /** Ids whose show.json we saw but could not parse. */
    val unreadable = mutableSetOf<String>()

    fun dir(id: String) = File(root, id)

    @Synchronized fun ids(): List<String> =
        root.listFiles()?.filter { File(it, "show.json").isFile }?.map { it.name }.orEmpty().sorted()

    /** null when there is no readable show.json */
    @Synchronized fun show(id: String): PodShow? {
        // Once cached, a show is not read from disk again, so later changes to show.json on disk
        // are not seen until remove() clears it.
        shows[id]?.let { return it }
        val f = File(dir(id), "show.json")
        if (!f.isFile) return null
        val s = runCatching { gson.fromJson(f.readText(), PodShow::class.java) }.getOrNull()
        // An unparsable file is not cached, so every call reads and parses it again.
        if (s == null) { unreadable.add(id); return null }
        unreadable.remove(id)
        // The folder name is the id, whatever id the file itself holds.
        s.id = id
        shows[id] = s
        return s
    }

    /** a fresh PodPlay when there is no readable play.json */
    @Synchronized fun play(id: String): PodPlay {
        plays[id]?.let { return it }
        val f = File(dir(id), "play.json")
        // A missing or unparsable play.json gives a fresh PodPlay that is cached, and the next
        // editPlay writes over the old file.
        val p = if (f.isFile) runCatching { gson.fromJson(f.readText(), PodPlay::class.java) }.getOrNull() else null
        val pp = p ?: PodPlay()
        plays[id] = pp
        return pp
    }

    /**
     * Change the show and write it, under the store's lock.
     *
     * Returns null — writing nothing — if there is no show.json.
     */
    @Synchronized fun <T> edit(id: String, f: (PodShow) -> T): T? {
        val s = show(id) ?: return null
        // If f throws, nothing is written, but whatever f already changed stays in the cached
        // show.
        val r = f(s)
        write(File(dir(id), "show.json"), gson.toJson(s))
        return r
    }

    /** Change the play state and write it, under the same lock. */
    @Synchronized fun <T> editPlay(id: String, f: (PodPlay) -> T): T {
        val p = play(id)
        val r = f(p)
        write(File(dir(id), "play.json"), gson.toJson(p))
        return r
    }

    /**
     * Read show and play together, under one lock. null when there is no
     * show.json at all.
     */
    @Synchronized fun <T> read(id: String, f: (PodShow, PodPlay) -> T): T? {
        val s = show(id) ?: return null
        return f(s, play(id))
    }

    /** Write a show.json for a show that carries its id. */
    @Synchronized fun create(show: PodShow) {
        val id = show.id ?: error("no id")
        dir(id).mkdirs()
        write(File(dir(id), "show.json"), gson.toJson(show))
        shows[id] = show
    }

    @Synchronized fun remove(id: String) {
        shows.remove(id); plays.remove(id)
        dir(id).deleteRecursively()
    }

    /**
     * Both names come from the same file key and differ only by extension.
     */
    fun audio(id: String, e: PodEp) = File(dir(id), PodPlan.fileKey(e.key) + "." + PodPlan.extFor(e.mime, e.url))
    fun part(id: String, e: PodEp) = File(dir(id), PodPlan.fileKey(e.key) + ".part")

    /** the kept file named by the episode, if it is there */
    fun fileOf(id: String, e: PodEp): File? = e.file?.let { File(dir(id), it) }?.takeIf { it.isFile }

    companion object {
        val gson: Gson = GsonBuilder().create()

        /**
         * Write a file through a temp file beside it: the data is synced to
         * disk before the rename replaces the old file.
         */
        fun write(f: File, text: String) {
            f.parentFile?.mkdirs()
            // Callers in this class hold the store lock, so only one write uses this temp name at
            // a time.
            val tmp = File(f.parentFile, f.name + ".tmp")
            FileOutputStream(tmp).use { fos ->
                fos.write(text.toByteArray())
                // Synced before the rename, so a crash just after it cannot leave a renamed but
                // empty file.
                fos.fd.sync()
            }
            if (tmp.renameTo(f)) return
            // Second try: remove the old file, then rename. It is an error only if this also
            // fails.
            f.delete()
            if (!tmp.renameTo(f)) throw IOException("could not save ${f.name}")
        }
    }
}
