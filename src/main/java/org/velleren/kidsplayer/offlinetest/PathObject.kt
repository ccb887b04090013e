package org.velleren.kidsplayer.offlinetest

/**
 * The thing the engine will talk about: a word for it and a picture of it.
 */
data class PathObject(
    val id: String,
    val label: String,
    /** File name of the picture, e.g. "fruit_apple.jpg". */
    val picture: String,
    /** The piece this object belongs to. */
    val piece: String,
    val name: String? = null,
)
