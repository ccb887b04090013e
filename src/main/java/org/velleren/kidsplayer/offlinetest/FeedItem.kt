package org.velleren.kidsplayer.offlinetest

// The image property has a default value of null.
data class FeedItem(
    val guid: String,
    val title: String,
    val date: Long?,
    val season: Int?, val number: Int?,
    val type: String?, val durSec: Int?,
    val url: String, val mime: String?,
    val bytes: Long?,
    val image: String? = null
)
