package org.velleren.kidsplayer.offlinetest

/**
 * One episode of a show, saved in show.json. Not a data class: episodes are told apart by
 * identity, so two with the same fields are still two.
 */
class PodEp {
    // What the feed says.
    var guid: String? = null; var title: String? = null
    /** Publication time, epoch ms. */
    var date: Long? = null
    var season: Int? = null; var number: Int? = null
    /** "full", "trailer" or "bonus", as the feed writes it. */
    var type: String? = null
    var durSec: Int? = null
    var url: String? = null; var mime: String? = null
    /** The size the feed announces; [bytes] is the size of the kept file. */
    var feedBytes: Long? = null
    var image: String? = null

    // What the player does with it.
    /** Switched on or off by a grown-up; null means never touched. */
    var on: Boolean? = null
    /** Name of the kept file in the show's folder. */
    var file: String? = null
    var bytes: Long? = null
    var downloadedAt: Long? = null; var firstSeenAt: Long? = null
    /** Failed downloads so far. */
    var tries: Int? = null
    // Resume data of a .part: the whole size and the server's ETag.
    var total: Long? = null
    var etag: String? = null

    /** The episode's key: its guid, or "" without one. */
    val key: String get() = guid ?: ""
}
