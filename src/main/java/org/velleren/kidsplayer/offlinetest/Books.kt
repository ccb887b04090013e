package org.velleren.kidsplayer.offlinetest

import com.google.gson.JsonParser
import java.text.Normalizer

/**
 * The parsed Mixette index: parsing (anything non-https dropped), search that folds case and accents,
 * and the display strings. Pure functions only, no Android types.
 */
object Books {

    /** How many books a language section shows. */
    const val SHOWN = 60

    /** The languages offered, as (code, label). */
    val LANGS: List<Pair<String, String>> = listOf("en" to "EN", "es" to "ES", "fr" to "FR")

    /**
     * Parse the Mixette index; entries without an https:// feed are dropped, and any parse failure
     * yields an empty list.
     */
    fun parse(json: String): List<Book> = runCatching {
        // Each book needs "id", "t" and "l"; one missing or mistyped entry throws, and runCatching
        // then yields an empty list for the whole index.
        JsonParser.parseString(json).asJsonObject.getAsJsonArray("books").mapNotNull { el ->
            val o = el.asJsonObject
            val rss = o.get("rss")?.asString ?: return@mapNotNull null
            if (!rss.startsWith("https://")) return@mapNotNull null
            Book(
                id = o.get("id").asInt,
                title = o.get("t").asString,
                author = o.get("a")?.asString ?: "",
                lang = o.get("l").asString,
                secs = o.get("s")?.asInt ?: 0,
                chapters = o.get("n")?.asInt ?: 0,
                rss = rss,
                first = o.get("f")?.asInt ?: 0,
            )
        }
    }.getOrDefault(emptyList())

    /** Lowercase and strip accents: "Niños" -> "ninos". */
    fun fold(s: String): String =
        Normalizer.normalize(s.lowercase(), Normalizer.Form.NFD).replace(MARKS, "")

    /**
     * The duration: total seconds to minutes, rounded to the nearest minute; at least 1 min.
     */
    fun duration(secs: Int): String {
        // 89 s gives (89+30)/60 = 1 min; 3570 s rounds to 60 min and prints "1 h"; 0 s still
        // prints "1 min".
        val min = maxOf(1, (secs + 30) / 60)
        if (min < 60) return "$min min"
        val h = min / 60
        val m = min % 60
        return if (m == 0) "$h h" else "$h h $m min"
    }

    /** "14 chapters" / "1 chapter". */
    fun chapters(n: Int): String = if (n == 1) "1 chapter" else "$n chapters"

    /** "Author · duration", leaving out blank parts. */
    fun line(b: Book): String =
        listOf(b.author, duration(b.secs)).filter { it.isNotBlank() }.joinToString(" \u00B7 ")

    /**
     * The chapter name for display. In a multi-chapter book with a positive number, a title that is
     * neither already labeled ("Chapter 7 - ...", "Chapitre 7", "Parte 2") nor starts with a digit
     * becomes "{number}. {title}"; labeled titles pass through. A missing title becomes
     * "Chapter {number}", or just "Chapter" with no number.
     */
    fun chapterTitle(title: String?, number: Int?, count: Int): String {
        val t = (title ?: "").trim()
        // A single-chapter book, or a missing or non-positive number, keeps the title as given, so
        // "The Storm" with 3 of 10 becomes "3. The Storm" but with count 1 stays "The Storm".
        if (number != null && number > 0 && count > 1) {
            if (t.isEmpty()) return "Chapter $number"
            val labeled = Regex("""^((chapter|chapitre|cap[ií]tulo|part|parte|partie)\b|cap\.|ch\.)""", RegexOption.IGNORE_CASE)
            return if (!labeled.containsMatchIn(t) && !Regex("""^\d""").containsMatchIn(t)) "$number. $t" else t
        }
        return t.ifEmpty { if (number != null) "Chapter $number" else "Chapter" }
    }

    /**
     * The title filter: words ANDed, a match on the folded title+author; start-of-title matches sort
     * first, then by the book's `first` value (0 last), then alphabetical.
     *
     * Memoized on (books instance, lang, query), so repeated calls with the same input return at once.
     */
    @Synchronized
    fun list(all: List<Book>, lang: String, words: String): List<Book> {
        val key = Triple(all, lang, words)
        // The books list is matched by identity, so an equal but new list recomputes, while a list
        // mutated in place returns the earlier result. @Synchronized keeps memoKey and memo
        // updated together.
        if (memoKey?.let { it.first === all && it.second == lang && it.third == words } == true) return memo
        return compute(all, lang, words).also { memoKey = key; memo = it }
    }

    private var memoKey: Triple<List<Book>, String, String>? = null
    private var memo: List<Book> = emptyList()

    private fun compute(all: List<Book>, lang: String, words: String): List<Book> {
        val base = all.filter { it.lang == lang }
        val q = fold(words.trim()).split(Regex("\\s+")).filter { it.isNotEmpty() }
        // An empty or whitespace-only query lists every book in the language, ordered by first and
        // then by title.
        if (q.isEmpty())
            return base.sortedWith(compareBy({ if (it.first > 0) it.first else Int.MAX_VALUE }, { it.foldedTitle }))
        return base
            .filter { b -> q.all { b.foldedAll.contains(it) } }
            .sortedWith(
                compareBy<Book> { !it.foldedTitle.startsWith(q.first()) }
                    .thenBy { if (it.first > 0) it.first else Int.MAX_VALUE }
                    .thenBy { it.foldedTitle })
    }

    // About 64 kbps.
    fun estBytes(secs: Int): Long = secs * 8_000L

    /**
     * NFD splits accented letters into a base letter and a nonspacing mark, which this removes.
     */
    private val MARKS = Regex("\\p{Mn}+")
}
