/*
 * Holds a narrator's id, display name and folder as one value.
 */
package org.velleren.kidsplayer.offlinetest

data class StoryNarrator(
    val id: String,
    val name: String,
    val folder: String,
)
