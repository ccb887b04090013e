/*
 * Immutable record of one partner audio item; ages, picture and tracks default to null when
 * omitted.
 */
package org.velleren.kidsplayer.offlinetest

data class PartnerAudio(
    val id: String,
    val title: String,
    val partner: String,
    val lang: String,
    val ages: String? = null,
    val picture: String? = null,
    val tracks: List<PartnerTrack>? = null
)
