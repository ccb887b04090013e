package org.velleren.kidsplayer.offlinetest

/**
 * As a data class, equality covers all six fields, not id alone.
 */
data class StoryChoice(
    val id: String,
    val name: String,
    val picture: String,
    val sayName: String,
    val piece: String,
    // Optional; null when the story has no card.
    val card: String? = null,
)
