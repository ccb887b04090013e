package org.velleren.kidsplayer.offlinetest

import java.io.IOException

/** Opens a url and hands back the bytes. Any failure throws. */
fun interface PodFetcher {
    /**
     * Fails by throwing IOException; it never hands back a null.
     */
    @Throws(IOException::class)
    fun open(url: String, from: Long, ifRange: String?): PodFetched
}
