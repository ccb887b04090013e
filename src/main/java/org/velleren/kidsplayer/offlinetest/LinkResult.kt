package org.velleren.kidsplayer.offlinetest

/** Result of a link lookup: the found item, or the input with the reason it failed. */
sealed class LinkResult {
    data class Ok(val item: SpotifyItem) : LinkResult()
    /**
     * The raw input is kept next to the reason it failed.
     */
    data class Problem(val input: String, val reason: String) : LinkResult()
}
