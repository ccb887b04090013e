package org.velleren.kidsplayer.offlinetest

/**
 * From a time string to seconds: "h:mm:ss", "mm:ss" or "ss";
 * fractions after a dot are dropped.
 */
object Durations {
    /** Seconds from a time string, or null if there is none, it cannot be read or the time is not above zero. */
    fun seconds(raw: String?): Int? {
        raw ?: return null
        // "1:05.7" becomes "1:05", which gives 65.
        val parts = raw.trim().substringBefore('.').split(":")
        // One non-numeric part makes the whole result null.
        val nums = parts.map { it.trim().toIntOrNull() ?: return null }
        val secs = when (nums.size) {
            1 -> nums[0]
            2 -> nums[0] * 60 + nums[1]
            // "1:02:03" gives 3723. Parts are not range-checked, so "1:75" gives 135.
            3 -> nums[0] * 3600 + nums[1] * 60 + nums[2]
            else -> return null
        }
        // A total of zero or below gives null.
        return secs.takeIf { it > 0 }
    }
}
