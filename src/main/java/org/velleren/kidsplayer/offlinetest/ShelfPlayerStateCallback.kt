/*
 * Carries shelf state into KidActivity.onShelfPlayerState when a Spotify call yields a
 * PlayerState, so the reported state and the captured boxes are handled together. It holds two
 * KidActivity references, activity and otherActivity, plus the same Ref boxes as the shelf
 * Runnables. Its constructor order differs from theirs: flag, resultRef, shelf and activity come
 * first.
 */
package org.velleren.kidsplayer.offlinetest

import android.media.AudioManager
import com.spotify.android.appremote.api.SpotifyAppRemote
import com.spotify.protocol.client.CallResult
import com.spotify.protocol.types.PlayerState
import kotlin.jvm.internal.Ref

/** Callback that passes the received player state and its captured shelf state to [KidActivity]. */
class ShelfPlayerStateCallback(
    private val flag: Ref.BooleanRef,
    private val resultRef: Ref.ObjectRef<Any>,
    private val shelf: KidActivity.Shelf,
    private val activity: KidActivity,
    private val paused: Ref.BooleanRef,
    private val otherActivity: KidActivity,
    private val position: Ref.LongRef,
    private val offset: Long,
    private val index: Ref.IntRef,
    private val items: List<KidActivity.Track>,
    private val counter: Ref.IntRef,
    private val remote: SpotifyAppRemote,
    private val queue: List<KidActivity.Track>,
    private val shuffle: Boolean,
    private val repeat: Boolean,
    private val audioManager: AudioManager,
    private val volume: Int
): CallResult.ResultCallback<PlayerState> {
    override fun onResult(result: PlayerState) {
        // Runs only on success, and failures go to the ErrorCallback registered on the same call.
        // activity and otherActivity share a type, so swapping them compiles without warning.
        KidActivity.onShelfPlayerState(
            flag,
            resultRef,
            shelf,
            activity,
            paused,
            otherActivity,
            position,
            offset,
            index,
            items,
            counter,
            remote,
            queue,
            shuffle,
            repeat,
            audioManager,
            volume,
            result
        )
    }
}
