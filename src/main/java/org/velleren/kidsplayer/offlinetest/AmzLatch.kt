package org.velleren.kidsplayer.offlinetest

data class AmzLatch(val asin: String, val until: Long) {
  /**
   * Keeps holding until the asked-for asin shows or until passes. A null asin never matches.
   */
  fun holds(nowAsin: String?, now: Long) = nowAsin != asin && now < until

  // We are on the song we asked for.
  fun landed(nowAsin: String?) = nowAsin == asin

  // The hold is over: whatever is showing now is the song, good or bad.
  fun expired(now: Long) = now >= until

  companion object {
    const val HOLD_MS = 6_000L
  }
}
