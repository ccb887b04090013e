package org.velleren.kidsplayer.offlinetest

import com.google.gson.Gson
import java.io.File

/**
 * Parser, validator and mapper for the "audio" entry of a content pack.
 *
 * An invalid pack yields *no* collection, never a broken one, and an audio
 * file is only ever referenced by a name [Packs.safePath] accepted.
 */
object Partners {

    const val TAG = "PixPartners"

    val LANGS = setOf("en", "es", "fr")

    private val SAFE_ID = Regex("[a-z0-9][a-z0-9-]*")
    /**
     * Whole-string match: accepts "7", "7-9" or "12+".
     */
    private val AGES = Regex("[0-9]{1,2}(-[0-9]{1,2}|\\+)?")
    private val AUDIO = setOf("mp3", "m4a")
    private val PICTURE = setOf("jpg", "jpeg")

    /**
     * A name with no dot yields "", which is in no allowed extension set.
     */
    private fun ext(name: String) = name.substringAfterLast('.', "").lowercase()

    /** Why a pack can't be shown; empty means usable. */
    fun problems(a: PartnerAudio, packId: String): List<String> {
        val out = mutableListOf<String>()
        if (a.id != packId) out += "$packId: entry id '${a.id}' differs"
        if (a.title.isNullOrBlank()) out += "$packId: no title"
        if (a.partner.isNullOrBlank()) out += "$packId: no partner name"
        if (a.lang !in LANGS) out += "$packId: language '${a.lang}' is not one of ${LANGS.joinToString()}"
        if (a.ages != null && !a.ages.matches(AGES)) out += "$packId: ages '${a.ages}' should look like 7-9"
        a.picture?.let { p ->
            if (!Packs.safePath(p) || ext(p) !in PICTURE) out += "$packId: unsafe picture name '$p'"
        }
        val tracks = a.tracks.orEmpty()
        if (tracks.isEmpty()) out += "$packId: no tracks"
        val seen = mutableSetOf<String>()
        tracks.forEachIndexed { i, t ->
            val n = i + 1
            if (t == null) { out += "$packId: track $n empty"; return@forEachIndexed }
            val name = "$packId: track ${t.id ?: n}"
            // An invalid id is never added to seen, so duplicates are counted among valid ids
            // only.
            if (t.id == null || !t.id.matches(SAFE_ID)) out += "$name: bad id"
            else if (!seen.add(t.id)) out += "$name: listed twice"
            if (t.title.isNullOrBlank()) out += "$name: no title"
            // The manifest itself is never a playable track.
            if (!Packs.safePath(t.file) || t.file == Packs.MANIFEST || ext(t.file) !in AUDIO)
                out += "$name: unsafe file name '${t.file}'"
            if (t.seconds != null && t.seconds <= 0) out += "$name: bad length"
        }
        return out
    }

    /** Every file the audio entry needs on disk. */
    fun files(a: PartnerAudio): List<String> =
        a.tracks.orEmpty().mapNotNull { it?.file } + listOfNotNull(a.picture)

    /**
     * Turn installed audio packs into browsable collections, skipping any pack
     * that fails validation or is missing a file.
     */
    fun collections(
        installed: List<Pair<PackManifest, File>>,
        gson: Gson = Gson(),
    ): List<PartnerCollection> {
        val out = mutableListOf<PartnerCollection>()
        for ((m, dir) in installed) {
            if (m.kind != "audio") continue
            // A malformed entry, or one Gson reads as null, skips only this pack instead of
            // failing the whole list.
            val a = runCatching { gson.fromJson(m.entry, PartnerAudio::class.java) }.getOrNull() ?: continue
            if (problems(a, m.id).isNotEmpty()) continue
            // One missing file drops the entire pack, so no collection ever has a dead track or
            // picture.
            if (files(a).any { !File(dir, it).isFile }) continue
            // The non-null assertions below cannot fail: an empty problems() list means title,
            // partner, tracks, every track and its id were present.
            out += PartnerCollection(
                id = a.id, version = m.version,
                title = a.title!!.trim(), partner = a.partner!!.trim(),
                lang = a.lang, ages = a.ages,
                picture = a.picture?.let { File(dir, it).absolutePath },
                tracks = a.tracks!!.map {
                    PartnerTrackFile(it!!.id!!, it.title!!.trim(), File(dir, it.file).absolutePath, it.seconds)
                },
            )
        }
        // Partner, then title, case-insensitively; id breaks ties so the order is repeatable.
        return out.sortedWith(compareBy({ it.partner.lowercase() }, { it.title.lowercase() }, { it.id }))
    }
}
