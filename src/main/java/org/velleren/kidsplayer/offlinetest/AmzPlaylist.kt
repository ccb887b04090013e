package org.velleren.kidsplayer.offlinetest

/**
 * Built by AmzJson.fromJson, where songs without an asin are left out.
 */
data class AmzPlaylist(
  val id: String,
  val link: String,
  val queueTitle: String?,   // null when no title was read
  val readAt: Long,
  val songs: List<AmzSong>,
)
