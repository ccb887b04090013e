package org.velleren.kidsplayer.offlinetest

/** One file of a path. [picture] may be null. */
data class PathPart(
    val file: String,
    val picture: String?,
    val kind: Kind,
    val bar: Int,
    val shared: Boolean = false,
) {
    enum class Kind { PIECE, CHIME, QUESTION }
}
