/*
 * Immutable track record with id, title and file; seconds defaults to null.
 */
package org.velleren.kidsplayer.offlinetest

data class PartnerTrack(
    val id: String,
    val title: String,
    val file: String,
    val seconds: Int? = null
)
