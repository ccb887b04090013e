package org.velleren.kidsplayer.offlinetest

/** Summary of one season: episode count, total size in bytes, and the comingOut flag. */
data class SeasonInfo(val season: Int?, val count: Int, val bytes: Long, val comingOut: Boolean)
