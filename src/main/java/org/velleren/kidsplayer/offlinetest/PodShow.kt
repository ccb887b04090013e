package org.velleren.kidsplayer.offlinetest

/** One saved podcast show and its settings. */
class PodShow {
    var id: String? = null; var feedUrl: String? = null; var title: String? = null
    var author: String? = null; var image: String? = null; var lang: String? = null
    var mode: String? = null; var season: Int? = null
    var allSeasons: Boolean? = null; var deleteHeard: Boolean? = null
    var addedAt: Long? = null; var checkedAt: Long? = null
    var problem: String? = null
    var episodes: MutableList<PodEp>? = null

    // what this show is; "book" marks a book.
    var kind: String? = null

    // kid mode settings: the most to keep, and whether it was seeded yet.
    var kidMax: Int? = null
    var kidSeeded: Boolean? = null
    val book get() = kind == PodPlan.BOOK
    /**
     * Reading eps creates and stores an empty list when episodes is null.
     */
    val eps get() = episodes ?: mutableListOf<PodEp>().also { episodes = it }

    /**
     * Any other mode, null included, is neither pick nor kid.
     */
    val pick get() = mode == PodPlan.PICK
    val kid get() = mode == PodPlan.KID
    /** True in either picking mode. */
    val picks get() = pick || kid

    /** Heard episodes are deleted unless deleteHeard was set to false; absent counts as true. */
    val deletes get() = deleteHeard != false

    /** The title, or "Podcast" when the title is missing or blank. */
    val name: String get() = title?.takeIf { it.isNotBlank() } ?: "Podcast"
}
