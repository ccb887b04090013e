package org.velleren.kidsplayer.offlinetest

import com.google.gson.Gson

object AmzJson {
  private val gson = Gson()

  fun toJson(pl: AmzPlaylist): String = gson.toJson(pl)

  fun fromJson(json: String?): AmzPlaylist? {
    if (json.isNullOrBlank()) return null
    // Gson skips the constructor, so fields declared non-null can still be
    // null here, and some input parses to a null object without throwing.
    val obj = runCatching { gson.fromJson(json, AmzPlaylist::class.java) }
      .getOrNull() ?: return null
    // A playlist without an id is dropped whole. Songs, title and link can be defaulted, but the
    // id cannot.
    val id = obj.id ?: return null
    // A half-read song is skipped, not allowed to blank out the whole list.
    val songs = (obj.songs ?: emptyList()).filterNotNull().mapNotNull { s ->
      AmzSong(
        n = s.n,
        asin = s.asin ?: return@mapNotNull null,
        title = s.title ?: "",
        artist = s.artist ?: "",
        album = s.album ?: "",
        artUrl = s.artUrl,
        durationMs = s.durationMs,
        qid = s.qid,
      )
    }
    // readAt is a primitive, so JSON that lacks it reads as 0, not null.
    return AmzPlaylist(id, obj.link ?: "", obj.queueTitle, obj.readAt, songs)
  }
}
