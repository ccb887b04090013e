package org.velleren.kidsplayer.offlinetest

import com.google.gson.Gson
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.security.PublicKey

/**
 * Keeps offline packs on disk: their folders, manifests, the cached catalog and the install state.
 */
class PackStore(
    val root: File,
    private val gson: Gson = Gson(),
    /** Which channel this store saves. */
    val channel: Packs.Channel = Packs.STORIES,
) {

    /** Durable record of this device's store. */
    data class State(
        var seq: Long = -1,
        var chosen: MutableList<String>? = mutableListOf(),
        var installed: MutableMap<String, Int>? = mutableMapOf(),
        var tries: MutableMap<String, Int>? = mutableMapOf(),
        var problem: MutableMap<String, String>? = mutableMapOf(),
        var checkedAt: Long = 0,
        var seen: MutableList<String>? = mutableListOf(),
    ) {
        /**
         * Gson can put null into these fields when the stored JSON holds null, so each accessor
         * swaps a null for an empty collection and stores it back, so later changes land in the
         * saved state.
         */
        fun chosen() = chosen ?: mutableListOf<String>().also { chosen = it }
        fun installed() = installed ?: mutableMapOf<String, Int>().also { installed = it }
        fun tries() = tries ?: mutableMapOf<String, Int>().also { tries = it }
        fun problem() = problem ?: mutableMapOf<String, String>().also { problem = it }

        /**
         * Pack ids already marked as seen. Only ever added to, so removing a pack and
         * getting it back later won't flag it as new again.
         */
        fun seen() = seen ?: mutableListOf<String>().also { seen = it }
    }

    private val stateFile get() = File(root, "state.json")

    /**
     * A missing, empty or unparsable file gives a fresh State with seq -1 instead of an error.
     */
    @Synchronized
    fun state(): State =
        runCatching { gson.fromJson(stateFile.readText(), State::class.java) }.getOrNull()
            ?: State()

    @Synchronized
    fun save(s: State) = write(stateFile, gson.toJson(s).toByteArray())

    /** Load state, change it, save it — the one helper everything below goes through. */
    @Synchronized
    fun edit(change: (State) -> Unit): State = state().also { change(it); save(it) }

    /** Where an installed version of a pack lives. */
    fun dir(id: String, version: Int): File = File(root, "$id/$version")

    /** Scratch space for a pack version being fetched, kept apart from the installed folders. */
    fun incoming(id: String, version: Int): File = File(root, ".incoming/$id/$version")

    // ── the signed catalog, cached ──

    /** Keep a catalog and its signature, one path each for this channel. */
    fun saveCatalog(data: ByteArray, sig: String) {
        write(File(root, channel.catalog), data)
        write(File(root, channel.signature), sig.toByteArray())
    }

    /**
     * Read back the cached catalog, or null. Checked all over again against the given
     * keys, so the rule holds off the wire as well as on it.
     */
    fun cachedCatalog(keys: List<PublicKey>): Catalog? = runCatching {
        val data = File(root, channel.catalog).readBytes()
        val sig = File(root, channel.signature).readText()
        (Packs.readCatalog(data, sig, keys, -1L, gson, channel) as? Packs.CatalogResult.Accepted)?.catalog
    }.getOrNull()

    // ── what is actually on this device ──

    fun manifest(dir: File): PackManifest? =
        runCatching { gson.fromJson(File(dir, Packs.MANIFEST).readText(), PackManifest::class.java) }.getOrNull()

    /** Every installed pack folder whose manifest matches its id and version. Damaged ones are skipped. */
    fun installedPacks(): List<Pair<PackManifest, File>> = state().installed().mapNotNull { (id, v) ->
        val d = dir(id, v); val m = manifest(d)?.takeIf { it.id == id && it.version == v }
        m?.let { it to d }
    }

    // ── putting a pack in, and taking one out ──

    /**
     * Move a fetched pack from its incoming folder into place. Every file's size and
     * fingerprint is checked, and so is its manifest against the catalog entry.
     *
     * null when it went in, otherwise what was wrong.
     */
    @Synchronized
    fun install(p: CatalogPack, gson: Gson = Gson()): String? {
        val from = incoming(p.id, p.version)
        for (f in p.files ?: emptyList()) {
            val file = File(from, f.path)
            if (!file.isFile) return "missing file ${f.path}"
            // Length is compared first, so the hash is only computed for files whose size already
            // matches.
            if (file.length() != f.bytes || Packs.sha256(file) != f.sha256) return "bad fingerprint for ${f.path}"
        }
        // the bytes check against the file list; this checks the pack's own manifest
        // against the catalog entry
        val mine = manifest(from)
        val problem = Packs.entryProblems(mine, p, from, gson, channel)
        if (problem.isNotEmpty()) return problem.joinToString("; ")
        val to = dir(p.id, p.version)
        // A folder already at this id and version is replaced whole, so no stale files mix into
        // the new copy.
        if (to.exists()) to.deleteRecursively()
        to.parentFile?.mkdirs()
        // If the move fails, nothing in the state changes and the incoming folder stays where it
        // was.
        if (!from.renameTo(to)) return "could not move the pack into place"
        // the state is written only once the folder is in place
        edit {
            // Retry counts are keyed "id@version", so only this version's count is cleared.
            it.installed()[p.id] = p.version; it.problem()
            .remove(p.id); it.tries().remove("${p.id}@${p.version}")
        }
        return null
    }

    /**
     * Note that these ids have been shown. The state file is only rewritten when at least
     * one of them was not already recorded.
     */
    fun markSeen(ids: Collection<String>) {
        val have = state().seen()
        // A quick check so the file is not rewritten when there is nothing new. Inside edit each
        // id is checked again, so repeated ids are added once.
        if (ids.isEmpty() || ids.all { it in have }) return
        edit { s -> ids.forEach { if (it !in s.seen()) s.seen().add(it) } }
    }

    /** Take a pack off the installed and chosen sets and clear its problem. Its files go at the next cleanUp. */
    fun remove(id: String) = edit { it.installed().remove(id); it.chosen().remove(id); it.problem().remove(id) }.let {}

    // ── tidying up ──

    /**
     * Remove the leftovers and return what was removed: version folders that are not the
     * installed version of their pack, packs with no installed version, and incoming
     * versions that are not newer than the installed one or belong to a pack no longer chosen.
     */
    @Synchronized
    fun cleanUp(): List<String> {
        // The state is read once. cleanUp and edit are synchronized on this store, so a remove
        // cannot change it midway. Root entries starting with "." and plain files such as
        // state.json are not treated as packs.
        val s = state(); val removed = mutableListOf<String>()
        // 1. a version folder that is not the current one of its own pack
        root.listFiles { f -> f.isDirectory && !f.name.startsWith(".") }?.forEach { pack ->
            val cur = s.installed()[pack.name]
            // With installed {"a": 3} and folders a/2 and a/3, only a/2 goes. With no installed
            // version, every version folder goes, then the pack folder too.
            pack.listFiles()?.filter { it.name != cur?.toString() }?.forEach { v ->
                removed += "${pack.name}/${v.name}"
                v.deleteRecursively()
            }
            // 2. a pack with no installed version at all
            if (cur == null) pack.deleteRecursively()
        }
        // 3. an incoming version no newer than the installed one, or of a pack no longer chosen
        File(root, ".incoming").listFiles()?.forEach { pack ->
            val cur = s.installed()[pack.name] ?: 0
            // A folder name that is not a number counts as 0 and is always removed. With installed
            // 3, incoming 3 goes and 4 stays if the pack is still chosen.
            pack.listFiles()?.filter { (it.name.toIntOrNull() ?: 0) <= cur || pack.name !in s.chosen() }
                ?.forEach { v -> removed += ".incoming/${pack.name}/${v.name}"; v.deleteRecursively() }
        }
        return removed
    }

    private fun write(f: File, data: ByteArray) {
        f.parentFile?.mkdirs()
        // The temp file sits beside the target, so the rename stays within one directory.
        val tmp = File(f.path + ".tmp")
        // sync before the rename, so the file that takes the name is complete
        FileOutputStream(tmp).use { it.write(data); it.fd.sync() }
        if (!tmp.renameTo(f)) {
            // On a failed rename the old file is deleted and the rename tried once more. A second
            // failure throws.
            f.delete(); if (!tmp.renameTo(f)) throw IOException("could not write ${f.name}")
        }
    }
}
