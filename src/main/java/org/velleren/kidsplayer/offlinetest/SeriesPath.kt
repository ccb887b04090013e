/*
 * Holds one choice of an episode, usable only when its piece is non-blank.
 */
package org.velleren.kidsplayer.offlinetest

data class SeriesPath(
    val id: String,
    val label: String,
    val picked: String? = null,
    val picture: String? = null,
    val piece: String? = null,
    val sec: Double? = null,
) {
    fun ok(): Boolean = !piece.isNullOrBlank()
}
