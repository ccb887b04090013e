/*
 * Stands in for the Spotify app's media session (com.spotify.music), the one MediaFallback reads
 * and drives through notification access. start() puts it among the active sessions that
 * MediaSessionManager reports. It plays from a uri of SpotifyWeb's catalogue (other uris it leaves
 * alone, as Spotify does with some), from a search by name, and takes play, pause, next, previous
 * and seek; its metadata and playback state follow, as a real session's do.
 */
package org.velleren.kidsplayer.standins

import android.content.Context
import android.media.MediaMetadata
import android.media.session.ISessionController
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.net.Uri
import android.os.Binder
import android.os.Process
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.Proxy

object SpotifySession {
    const val ACTIONS = PlaybackState.ACTION_PLAY or PlaybackState.ACTION_PAUSE or PlaybackState.ACTION_SKIP_TO_NEXT or
        PlaybackState.ACTION_SKIP_TO_PREVIOUS or PlaybackState.ACTION_SEEK_TO or PlaybackState.ACTION_PLAY_FROM_URI or
        PlaybackState.ACTION_PLAY_FROM_SEARCH

    /** What the session was asked, in order ("playFromUri spotify:album:...", "play", "seekTo 15000"). */
    val asked = ArrayList<String>()

    private lateinit var controller: MediaController
    private var songs: List<SpotifyWeb.Item> = emptyList()
    private var at = 0
    private var playing = false
    private var position = 0L

    /** Makes the session afresh, paused with nothing loaded, and lists it as active (the Spotify app running in the background). */
    fun start(ctx: Context = RuntimeEnvironment.getApplication()) {
        asked.clear()
        songs = emptyList(); at = 0; playing = false; position = 0L
        val msm = ctx.getSystemService(MediaSessionManager::class.java)
        // Started again while listed (the start and a test both start it): the same session, afresh.
        if (::controller.isInitialized && controller in msm.getActiveSessions(null)) return publish()
        val binder = Binder()
        val session = Proxy.newProxyInstance(ISessionController::class.java.classLoader, arrayOf(ISessionController::class.java)) { _, m, args ->
            val what = m.name + (args?.drop(1)?.firstOrNull()?.let { " $it" } ?: "")
            if (m.name in setOf("play", "pause", "next", "previous", "seekTo", "playFromUri", "playFromSearch")) asked += what
            when (m.name) {
                "asBinder" -> return@newProxyInstance binder
                "getTag" -> return@newProxyInstance "spotify"
                "play" -> playing = songs.isNotEmpty()
                "pause" -> playing = false
                "next" -> if (at < songs.lastIndex) { at++; position = 0L }
                "previous" -> { if (position <= 3000 && at > 0) at--; position = 0L }
                "seekTo" -> position = args!![1] as Long
                "playFromUri" -> SpotifyWeb.find((args!![1] as Uri).toString())?.let { load(it) }
                "playFromSearch" -> SpotifyWeb.catalogue.firstOrNull { it.type != "artist" && it.name.equals(args!![1] as String, true) }?.let { load(it) }
                else -> return@newProxyInstance when (m.returnType) {
                    java.lang.Boolean.TYPE -> false
                    java.lang.Long.TYPE -> 0L
                    Integer.TYPE -> 0
                    else -> null
                }
            }
            publish()
            null
        } as ISessionController
        controller = MediaController(ctx, MediaSession.Token(Process.myUid(), session))
        shadowOf(controller).setPackageName("com.spotify.music")
        publish()
        shadowOf(msm).addController(controller)
    }

    /** An album plays its tracks, anything else plays alone. */
    private fun load(i: SpotifyWeb.Item) {
        songs = SpotifyWeb.catalogue.filter { it.type == "track" && it.album === i }.ifEmpty { listOf(i) }
        at = 0; position = 0L; playing = true
    }

    private fun publish() {
        val s = songs.getOrNull(at)
        val md = MediaMetadata.Builder()
            .putString(MediaMetadata.METADATA_KEY_TITLE, s?.name ?: "")
            .putString(MediaMetadata.METADATA_KEY_ARTIST, s?.artists?.firstOrNull()?.name ?: s?.by ?: "")
            .putString(MediaMetadata.METADATA_KEY_MEDIA_ID, s?.uri ?: "")
            .putLong(MediaMetadata.METADATA_KEY_DURATION, 180_000L)
            .build()
        val st = PlaybackState.Builder().setActions(ACTIONS)
            .setState(if (playing) PlaybackState.STATE_PLAYING else PlaybackState.STATE_PAUSED, position, 1f).build()
        val sh = shadowOf(controller)
        val changed = controller.metadata?.getString(MediaMetadata.METADATA_KEY_MEDIA_ID) != s?.uri.orEmpty()
        sh.setMetadata(md)
        sh.setPlaybackState(st)
        if (changed) sh.executeOnMetadataChanged(md)
        sh.executeOnPlaybackStateChanged(st)
    }
}
