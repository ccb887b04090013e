package org.velleren.kidsplayer.offlinetest

import java.util.Locale

object KidSections {
    /**
     * These keys are compared with saved strings in tab. Renaming one sends an old saved value to
     * the content-based default.
     */
    const val BOOKS: String = "books"
    const val MAKE: String = "make"
    const val MUSIC: String = "music"

    /** Retired section key; [tab] maps it to [PODCASTS]. */
    const val OLD_STORIES: String = "stories"

    /** Languages the list can be narrowed to, code mapped to its display name. */
    val LANGS: List<Pair<String, String>> = listOf(
        "all" to "All",
        "en" to "English",
        "es" to "Español",
        "fr" to "Français",
    )

    /** Pastel colours; [softColor] picks one per name. */
    val SOFT: List<Int> = listOf(
        0xFFF6E3B4.toInt(),
        0xFFDCE6F4.toInt(),
        0xFFE2EDE6.toInt(),
        0xFFF4DCDC.toInt(),
    )
    const val PODCASTS: String = "podcasts"

    /** Sections that expose the language filter: podcasts and books. */
    fun hasLanguages(tab: String): Boolean = tab == PODCASTS || tab == BOOKS

    /** The section to open, from the saved one and which sections have content.
     *  [OLD_STORIES] opens as [PODCASTS]; [MAKE] only while [storiesOn]. */
    fun tab(
        saved: String?,
        storiesOn: Boolean,
        hasMusic: Boolean,
        hasPodcasts: Boolean,
        hasBooks: Boolean,
    ): String = when {
        saved == MAKE -> if (storiesOn) MAKE else MUSIC
        saved == OLD_STORIES -> PODCASTS
        // A recognised saved section wins even if it is empty. Content is only checked when saved
        // is null or unknown.
        saved == PODCASTS || saved == BOOKS || saved == MUSIC -> saved
        // Without music, podcasts win over books. If nothing has content, the result is MUSIC.
        !hasMusic && hasPodcasts -> PODCASTS
        !hasMusic && hasBooks -> BOOKS
        else -> MUSIC
    }

    /** Human title for the header. */
    fun title(tab: String): String = when (tab) {
        BOOKS -> "Audiobooks"
        MAKE -> "Mixette Originals"
        PODCASTS -> "Podcasts"
        else -> "Music"
    }

    /**
     * Only "audiobook" maps to BOOKS. Any other kind, null included, maps to PODCASTS.
     */
    fun tabFor(kind: String?): String = if (kind == "audiobook") BOOKS else PODCASTS

    /**
     * Anything but BOOKS, including null and MUSIC, becomes PODCASTS.
     */
    fun storySide(saved: String?): String = if (saved != BOOKS) PODCASTS else BOOKS

    /** The saved language code if it is one of [LANGS], else "all". */
    fun picked(saved: String?): String =
        saved?.takeIf { code -> LANGS.any { it.first == code } } ?: "all"

    /** The first two letters of [raw], lowercased, or null unless both are a–z. */
    fun langKey(raw: String?): String? =
        raw?.trim()?.lowercase(Locale.ROOT)?.take(2)
            ?.takeIf { key -> key.length == 2 && key.all { it in 'a'..'z' } }

    /**
     * Unless picked is "all", items without a two-letter a–z language are dropped. For example,
     * "EN-us" matches "en".
     */
    fun <T> filter(items: List<T>, picked: String, langOf: (T) -> String?): List<T> =
        if (picked == "all") items else items.filter { langKey(langOf(it)) == picked }

    /**
     * A code other than en, es or fr, including "all", gets the message without a language name.
     */
    fun nothingIn(picked: String, tab: String = PODCASTS): String {
        val what = if (tab == BOOKS) "audiobooks" else "podcasts"
        val language = when (picked) {
            "en" -> "English"
            "es" -> "Spanish"
            "fr" -> "French"
            else -> null
        }
        return if (language == null) "No $what in this language yet." else "No $what in $language yet."
    }

    /** A stable colour from [SOFT] for the trimmed, lowercased name. */
    fun softColor(name: String): Int =
        SOFT[Math.floorMod(name.trim().lowercase(Locale.ROOT).hashCode(), SOFT.size)]
}
