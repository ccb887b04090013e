/*
 * Tracks the media session of the Spotify package that this app's notification listener can see,
 * keeps a `now` snapshot of its track and play state, and drives it through transport controls.
 * `spotify()` finds the session and attaches one shared callback to it; that callback rebuilds
 * `now` on every metadata or state change and posts `onChange` to the main looper. `play` stores
 * the requested uri and name, sends `playFromUri`, then checks 3.5 s later whether anything
 * changed before trying a search by name. When no session exists, it sends a media play key and
 * tries once more after 2.5 s. The transport methods do nothing until `spotify()` has attached a
 * controller.
 */
package org.velleren.kidsplayer.offlinetest

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.KeyEvent

/**
 * Reads and controls Spotify's media session through notification access. Spotify plays
 * in its own process; this reads what it's doing and tells it what to do, over the same
 * session the notification shade and headphone buttons use.
 */
object MediaFallback {
    const val SPOTIFY = "com.spotify.music"

    /**
     * Snapshot of one moment: missing metadata becomes empty strings or 0, `at` is
     * `elapsedRealtime` when the snapshot was built, and `positionMs` is copied unchanged from the
     * playback state.
     */
    data class Now(
        val title: String, val artist: String, val album: String,
        val durationMs: Long, val positionMs: Long, val playing: Boolean,
        val uri: String?, val art: Bitmap?, val at: Long
    )

    private val main = Handler(Looper.getMainLooper())
    /**
     * Hooks set by the caller; both default to doing nothing.
     */
    var log: (String) -> Unit = {}
    var onChange: () -> Unit = {}

    /**
     * The single session being watched, and the only one `cb` is registered on.
     */
    private var controller: MediaController? = null
    var now: Now? = null
        private set

    fun hasAccess(ctx: Context): Boolean {
        // The setting is one string of flattened component names, so a substring match on this
        // app's listener is enough; an unset value means no access.
        val flat = Settings.Secure.getString(ctx.contentResolver, "enabled_notification_listeners") ?: return false
        return flat.contains(ComponentName(ctx, PixNotifListener::class.java).flattenToString())
    }

    fun accessSettings(ctx: Context): Result<Unit> =
        runCatching {
            // `FLAG_ACTIVITY_NEW_TASK` lets this start from a non-Activity context; a failure to
            // launch comes back as a failed `Result` rather than a thrown exception.
            ctx.startActivity(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }

    /** Our Spotify session, or null (no access or no active Spotify session). */
    fun spotify(ctx: Context): MediaController? {
        if (!hasAccess(ctx)) return null
        val msm = ctx.getSystemService(MediaSessionManager::class.java) ?: return null
        val sessions = runCatching {
            // Without listener access the system refuses this call with a `SecurityException`,
            // which is logged and turned into null.
            msm.getActiveSessions(ComponentName(ctx, PixNotifListener::class.java))
        }.onFailure { log("fallback: sessions failed ${it.javaClass.simpleName}") }.getOrNull() ?: return null
        val c = sessions.firstOrNull { it.packageName == SPOTIFY } ?: return null
        // Comparing tokens keeps the callback from being registered again on every lookup; a new
        // token moves it to the new session.
        if (c.sessionToken != controller?.sessionToken) attach(c)
        return c
    }

    private val cb = object : MediaController.Callback() {
        override fun onMetadataChanged(metadata: MediaMetadata?) = refresh()
        override fun onPlaybackStateChanged(state: PlaybackState?) {
            // Only transitions are logged, so repeated updates carrying the same state add no log
            // lines.
            if (state != null && state.state != lastLoggedState) {
                lastLoggedState = state.state
                log("fallback: spotify state=${stateName(state.state)}${state.errorMessage?.let { " error=\"$it\"" } ?: ""} track=${controller?.metadata?.getString(MediaMetadata.METADATA_KEY_TITLE)?.take(24)}")
            }
            refresh()
        }
        override fun onSessionDestroyed() {
            // Clearing `controller` makes `active` false and turns transport calls into no-ops
            // until `spotify()` finds a session again.
            controller = null
            now = null
            main.post { onChange() }
        }
    }
    private var lastLoggedState = -1

    /**
     * Unlisted codes print as "s" plus the number; callers pass -1 for a missing state, which
     * prints "s-1".
     */
    private fun stateName(s: Int) = when (s) {
        PlaybackState.STATE_NONE -> "none"
        PlaybackState.STATE_STOPPED -> "stopped"
        PlaybackState.STATE_PAUSED -> "paused"
        PlaybackState.STATE_PLAYING -> "playing"
        PlaybackState.STATE_BUFFERING -> "buffering"
        PlaybackState.STATE_ERROR -> "ERROR"
        PlaybackState.STATE_CONNECTING -> "connecting"
        else -> "s$s"
    }

    private fun attach(c: MediaController) {
        // The old session may already be gone, so a failure to unregister is ignored.
        runCatching { controller?.unregisterCallback(cb) }
        controller = c
        c.registerCallback(cb, main)
        // A missing playback state counts as an empty action mask, so every capability is logged
        // as false.
        val a = c.playbackState?.actions ?: 0L
        log("fallback: session found, playFromUri=${a and PlaybackState.ACTION_PLAY_FROM_URI != 0L} playFromMediaId=${a and PlaybackState.ACTION_PLAY_FROM_MEDIA_ID != 0L} playFromSearch=${a and PlaybackState.ACTION_PLAY_FROM_SEARCH != 0L} actions=0x${java.lang.Long.toHexString(a)}")
        refresh()
    }

    /**
     * Rebuilds the whole snapshot from the controller rather than patching fields, so each
     * callback type gives the same result.
     */
    private fun refresh() {
        val c = controller ?: return
        val md = c.metadata
        val ps = c.playbackState
        val media = md?.getString(MediaMetadata.METADATA_KEY_MEDIA_ID)
        now = Now(
            title = md?.getString(MediaMetadata.METADATA_KEY_TITLE) ?: "",
            artist = md?.getString(MediaMetadata.METADATA_KEY_ARTIST) ?: "",
            album = md?.getString(MediaMetadata.METADATA_KEY_ALBUM) ?: "",
            durationMs = md?.getLong(MediaMetadata.METADATA_KEY_DURATION) ?: 0L,
            positionMs = ps?.position ?: 0L,
            playing = ps?.state == PlaybackState.STATE_PLAYING,
            // MediaMetadata may not carry the spotify:track:... id; fall back to what PixPlayer last asked for
            uri = if (media?.startsWith("spotify:") == true) media else lastAsked,
            art = md?.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART)
                ?: md?.getBitmap(MediaMetadata.METADATA_KEY_ART),
            at = SystemClock.elapsedRealtime()
        )
        main.post { onChange() }
    }

    /**
     * Written by `play`; `refresh` reads `lastAsked` as the uri fallback and the delayed check in
     * `send` reads `lastName`, so a newer `play` within 3.5 s changes which name is searched.
     */
    private var lastAsked: String? = null
    private var lastName = ""

    /**
     * Hand Spotify an exact uri over the session. Tries playFromUri, verifies it by
     * re-reading the session after a delay, and if the song never changed, falls back
     * to playFromSearch by name. Every step is logged.
     */
    fun play(ctx: Context, uri: String, name: String = ""): Boolean {
        // Set before the lookup so the `refresh` inside `attach` already reports this uri.
        lastAsked = uri
        lastName = name
        val c = spotify(ctx)
        if (c == null) {
            log("fallback: no Spotify session, waking Spotify")
            wakeSpotify(ctx)
            // Only one retry; `play` returns true on both paths, so the result does not signal
            // that playback started.
            main.postDelayed({
                val late = spotify(ctx)
                if (late == null) log("fallback: still no session")
                else send(late, uri)
            }, 2500L)
            return true
        }
        send(c, uri)
        return true
    }

    private fun send(c: MediaController, uri: String) {
        log("fallback: playFromUri $uri")
        // Read before the request, which a session may carry out at once.
        val beforeTitle = c.metadata?.getString(MediaMetadata.METADATA_KEY_TITLE)
        val wasPlaying = c.playbackState?.state == PlaybackState.STATE_PLAYING
        runCatching { c.transportControls.playFromUri(Uri.parse(uri), null) }
            .onFailure { log("fallback: playFromUri failed ${it.javaClass.simpleName}") }
        main.postDelayed({
            // Re-reads through `controller`, so if the session was replaced in the meantime the
            // new one is checked.
            val now = controller?.metadata?.getString(MediaMetadata.METADATA_KEY_TITLE)
            // Either a title change or a start of play counts as success; only when neither
            // holds is the search fallback tried. A song that was already playing on is neither.
            val moved = now != beforeTitle || (!wasPlaying && controller?.playbackState?.state == PlaybackState.STATE_PLAYING)
            log("fallback: after playFromUri: track=${now?.take(24)} state=${stateName(controller?.playbackState?.state ?: -1)} moved=$moved")
            if (!moved && lastName.isNotBlank()) {
                log("fallback: trying playFromSearch \"$lastName\"")
                runCatching { c.transportControls.playFromSearch(lastName, Bundle()) }
                    .onFailure { log("fallback: search failed ${it.javaClass.simpleName}") }
                // After the search there is only this log line; nothing is retried.
                main.postDelayed({
                    log("fallback: after search: track=${controller?.metadata?.getString(MediaMetadata.METADATA_KEY_TITLE)?.take(24)} state=${stateName(controller?.playbackState?.state ?: -1)}")
                }, 4000L)
            }
        }, 3500L)
    }

    // Broadcasts a media play key press (down, then up) to Spotify
    private fun wakeSpotify(ctx: Context) {
        // A full press is a down event followed by an up event.
        for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) {
            val i = Intent(Intent.ACTION_MEDIA_BUTTON).setPackage(SPOTIFY)
                .putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent(action, KeyEvent.KEYCODE_MEDIA_PLAY))
            runCatching { ctx.sendBroadcast(i) }
        }
    }

    /**
     * Chooses between pause and play from the cached `now`, not from a fresh read of the session.
     */
    fun toggle() { controller?.let { if (now?.playing == true) it.transportControls.pause() else it.transportControls.play() } }
    fun pause() { controller?.transportControls?.pause() }
    fun next() { controller?.transportControls?.skipToNext() }
    fun previous() { controller?.transportControls?.skipToPrevious() }
    fun seek(ms: Long) { controller?.transportControls?.seekTo(ms) }
    val active: Boolean get() = controller != null
}
