package org.velleren.kidsplayer.offlinetest

/**
 * A Tuned Global track, with just what code outside the client needs.
 */
data class TgTrack(val id: String, val title: String, val artist: String, val seconds: Int) {
    /** A stable identity string for this track. */
    val uri: String get() = "tg:track:$id"
}
