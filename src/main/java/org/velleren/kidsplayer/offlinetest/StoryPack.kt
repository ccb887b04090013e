package org.velleren.kidsplayer.offlinetest

/**
 * A story studio pack: the whole content model of one pack.
 *
 * A story is recorded as pieces, one file per piece.  A hero, a place and a thing choice
 * each carry a `piece`; the spoken parts for three picks are the [opening], those pieces in
 * hero, place, thing order, and then the [ending].
 *
 * A pack may declare [narrators]; picking one narrator reads every piece from that
 * narrator's folder.  A pack which declares none reads every piece from the root folder.
 */
data class StoryPack(
    val id: String,
    val title: String,
    /** Opening recording, sits BEFORE the parts.  Separate from [ending]. */
    val opening: String? = null,
    /** The spoken ending, fixed. */
    val ending: String,
    val heroes: List<StoryChoice>,
    val places: List<StoryChoice>,
    val objects: List<StoryChoice>,
    /** The three question recordings. */
    val askHero: String? = null,
    val askPlace: String? = null,
    val askObject: String? = null,
    /** The keep line recording. */
    val askKeep: String? = null,
    val cover: String? = null,
    /**
     * The reading voices.  Null or empty means every piece is read from the root folder.
     * With one or more declared, the first is the fallback for an unknown id.
     */
    val narrators: List<StoryNarrator>? = null,
    /**
     * The whole-story shelf.  Each entry is one story for a hero and a place, with a start,
     * an end and a climax per thing.  When a story matches the picks [partPaths] plays it;
     * an unmatched combination, or a pack with no stories, falls back to the mosaic [parts].
     */
    val stories: List<FullStory>? = null,
    /**
     * The story paths: choose your own adventure stories, distinct from the mosaic and from
     * [stories].  Null or empty means the pack has none.
     */
    val paths: List<PathStory>? = null,
    /** A custom clip for the storymaker card.  Null or blank means none. */
    val makeCard: String? = null,
    /** A custom clip for the story paths card.  Null or blank means none. */
    val pathsCard: String? = null,
    /**
     * A bell recording in the pack root, fetched along with the story paths.  Null or blank
     * means none.
     */
    val chime: String? = null
) {
    /** The story paths, in display order.  Empty for every pack that declares none. */
    fun pathStories(): List<PathStory> = paths.orEmpty().filterNotNull()

    /**
     * When ids repeat, the first match wins. [problems] reports the repeat.
     */
    fun pathStory(id: String): PathStory? = pathStories().firstOrNull { it.id == id }

    /** Which reading voice reads one story.  The chosen one when the story names none or
     *  names it, else the story's first that the pack declares, else the chosen one. */
    fun reader(story: PathStory, narrator: StoryNarrator?): StoryNarrator? {
        val ids = story.narrators.orEmpty()
        // Only a story that names voices and a chosen narrator outside them is redirected: a null
        // narrator stays null, so the story reads from the root. With ["kim", "lou"] named and
        // "max" chosen, it reads "kim" if the pack declares "kim", else "lou" if it declares "lou",
        // and otherwise stays on "max".
        if (ids.isNotEmpty() && narrator != null && narrator.id !in ids)
            return ids.firstNotNullOfOrNull { id -> voices().firstOrNull { it.id == id } } ?: narrator
        return narrator
    }

    /** Every path story file: its recordings in each voice that reads it, plus its pictures
     *  from the pack root. */
    private fun pathFiles(): List<String> {
        // Every path story recording is fetched once per voice that can read it: with no voices,
        // once from the root; otherwise in its resolvable named voices, or in all voices when none
        // resolve. Ids naming no declared voice are dropped here rather than reported.
        val all = pathStories().flatMap { s ->
            val own = s.narrators.orEmpty().mapNotNull { nid -> voices().firstOrNull { it.id == nid } }
            val readers: List<StoryNarrator?> =
                if (voices().isEmpty()) listOf(null) else own.ifEmpty { voices() }
            // Pictures come from the pack root and are added once, not once per voice.
            readers.flatMap { n -> s.recordings().map { audioPath(n, it) } } + s.pictures()
        }
        // The chime is a recording in the pack ROOT, like `ending`, and is only fetched when
        // the pack has path stories.
        val menu = if (pathStories().isNotEmpty()) listOfNotNull(chime?.takeIf { it.isNotBlank() })
                   else emptyList()
        // The chime is fetched only when at least one path story exists, and a blank chime is
        // skipped.
        return all + menu
    }

    /** The whole-story shelf, in display order.  Empty when the pack declares none. */
    fun fullStories(): List<FullStory> = stories.orEmpty().filterNotNull()

    /** The full story for one combination, or null when none is recorded for it yet. */
    fun fullStory(hero: String, place: String): FullStory? =
        fullStories().firstOrNull { it.hero == hero && it.place == place }

    /** Which reading voice reads one story.  Its own when it declares some that include the
     *  chosen narrator, otherwise its first declared one.  A story recorded once is read in that
     *  reader's voice whoever is chosen. */
    fun reader(story: FullStory, narrator: StoryNarrator?): StoryNarrator? {
        val ids = story.narrators.orEmpty()
        // This follows the same rule as the path story reader. The first named id that is a
        // declared voice wins, and a null narrator is never replaced.
        if (ids.isNotEmpty() && narrator != null && narrator.id !in ids)
            return ids.firstNotNullOfOrNull { id -> voices().firstOrNull { it.id == id } } ?: narrator
        return narrator
    }

    /**
     * The spoken pieces for one combination, in playback order.  When a FULL story covers the
     * combination and has a climax for the chosen thing, it plays as BEGINNING, CLIMAX, END;
     * otherwise the mosaic parts play, so every unrecorded combination still speaks.  Each
     * piece is read through the narrator that reads that story.
     */
    fun partPaths(
        hero: StoryChoice, place: StoryChoice, thing: StoryChoice, narrator: StoryNarrator?
    ): List<String> {
        // The shelf is keyed by hero and place only. The thing picks the climax, so a full story
        // with no climax for this thing falls through to the mosaic.
        val full = fullStory(hero.id, place.id)
        val climax = full?.climaxes?.get(thing.id)
        if (full != null && climax != null) {
            val n = reader(full, narrator)
            // With start "s", climax "c", end "e" and a reader whose folder is "kim", this gives
            // "kim/s", "kim/c", "kim/e".
            return listOf(full.start, climax, full.end).map { audioPath(n, it) }
        }
        // Mosaic parts use the chosen narrator directly, not a story reader, and each piece is
        // already resolved per hero by [parts].
        return parts(hero, place, thing).map { audioPath(narrator, it) }
    }

    /** Every whole-story recording, in every reading voice the story names (or every voice when
     *  it names none), plus its picture, for offline caching. */
    private fun fullStoryFiles(): List<String> = fullStories().flatMap { s ->
        val pieces = listOf(s.start, s.end) + s.climaxes.orEmpty().values
        // Named ids that match no declared voice are dropped, and if none match, every voice is
        // fetched, so any reader [reader] can return is cached.
        val readers = s.narrators.orEmpty().mapNotNull { id -> voices().firstOrNull { it.id == id } }
        val voices: List<StoryNarrator?> = if (voices().isEmpty()) listOf(null) else readers.ifEmpty { voices() }
        // A blank picture is skipped, and the picture is not prefixed with a voice folder.
        voices.flatMap { n -> pieces.map { audioPath(n, it) } }.plus(listOfNotNull(s.picture?.takeIf { it.isNotBlank() }))
    }

    /**
     * The part recordings for one three-pick combination, in spoken order: the opening, the
     * hero, place and thing pieces, then the ending.  Null pieces are skipped.  The [HERO]
     * token marks a per-hero piece, resolved against the chosen hero by [forHero].
     */
    fun parts(hero: StoryChoice, place: StoryChoice, thing: StoryChoice): List<String> =
        listOfNotNull(opening?.takeIf { it.isNotBlank() }, hero.piece, place.piece, thing.piece, ending)
            .map { forHero(it, hero) }

    /** A piece for one hero: the [HERO] token replaced by that hero's id. */
    fun forHero(name: String, hero: StoryChoice): String = name.replace(HERO, hero.id)

    /** Every concrete name a (possibly per-hero) piece takes: its own, or one per hero. */
    private fun everyHero(name: String): List<String> =
        if (name.contains(HERO)) heroes.orEmpty().filterNotNull().map { forHero(name, it) } else listOf(name)

    /** One choice by id, or null when the pack has none with that id. */
    fun hero(id: String): StoryChoice? = heroes.firstOrNull { it.id == id }
    fun place(id: String): StoryChoice? = places.firstOrNull { it.id == id }
    fun thing(id: String): StoryChoice? = objects.firstOrNull { it.id == id }

    // ── The reading voice ────────────────────────────────────────────────────

    /** The pack's reading voices.  Empty when the pack declares none. */
    fun voices(): List<StoryNarrator> = narrators.orEmpty().filterNotNull()

    /** One reading voice, or the first when the id is unknown. */
    fun narrator(id: String?): StoryNarrator? =
        voices().firstOrNull { it.id == id } ?: voices().firstOrNull()

    /**
     * The recording path for one piece, read through one narrator.  A narrated pack prefixes
     * every piece with that narrator's folder; without a narrator the piece is read from the root.
     */
    fun audioPath(narrator: StoryNarrator?, name: String): String =
        if (narrator != null) "${narrator.folder}/$name" else name

    // ── The recordings ───────────────────────────────────────────────────────

    /** Every recording name: the opening and ending, each choice's piece and spoken name, and
     *  the questions, each expanded per hero where it carries the [HERO] token. */
    fun recordings(): List<String> = (listOfNotNull(opening?.takeIf { it.isNotBlank() }, ending) +
        (heroes + places + objects).flatMap { listOf(it.piece, it.sayName) } +
        listOfNotNull(askHero, askPlace, askObject, askKeep)
    ).flatMap(::everyHero)

    /** Everything a device needs fetched: pictures, cards, and every recording in every voice. */
    fun files(): List<String> = (heroes + places + objects)
        .flatMap { listOfNotNull(it.picture, it.card) }
        .plus(listOfNotNull(cover))
        .plus((if (voices().isEmpty()) listOf<StoryNarrator?>(null) else voices())
            .flatMap { n -> recordings().map { audioPath(n, it) } })
        .plus(fullStoryFiles())
        .plus(pathFiles())
        // Custom card clips, fetched like the others.
        .plus(listOfNotNull(makeCard?.takeIf { it.isNotBlank() }, pathsCard?.takeIf { it.isNotBlank() }))

    /** The pack's defects, named. */
    fun problems(): List<String> {
        val out = mutableListOf<String>()
        // Each check tests for null as well as blank, so a defect is added to the list instead of
        // stopping the scan.
        if (id.isNullOrBlank()) out.add("the pack has no id")
        if (ending.isNullOrBlank()) out.add("no ending recording")
        for ((label, choices) in listOf<Pair<String, List<StoryChoice?>?>>(
                "heroes" to heroes, "places" to places, "objects" to objects)) {
            // A wrong count is reported once per list, and each null entry is still reported
            // separately below.
            if (choices == null || choices.size != 3)
                out.add("$label: needs exactly 3, has ${choices?.size ?: 0}")
            choices?.forEachIndexed { i, c ->
                if (c == null) {
                    out.add("$label ${i + 1}: empty")
                } else {
                    listOf("id" to c.id, "name" to c.name, "picture" to c.picture,
                        "sayName" to c.sayName, "piece" to c.piece)
                        .filter { it.second.isNullOrBlank() }
                        .forEach { (field, _) -> out.add("$label ${i + 1}: no $field") }
                }
            }
        }
        // A hero piece is whole by definition: there is only one, so there is one hero in it.
        heroes?.forEachIndexed { i, c ->
            if (c?.piece?.contains(HERO) == true)
                // A hero piece is spoken for that hero alone, so a [HERO] token in it is rejected
                // rather than expanded.
                out.add("heroes ${i + 1}: a hero piece cannot be per hero")
        }
        // Per-hero recording interpolates the hero id into a FILENAME.
        val perHero = listOfNotNull(opening, ending) +
            listOfNotNull(places, objects).flatten().mapNotNull { it?.piece }
        // Hero ids are checked only when some opening, ending, place or thing piece is per hero,
        // because only then does an id become part of a filename.
        if (perHero.any { it.contains(HERO) } &&
            heroes.orEmpty().any { it?.id != null && !it.id.matches(Regex("[a-z0-9-]+")) })
            out.add("per-hero recordings need hero ids made of lowercase letters, digits or '-'")
        val ids = listOfNotNull(heroes, places, objects).flatten().mapNotNull { it?.id }
        // Uniqueness spans all three lists together: a hero and a thing sharing "ball" is
        // reported.
        if (ids.size != ids.toSet().size) out.add("two choices share an id")
        // '+' joins a story's three ids in its key, so an id carrying it would read back as
        // the WRONG picks.
        if (ids.any { it.contains('+') })
            // An id with '+' would split into more than three parts, so [split] would return null
            // for its key.
            out.add("an id contains '+', which is used to join a story's three ids")

        // The reading voices, when the pack has any.
        narrators?.forEachIndexed { i, n ->
            if (n == null) {
                out.add("narrator ${i + 1}: empty")
            } else {
                listOf("id" to n.id, "name" to n.name, "folder" to n.folder)
                    .filter { it.second.isNullOrBlank() }
                    .forEach { (field, _) -> out.add("narrator ${i + 1}: no $field") }
                // The folder lands in a FILENAME: a name with a slash or a capital would escape it
                // or miss on a case-sensitive host.
                if (!n.folder.isNullOrBlank() && !n.folder.matches(Regex("[a-z0-9-]+")))
                    // A blank folder is reported once as missing above, not again here.
                    out.add("narrator ${i + 1}: folder '${n.folder}' must be lowercase letters, digits or '-'")
            }
        }

        // The shelf: one whole story per combination, at most one, and it must resolve.
        val seen = mutableSetOf<String>()
        stories?.forEachIndexed { i, s ->
            if (s == null) {
                out.add("story ${i + 1}: empty")
            } else {
                listOf("id" to s.id, "hero" to s.hero, "place" to s.place,
                    "start" to s.start, "end" to s.end)
                    .filter { it.second.isNullOrBlank() }
                    .forEach { (field, _) -> out.add("story ${i + 1}: no $field") }
                if (s.hero != null && heroes.orEmpty().none { it?.id == s.hero })
                    out.add("story ${s.id}: unknown hero '${s.hero}'")
                if (s.place != null && places.orEmpty().none { it?.id == s.place })
                    out.add("story ${s.id}: unknown place '${s.place}'")
                // Every thing needs a climax in every full story. A missing one still plays,
                // through the mosaic, but is reported.
                objects?.mapNotNull { it?.id }?.filter { s.climaxes?.get(it).isNullOrBlank() }
                    ?.forEach { out.add("story ${s.id}: no climax for '$it'") }
                // The set holds "hero+place", so a repeated pair is reported for every story after
                // the first one.
                if (!seen.add("${s.hero}+${s.place}"))
                    out.add("story ${s.id}: a second full story for ${s.hero} + ${s.place}")
                s.narrators?.filterNot { it in voices().map { v -> v.id } }?.forEach {
                    out.add("story ${s.id}: unknown narrator '$it'")
                }
            }
        }

        // The story paths: each checks itself, their ids are unique and their narrators resolve.
        val pathIds = mutableSetOf<String>()
        paths?.forEachIndexed { i, s ->
            if (s == null) {
                out.add("path story ${i + 1}: empty")
            } else {
                out += s.problems()
                // Path stories without an id are skipped in the duplicate check. Their own
                // [problems] report the missing id.
                if (s.id != null && !pathIds.add(s.id)) out.add("two path stories share the id '${s.id}'")
                s.narrators?.filterNot { it in voices().map { v -> v.id } }?.forEach {
                    out.add("path story ${s.id}: unknown narrator '$it'")
                }
            }
        }

        val narratorIds = voices().mapNotNull { it.id }
        // Duplicate voice ids would make [narrator] and [reader] always resolve to the first one.
        if (narratorIds.size != narratorIds.toSet().size) out.add("two narrators share an id")
        val folders = voices().mapNotNull { it.folder }
        // Two voices sharing a folder would read and cache the same files.
        if (folders.size != folders.toSet().size) out.add("two narrators share a folder")
        return out
    }

    companion object {
        /** The per-hero marker inside a recording name. */
        const val HERO = "{hero}"

        /** A story's key: its three ids joined with '+'.  The inverse of [split]. */
        fun key(hero: String, place: String, thing: String) = "$hero+$place+$thing"

        /** Split a key back into its three ids, or null when it does not have exactly three parts. */
        fun split(key: String): Triple<String, String, String>? {
            // key("kim", "park", "ball") gives "kim+park+ball", which splits back to that triple.
            // "kim+park" or "a+b+c+d" gives null.
            val parts = key.split('+')
            return if (parts.size == 3) Triple(parts[0], parts[1], parts[2]) else null
        }
    }
}
