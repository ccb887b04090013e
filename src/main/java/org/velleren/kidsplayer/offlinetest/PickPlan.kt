package org.velleren.kidsplayer.offlinetest

/** Decides what to do as playback nears the end of the current pick. */
object PickPlan {
    /** Lead time before the end of a piece at which to move on. */
    const val EARLY_MS = 1_000L
    /** Lead time before the end of the last piece at which to pause. */
    const val PAUSE_EARLY_MS = 500L

    /** Milliseconds until the next step is due; [Long.MAX_VALUE] when the duration is unknown. */
    fun dueInMs(play: AmzPlay, posMs: Long, durMs: Long): Long {
        if (durMs <= 0) return Long.MAX_VALUE
        // With durMs 10000 and posMs 8500 this gives 500, or 1000 for the last piece. It is
        // clamped to 0 once the lead point passes, so a late poll still acts.
        return (durMs - (if (play.isLast) PAUSE_EARLY_MS else EARLY_MS) - posMs).coerceAtLeast(0)
    }

    /**
     * Returns Keep until the lead point before the end, then one of the other steps.
     */
    fun decide(play: AmzPlay, posMs: Long, durMs: Long): Step {
        if (durMs <= 0) return Step.Keep
        if (dueInMs(play, posMs, durMs) > 0) return Step.Keep
        // Checked before picks[index + 1] is read.
        if (play.isLast) return Step.Pause
        val next = play.index + 1
        // Consecutive picks advance within the playlist; anything else jumps.
        return if (play.picks[next] == play.picks[play.index] + 1) Step.Advance(next) else Step.Jump(next)
    }

    sealed class Step {
        data class Advance(val index: Int) : Step()   // consecutive pick
        data class Jump(val index: Int) : Step()      // non-consecutive pick
        object Pause : Step()                         // last piece reached its end
        object Keep : Step()
    }
}
