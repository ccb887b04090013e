package org.velleren.kidsplayer.offlinetest

/** The parts of fetching a feed that are just decisions, kept off the network so a test can pin every one of them. */
object PodNet {

    /** Turns a plain http address into https. Any other address is left alone. */
    fun https(url: String): String =
        if (url.startsWith("http://", true)) "https://" + url.substring(7) else url

    /** The Content-Range of an answer to a resume: "bytes 40-99/1000" reads back the first byte sent and the size of the whole file, which is null for "*". */
    fun contentRange(h: String?): Pair<Long, Long?>? {
        // The end byte is matched but not read. A total too big for Long becomes null, while a
        // start too big throws.
        val m = Regex("bytes\\s+(\\d+)-(\\d+)/(\\d+|\\*)").find(h ?: return null) ?: return null
        return m.groupValues[1].toLong() to m.groupValues[3].toLongOrNull()
    }

    /** The most redirect hops followed for one fetch. */
    const val MAX_HOPS = 8
}
