/*
 * Versioned partner collection record; ages and picture may be null but have no defaults, and
 * tracks is required.
 */
package org.velleren.kidsplayer.offlinetest

data class PartnerCollection(
    val id: String,
    val version: Int,
    val title: String,
    val partner: String,
    val lang: String,
    val ages: String?,
    val picture: String?,
    val tracks: List<PartnerTrackFile>
)
