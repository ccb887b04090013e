/*
 * Defers the advance step of shelf playback to KidActivity.advanceShelfPlayback. flag, position,
 * index, resultRef and counter are mutable boxes shared with the other tasks and callbacks, so a
 * value one step writes is the value the next step reads. offset, shuffle, repeat and volume stay
 * as built.
 */
package org.velleren.kidsplayer.offlinetest

import android.media.AudioManager
import com.spotify.android.appremote.api.SpotifyAppRemote
import kotlin.jvm.internal.Ref

/** Runnable that hands its captured shelf playback state back to [KidActivity]. */
class ShelfPlaybackAdvanceTask(
    private val flag: Ref.BooleanRef,
    private val position: Ref.LongRef,
    private val offset: Long,
    private val index: Ref.IntRef,
    private val items: List<KidActivity.Track>,
    private val resultRef: Ref.ObjectRef<Any>,
    private val activity: KidActivity,
    private val remote: SpotifyAppRemote,
    private val shelf: KidActivity.Shelf,
    private val counter: Ref.IntRef,
    private val queue: List<KidActivity.Track>,
    private val shuffle: Boolean,
    private val repeat: Boolean,
    private val audioManager: AudioManager,
    private val volume: Int
): Runnable {
    override fun run() {
        // Forwards in constructor order. index and counter are both IntRef, and items and queue
        // are both List<Track>, so swapping either pair still compiles.
        KidActivity.advanceShelfPlayback(
            flag,
            position,
            offset,
            index,
            items,
            resultRef,
            activity,
            remote,
            shelf,
            counter,
            queue,
            shuffle,
            repeat,
            audioManager,
            volume
        )
    }
}
