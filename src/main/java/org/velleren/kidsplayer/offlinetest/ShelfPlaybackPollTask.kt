/*
 * Runs KidActivity.pollShelfPlayback with state captured at construction. Its Ref boxes are shared
 * with the other shelf tasks, so progress that one step stores in position, index, counter or
 * resultRef carries into the next step. The plain values stay as built.
 */
package org.velleren.kidsplayer.offlinetest

import android.media.AudioManager
import com.spotify.android.appremote.api.SpotifyAppRemote
import kotlin.jvm.internal.Ref

/** Runnable that hands its captured shelf playback state back to [KidActivity]. */
class ShelfPlaybackPollTask(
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
        // Nothing is caught here, so any exception from pollShelfPlayback propagates to whatever
        // runs this task.
        KidActivity.pollShelfPlayback(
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
