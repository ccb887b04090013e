package org.velleren.kidsplayer.offlinetest

import java.io.FilterInputStream
import java.io.InputStream
import java.net.HttpURLConnection

/** A stream that lets go of the connection when it is closed */
internal class PodSyncHttpStream(stream: InputStream, private val c: HttpURLConnection) :
    FilterInputStream(stream) {
    override fun close() {
        // Wrapped, so disconnect() still runs when closing the stream throws.
        runCatching { super.close() }
        c.disconnect()
    }
}
