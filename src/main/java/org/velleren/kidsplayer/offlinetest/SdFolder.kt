package org.velleren.kidsplayer.offlinetest

/**
 * A folder on the card, with its subfolders and songs.
 */
data class SdFolder(
    val name: String,
    /** Path relative to the card root, '/'-separated. */
    val rel: String,
    val folders: List<SdFolder>,
    val songs: List<SdSong>,
) {
    /** Songs in this folder and every folder beneath it. */
    val total: Int get() = songs.size + folders.sumOf { it.total }

    /**
     * Counts every folder below this one, not this one itself.
     */
    fun folderCount(): Int = folders.size + folders.sumOf { it.folderCount() }

    /** The folder at [path] in this subtree, or null when there is none. */
    fun find(path: String): SdFolder? {
        if (path == rel) return this
        // The "/" stops "a/b" from descending into "a/bc".
        return folders.firstOrNull { path == it.rel || path.startsWith(it.rel + "/") }?.find(path)
    }
}
