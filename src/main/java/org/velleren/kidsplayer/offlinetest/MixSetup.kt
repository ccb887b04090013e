package org.velleren.kidsplayer.offlinetest

/**
 * Pure rules of the setup step order, free of Android types.
 *
 * Steps run from [WELCOME] to [CONTENT]; [skips] decides which of them this run hides, and the
 * visible "Step X of N" count is taken over the steps that remain.
 */
object MixSetup {

    const val WELCOME = 0
    const val HOME = 1      // hidden when home is set up automatically
    const val WIFI = 2
    const val BUTTON = 3    // hidden when the button is set up automatically
    const val SPOTIFY = 4
    const val AMAZON = 5
    const val TRIPS = 6     // hidden when Spotify is off
    const val TIME = 7
    const val CONNECT = 8

    /** The last step, where the content is chosen. */
    const val CONTENT = 9

    /**
     * Must stay CONTENT + 1. shownTotal counts WELCOME until COUNT, so a smaller value would drop
     * the content step from the total.
     */
    const val COUNT = 10

    /** Preference key for the saved step. */
    const val KEY = "setupStep3"

    /** Key an older build saved its step under; its value is translated by [fromOld]. */
    const val OLD_KEY = "setupStep"

    const val STREAMING_STEPS = false

    /** Whether [step] is hidden this run. The streaming-service steps are always hidden. */
    fun skips(
        step: Int,
        spotifyOn: Boolean,
        buttonAuto: Boolean = false,
        homeAuto: Boolean = false,
    ): Boolean = when (step) {
        TRIPS -> !spotifyOn
        // These two are hidden whatever the flags say. With Spotify on and nothing automatic,
        // shownTotal is 8 of 10.
        SPOTIFY, AMAZON -> true
        BUTTON -> buttonAuto
        HOME -> homeAuto
        else -> false
    }

    /** The first visible step after [step], or the last step if none remain. */
    fun next(
        step: Int,
        spotifyOn: Boolean,
        buttonAuto: Boolean = false,
        homeAuto: Boolean = false,
    ): Int {
        var s = step.coerceIn(WELCOME, CONTENT)
        // CONTENT is never skipped, so the walk stops there at the latest. Example: from WIFI with
        // Spotify off and the button automatic, steps 3 to 6 are passed and TIME is returned.
        while (++s < CONTENT && skips(s, spotifyOn, buttonAuto, homeAuto)) { }
        // Starting from CONTENT, s reaches 10, and this brings it back to CONTENT.
        return s.coerceAtMost(CONTENT)
    }

    /** The last visible step before [step], or 0 if none remain. */
    fun prev(
        step: Int,
        spotifyOn: Boolean,
        buttonAuto: Boolean = false,
        homeAuto: Boolean = false,
    ): Int {
        var s = step.coerceIn(WELCOME, CONTENT)
        if (s == WELCOME) return WELCOME
        // Stops at WELCOME without testing it, since WELCOME is never skipped.
        while (--s > WELCOME && skips(s, spotifyOn, buttonAuto, homeAuto)) { }
        return s
    }

    /** [step] or the next visible one. */
    fun settle(
        step: Int,
        spotifyOn: Boolean,
        buttonAuto: Boolean = false,
        homeAuto: Boolean = false,
    ): Int {
        var s = step.coerceIn(WELCOME, CONTENT)
        // Ends because CONTENT is never skipped.
        while (s < CONTENT && skips(s, spotifyOn, buttonAuto, homeAuto)) s++
        return s
    }

    /** How many steps this run shows in total. */
    fun shownTotal(
        spotifyOn: Boolean,
        buttonAuto: Boolean = false,
        homeAuto: Boolean = false,
    ): Int = (WELCOME until COUNT).count { !skips(it, spotifyOn, buttonAuto, homeAuto) }

    /** 1-based position of [step] among the steps this run shows. */
    fun shownStep(
        step: Int,
        spotifyOn: Boolean,
        buttonAuto: Boolean = false,
        homeAuto: Boolean = false,
    ): Int = (WELCOME..step.coerceIn(WELCOME, CONTENT))
        .count { !skips(it, spotifyOn, buttonAuto, homeAuto) }

    /** The saved step, a step carried over from the older build, or welcome. */
    fun load(saved: Int?, old: Int?): Int =
        (saved ?: old?.let(::fromOld) ?: WELCOME).coerceIn(WELCOME, CONTENT)

    /** Translates a step saved under [OLD_KEY] into this build's numbering. */
    fun fromOld(old: Int): Int = when {
        // Old steps 0 to 5 keep their number. Old 6 and anything from 8 up land on TIME, old 7 on
        // TRIPS, and negatives on WELCOME.
        old in 0..5 -> old
        old == 6 -> TIME
        old == 7 -> TRIPS
        old >= 8 -> TIME
        else -> WELCOME
    }

    /** How many podcasts or books finish the content step. */
    const val LIBRARY_MIN = 3

    /** Whether enough has been added to move on from the content step. */
    fun libraryNext(n: Int): Boolean = n >= LIBRARY_MIN

    /** Waits between code retries, in milliseconds. */
    val CODE_RETRY_MS = longArrayOf(3_000L, 10_000L, 30_000L)

    /** Copy that changes with how much has been added. */
    fun addedLine(n: Int): String = if (n <= 0) "Nothing added yet" else "$n added so far"
    fun moreLine(n: Int): String {
        // Negative counts are treated as zero. Example: n = 2 leaves one more, worded in the
        // singular.
        val more = LIBRARY_MIN - n.coerceAtLeast(0)
        return when {
            more <= 0 -> "Ready to hand over. You can add more anytime."
            n <= 0 -> "Add $LIBRARY_MIN podcasts or books to finish setup."
            else -> "Add $more more podcast${if (more == 1) "" else "s"} or book${if (more == 1) "" else "s"} to finish setup."
        }
    }
    fun contentTitle(): String = "Now choose what your child listens to"

    /** The library step is skipped when offline. */
    fun librarySkip(online: Boolean): Boolean = !online
}
