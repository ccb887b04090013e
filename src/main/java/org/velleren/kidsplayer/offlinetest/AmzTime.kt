package org.velleren.kidsplayer.offlinetest

/** Pure daily time-limit math. */
object AmzTime {
    /** Time is "up" when the seconds used today reach the base limit plus today's extra minutes (usage and extra only count on the same day). */
    fun isUp(limitMin: Int, usedDay: String?, today: String, usedSec: Int, extraMin: Int): Boolean {
        // A zero or negative limit means no limit, so time is never up.
        if (limitMin <= 0) return false
        val extra = if (usedDay == today) extraMin else 0
        val baseSec = if (usedDay == today) usedSec else 0
        // For example, 30 minutes plus 10 extra gives 2400 seconds.
        return baseSec >= (limitMin + extra) * 60
    }
}
