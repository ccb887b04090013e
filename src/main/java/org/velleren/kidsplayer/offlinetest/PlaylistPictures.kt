/*
 * Picks a bundled picture id for a playlist name and loads that picture from the app's assets.
 * forName tries an exact match on the trimmed, lowercased name in READY, then a word match against
 * WORDS, then the first ORDER id not already used. bitmap accepts only ids that are keys of LABEL,
 * decodes covers/cover_<id>.webp and caches the result in memo, which every call shares.
 */
package org.velleren.kidsplayer.offlinetest

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory

/** Bundled kid friendly pictures for playlists. */
object PlaylistPictures {
    /**
     * Fallback sequence for forName; when every id is taken, the first entry, "dragon", is
     * returned again.
     */
    val ORDER = listOf(
        "dragon", "car", "moon", "phoenix", "disco", "heart", "castle", "mic",
        "rainbow", "sword", "van", "cat", "islands", "balloons", "flowers",
        "tower", "kite", "glasses", "serpent", "map", "hedgehog", "rocket",
        "dino", "whale", "ball", "sunrise"
    )
    /**
     * The keys here are the only ids isKnown, and so bitmap, accept.
     */
    val LABEL = mapOf(
        "dragon" to "Dragon", "car" to "Car", "moon" to "Moon", "phoenix" to "Phoenix",
        "disco" to "Disco ball", "heart" to "Heart", "castle" to "Castle", "mic" to "Microphone",
        "rainbow" to "Rainbow", "sword" to "Sword", "van" to "Camper van", "cat" to "Sleepy cat",
        "islands" to "Sky islands", "balloons" to "Balloons", "flowers" to "Flowers",
        "tower" to "Wizard tower", "kite" to "Kite", "glasses" to "Funny glasses",
        "serpent" to "Sea serpent", "map" to "Treasure map", "hedgehog" to "Hedgehog",
        "rocket" to "Rocket", "dino" to "Dinosaur", "whale" to "Whale", "ball" to "Football",
        "sunrise" to "Sunrise"
    )
    private val READY = mapOf(
        // whole names mapped straight to their picture, checked before any word matching
        "car songs" to "car", "car stories" to "car",
        "bedtime" to "moon", "bedtime stories" to "moon",
        "dance party" to "disco",
        "my favorites" to "heart",
        "happy songs" to "rainbow",
        "sing along" to "mic",
        "morning music" to "sunrise",
        "road trip" to "van",
        "calm and cozy" to "cat", "calm stories" to "cat",
        "party time" to "balloons",
        "songs for mom" to "flowers", "songs for dad" to "kite",
        "funny stories" to "glasses",
        "adventures" to "map", "animal stories" to "hedgehog", "fairy tales" to "castle"
    )
    /**
     * Order decides ties: the first pair whose key hits any word wins, so "fire dragon" gets
     * "dragon" because that pair comes before "fire".
     */
    private val WORDS = listOf(
        "dragon" to "dragon",
        "phoenix" to "phoenix", "fire" to "phoenix",
        "castle" to "castle", "princess" to "castle", "fairy" to "castle",
        "knight" to "sword", "sword" to "sword",
        "magic" to "tower", "wizard" to "tower", "witch" to "tower",
        "sky" to "islands",
        "pirate" to "serpent", "sea" to "serpent", "ocean" to "whale", "whale" to "whale", "fish" to "whale",
        "space" to "rocket", "rocket" to "rocket", "star" to "rocket",
        "dino" to "dino",
        "football" to "ball", "soccer" to "ball", "sport" to "ball",
        "car" to "car", "trip" to "van", "travel" to "van",
        "bed" to "moon", "bedtime" to "moon", "night" to "moon", "sleep" to "moon", "dream" to "moon",
        "danc" to "disco", "disco" to "disco",
        "love" to "heart", "favo" to "heart", "best" to "heart",
        "happy" to "rainbow",
        "sing" to "mic", "karaoke" to "mic",
        "morning" to "sunrise", "wake" to "sunrise",
        "calm" to "cat", "cozy" to "cat", "cosy" to "cat", "cat" to "cat",
        "party" to "balloons", "birthday" to "balloons",
        "mom" to "flowers", "mum" to "flowers", "mama" to "flowers",
        "dad" to "kite", "papa" to "kite",
        "funny" to "glasses", "silly" to "glasses",
        "adventure" to "map", "treasure" to "map",
        "animal" to "hedgehog"
    )
    /**
     * getOrPut treats a stored null as absent, so a failed decode is tried again on the next call.
     */
    private val memo = HashMap<String, Bitmap?>()

    fun isKnown(id: String?): Boolean = id != null && id in LABEL

    /** Ready names and word matches first, then the first picture not already used elsewhere. Fully offline. */
    fun forName(name: String, used: Collection<String?>): String {
        val n = name.trim().lowercase()
        READY[n]?.let { return it }
        // Splits on runs of non-letters, so "Car-Songs 2!" gives ["car", "songs"] and digits never
        // match.
        val words = n.split(Regex("[^\\p{L}]+")).filter { it.isNotEmpty() }
        // Example: "Dancing queens" hits "danc" by prefix and gets "disco".
        WORDS.firstOrNull { (w, _) -> words.any { hit(it, w) } }?.let { return it.second }
        // Null entries in used are dropped, so they never block a picture.
        val taken = used.filterNotNull().toSet()
        return ORDER.firstOrNull { it !in taken } ?: ORDER.first()
    }

    /**
     * Keys of four or more letters also match by prefix ("dino" hits "dinosaur"); shorter keys
     * need an exact, -s or -es form, so "car" hits "cars" but not "cartoon".
     */
    private fun hit(word: String, key: String) =
        word == key || word == key + "s" || word == key + "es" ||
            (key.length >= 4 && word.startsWith(key))

    fun bitmap(ctx: Context, id: String?): Bitmap? {
        if (!isKnown(id)) return null
        // isKnown has already ruled out a null id here.
        return memo.getOrPut(id!!) {
            runCatching {
                // An open or read failure becomes null via runCatching; decodeStream can also
                // return null for bytes it cannot decode.
                ctx.assets.open("covers/cover_$id.webp").use { BitmapFactory.decodeStream(it) }
            }.getOrNull()
        }
    }
}
