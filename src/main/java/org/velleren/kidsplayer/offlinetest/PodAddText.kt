package org.velleren.kidsplayer.offlinetest

/** Pure bits for the Podcasts add screen: which catalogue rows are shown and what the text lines read. Nothing here touches the UI, so it is all checkable off the device. */
object PodAddText {

    /** The languages chip row. */
    val LANGS = listOf("en" to "EN", "es" to "ES", "fr" to "FR")

    /** The language already showing in the player is the default; anything unknown falls back to English. */
    fun defaultLang(playerLang: String?): String =
        when (playerLang?.trim()?.lowercase()) { "es" -> "es"; "fr" -> "fr"; else -> "en" }

    /** Only the shows in the chosen language, in the given order. */
    fun suggested(shows: List<StarterShow>, lang: String): List<StarterShow> =
        shows.filter { it.lang == lang }

    /** The name and the trimmed description after a dot, or just the name when there is no description. */
    fun oneLine(name: String, what: String?): String =
        if (what.isNullOrBlank()) name else "$name · ${what.trim()}"

    /** The counter of shows added so far. */
    fun addedChip(n: Int): String = if (n <= 0) "Nothing added yet" else "$n added"

    /** How many shows one search came back with: "1 show", "50 shows". */
    fun shows(n: Int): String = if (n == 1) "1 show" else "$n shows"

    /** The end of the line above the results: what was searched for and where the results came from. */
    fun resultsTail(words: String): String = " for “${words.trim()}” · from Podcast Index"

    /** The whole line above the results. */
    fun resultsLine(n: Int, words: String): String = shows(n) + resultsTail(words)
}
