/*
 * Packages the arguments of KidActivity.startShelfPlayback so the call can be made later. Sibling
 * tasks and callbacks see the same playback state only when they receive these same Ref instances.
 */
package org.velleren.kidsplayer.offlinetest

import android.media.AudioManager
import com.spotify.android.appremote.api.SpotifyAppRemote
import kotlin.jvm.internal.Ref

/** Runnable that hands its captured shelf playback state back to [KidActivity]. */
class ShelfPlaybackStartTask(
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
        // resultRef is a Ref.ObjectRef<Any>, so whatever KidActivity stores there has no static
        // type until it is cast.
        KidActivity.startShelfPlayback(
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
