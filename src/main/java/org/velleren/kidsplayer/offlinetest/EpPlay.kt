/*
 * Holds one episode's playback fields, each null until it is set.
 */
package org.velleren.kidsplayer.offlinetest

/**
 * Per-episode playback state.
 */
class EpPlay {
    var pos: Long? = null
    var heardAt: Long? = null
    var seen: Boolean? = null
    var deleted: Boolean? = null
}
