/*
 * One song of an AmzPlaylist; AmzJson.fromJson drops any without an asin and blanks missing text.
 */
package org.velleren.kidsplayer.offlinetest

data class AmzSong(
  val n: Int,
  val asin: String,
  val title: String,
  val artist: String,
  val album: String,
  val artUrl: String? = null,
  val durationMs: Long = 0,
  val qid: Long? = null,
)
