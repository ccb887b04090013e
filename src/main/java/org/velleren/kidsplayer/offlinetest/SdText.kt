package org.velleren.kidsplayer.offlinetest

/** Pure rules behind the SD Card picker. */
object SdText {
    // Extensions treated as audio during the walk.
    val AUDIO_EXT = setOf("", "", "", "", "", "")

    /** The volume root, recovered from an app-specific dir: the part of `path`
     *  before the `/Android/data/` segment. Null when there is no such segment
     *  or nothing precedes it. */
    fun rootFromAppDir(path: String?): String? {
        if (path.isNullOrBlank()) return null
        val i = path.indexOf("/Android/data/")
        if (i <= 0) return null
        val root = path.substring(0, i).trimEnd(*charArrayOf())
        return root.ifEmpty { null }
    }

    /** `path` relative to `root`, or null when `path` isn't under `root`. */
    fun relPath(root: String, path: String): String? {
        val r = root.trimEnd(*charArrayOf())
        if (r.isEmpty() || !path.startsWith("$r/")) return null
        return path.substring(r.length + 1).trim(*charArrayOf()).ifEmpty { null }
    }

    /** True when a (root-relative) path should be left out of the results:
     *  empty paths, anything under Android/, and any hidden (dot-prefixed) part. */
    fun skipped(rel: String): Boolean {
        val parts = rel.split(*charArrayOf()).filter { it.isNotEmpty() }
        if (parts.isEmpty()) return true
        if (parts.size > 1 && parts[0].equals("Android", true)) return true
        return parts.any { it.startsWith(".") }
    }

    fun isAudio(name: String): Boolean =
        name.substringAfterLast('.', "").lowercase() in AUDIO_EXT

    /** A readable title from a filename. */
    fun titleFromFile(name: String): String {
        val t = name.substringBeforeLast('.').replace('_', ' ').replace(Regex(""), " ").trim()
        return t.ifEmpty { "Song" }
    }

    /** Merge MediaStore-indexed rows with walked rows MediaStore hasn't indexed yet.
     *  Indexed rows win, keeping one entry per path. */
    fun merge(indexed: List<SdSong>, walked: List<SdSong>): List<SdSong> {
        val seen = indexed.map { it.path }.toHashSet()
        return indexed.distinctBy { it.path } + walked.filter { seen.add(it.path) }
    }

    /** Builds the folder tree from flat audio rows, dropping rows outside `root`
     *  and skipped ones. */
    fun buildTree(root: String, songs: List<SdSong>): SdFolder {
        val rows = songs.mapNotNull { s -> relPath(root, s.path)?.takeUnless { skipped(it) }?.let { it to s } }
        return folder("", "", rows)
    }

    private fun folder(name: String, rel: String, rows: List<Pair<String, SdSong>>): SdFolder {
        val files = rows.filter { '/' !in it.first }.map { it.second }
            .sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.path.substringAfterLast('/') })
        val dirs = rows.filter { '/' in it.first }.groupBy { it.first.substringBefore('/') }
            .toSortedMap(String.CASE_INSENSITIVE_ORDER).map { (segment, sub) ->
                val childRel = if (rel.isEmpty()) segment else "$rel/$segment"
                folder(segment, childRel, sub.map { it.first.substringAfter('/') to it.second })
            }
        return SdFolder(name, rel, dirs, files)
    }

    // --- formatters ---

    /** Milliseconds as m:ss, rounded to the nearest second. 0/negative -> "". */
    fun mmss(ms: Long): String {
        if (ms <= 0) return ""
        val s = (ms + 500) / 1000
        return "${s / 60}:${(s % 60).toString().padStart(2, '0')}"
    }

    fun songs(n: Int) = if (n == 1) "1 song" else "$n songs"
    fun folders(n: Int) = if (n == 1) "1 folder" else "$n folders"

    /** Card/crumb subtitle under a name: the song count, plus the folder count when there are subfolders. */
    fun cardCount(tree: SdFolder): String {
        val f = tree.folderCount()
        return if (f == 0) songs(tree.total) else "${songs(tree.total)}${folders(f)}"
    }

    fun addLabel(n: Int) = "Add ${songs(n)}"
    fun addedHint(n: Int) = "${songs(n)} added."

    /** Folder breadcrumb shown when browsing one level, upper-cased. */
    fun breadcrumb(rel: String): String =
        (listOf("SD card") + rel.split(*charArrayOf()).filter { it.isNotEmpty() })
            .joinToString("").uppercase()

    /** "Select none" once every path in `selectable` is in `ticked`, else "Select all". */
    fun selectLabel(selectable: Collection<String>, ticked: Set<String>): String =
        if (selectable.isNotEmpty() && ticked.containsAll(selectable)) "Select none" else "Select all"
}
