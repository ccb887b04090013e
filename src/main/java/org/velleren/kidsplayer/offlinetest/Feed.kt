package org.velleren.kidsplayer.offlinetest

/**
 * Data model for a podcast feed and its episodes.
 */
data class Feed(
    val title: String?,
    val author: String?,
    val image: String?,
    val newFeedUrl: String?,
    val lang: String?,
    val items: List<FeedItem>
)
