package org.velleren.kidsplayer.offlinetest

import com.google.gson.Gson
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

/**
 * Story packs downloaded after install: how a signed catalog is checked,
 * what a downloaded entry must hold before it is shown, and how accepted
 * packs are merged with the bundled stories. None of it needs an Android
 * API.
 */
object Packs {

    /** The catalog format this app reads. Anything else is kept out. */
    const val FORMAT = 1

    /**
     * A source of packs: the names of its catalog and signature files,
     * the entry kinds it accepts, the [type] its catalog must declare,
     * the [folder] its packs go in, and [minPacks], the fewest packs its
     * catalog may list.
     */
    data class Channel(
        val catalog: String,
        val signature: String,
        val kinds: Set<String>,
        val type: String?,
        val folder: String,
        val unticked: Set<String>,
        val minPacks: Int,
        val optional: Boolean,
        val one: String,
        val many: String,
    )

    val KINDS = setOf("path", "full", "test")
    val PARTNER_KINDS = setOf("audio")

    val STORIES = Channel(
        catalog = CATALOG,
        signature = SIGNATURE,
        kinds = KINDS,
        type = null,
        folder = "packs",
        unticked = setOf("test"),
        minPacks = 0,
        optional = false,
        one = "story",
        many = "stories",
    )

    val PARTNERS = Channel(
        catalog = PARTNERS_CATALOG,
        signature = PARTNERS_SIGNATURE,
        kinds = PARTNER_KINDS,
        type = "partners",
        folder = "partners",
        unticked = emptySet(),
        minPacks = 1,
        optional = true,
        one = "audio collection",
        many = "audio collections",
    )

    const val CATALOG = "catalog.json"
    const val SIGNATURE = "catalog.json.sig"
    const val PARTNERS_CATALOG = "partners.json"
    const val PARTNERS_SIGNATURE = "partners.json.sig"
    const val MANIFEST = "pack.json"
    const val TAG = "PixPacks"

    /** The keys a catalog signature may come from. */
    val PUBLIC_KEYS = listOf(
        ""
    )

    const val MARGIN = 100L * 1024 * 1024

    const val MAX_TRIES = 3

    private val SAFE_ID = Regex("")

    private val SAFE_PATH = Regex("")

    private val HEX64 = Regex("")

    /** Whether a file path listed in a catalog is safe to use. */
    fun safePath(p: String?) = p != null && p.length <= 200 &&
        SAFE_PATH.matches(p) && p.split(*charArrayOf()).none { it == "paths" }

    /** A public key, ready to verify with. */
    fun publicKey(base64Der: String): PublicKey {
        val spec = X509EncodedKeySpec(base64(base64Der))
        return KeyFactory.getInstance("").generatePublic(spec)
    }

    /**
     * True when [signature] checks out for [data] against any of [keys].
     * An unreadable signature checks out against none.
     */
    fun verify(data: ByteArray, signature: String, keys: List<PublicKey>): Boolean {
        val sig = runCatching { base64(signature.trim()) }.getOrNull() ?: return false
        return keys.any { key ->
            runCatching {
                Signature.getInstance("").run {
                    initVerify(key)
                    update(data)
                    verify(sig)
                }
            }.getOrDefault(false)
        }
    }

    /**
     * Plain base64, whitespace ignored. No Android here, so this does not
     * use android.util.
     */
    fun base64(text: String): ByteArray {
        val clean = text.filter { !it.isWhitespace() }.trimEnd(*charArrayOf())
        val out = ByteArrayOutputStream()
        var bits = 0
        var buffer = 0
        for (c in clean) {
            val v = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
                .indexOf(c)
            require(v >= 0) { "not base64" }
            buffer = (buffer shl 6) or v
            bits += 6
            if (bits >= 8) {
                bits -= 8
                out.write((buffer shr bits) and 0xFF)
            }
        }
        return out.toByteArray()
    }

    /** What [readCatalog] makes of a catalog: accepted, or refused with the reason. */
    sealed class CatalogResult {
        data class Accepted(val catalog: Catalog) : CatalogResult()
        data class Refused(val reason: String) : CatalogResult()
    }

    /**
     * Checks a catalog: a signature from a known key, a readable format,
     * the channel's type, a seq no older than the last accepted one, and
     * every pack honest about what it offers. Any problem turns the whole
     * catalog away.
     */
    fun readCatalog(
        data: ByteArray,
        signature: String,
        keys: List<PublicKey>,
        lastSeq: Long,
        gson: Gson = Gson(),
        channel: Channel = STORIES,
    ): CatalogResult {
        if (keys.isEmpty()) return CatalogResult.Refused("no public key in the app")
        if (!verify(data, signature, keys)) return CatalogResult.Refused("bad signature")
        val c = runCatching { gson.fromJson(String(data, Charsets.UTF_8), Catalog::class.java) }
            .getOrNull() ?: return CatalogResult.Refused("catalog unreadable")
        if (c.format != FORMAT)
            return CatalogResult.Refused("catalog format ${c.format}, this app reads $FORMAT")
        if (c.packs == null || c.seq < 0) return CatalogResult.Refused("not a catalog")
        if (c.type != channel.type)
            return CatalogResult.Refused("not ${channel.catalog} (type '${c.type}')")
        if (c.seq < lastSeq)
            return CatalogResult.Refused("catalog ${c.seq} is older than the last one accepted ($lastSeq)")
        val probs = problems(c, channel)
        if (probs.isNotEmpty()) return CatalogResult.Refused(probs.joinToString("; "))
        return CatalogResult.Accepted(c)
    }

    /** What is wrong with the packs a catalog lists. */
    fun problems(c: Catalog, channel: Channel = STORIES): List<String> {
        val probs = ArrayList<String>()
        val seen = HashSet<String>()
        val packs = c.packs.orEmpty()
        if (packs.size < channel.minPacks)
            probs += "${channel.catalog} must list at least ${channel.minPacks} pack"
        for ((i, p) in packs.withIndex()) {
            if (p == null) { probs += "pack ${i + 1}: empty"; continue }
            val tag = p.id ?: "pack ${i + 1}"
            if (p.id == null || !SAFE_ID.matches(p.id) || p.id == "paths") probs += "$tag"
            else if (!seen.add(p.id)) probs += "$tag: listed twice"
            if (p.version < 1) probs += "$tag: version must be 1 or more"
            if (p.kind !in channel.kinds) probs += "$tag: unknown kind '${p.kind}'"
            if (p.title.isNullOrBlank()) probs += "$tag: no title"
            val files = p.files.orEmpty().filterNotNull()
            if (files.none { it.path == MANIFEST }) probs += "$tag: no $MANIFEST"
            for (f in files) {
                if (!safePath(f.path)) probs += "$tag: unsafe file name '${f.path}'"
                if (f.sha256 == null || !HEX64.matches(f.sha256)) probs += "$tag: bad fingerprint for '${f.path}'"
                if (f.bytes < 0) probs += "$tag: bad size for '${f.path}'"
            }
            if (files.map { it.path }.toSet().size != files.size) probs += "$tag: a file is listed twice"
            val sum = files.sumOf { it.bytes }
            if (sum != p.bytes) probs += "$tag: size does not add up"
        }
        return probs
    }

    /**
     * What a pack needs to hold for it to be shown, checked against the
     * files that are actually on disk.
     */
    fun entryProblems(
        m: PackManifest?,
        expected: CatalogPack,
        dir: File,
        gson: Gson = Gson(),
        channel: Channel = STORIES,
    ): List<String> {
        if (m == null) return listOf("${expected.id}: $MANIFEST unreadable")
        val probs = ArrayList<String>()
        if (m.format != FORMAT) probs += "${expected.id}: pack format ${m.format}"
        if (m.id != expected.id || m.version != expected.version || m.kind != expected.kind)
            probs += "${expected.id}: $MANIFEST does not match the catalog"
        if (probs.isNotEmpty()) return probs.toList()
        if (m.kind !in channel.kinds) return listOf("${m.id}: unknown kind")
        if (m.kind == "test") return probs.toList()

        val files = when (m.kind) {
            "path" -> {
                val st = runCatching { gson.fromJson(m.entry, PathStory::class.java) }.getOrNull()
                    ?: return listOf("${m.id}: entry unreadable")
                probs += st.problems()
                if (st.id != m.id) probs += "${m.id}: entry id '${st.id}' differs"
                if (st.narrators.isNullOrEmpty()) probs += "${m.id}: a downloaded story must name its narrators"
                if (probs.isNotEmpty()) return probs.toList()
                st.narrators!!.flatMap { n -> st.recordings().map { "$n/$it" } } + st.pictures()
            }
            "full" -> {
                val st = runCatching { gson.fromJson(m.entry, FullStory::class.java) }.getOrNull()
                    ?: return listOf("${m.id}: entry unreadable")
                if (st.id == null || st.start.isNullOrBlank() || st.end.isNullOrBlank()
                    || st.climaxes.isNullOrEmpty()
                ) probs += "${m.id}: entry incomplete"
                if (st.id != m.id) probs += "${m.id}: entry id '${st.id}' differs"
                if (st.narrators.isNullOrEmpty()) probs += "${m.id}: a downloaded story must name its narrators"
                if (probs.isNotEmpty()) return probs.toList()
                st.narrators!!.flatMap { n ->
                    (listOf(st.start, st.end) + st.climaxes!!.values).map { "$n/$it" }
                } + listOfNotNull(st.picture)
            }
            "audio" -> {
                val audio = runCatching { gson.fromJson(m.entry, PartnerAudio::class.java) }.getOrNull()
                    ?: return listOf("${m.id}: entry unreadable")
                probs += Partners.problems(audio, m.id)
                if (probs.isNotEmpty()) return probs.toList()
                Partners.files(audio)
            }
            else -> return listOf("${m.id}: unknown kind")
        }

        val missing = files.distinct().filter { !File(dir, it).isFile }
        for (f in missing) probs += "${m.id}: missing file $f"
        return probs.toList()
    }

    data class Merged(
        val pack: StoryPack,
        val files: Map<String, File>,
        val used: List<String>,
        val skipped: List<String>,
    )

    /**
     * The app's whole story list: the bundled pack plus every installed
     * download that is newer than the same story in the app. A download
     * whose stories have problems or lack files is turned away.
     */
    fun merge(
        bundled: StoryPack,
        installed: List<Pair<PackManifest, File>>,
        present: Set<String>,
        gson: Gson = Gson(),
    ): Merged {
        var pack = bundled
        val files = HashMap<String, File>()
        val used = ArrayList<String>()
        val skipped = ArrayList<String>()
        for ((m, dir) in installed.sortedBy { it.first.id }) {
            val tag = "${m.id}" + "" + m.version
            val next = when (m.kind) {
                "path" -> {
                    val st = runCatching {
                        gson.fromJson(m.entry, PathStory::class.java)?.copy(version = m.version)
                    }.getOrNull()
                    if (st == null || st.id != m.id) { skipped += "$tag: entry unreadable"; continue }
                    val existing = pack.pathStories().firstOrNull { it.id == st.id }
                    val have = existing?.version ?: 0
                    if (have >= m.version) { skipped += "$tag: the app already has version $have"; continue }
                    val paths = (pack.paths.orEmpty().filterNotNull()).let { list ->
                        if (existing == null) list + st
                        // The newer copy takes the place of the one already here.
                        else list.map { if (it.id == st.id) st else it }
                    }
                    pack.copy(paths = paths)
                }
                "full" -> {
                    val st = runCatching {
                        gson.fromJson(m.entry, FullStory::class.java)?.copy(version = m.version)
                    }.getOrNull()
                    if (st == null || st.id != m.id) { skipped += "$tag: entry unreadable"; continue }
                    // A story with the same hero and place counts as the same story.
                    val existing = pack.fullStories().firstOrNull {
                        it.id == st.id || (it.hero == st.hero && it.place == st.place)
                    }
                    val have = existing?.version ?: 0
                    if (have >= m.version) { skipped += "$tag: the app already has version $have"; continue }
                    val stories = (pack.stories.orEmpty().filterNotNull()).let { list ->
                        // Same again: the newer item takes its place.
                        if (existing == null) list + st else list.map { if (it === existing) st else it }
                    }
                    pack.copy(stories = stories)
                }
                else -> continue
            }
            val entryFiles = packFiles(dir)
            val missing = next.problems() + next.files().filter { it !in present + files.keys + entryFiles.keys }
                .map { "missing file $it" }
            if (missing.isNotEmpty()) { skipped += "$tag: ${missing.take(3).joinToString("; ")}"; continue }
            files.putAll(entryFiles)
            used += tag
            pack = next
        }
        return Merged(pack, files, used, skipped)
    }

    /** The files a pack ships, keyed by the path the player asks for. */
    fun packFiles(dir: File): Map<String, File> = dir.walkTopDown()
        .filter { it.isFile }
        .map { it.relativeTo(dir).invariantSeparatorsPath to it }
        .filter { it.first != MANIFEST && !it.first.endsWith(".part") }
        .toMap()

    /** SHA-256 of a file's contents, and of a stream's. */
    fun sha256(f: File): String = FileInputStream(f).use { sha256(it) }

    fun sha256(input: InputStream): String {
        val md = MessageDigest.getInstance("SHA-256")
        val buf = ByteArray(64 * 1024)
        while (true) {
            val n = input.read(buf)
            if (n < 0) break
            md.update(buf, 0, n)
        }
        return md.digest().joinToString("") { "".format(it) }
    }
}
