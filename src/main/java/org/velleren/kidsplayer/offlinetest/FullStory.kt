/*
 * Holds a story's id, hero, place, start and end, plus optional title, climaxes, narrators,
 * picture and version.
 */
package org.velleren.kidsplayer.offlinetest

data class FullStory(
    val id: String,
    val title: String? = null,
    val hero: String,
    val place: String, val start: String, val end: String,
    val climaxes: Map<String, String>? = null,
    val narrators: List<String>? = null,
    val picture: String? = null,
    val version: Int? = null,
)
