package org.velleren.kidsplayer.offlinetest

/** One Spotify thing (or a local / podcast item) that Mixette can queue for the kid. */
data class SpotifyItem(
    /** playlist | album | show | episode | track | audiobook | local (device files) | pod (podcast). */
    val type: String,
    /** 22-char id for Spotify items. */
    val id: String,
    /** Item gets a "tg:" URI instead of "spotify:". */
    val musicCloud: Boolean = false,
    /** Item gets an "amz:" URI (Amazon). */
    val amazon: Boolean = false,
) {
    /**
     * Order matters: local and pod ignore the flags, and musicCloud beats amazon.
     * SpotifyItem("album", "x", musicCloud = true) gives "tg:album:x".
     */
    val uri: String get() = when {
        type == "local" -> "pix:local:$id"
        type == "pod" -> "pix:pod:$id"
        musicCloud -> "tg:$type:$id"
        amazon -> "amz:$type:$id"
        else -> "spotify:$type:$id"
    }

    /** True for items that hand off to the real Spotify app. */
    val isSpotify get() = type != "local" && type != "pod" && !musicCloud && !amazon

    /** Types that are collections you can pick a song from (as opposed to a single play-one item). */
    val hasSongsInside get() = type == "playlist" || type == "album" || type == "show" || type == "audiobook"
}
