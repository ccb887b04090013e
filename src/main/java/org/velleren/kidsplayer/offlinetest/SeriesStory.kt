package org.velleren.kidsplayer.offlinetest

data class SeriesStory(
    val id: String,
    val title: String,
    val summary: String? = null,
    val picture: String,
    val episodeCount: Int? = null,
    val episodes: List<SeriesEpisode>? = null,
    val defaults: Map<String, String>? = null,
) {
    /**
     * sortedBy is stable, so episodes sharing n keep list order and episode() returns the first.
     */
    fun list(): List<SeriesEpisode> = episodes.orEmpty().filterNotNull().sortedBy { it.n }

    /**
     * The announced episodeCount can exceed the episodes actually listed.
     */
    fun count(): Int = maxOf(episodeCount ?: 0, list().size)

    fun episode(n: Int): SeriesEpisode? = list().firstOrNull { it.n == n }

    /** The earliest ready episode not yet heard. Falls back to the earliest
     *  ready episode when every ready one has been heard. */
    fun next(heard: Set<Int>): SeriesEpisode? =
        list().firstOrNull { it.ready() && it.n !in heard }
            ?: list().firstOrNull { it.ready() }

    /** The next episode in order a listener has not yet heard, whether or not it
     *  is ready. */
    fun upNext(heard: Set<Int>): SeriesEpisode? =
        list().firstOrNull { it.n !in heard }

    /** The pick made in the episode that remembers [key], or the story's default
     *  for that key when no pick was made there. */
    fun remembered(key: String, picks: Map<Int, String>): String? {
        // Only the first episode with this key counts; with no pick and no default, null results.
        val scene = list().firstOrNull { it.remember == key } ?: return null
        return picks[scene.n] ?: defaults?.get(key)
    }
}
