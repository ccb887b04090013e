/*
 * Wraps KidActivity.retryShelfPlayback as a Runnable. flag, position, index, counter and resultRef
 * are shared mutable boxes, so each run reads whatever an earlier step left in them. offset,
 * shuffle, repeat and volume cannot change between runs.
 */
package org.velleren.kidsplayer.offlinetest

import android.media.AudioManager
import com.spotify.android.appremote.api.SpotifyAppRemote
import kotlin.jvm.internal.Ref

/** Runnable that hands its captured shelf playback state back to [KidActivity]. */
class ShelfPlaybackRetryTask(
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
        // run changes none of this object's own fields. Any state that changes between runs lives
        // only inside the shared Ref boxes.
        KidActivity.retryShelfPlayback(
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
