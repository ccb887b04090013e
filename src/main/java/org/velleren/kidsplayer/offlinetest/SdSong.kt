package org.velleren.kidsplayer.offlinetest

/** A media file found on the phone's removable card: one row of the SD Card tab.
 *  `uri` is optional and may be null. */
data class SdSong(
    val path: String,
    val title: String,
    val durationMs: Long,
    val uri: String? = null,
)
