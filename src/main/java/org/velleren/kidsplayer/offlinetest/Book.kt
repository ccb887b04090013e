/*
 * Holds one parsed book entry, with lazily computed folded strings that are computed once and
 * reused for search matching and sorting.
 */
package org.velleren.kidsplayer.offlinetest

/** One audiobook, parsed from the Mixette index. */
data class Book(
    val id: Int,
    val title: String,
    val author: String,
    val lang: String,
    val secs: Int,
    val chapters: Int,
    val rss: String,
    val first: Int,
) {
    val foldedTitle: String by lazy { Books.fold(title) }
    /**
     * Title and author are joined with a space, so each query word may match in either one.
     */
    val foldedAll: String by lazy { Books.fold("$title $author") }
}
