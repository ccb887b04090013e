package org.velleren.kidsplayer.offlinetest

import com.google.gson.Gson

// What is being played, where it is from, and where we are in it. One
// value, saved whole.
data class AmzPlay(
  val playlistId: String,
  val picks: List<Int>,
  val index: Int,
  // Which shuffle this is. Null when there is none.
  val mixId: String? = null,
) {
  /**
   * An index past the end falls back to the first pick. Empty picks give 1.
   */
  val position: Int get() = picks.getOrElse(index) { picks.firstOrNull() ?: 1 }

  val isLast: Boolean get() = index >= picks.size - 1

  companion object {
    private val gson = Gson()

    fun toJson(p: AmzPlay): String = gson.toJson(p)

    fun fromJson(json: String?): AmzPlay? {
      if (json.isNullOrBlank()) return null
      val obj = runCatching { gson.fromJson(json, AmzPlay::class.java) }
        .getOrNull() ?: return null
      val id = obj.playlistId ?: return null
      // Picks below 1 are dropped, so every kept position is at least 1.
      val picks = (obj.picks ?: emptyList()).filterNotNull().filter { it >= 1 }
      if (picks.isEmpty()) return null
      // Index is clamped into range: index 7 with 3 picks becomes 2.
      return AmzPlay(id, picks, obj.index.coerceIn(0, picks.size - 1), obj.mixId)
    }
  }
}
