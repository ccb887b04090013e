package org.velleren.kidsplayer.offlinetest

/**
 * One play report.
 */
data class TgPlayEvent(
    val trackId: String,
    /** One of [START], [PROGRESS], [END], [SKIP]. */
    val type: String,
    val seconds: Int,
    val guid: String,
    val sourceId: String?,
    /** When it was played, in milliseconds. */
    val atMs: Long,
) {
    /**
     * These are the values type is meant to hold, but the class does not reject other strings.
     */
    companion object {
        const val START = "Start"
        const val PROGRESS = "Progress"
        const val END = "End"
        const val SKIP = "Skip"
    }
}
