package org.velleren.kidsplayer.offlinetest

import java.io.InputStream

/** One answer from the feed's server: the bytes, and what the server said about them. */
class PodFetched(
    val code: Int,
    val body: InputStream,
    val length: Long,
    val start: Long?,
    val total: Long?,
    val etag: String?,
    val mime: String?,
    /** Where the bytes came from, after any redirect. */
    val finalUrl: String
)
