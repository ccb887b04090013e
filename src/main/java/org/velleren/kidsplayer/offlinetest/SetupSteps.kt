package org.velleren.kidsplayer.offlinetest

/**
 * Pure logic for the first-run guide's step order. Steps that offer nothing
 * the user can act on are skipped.
 */
object SetupSteps {
    const val WELCOME = 0
    const val HOME = 1
    const val WIFI = 2
    const val SPOTIFY = 3
    const val MUSIC_CLOUD = 4
    const val CONTENT = 5
    const val TRIPS = 6
    const val TIME = 7
    /**
     * COUNT is one past TIME. TIME is never skipped, so forward walks always stop there.
     */
    const val COUNT = 8

    data class On(val spotify: Boolean, val tgAvailable: Boolean, val tg: Boolean, val tgOffline: Boolean)

    /** Whether step [i] is skipped for the given settings. */
    fun skips(i: Int, on: On): Boolean = when (i) {
        /**
         * Trips runs when Spotify is on, or when TuneGenie is available, on and offline.
         */
        TRIPS -> !on.spotify && !(on.tgAvailable && on.tg && on.tgOffline)
        MUSIC_CLOUD -> !on.tgAvailable
        else -> false
    }

    fun next(i: Int, on: On): Int {
        var n = i + 1
        while (n < COUNT - 1 && skips(n, on)) n++
        return n.coerceAtMost(COUNT - 1)
    }

    fun prev(i: Int, on: On): Int {
        if (i <= 0) return 0
        var p = i - 1
        // WELCOME is never skipped, so walking back always lands on a runnable step.
        while (p > 0 && skips(p, on)) p--
        return p
    }

    /** Park on the first step from [i] on that will actually run. */
    fun settle(i: Int, on: On): Int {
        var n = i.coerceIn(0, COUNT - 1)
        while (n < COUNT - 1 && skips(n, on)) n++
        return n
    }

    /** Steps this setup will actually run, for "Step i of N" in the header. */
    fun shownTotal(on: On): Int = (0 until COUNT).count { !skips(it, on) }

    /** Of those, how many are at or behind [i] — the header reports progress. */
    fun shownStep(i: Int, on: On): Int = (0..i.coerceIn(0, COUNT - 1)).count { !skips(it, on) }

    /** Where a user stopped in a flow with [old] steps, shown against [new]. */
    fun load(old: Int?, new: Int?): Int = when {
        new == null -> fromOld(old ?: WELCOME)
        // Example: old 4 and new 5 agree because toOld(5) = 4, so 5 is kept. Old 4 with new 4
        // disagree and give fromOld(4) = 5.
        old != null && toOld(new) != old -> fromOld(old)   // layout moved under an old save
        else -> new                                        // current step, trusted
    }.coerceIn(WELCOME, COUNT - 1)

    /** An old step number read as a current one: everything from the Music
     *  Cloud page on shifts up by one. */
    fun fromOld(old: Int): Int = if (old >= MUSIC_CLOUD) old + 1 else old

    /**
     * New MUSIC_CLOUD and new CONTENT both map back to old 4.
     */
    fun toOld(new: Int): Int = if (new > MUSIC_CLOUD) new - 1 else new
}
