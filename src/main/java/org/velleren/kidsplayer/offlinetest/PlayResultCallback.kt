/*
 * Passes a Spotify App Remote call that returns Empty on to KidActivity.onPlayResult. The remote,
 * AudioManager, label, index, offset and timestamp are fixed at construction, and flag is a shared
 * mutable box.
 */
package org.velleren.kidsplayer.offlinetest

import android.media.AudioManager
import com.spotify.android.appremote.api.SpotifyAppRemote
import com.spotify.protocol.client.CallResult
import com.spotify.protocol.types.Empty
import kotlin.jvm.internal.Ref

/** Callback that passes the result of a Spotify call and its captured state to [KidActivity]. */
class PlayResultCallback(
    private val activity: KidActivity,
    private val remote: SpotifyAppRemote,
    private val offset: Long,
    private val flag: Ref.BooleanRef,
    private val audioManager: AudioManager,
    private val label: String,
    private val index: Int,
    private val timestamp: Long
): CallResult.ResultCallback<Empty> {
    /**
     * Runs only when the call succeeds; a failure goes to the call's ErrorCallback instead. The
     * result is passed last.
     */
    override fun onResult(result: Empty) {
        KidActivity.onPlayResult(
            activity,
            remote,
            offset,
            flag,
            audioManager,
            label,
            index,
            timestamp,
            result
        )
    }
}
