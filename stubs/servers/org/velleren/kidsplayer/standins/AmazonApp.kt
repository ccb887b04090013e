/*
 * Stands in for the Amazon Music app (com.amazon.mp3), another program on the device: it opens a
 * playlist link sent to it, keeps playlists of its own songs, and answers transport controls (play,
 * pause, skip, seek) through its media session with the metadata and playback state a player
 * shows. Shuffle is the app's own setting, as on a phone. The Driver hands it the intents that
 * name its package; the session is a real MediaSession of that package, found through the
 * session manager (notification access is the device's setting, granted by the caller).
 */
package org.velleren.kidsplayer.standins

import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.os.Binder
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.Proxy
import kotlin.random.Random

object AmazonApp {
    const val PKG = "com.amazon.mp3"
    private const val QUEUE_BASE = 4_294_967_296L

    class Song(val asin: String, val title: String, val artist: String, val album: String, val durMs: Long)

    /** The app's playlists by id: queue title and songs. */
    val lists: Map<String, Pair<String, List<Song>>> = mapOf(
        "B0KIDSONGS" to ("Car Songs" to listOf(
            Song("B0SONG0001", "Row Your Boat", "The Puddles", "Water Songs", 30_000),
            Song("B0SONG0002", "Five Little Ducks", "The Puddles", "Water Songs", 32_000),
            Song("B0SONG0003", "Twinkle Twinkle", "Nora Bell", "Night Songs", 28_000),
            Song("B0SONG0004", "Row Your Boat", "Nora Bell", "Night Songs", 31_000),
            Song("B0SONG0005", "Old MacDonald", "The Puddles", "Farm Songs", 35_000),
        )),
        "LongList42" to ("All the Songs" to (1..320).map { Song("B1LONG%04d".format(it), "Song $it", "Band", "Long", 20_000) }),
    )

    /** The app's Shuffle switch; a list opened while it is on plays in another order. */
    var shuffle = false

    private val main = Handler(Looper.getMainLooper())
    private var session: MediaSession? = null
    private var controller: MediaController? = null
    private var title: String? = null
    private var songs: List<Song> = emptyList()
    private var order: List<Int> = emptyList()
    private var at = -1
    private var state = PlaybackState.STATE_NONE
    private var error: String? = null
    private var pos = 0L
    private var posAt = 0L
    private val ended = Runnable { next() }

    /** Takes an intent meant for the app; false for any other. */
    fun open(i: Intent): Boolean {
        if (i.`package` != PKG && i.component?.packageName != PKG) return false
        val id = i.data?.lastPathSegment
        val play = i.data?.getQueryParameter("do") == "play"
        main.postDelayed({
            if (session == null) start()
            main.postDelayed({ load(id, play) }, 300)
        }, 300)
        return true
    }

    /** The app is gone: its session ends and it forgets what it played. */
    fun quit() {
        main.removeCallbacks(ended)
        controller?.let { shadowOf(it).executeOnSessionDestroyed() }
        session?.release()
        session = null
        controller = null
        title = null; songs = emptyList(); order = emptyList(); at = -1
        state = PlaybackState.STATE_NONE; error = null; pos = 0; shuffle = false
    }

    private fun start() {
        val app = RuntimeEnvironment.getApplication()
        val ctx = object : ContextWrapper(app) { override fun getPackageName() = PKG }
        val s = MediaSession(ctx, "AmazonMusic")
        s.setCallback(callback, main)
        s.isActive = true
        session = s
        // The system's routing: a controller's commands reach the session's callback on its thread.
        val iface = Class.forName("android.media.session.ISessionController")
        val binder = Binder()
        val route = Proxy.newProxyInstance(iface.classLoader, arrayOf(iface)) { _, m, args ->
            val last = args?.lastOrNull()
            when (m.name) {
                "asBinder" -> return@newProxyInstance binder
                "getPackageName" -> return@newProxyInstance PKG
                "getTag" -> return@newProxyInstance "AmazonMusic"
                "getQueueTitle" -> return@newProxyInstance title
                "play" -> main.post { callback.onPlay() }
                "pause" -> main.post { callback.onPause() }
                "next" -> main.post { callback.onSkipToNext() }
                "skipToQueueItem" -> main.post { callback.onSkipToQueueItem(last as Long) }
                "seekTo" -> main.post { callback.onSeekTo(last as Long) }
            }
            when (m.returnType) {
                java.lang.Boolean.TYPE -> false
                Integer.TYPE -> 0
                java.lang.Long.TYPE -> 0L
                java.lang.Float.TYPE -> 0f
                else -> null
            }
        }
        val token = MediaSession.Token::class.java.getConstructor(Integer.TYPE, iface).newInstance(Process.myUid(), route)
        val c = MediaController(ctx, token)
        controller = c
        shadowOf(app.getSystemService(MediaSessionManager::class.java)).addController(c)
    }

    private fun load(id: String?, play: Boolean) {
        val l = lists[id]
        main.removeCallbacks(ended)
        if (l == null) {
            title = null; songs = emptyList(); at = -1
            state = PlaybackState.STATE_ERROR; error = "This playlist is not available"
            publish()
            return
        }
        title = l.first
        songs = l.second
        order = if (shuffle) songs.indices.shuffled(Random(7)) else songs.indices.toList()
        error = null
        at = order.first()
        pos = 0
        state = if (play) PlaybackState.STATE_PLAYING else PlaybackState.STATE_PAUSED
        publish()
    }

    private val callback = object : MediaSession.Callback() {
        override fun onPlay() { if (at >= 0) { pos = position(); state = PlaybackState.STATE_PLAYING; publish() } }
        override fun onPause() { if (at >= 0) { pos = position(); state = PlaybackState.STATE_PAUSED; publish() } }
        override fun onSkipToNext() = next()
        override fun onSkipToQueueItem(id: Long) {
            val i = (id - QUEUE_BASE).toInt()
            if (i !in songs.indices) return
            at = i; pos = 0
            publish()
        }
        override fun onSeekTo(ms: Long) { if (at >= 0) { pos = ms.coerceIn(0, songs[at].durMs); publish() } }
    }

    /** The next song of the play order; after the last one the app stops. */
    private fun next() {
        val k = order.indexOf(at)
        if (k < 0) return
        if (k + 1 >= order.size) { pos = songs[at].durMs; state = PlaybackState.STATE_STOPPED; publish(); return }
        at = order[k + 1]
        pos = 0
        publish()
    }

    private fun position(): Long =
        if (state == PlaybackState.STATE_PLAYING) pos + (SystemClock.elapsedRealtime() - posAt) else pos

    /** Shows the song and state on the session, as the controllers read them. */
    private fun publish() {
        val s = session ?: return
        val c = controller ?: return
        posAt = SystemClock.elapsedRealtime()
        val song = songs.getOrNull(at)
        val md = song?.let {
            MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_MEDIA_ID, it.asin)
                .putString(MediaMetadata.METADATA_KEY_TITLE, it.title)
                .putString(MediaMetadata.METADATA_KEY_ARTIST, it.artist)
                .putString(MediaMetadata.METADATA_KEY_ALBUM, it.album)
                .putLong(MediaMetadata.METADATA_KEY_DURATION, it.durMs)
                .putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888))
                .build()
        }
        val k = order.indexOf(at)
        var actions = PlaybackState.ACTION_PLAY or PlaybackState.ACTION_PAUSE or PlaybackState.ACTION_SEEK_TO or
            PlaybackState.ACTION_SKIP_TO_QUEUE_ITEM
        if (k in 0 until order.size - 1) actions = actions or PlaybackState.ACTION_SKIP_TO_NEXT
        val st = PlaybackState.Builder()
            .setState(state, pos, 1f, posAt)
            .setActions(actions)
            .setActiveQueueItemId(if (song != null) QUEUE_BASE + at else MediaSession.QueueItem.UNKNOWN_ID.toLong())
            .apply { error?.let { setErrorMessage(it) } }
            .build()
        s.setQueueTitle(title)
        s.setMetadata(md)
        s.setPlaybackState(st)
        shadowOf(c).executeOnMetadataChanged(md)
        shadowOf(c).executeOnPlaybackStateChanged(st)
        main.removeCallbacks(ended)
        if (song != null && state == PlaybackState.STATE_PLAYING) main.postDelayed(ended, (song.durMs - pos).coerceAtLeast(0))
    }
}
