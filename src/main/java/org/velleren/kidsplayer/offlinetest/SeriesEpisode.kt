/*
 * Models an episode as a before piece, two optional choice paths and an after piece, checking
 * completeness and collecting file references.
 */
package org.velleren.kidsplayer.offlinetest

data class SeriesEpisode(
    val n: Int,
    val title: String,
    val picture: String? = null,
    val before: String? = null,
    val beforeSec: Double? = null,
    val ask: String? = null,
    val again: String? = null,
    val a: SeriesPath? = null,
    val b: SeriesPath? = null,
    val after: String? = null,
    val afterSec: Double? = null,
    val remember: String? = null,
) {
    /**
     * Needs non-blank before and after plus both paths with a piece; ask, again and pictures are
     * optional.
     */
    fun ready(): Boolean {
        if (before.isNullOrBlank() || after.isNullOrBlank()) return false
        if (a?.ok() != true) return false
        if (b?.ok() != true) return false
        return true
    }

    fun paths(): List<SeriesPath> = listOfNotNull(a, b)

    /**
     * A null id finds nothing; on duplicate ids, a wins.
     */
    fun path(id: String?): SeriesPath? = paths().firstOrNull { it.id == id }

    fun files(): List<String> = listOfNotNull(
        before,
        again,
        a?.piece,
        b?.piece,
        after,
        picture,
        a?.picture,
        b?.picture,
    ).filter { it.isNotBlank() }
}
