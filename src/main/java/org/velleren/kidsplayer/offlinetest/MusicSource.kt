package org.velleren.kidsplayer.offlinetest

/** Something that plays items of some [SourceKind]s. */
interface MusicSource {
    /** The kinds of item this source plays. */
    val kinds: Set<SourceKind>

    /** True when it can take commands now. */
    fun ready(): Boolean
    fun pause()
    fun resume()
    fun seekTo(ms: Long)
}
