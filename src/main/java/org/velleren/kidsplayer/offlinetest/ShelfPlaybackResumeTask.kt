/*
 * Wraps KidActivity.resumeShelfPlayback as a Runnable. It carries the same fifteen values, in the
 * same order, as the advance, poll, retry and start tasks, so one set of shared boxes can be
 * handed to each of them.
 */
package org.velleren.kidsplayer.offlinetest

import android.media.AudioManager
import com.spotify.android.appremote.api.SpotifyAppRemote
import kotlin.jvm.internal.Ref

/** Runnable that hands its captured shelf playback state back to [KidActivity]. */
class ShelfPlaybackResumeTask(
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
        // Argument order follows the constructor. To add a value, change the constructor, this
        // call and resumeShelfPlayback together.
        KidActivity.resumeShelfPlayback(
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
