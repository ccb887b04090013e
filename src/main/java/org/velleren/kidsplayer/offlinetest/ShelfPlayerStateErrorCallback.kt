/*
 * Hands a failed Spotify call to KidActivity.onShelfPlayerStateError together with the shelf state
 * captured beside it. A failure is therefore handled with the same boxes and values as a
 * successful player-state result. Its constructor order matches neither the shelf Runnables nor
 * ShelfPlayerStateCallback, so copy argument lists between them with care.
 */
package org.velleren.kidsplayer.offlinetest

import android.media.AudioManager
import com.spotify.android.appremote.api.SpotifyAppRemote
import com.spotify.protocol.client.ErrorCallback
import kotlin.jvm.internal.Ref

/** Error callback that passes the failure and its captured shelf state to [KidActivity]. */
class ShelfPlayerStateErrorCallback(
    private val flag: Ref.BooleanRef,
    private val activity: KidActivity,
    private val paused: Ref.BooleanRef,
    private val position: Ref.LongRef,
    private val offset: Long,
    private val index: Ref.IntRef,
    private val items: List<KidActivity.Track>,
    private val resultRef: Ref.ObjectRef<Any>,
    private val otherActivity: KidActivity,
    private val remote: SpotifyAppRemote,
    private val shelf: KidActivity.Shelf,
    private val counter: Ref.IntRef,
    private val queue: List<KidActivity.Track>,
    private val shuffle: Boolean,
    private val repeat: Boolean,
    private val audioManager: AudioManager,
    private val volume: Int
): ErrorCallback {
    override fun onError(error: Throwable) {
        // The Throwable goes last, after all captured state. Nothing is logged or caught here.
        KidActivity.onShelfPlayerStateError(
            flag,
            activity,
            paused,
            position,
            offset,
            index,
            items,
            resultRef,
            otherActivity,
            remote,
            shelf,
            counter,
            queue,
            shuffle,
            repeat,
            audioManager,
            volume,
            error
        )
    }
}
