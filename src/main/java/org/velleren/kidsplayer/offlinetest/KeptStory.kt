package org.velleren.kidsplayer.offlinetest

/**
 * A story kept on the device, with when it was made, how often and when it was last played.
 * Plain data.
 */
data class KeptStory(
    val key: String,
    val made: Long,
    val plays: Int,
    val lastPlayed: Long,
)
