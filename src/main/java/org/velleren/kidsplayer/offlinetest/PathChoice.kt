package org.velleren.kidsplayer.offlinetest

/**
 * One fork offered partway through a training story. The kid taps one of
 * [options] to steer what follows.
 */
data class PathChoice(
    val id: String,
    /** The spoken question, e.g. "What will you split first?" */
    val question: String,
    /** The prompt again if the kid doesn't tap. */
    val again: String,
    /** The script cue that puts this question on the buttons. */
    val ask: String,
    /** The cue to put it on again if the kid still doesn't choose. */
    val askAgain: String,
    val options: List<PathOption?>,
    val then: String? = null,
    val thenPicture: String? = null,
) {
    /** The options that are present, never a null gap. */
    fun answers(): List<PathOption> = options.orEmpty().filterNotNull()
}
