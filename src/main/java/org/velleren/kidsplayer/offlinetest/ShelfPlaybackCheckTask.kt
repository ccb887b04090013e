/*
 * Defers the check step to KidActivity.checkShelfPlayback. Unlike the other shelf tasks, it also
 * carries paused, a second shared BooleanRef. Every Ref field is a box whose element KidActivity
 * can change, so all objects built with the same instances share one playback state.
 */
package org.velleren.kidsplayer.offlinetest

import android.media.AudioManager
import com.spotify.android.appremote.api.SpotifyAppRemote
import kotlin.jvm.internal.Ref

/** Runnable that hands its captured shelf playback state back to [KidActivity]. */
class ShelfPlaybackCheckTask(
    private val flag: Ref.BooleanRef,
    private val paused: Ref.BooleanRef,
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
        // flag and paused are both BooleanRef, and index and counter are both IntRef, so a swapped
        // argument still compiles.
        KidActivity.checkShelfPlayback(
            flag,
            paused,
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
