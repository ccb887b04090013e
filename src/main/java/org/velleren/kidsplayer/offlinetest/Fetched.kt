package org.velleren.kidsplayer.offlinetest

import java.io.Closeable
import java.io.InputStream

/** A response whose body is a stream the caller must consume and close. */
class Fetched(val code: Int, val body: InputStream, val length: Long = -1) : Closeable {
    /**
     * Closing this closes the body stream.
     */
    override fun close() = body.close()
}
