package org.velleren.kidsplayer.offlinetest

/** One customize-mode search result. */
data class SearchHit(
    val title: String,
    val artist: String,   // publisher/organization the show belongs to
    val feed: String,     // RSS feed URL
    val image: String?,
    val episodes: Int?,
)
