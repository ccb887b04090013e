/*
 * Keeps one process-wide link to Amazon Music's media session and works in two modes. When no read
 * is running, each session callback goes through refresh into onNow, which confirms a pending
 * start, waits on the latch after a jump, runs the guard and re-arms the song timer that moves
 * between picks. A read, run by the nested Reader, steps a phase machine on the main handler
 * instead: it opens the link, waits for the queue, jumps to song 1 and records each song through
 * skipToNext until no next song comes. State sits in the object's fields and in the "kid" shared
 * preferences, and gen lets a later start, stop or problem silence delayed start checks from an
 * earlier start.
 */
package org.velleren.kidsplayer.offlinetest

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.AudioManager
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors

/**
 * Drives Amazon Music through its media session: opening a playlist link, jumping to queue items,
 * guarding what plays and reading a playlist song by song.
 */
object AmazonSession {
    /**
     * Matched against each active session's package; the first session with this package is the
     * one attached.
     */
    const val PKG = "com.amazon.mp3"
    const val TAG = "MixAmz"

    /**
     * Texts passed to ReadListener.failed: every read failure sends FAIL_START except queue ids
     * out of order, which send FAIL_SHUFFLE.
     */
    const val FAIL_START = "Amazon Music did not start. Close it in Settings › Apps › Amazon Music › Force stop, then try again."
    const val FAIL_SHUFFLE = "Turn off Shuffle in Amazon Music, then Read again."

    /** How long a start or a jump may take before it counts as failed. */
    private const val START_MS = 6_000L

    /**
     * Callbacks of one read: progress(0, name) after the jump to song 1, then progress(idx, name)
     * for each recorded song; done or failed ends the read, and a cancelled read calls neither.
     */
    interface ReadListener {
        fun progress(count: Int, name: String?)
        fun done(pl: AmzPlaylist)
        fun failed(message: String)
    }

    /**
     * Snapshot built by refresh from the session's metadata and playback state; anything the
     * session leaves out becomes empty text, zero, STATE_NONE or UNKNOWN_ID.
     */
    data class Now(
        val asin: String?,
        val title: String,
        val artist: String,
        val album: String,
        val durationMs: Long,
        val positionMs: Long,
        val state: Int,
        val speed: Float,
        val updatedAt: Long,
        val queueTitle: String?,
        val activeQid: Long,
        val actions: Long,
        val art: Bitmap?,
        val artUri: String?
    ) {
        val playing get() = state == PlaybackState.STATE_PLAYING
        /**
         * Taken from the session's action bits; a read stops at a song that lacks it.
         */
        val canNext get() = actions and PlaybackState.ACTION_SKIP_TO_NEXT != 0L
        /**
         * Extrapolates from the last reported position: positionMs 10 000, updatedAt 5 000, at 7
         * 000 and speed 1.5 give 10 000 + 2 000 × 1.5 = 13 000. When not playing the stored
         * position is returned, and a clock reading before updatedAt adds nothing.
         */
        fun position(at: Long = SystemClock.elapsedRealtime()): Long {
            return if (!playing) positionMs
            else positionMs + ((at - updatedAt).coerceAtLeast(0) * speed).toLong()
        }
    }

    /**
     * Last snapshot from refresh; null before a session is attached and after it is destroyed.
     */
    var now: Now? = null
        private set
    /** The playlist Amazon is playing for Mixette, or null. */
    var play: AmzPlay? = null
        private set

    /**
     * Called after every refresh and after the session is destroyed, whether or not a read is
     * running.
     */
    var onChange: (() -> Unit)? = null
    /** Events: "started", "ended" and "problem". */
    var onEvent: ((String, AmzPlay?) -> Unit)? = null
    /** Asked when a song's time is up; true stops the timer there. */
    var endHook: (() -> Boolean)? = null
    /** Whether the guard pauses songs that are not Mixette's. */
    var guardOn: () -> Boolean = { PixKeys.kidMode }

    /** Amazon Music is on on the player. */
    private fun amazonOn(): Boolean {
        // Reads through app, so it is false until init has stored a context.
        return getPrefs()?.getBoolean("amazonOn", false) == true
    }

    /**
     * Session callbacks, the song timer, latch checks, start checks and read steps are all posted
     * on this main-looper handler.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Stored by the first init; every call that needs prefs or a context returns early while it is
     * null.
     */
    private var app: Context? = null
    private var controller: MediaController? = null
    /**
     * Keeps the sessions listener from being registered twice.
     */
    private var listening = false
    /**
     * Holds just one playlist, the last one loaded by playlist(); forget clears it.
     */
    private var memo: AmzPlaylist? = null
    /**
     * Set right before a jump or an expected advance; while it neither landed nor expired, onNow
     * skips the guard and the timer.
     */
    private var latch: AmzLatch? = null
    /**
     * Set by a forced jump; cleared when that song is seen playing, on pause, stop or problem, or
     * when its delayed check reports a problem.
     */
    private var startWatch: StartWatch? = null

    /**
     * Every stored value lives in the "kid" prefs file: amzPlaying, amazonOn, the amzPl|
     * playlists, shelvesAmz, amzMuted and the daily time keys.
     */
    private fun getPrefs(): SharedPreferences? {
        return app?.getSharedPreferences("kid", Context.MODE_PRIVATE)
    }

    fun log(msg: String) {
        Log.i(TAG, msg)
    }

    /**
     * Log text only; other codes print as s and the number, so the -1 used when there is no
     * snapshot prints s-1.
     */
    fun stateName(s: Int): String {
        return when (s) {
            PlaybackState.STATE_NONE -> "none"
            PlaybackState.STATE_STOPPED -> "stopped"
            PlaybackState.STATE_PAUSED -> "paused"
            PlaybackState.STATE_PLAYING -> "playing"
            PlaybackState.STATE_BUFFERING -> "buffering"
            PlaybackState.STATE_CONNECTING -> "connecting"
            PlaybackState.STATE_ERROR -> "ERROR"
            PlaybackState.STATE_SKIPPING_TO_NEXT -> "skipping-next"
            PlaybackState.STATE_SKIPPING_TO_QUEUE_ITEM -> "skipping-to-item"
            else -> "s$s"
        }
    }

    /** Restores the saved play once, then looks for Amazon's session. */
    fun init(ctx: Context) {
        // The app-null check makes the restore happen on the first call only; later calls only
        // look for the session again.
        if (app == null) {
            app = ctx.applicationContext
            play = AmzPlay.fromJson(getPrefs()?.getString("amzPlaying", null))
            log("init: playing=${play?.let { "${it.playlistId} picks=${it.picks} index=${it.index} mix=${it.mixId}" } ?: "none"}")
            // A restored play is dropped while the player's setting is off, so nothing later
            // resumes it.
            if (play != null && !amazonOn()) {
                log("init: Amazon Music is off on this player, playing cleared")
                setPlay(null)
            }
        }
        controller()
    }

    /**
     * Registers for active-session changes once, with the notification listener component as the
     * access key; a failure leaves listening false, so the next controller() call tries again.
     */
    private fun listen(ctx: Context) {
        if (listening) return
        val msm = ctx.getSystemService(MediaSessionManager::class.java) ?: return
        val r = runCatching {
            msm.addOnActiveSessionsChangedListener(
                sessionsListener,
                ComponentName(ctx, PixNotifListener::class.java),
                main
            )
        }
        if (r.isSuccess) {
            listening = true
            log("listening for Amazon's session")
        }
        r.exceptionOrNull()?.let { log("could not listen for sessions: ${it.javaClass.simpleName}") }
    }

    /**
     * Returns the attached controller, switching to a newer session of the package when one
     * appears. Without notification access it returns null even if a controller is attached; when
     * the session list cannot be read, or holds no session of the package, the current controller
     * is kept.
     */
    fun controller(): MediaController? {
        val ctx = app ?: return null
        if (!MediaFallback.hasAccess(ctx)) return null
        listen(ctx)
        val msm = ctx.getSystemService(MediaSessionManager::class.java) ?: return controller
        val r = runCatching {
            msm.getActiveSessions(ComponentName(ctx, PixNotifListener::class.java))
        }
        r.exceptionOrNull()?.let { log("sessions failed: ${it.javaClass.simpleName}") }
        val list = r.getOrNull() ?: return controller
        val c = list.firstOrNull { it.packageName == PKG }
        // Comparing tokens keeps the same session from being re-attached and its callback
        // re-registered on every call.
        if (c != null && c.sessionToken != controller?.sessionToken) attach(c)
        return controller
    }

    /**
     * Goes through controller(), so asking may also attach a session.
     */
    val hasSession: Boolean get() = controller() != null

    /**
     * Moves the callback from the old controller to the new one and takes a first snapshot at
     * once, so now is filled without waiting for a change.
     */
    private fun attach(c: MediaController) {
        runCatching { controller?.unregisterCallback(cb) }
        controller = c
        c.registerCallback(cb, main)
        val st = c.playbackState
        log("session found: actions=0x${java.lang.Long.toHexString(st?.actions ?: 0)} queue=\"${c.queueTitle}\"")
        refresh()
    }

    /**
     * Same matching as controller(), driven by the system as sessions come and go; a list without
     * the package leaves the old controller in place.
     */
    private val sessionsListener = MediaSessionManager.OnActiveSessionsChangedListener { list ->
        val c = list?.firstOrNull { it.packageName == PKG }
        if (c != null && c.sessionToken != controller?.sessionToken) attach(c)
    }

    /**
     * Last logged state, so that only changes are logged; -1 is no playback state, so the first
     * snapshot is always logged.
     */
    private var lastState = -1
    private val cb = object : MediaController.Callback() {
        override fun onPlaybackStateChanged(state: PlaybackState?) = refresh()
        override fun onMetadataChanged(metadata: MediaMetadata?) = refresh()
        override fun onQueueTitleChanged(title: CharSequence?) = refresh()
        // Clears the start, latch, timer and the saved play, since their jumps belonged to the
        // session that is gone; a running read is poked so its next step finds no session.
        override fun onSessionDestroyed() {
            log("session destroyed")
            controller = null
            now = null
            lastState = -1
            cancelTimer()
            latch = null
            startWatch = null
            startPending = false
            if (play != null) {
                log("playing cleared: Amazon's session ended")
                setPlay(null)
            }
            reader?.poke()
            onChange?.invoke()
        }
    }

    /**
     * Rebuilds now from the controller on every callback. Without a positive
     * lastPositionUpdateTime the current clock becomes updatedAt, so position() adds no elapsed
     * time at first.
     */
    private fun refresh() {
        val c = controller ?: return
        val m = c.metadata
        val st = c.playbackState
        val t = SystemClock.elapsedRealtime()
        val prev = now
        // A blank media id counts as none, and the guard ignores snapshots without an id.
        val asin = m?.getString(MediaMetadata.METADATA_KEY_MEDIA_ID)?.ifBlank { null }
        val n = Now(
            asin = asin,
            title = m?.getString(MediaMetadata.METADATA_KEY_TITLE).orEmpty(),
            artist = m?.getString(MediaMetadata.METADATA_KEY_ARTIST).orEmpty(),
            album = m?.getString(MediaMetadata.METADATA_KEY_ALBUM).orEmpty(),
            durationMs = m?.getLong(MediaMetadata.METADATA_KEY_DURATION) ?: 0L,
            positionMs = st?.position ?: 0L,
            state = st?.state ?: PlaybackState.STATE_NONE,
            speed = st?.playbackSpeed?.takeIf { it > 0f } ?: 1f,
            updatedAt = st?.lastPositionUpdateTime?.takeIf { it > 0 } ?: t,
            queueTitle = c.queueTitle?.toString(),
            activeQid = st?.activeQueueItemId ?: MediaSession.QueueItem.UNKNOWN_ID.toLong(),
            actions = st?.actions ?: 0,
            art = m?.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART)
                ?: m?.getBitmap(MediaMetadata.METADATA_KEY_ART),
            artUri = m?.getString(MediaMetadata.METADATA_KEY_ALBUM_ART_URI)
                ?: m?.getString(MediaMetadata.METADATA_KEY_ART_URI)
        )
        now = n
        if (n.state != lastState) {
            lastState = n.state
            log(
                "state ${stateName(n.state)} pos=${n.positionMs / 1000}s asin=${n.asin} " +
                    "qid=${qidText(n.activeQid)}${st?.errorMessage?.let { " error=\"$it\"" } ?: ""}"
            )
        }
        // A change of id is taken as a new song, including the first snapshot after none.
        if (prev?.asin != n.asin) {
            log(
                "song ${n.asin} \"${n.title.take(30)}\" by ${n.artist.take(20)} dur=${n.durationMs / 1000}s " +
                    "qid=${qidText(n.activeQid)} next=${n.canNext}"
            )
        }
        if (prev?.queueTitle != n.queueTitle) log("queue title \"${n.queueTitle}\"")
        reader?.poke()
        // While a read runs, a snapshot only wakes the reader; the start check, latch, guard and
        // timer wait until the read ends.
        if (reader == null) onNow(prev, n)
        onChange?.invoke()
    }

    /**
     * Log text for a queue id: negative ids print none, ids that AmazonLinks maps back to a song
     * number print that number, others print as they are.
     */
    private fun qidText(q: Long): String {
        if (q < 0) return "none"
        val n = AmazonLinks.indexOf(q)
        return if (n != null) "song $n" else "$q"
    }

    // ---------------- Playing Mixette ----------------

    private fun setPlay(p: AmzPlay?) {
        // Each change of play is saved right away as JSON under amzPlaying, so init can restore
        // it; null removes the key.
        play = p
        getPrefs()?.edit()?.apply {
            if (p == null) remove("amzPlaying") else putString("amzPlaying", AmzPlay.toJson(p))
        }?.apply()
    }

    /** The saved playlist, memoized; a null is never cached. */
    fun playlist(id: String): AmzPlaylist? {
        // Only one id is memoized, so asking for another id replaces it; a missing or unreadable
        // entry returns null and leaves the memo as it was.
        val cached = memo
        if (cached != null && cached.id == id) return cached
        val pl = AmzJson.fromJson(getPrefs()?.getString("amzPl|" + id, null)) ?: return null
        memo = pl
        return pl
    }

    /** Drops the memoized playlist and covers. */
    fun forget() {
        memo = null
        coverMemo.clear()
    }

    /** The saved playlist the player's Amazon shelf points to. */
    fun playerPlaylist(): AmzPlaylist? {
        // Takes the first line of shelvesAmz whose address Services.amzItem turns into an item and
        // loads that id; later lines are not looked at.
        val lines = getPrefs()?.getString("shelvesAmz", null) ?: return null
        val id = lines.lines().firstNotNullOfOrNull { line ->
            Services.amzItem(Services.lineAddress(line))?.id
        } ?: return null
        return playlist(id)
    }

    /**
     * Finds a song by its stored number n, not by list position; null when no song has that
     * number.
     */
    private fun asinAt(pl: AmzPlaylist, n: Int): String? = pl.songs.firstOrNull { it.n == n }?.asin

    /**
     * Amazon holds the list when its queue title is the saved playlist's queue title; a saved
     * playlist without a title proves itself with a song of the list.
     */
    fun ready(pl: AmzPlaylist): Boolean {
        // Also looks for the session through controller(); with no session or no snapshot the list
        // cannot be held.
        controller() ?: return false
        val now = now ?: return false
        val want = pl.queueTitle
        // A saved title must match exactly; the song check is only for lists saved without a
        // title.
        if (!want.isNullOrBlank()) return now.queueTitle == want
        return now.asin != null && pl.songs.any { it.asin == now.asin }
    }

    /**
     * Starts Mixette's play: jumps right away when Amazon holds the list, opens the link when there is
     * no session, and reports a problem when Amazon holds another queue.
     */
    fun start(p: AmzPlay) {
        // Without init or with the setting off nothing changes, not even a running read.
        val ctx = app ?: return
        if (!amazonOn()) {
            log("start: Amazon Music is off on this player, nothing started")
            return
        }
        // A running read ends here.
        cancelReading("play")
        val pl = playlist(p.playlistId)
        if (pl == null) { problem("no saved playlist ${p.playlistId}", p); return }
        // p.position is the song number of the current pick; checking it before any state changes
        // means a play that cannot start leaves nothing armed.
        if (asinAt(pl, p.position) == null) {
            problem("song ${p.position} is not in the saved playlist", p); return
        }
        // Bumping gen makes a waitForSession loop or a delayed start check from an earlier start
        // return without acting.
        gen++
        latch = null
        startWatch = null
        cancelTimer()
        setPlay(p)
        log("start: playlist ${p.playlistId} picks=${p.picks} index=${p.index} (song ${p.position}) mix=${p.mixId}")
        val c = controller()
        if (c != null && ready(pl)) {
            // Amazon already holds the list.
            jumpTo(p.position, forced = true)
            return
        }
        if (c == null) {
            // No session yet: open the link and wait for one.
            if (!openLink(ctx, pl.link)) { problem("the link did not open", p); return }
            // While set, the guard leaves playing songs alone until the jump, since Amazon starts
            // the list on its own song first; jumpTo clears it.
            startPending = true
            // Polls every 250 ms on the main handler until the session shows a usable state or
            // START_MS has passed.
            waitForSession(gen, SystemClock.elapsedRealtime() + START_MS)
            return
        }
        // A session with another queue: Amazon would ignore the link.
        val cur = now
        // A session on another queue keeps that queue when the link opens, so the play is given up
        // and reported instead.
        problem(
            "Amazon Music holds another queue (\"${cur?.queueTitle}\", ${cur?.asin}): the link would be ignored",
            p
        )
    }

    /**
     * Each poll first checks that its generation is current and a play still exists, so a stop or
     * a newer start ends the loop. Connected means a queue title, or an error, playing or paused
     * state.
     */
    private fun waitForSession(g: Int, deadline: Long) {
        if (g != gen) return
        if (play == null) return
        val c = controller()
        val now = now
        val t = SystemClock.elapsedRealtime()
        val connected = c != null && now != null && (
            now.queueTitle != null || now.state == PlaybackState.STATE_ERROR ||
                now.state == PlaybackState.STATE_PLAYING || now.state == PlaybackState.STATE_PAUSED)
        if (connected) {
            log("start: session ready (${stateName(now.state)}, queue \"${now.queueTitle}\")")
            // A short beat before the jump.
            main.postDelayed({
                if (g != gen) return@postDelayed
                play?.let { jumpTo(it.position, forced = true) }
            }, 300)
            return
        }
        // At the deadline a missing session is a problem, while a session that never showed a
        // queue still gets the jump.
        if (t > deadline) {
            if (c == null) problem("no Amazon session 6 s after the link", play)
            else {
                log("start: session without a queue after 6 s, jumping anyway")
                play?.let { jumpTo(it.position, forced = true) }
            }
            return
        }
        main.postDelayed({ waitForSession(g, deadline) }, 250)
    }

    /**
     * Generation counter: start, problem and stop bump it, and delayed start code keeps the value
     * it saw, so only the latest start acts.
     */
    private var gen = 0
    private var startPending = false

    /** Jump to song n of Mixette's list and arm the acceptance latch. */
    private fun jumpTo(n: Int, forced: Boolean) {
        // Looks up the target song's id and the queue id to send; forced marks a start, which adds
        // the check that the song really plays within START_MS.
        val p = play ?: return
        val pl = playlist(p.playlistId) ?: return
        val asin = asinAt(pl, n)
        if (asin == null) { problem("song $n is not in the saved playlist", p); return }
        val c = controller()
        if (c == null) { problem("no Amazon session to jump", p); return }
        val tc = c.transportControls ?: run { problem("no Amazon session to jump", p); return }
        // AmazonLinks.jumpId decides which queue id is sent for song n of this list.
        val qid = AmazonLinks.jumpId(pl, n)
        val t = SystemClock.elapsedRealtime()
        startPending = false
        log("command: skipToQueueItem $qid (song $n, $asin) + play${if (forced) " [start]" else ""}")
        cancelTimer()
        // The latch is armed before the command.
        latch = AmzLatch(asin, t + AmzLatch.HOLD_MS)
        // Reposting replaces an earlier latch check, so one check is pending; it clears an expired
        // latch even when Amazon sends no further change.
        main.removeCallbacks(latchCheck)
        main.postDelayed(latchCheck, 6_050)
        // Command failures are only logged; the latch and the start check still notice a jump that
        // did not land.
        runCatching {
            tc.skipToQueueItem(qid)
            tc.play()
        }.exceptionOrNull()?.let { log("command failed: ${it.javaClass.simpleName}") }
        if (forced) {
            // at = t names this watch, so the delayed check ignores it once a later jump has set a
            // newer watch.
            startWatch = StartWatch(asin, t)
            val g = gen
            main.postDelayed({
                val w = startWatch
                if (g != gen || w == null || w.at != t) return@postDelayed
                startWatch = null
                val cur = now
                problem(
                    "song $n ($asin) not playing 6 s after the jump " +
                        "(now ${cur?.asin}, ${stateName(cur?.state ?: -1)})",
                    play
                )
            }, START_MS)
        }
    }

    /**
     * Gives up the current play: bumps gen, clears the pending start, watch, latch and timer,
     * pauses a playing song, drops the saved play and reports problem with p, which during start
     * is the play that never got saved.
     */
    private fun problem(why: String, p: AmzPlay?) {
        log("problem: $why")
        gen++
        startPending = false
        startWatch = null
        latch = null
        cancelTimer()
        if (now?.playing == true) pause("problem")
        setPlay(null)
        onEvent?.invoke("problem", p)
    }

    /** Every Amazon state change passes here: the start check, the latch, the guard and the timer. */
    private fun onNow(prev: Now?, n: Now) {
        val t = SystemClock.elapsedRealtime()
        // The started song plays.
        val sw = startWatch
        // A start counts only when the watched song is playing, not merely loaded.
        if (sw != null && n.asin == sw.asin && n.playing) {
            startWatch = null
            log("start: ok, song playing ${t - sw.at} ms after the jump")
            onEvent?.invoke("started", play)
        }
        // While the latch waits for the jumped song, nothing else is done.
        val latch = latch
        if (latch != null) {
            // landed is decided by AmzLatch; after a landing the rest of onNow runs on this same
            // snapshot.
            if (latch.landed(n.asin)) {
                log("latch: landed on ${n.asin} after ${t - (latch.until - START_MS)} ms")
                this.latch = null
            } else {
                // Neither landed nor expired: guard and timer wait, so songs Amazon passes through
                // on the way to the jump are not paused.
                if (!latch.expired(t)) return
                log("latch: expired, wanted ${latch.asin}, Amazon shows ${n.asin}")
                this.latch = null
            }
        }
        guard(prev, n)
        armTimer()
    }

    /** Pauses a song that is not one of Mixette's picks, or not in the player's Amazon playlist. */
    private fun guard(prev: Now?, n: Now) {
        // Returns unless a known song is playing, guarding is on, no start waits for its jump and
        // no link is being opened.
        if (!n.playing || n.asin == null || !guardOn() || startPending) return
        if (opening()) return
        val p = play
        // Without a play, songs of the player's Amazon shelf playlist are allowed; with no shelf
        // playlist nothing is paused.
        if (p == null) {
            if (!amazonOn()) { log("guard: Amazon Music is off on this player: pause"); pause("guard"); return }
            val amz = playerPlaylist() ?: return
            if (AmzGuard.allowed(n.asin, amz.songs.map { it.asin }.toSet())) return
            log("guard: ${n.asin} is not in the player's Amazon playlist: pause"); pause("guard"); return
        }
        val pl = playlist(p.playlistId) ?: return
        // Maps each pick number to its song id; a pick missing from the saved list becomes null
        // and drops out of the allowed set.
        val inList = p.picks.map { asinAt(pl, it) }
        if (AmzGuard.allowed(n.asin, inList.filterNotNull().toSet())) {
            // Another pick is playing: the pick index follows it.
            val idx = PickRealign.indexFor(p, inList.map { it ?: "" }, n.asin)
            if (idx != null) {
                log("guard: picked song ${p.picks[idx]} (${n.asin}) is playing: pick ${p.index + 1} -> ${idx + 1}")
                setPlay(p.copy(index = idx))
            }
            return
        }
        // Amazon moved on from the picked song by itself: go to the next pick.
        val originAsin = asinAt(pl, p.position)
        // Only when the previous snapshot was the current pick's song does a foreign song move to
        // the next pick; on the last pick, or when the song came any other way, it is paused.
        if (prev?.asin == originAsin && !p.isLast) {
            log("guard: ${n.asin} was not picked (Amazon moved on after the pick): next pick")
            next(p.index + 1)
            return
        }
        log("guard: ${n.asin} was not picked: pause")
        pause("guard")
    }

    // ---------------- The timer ----------------

    private val fire = Runnable { onTimer() }

    private fun cancelTimer() = main.removeCallbacks(fire)

    /** Mixette's play, Amazon's state and the song length, when Amazon plays Mixette's current song. */
    private fun mine(): Triple<AmzPlay, Now, Long>? {
        // Null while a read runs, a latch waits, Amazon is not playing or the playing song is not
        // the current pick; the song length is the saved duration when positive, else the
        // session's.
        val pl = play ?: return null
        val n = now ?: return null
        if (reader != null || latch != null) return null
        if (!n.playing) return null
        val saved = playlist(pl.playlistId) ?: return null
        val song = saved.songs.firstOrNull { it.n == pl.position } ?: return null
        if (n.asin != song.asin) return null
        val songLen = song.durationMs?.takeIf { it > 0 } ?: n.durationMs
        return Triple(pl, n, songLen)
    }

    /**
     * Always cancels first, so at most one timer is pending; PickPlan gives the delay until this
     * pick's time ends, and Long.MAX_VALUE means nothing is due.
     */
    private fun armTimer() {
        cancelTimer()
        val (pl, n, s) = mine() ?: return
        val left = PickPlan.dueInMs(pl, n.position(), s)
        if (left == Long.MAX_VALUE) return
        main.postDelayed(fire, left)
    }

    /**
     * Decides again at the actual position: Keep re-arms, the end hook may stop everything,
     * Advance only books the next pick because Amazon plays it anyway, Jump skips to another pick
     * and Pause ends the play.
     */
    private fun onTimer() {
        val (pl, n, s) = mine() ?: return
        val at = n.position()
        val step = PickPlan.decide(pl, at, s)
        if (step == PickPlan.Step.Keep) { armTimer(); return }
        // A true answer leaves the play and Amazon as they are and arms no new timer.
        if (endHook?.invoke() == true) {
            log("timer: time is up at the end of song ${pl.position}")
            return
        }
        if (step is PickPlan.Step.Advance) {
            // Amazon goes on by itself: only the bookkeeping and the latch.
            val np = pl.copy(index = step.index)
            setPlay(np)
            val nextAsin = playlist(pl.playlistId)?.let { asinAt(it, np.position) }
            log("timer: song ${pl.position} ends at ${at / 1000}s of ${s / 1000}s, Amazon goes on to song ${np.position} by itself")
            if (nextAsin != null) {
                // A 7 s window here, with its check 50 ms after it, for Amazon's own advance to
                // the next song.
                latch = AmzLatch(nextAsin, SystemClock.elapsedRealtime() + 7_000)
                main.removeCallbacks(latchCheck)
                main.postDelayed(latchCheck, 7_050)
            }
            return
        }
        if (step is PickPlan.Step.Jump) {
            log("timer: song ${pl.position} ends at ${at / 1000}s of ${s / 1000}s: next pick")
            next(step.index)
            return
        }
        if (step == PickPlan.Step.Pause) {
            log("timer: last pick (song ${pl.position}) ends at ${at / 1000}s of ${s / 1000}s: pause")
            pause("last pick")
            // Cleared after the pause, while pl still carries the finished play for the ended
            // event.
            setPlay(null)
            onEvent?.invoke("ended", pl)
            return
        }
    }

    /**
     * Runs onNow with no previous snapshot, so the guard and timer get their turn after a latch
     * expired with no later change; a latch still within its window makes it do nothing.
     */
    private val latchCheck = Runnable {
        val l = latch ?: return@Runnable
        if (!l.expired(SystemClock.elapsedRealtime())) return@Runnable
        log("latch: expired, wanted ${l.asin}, Amazon shows ${now?.asin}")
        latch = null
        now?.let { onNow(null, it) }
    }

    /**
     * Out-of-range indexes are ignored; the new index is saved before the jump, and a jump problem
     * clears the play again.
     */
    fun next(index: Int) {
        val p = play ?: return
        if (index < 0 || index >= p.picks.size) return
        setPlay(p.copy(index = index))
        jumpTo(p.picks[index], forced = false)
    }

    /**
     * Drops the timer and any start check even without a controller; the command uses the attached
     * controller without looking for a new session.
     */
    fun pause(why: String) {
        cancelTimer()
        if (startWatch != null) { log("start: check dropped (paused: $why)"); startWatch = null }
        val tc = controller?.transportControls ?: return
        log("command: pause ($why)")
        runCatching { tc.pause() }
    }

    /** Plays Mixette's song again, jumping back to it when Amazon is on another song. */
    fun resume() {
        // Three cases follow: Amazon holds the list, so it jumps back or just plays; a saved list
        // that is not held gets a full start; no saved list drops the play.
        if (!amazonOn()) { log("play: Amazon Music is off on this player, nothing started"); return }
        val p = play
        val c = controller()
        if (p == null) {
            log("play: nothing of Mixette's to resume, Amazon left as it is")
            return
        }
        val pl = playlist(p.playlistId)
        if (pl != null && c != null && ready(pl)) {
            if (now?.asin != asinAt(pl, p.position)) jumpTo(p.position, forced = false)
            else {
                val tc = c.transportControls ?: return
                log("command: play")
                runCatching { tc.play() }
            }
            return
        }
        if (pl != null) { start(p); return }
        setPlay(null)
    }

    fun toggle() {
        if (now?.playing == true) pause("play/pause") else resume()
    }

    /** The physical play button: pauses, or resumes unless the day's time is up. */
    fun playKey(ctx: Context) {
        if (now?.playing == true) {
            pause("side button")
            return
        }
        val prefs = ctx.getSharedPreferences("kid", Context.MODE_PRIVATE)
        // Today's date in a fixed pattern and locale is compared with usedDay inside AmzTime.isUp,
        // together with the limit, used seconds and extra minutes.
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        if (AmzTime.isUp(
                prefs.getInt("limitMin", 0),
                prefs.getString("usedDay", ""),
                today,
                prefs.getInt("usedSec", 0),
                prefs.getInt("extraMin", 0)
            )
        ) {
            log("side button: time is up, Amazon stays paused")
            return
        }
        resume()
    }

    /**
     * Cancels the timer without re-arming it; the next state change from Amazon arms it again
     * through onNow.
     */
    fun seek(ms: Long) {
        val tc = controller?.transportControls ?: return
        log("command: seekTo ${ms / 1000}s")
        cancelTimer()
        runCatching { tc.seekTo(ms) }
    }

    /** Stops Mixette's play on Amazon and clears it. */
    fun stop(why: String) {
        // Same clearing as problem but without an event, and the saved play is only removed when
        // there is one.
        gen++
        startPending = false
        startWatch = null
        latch = null
        cancelTimer()
        if (now?.playing == true) pause(why)
        if (play != null) {
            log("playing cleared ($why)")
            setPlay(null)
        }
    }

    // ---------------- Opening Amazon Music from a link ----------------

    private var openedAt = 0L

    /** Until then, an opened link may bring Amazon up. */
    @Volatile
    private var openingUntil = 0L

    /**
     * When Amazon's window was first seen after the current link; 0 until then.
     */
    @Volatile
    private var firstWindowAt = 0L

    /**
     * Posted 2.2 s after the window is first seen.
     */
    private val bringBack = Runnable { comeBack("2.2 s after Amazon came up") }
    /**
     * Fallback 5 s after the link: brings the app back unless it already came back and is in
     * front, then ends the opening window either way.
     */
    private val bringBackMax = Runnable {
        if (!broughtBack || !PixKeys.pixInFront) comeBack("5 s after the link")
        openingUntil = 0L
    }
    /**
     * False from a link's open until the app comes back; true at first, so opening() is false
     * before any link.
     */
    private var broughtBack = true

    /**
     * Starts Amazon's activity for the play URL and opens a 5 s window while allowAmazon() is
     * true; if the activity cannot start, the window closes at once and false is returned.
     */
    fun openLink(ctx: Context, link: String): Boolean {
        val uri = Uri.parse(AmazonLinks.playUrl(link))
        val t = SystemClock.elapsedRealtime()
        openedAt = t
        firstWindowAt = 0L
        openingUntil = t + 5_000
        broughtBack = false
        log("command: open link $uri")
        val r = runCatching {
            ctx.startActivity(
                Intent(Intent.ACTION_VIEW, uri).setPackage(PKG).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
        r.exceptionOrNull()?.let { log("open link failed: ${it.javaClass.simpleName}") }
        if (!r.isSuccess) {
            openingUntil = 0L
            broughtBack = true
            return false
        }
        // Bring-back callbacks left from an earlier link are dropped, so only this link's 5 s
        // fallback is pending.
        main.removeCallbacks(bringBack)
        main.removeCallbacks(bringBackMax)
        main.postDelayed(bringBackMax, 5_000)
        return true
    }

    /** Amazon's window came to the front after a link: Mixette comes back 2.2 s later. */
    fun amazonWindowSeen() {
        // Only the first window after a link counts; the timer work is posted to the main looper,
        // where the other callbacks run.
        if (firstWindowAt == 0L && openingUntil != 0L) {
            firstWindowAt = SystemClock.elapsedRealtime()
            log("Amazon in front ${firstWindowAt - openedAt} ms after the link")
            main.post {
                main.removeCallbacks(bringBack)
                main.postDelayed(bringBack, 2_200)
            }
        }
    }

    fun mixetteResumed() {
        // Counts only after a link, and only once Amazon's window was seen or the app was brought
        // back, so a resume before Amazon came up keeps the opening going.
        if (openingUntil != 0L && (firstWindowAt != 0L || broughtBack)) {
            log("Mixette back ${SystemClock.elapsedRealtime() - openedAt} ms after the link")
            openingUntil = 0L
            broughtBack = true
            main.removeCallbacks(bringBack)
        }
    }

    private fun comeBack(why: String) {
        val ctx = app ?: return
        // Skips when already brought back and in front; otherwise it marks the return and starts
        // the front intent.
        if (broughtBack && PixKeys.pixInFront) return
        broughtBack = true
        log("bringing Mixette back ($why)")
        runCatching { ctx.startActivity(KidActivity.frontIntent(ctx)) }
            .exceptionOrNull()?.let { log("could not bring Mixette back: ${it.javaClass.simpleName}") }
    }

    /** True while an opened link may bring Amazon up. */
    fun allowAmazon(): Boolean = openingUntil > SystemClock.elapsedRealtime()

    /** True from a link's open until Mixette is back in front. */
    fun opening(): Boolean = openingUntil != 0L || !broughtBack

    /** Unmutes the sound a read left muted when it did not finish. */
    fun unmuteLeftover(ctx: Context) {
        // The amzMuted flag is written by Reader.mute and removed by unmute; a running read keeps
        // its mute.
        val prefs = ctx.getSharedPreferences("kid", Context.MODE_PRIVATE)
        if (!prefs.getBoolean("amzMuted", false) || reader != null) return
        log("sound: unmuted after an unfinished read")
        runCatching {
            ctx.getSystemService(AudioManager::class.java)
                .adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, 0)
        }
        prefs.edit().remove("amzMuted").apply()
    }

    // ---------------- Covers ----------------

    private val io = Executors.newSingleThreadExecutor()
    /**
     * Decoded covers by playlistId/asin; only forget empties it.
     */
    private val coverMemo = HashMap<String, Bitmap>()

    /** One folder per playlist. */
    fun coverDir(ctx: Context, playlistId: String): File = File(File(ctx.filesDir, "amz-covers"), playlistId)

    /**
     * Named by song id, so reading a list again overwrites each song's cover.
     */
    fun coverFile(ctx: Context, playlistId: String, asin: String): File =
        File(coverDir(ctx, playlistId), "$asin.jpg")

    /**
     * Only decoded covers are memoized; a missing file or failed decode returns null and is tried
     * again on the next call.
     */
    fun cover(ctx: Context, playlistId: String, asin: String): Bitmap? {
        val key = "$playlistId/$asin"
        coverMemo[key]?.let { return it }
        val file = coverFile(ctx, playlistId, asin)
        if (!file.isFile) return null
        val bmp = runCatching { BitmapFactory.decodeFile(file.path) }.getOrNull()
        if (bmp != null) coverMemo[key] = bmp
        return bmp
    }

    /** Deletes a playlist's covers. */
    fun deleteFiles(ctx: Context, playlistId: String) {
        runCatching { coverDir(ctx, playlistId).deleteRecursively() }
        forget()
    }

    /** Saves a song's cover as a JPEG, from the session's bitmap or else from an allowed art URL. */
    private fun saveCover(ctx: Context, playlistId: String, asin: String, bmp: Bitmap?, url: String?) {
        // The path is computed on the caller's thread; decoding, download, scaling and writing run
        // on the single io thread, one cover after another.
        val file = coverFile(ctx, playlistId, asin)
        io.execute {
            runCatching {
                val decoded = bmp
                    ?: (url?.takeIf(AmazonLinks::artUrlAllowed)?.let(::download)
                        ?.let { BitmapFactory.decodeByteArray(it, 0, it.size) })
                if (decoded == null) { log("cover: none for $asin"); return@runCatching }
                // Scaled down to 300 px at most, never up.
                val scale = minOf(1f, 300f / maxOf(decoded.width, decoded.height).coerceAtLeast(1))
                val scaled = if (scale < 1f) Bitmap.createScaledBitmap(
                    decoded,
                    (decoded.width * scale).toInt().coerceAtLeast(1),
                    (decoded.height * scale).toInt().coerceAtLeast(1),
                    true
                ) else decoded
                file.parentFile?.mkdirs()
                // Written to a .part file and renamed, so the final name only appears once the
                // JPEG is complete.
                val part = File("${file.path}.part")
                part.outputStream().use { scaled.compress(Bitmap.CompressFormat.JPEG, 88, it) }
                part.renameTo(file)
            }.onFailure { log("cover: failed for $asin: ${it.javaClass.simpleName}") }
        }
    }

    /**
     * Fetches with 10 s timeouts and without following redirects, so any status but 200 gives
     * null, as does a declared length or a body over 2 000 000 bytes.
     */
    private fun download(url: String): ByteArray? {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 10_000
        conn.readTimeout = 10_000
        conn.instanceFollowRedirects = false
        try {
            if (conn.responseCode != 200) return null
            if (conn.contentLengthLong > 2_000_000) return null
            return conn.inputStream.use { input ->
                val out = ByteArrayOutputStream()
                val buf = ByteArray(16_384)
                while (true) {
                    val r = input.read(buf)
                    if (r < 0) break
                    out.write(buf, 0, r)
                    if (out.size() > 2_000_000) return null
                }
                out.toByteArray()
            }
        } finally {
            conn.disconnect()
        }
    }

    // ---------------- Reading ----------------

    private var reader: Reader? = null

    /** One read at a time; whatever plays is stopped first. */
    fun startReading(ctx: Context, link: AmzLink, saved: AmzPlaylist?, l: ReadListener) {
        // Initializes when needed, cancels an earlier read, stops the current play, then starts a
        // fresh Reader; the saved list is passed on only when it has the link's id.
        if (app == null) init(ctx)
        reader?.cancel("a new read")
        stop("reading")
        val r = Reader(ctx.applicationContext, link, saved?.takeIf { it.id == link.id }, l)
        reader = r
        r.start()
    }

    fun cancelReading(why: String) {
        reader?.cancel(why)
    }

    val reading: Boolean get() = reader != null
    val readingName: String? get() = reader?.name

    /**
     * Phase machine run by step() on the main handler: "session" or "change" waits for Amazon to
     * take the link, "settle" waits a beat, "first" waits for song 1, then "settle-song" and
     * "next" alternate while record() stores each song and skips on. poke() runs a step on each
     * snapshot, later() schedules one, and each phase has its own deadline.
     */
    private class Reader(
        val ctx: Context,
        val link: AmzLink,
        val saved: AmzPlaylist?,
        val l: ReadListener
    ) {
        var name: String? = saved?.queueTitle
        private val songs = mutableListOf<AmzSong>()
        private var muted = false
        private var jumpedAt = 0L
        private var phase = ""
        private var deadline = 0L
        /**
         * The song just recorded, so the next phase can tell a new song from the same one.
         */
        private var prevAsin: String? = null
        private var prevQid = -1L
        /**
         * Set by end(); after it no step runs and poke does nothing.
         */
        private var over = false

        private val tick = Runnable { step() }

        private val am get() = ctx.getSystemService(AudioManager::class.java)
        private val prefs get() = ctx.getSharedPreferences("kid", Context.MODE_PRIVATE)

        /**
         * Mutes first, then chooses the first phase: a saved list Amazon already holds goes
         * straight to the jump, no session opens the link and waits up to 8 s, and another session
         * records what it held before the link opens.
         */
        fun start() {
            log("read: start ${link.link}${saved?.let { " (read again, ${it.songs.size} songs saved)" } ?: ""}")
            mute()
            val c = controller()
            val t = SystemClock.elapsedRealtime()
            if (saved != null && c != null && ready(saved)) {
                loaded("Amazon already holds this playlist")
                return
            }
            if (c == null) {
                if (!openLink(ctx, link.link)) { fail(FAIL_START, "the link did not open"); return }
                phase = "session"
                deadline = t + 8_000
                later(250)
                return
            }
            val cur = now
            // Queue title, song id and state before the link, compared by AmzRead.tookLink in the
            // "change" phase.
            before = Triple(cur?.queueTitle, cur?.asin, cur?.state ?: -1)
            if (!openLink(ctx, link.link)) { fail(FAIL_START, "the link did not open"); return }
            phase = "change"
            deadline = t + START_MS
            later(250)
        }

        private var before: Triple<String?, String?, Int>? = null

        /**
         * Removing before posting leaves at most one pending tick however many snapshots arrive.
         */
        fun poke() {
            if (!over) {
                main.removeCallbacks(tick)
                main.post(tick)
            }
        }

        private fun later(ms: Long) {
            main.removeCallbacks(tick)
            main.postDelayed(tick, ms)
        }

        private fun step() {
            if (over) return
            val t = SystemClock.elapsedRealtime()
            val c = AmazonSession.controller()
            val now = AmazonSession.now
            when (phase) {
                "session" -> {
                    // Any title, song id, or error, playing or paused state means the session is
                    // up; it then settles 800 ms before the jump.
                    if (c != null && now != null && (now.queueTitle != null || now.asin != null ||
                            now.state == PlaybackState.STATE_ERROR ||
                            now.state == PlaybackState.STATE_PLAYING || now.state == PlaybackState.STATE_PAUSED)
                    ) {
                        settle("session up (${stateName(now.state)})", 800)
                    } else if (t > deadline) fail(FAIL_START, "no Amazon session 8 s after the link")
                    else later(250)
                }
                "change" -> {
                    val b = before
                    val loaded = b != null && now != null && AmzRead.tookLink(
                        b.first, b.second, now.queueTitle, now.asin
                    )
                    // Amazon took the link; 1 s settles before the jump to song 1.
                    if (loaded) settle("Amazon took the link", 1_000)
                    else if (t > deadline) fail(FAIL_START, "Amazon ignored the link (queue \"${now?.queueTitle}\" kept)")
                    else later(250)
                }
                "settle" -> {
                    if (t >= deadline) loaded("settled") else later(deadline - t)
                }
                "first" -> {
                    // Song 1 counts when the active queue id is song 1's; when the session gives
                    // no queue id, any song counts 1.5 s after the jump.
                    val onFirst = now != null && now.asin != null && (
                        now.activeQid == AmazonLinks.queueId(1) ||
                            // Song 1 without a queue id counts after a short wait.
                            now.activeQid < 0 && t - jumpedAt > 1_500
                        )
                    if (onFirst) { phase = "settle-song"; deadline = t + 600; later(600) }
                    else if (t > deadline && now?.asin != null) {
                        phase = "settle-song"; deadline = t; later(0)
                    } else if (t > deadline) fail(FAIL_START, "song 1 never showed")
                    else later(250)
                }
                "settle-song" -> if (t >= deadline) record() else later(deadline - t)
                "next" -> {
                    // A new song id, or a new valid queue id on the same song, counts as moved;
                    // the snapshot then settles 500 ms before it is recorded.
                    val moved = now != null && now.asin != null && (now.asin != prevAsin ||
                        now.activeQid >= 0 && now.activeQid != prevQid)
                    if (moved) { phase = "settle-song"; deadline = t + 500; later(500) }
                    else if (t > deadline) finish("no next song 6 s after Next")
                    else later(250)
                }
            }
        }

        /** Waits ms before the jump to song 1. */
        private fun settle(why: String, ms: Long) {
            log("read: $why")
            phase = "settle"
            deadline = SystemClock.elapsedRealtime() + ms
            later(ms)
        }

        /**
         * Takes the queue title as the list's name when the session has one, reports progress 0
         * and jumps to song 1 with a START_MS deadline for it to show.
         */
        private fun loaded(why: String) {
            val c = AmazonSession.controller()
            if (c == null) { fail(FAIL_START, "the session went away"); return }
            name = AmazonSession.now?.queueTitle ?: name
            log("read: $why; queue \"${AmazonSession.now?.queueTitle}\": jump to song 1")
            l.progress(0, name)
            jumpedAt = SystemClock.elapsedRealtime()
            runCatching {
                c.transportControls.skipToQueueItem(AmazonLinks.queueId(1))
                c.transportControls.play()
            }.onFailure { log("read: jump failed ${it.javaClass.simpleName}") }
            phase = "first"
            deadline = jumpedAt + START_MS
            later(250)
        }

        /**
         * Numbers songs 1, 2, 3 in read order, keeping the queue id only when it is valid; each
         * recorded song's cover is saved at once.
         */
        private fun record() {
            val n = now
            if (n == null) { fail(FAIL_START, "no song to read"); return }
            val asin = n.asin ?: run { fail(FAIL_START, "the song has no id"); return }
            val idx = songs.size + 1
            val qid = n.activeQid.takeIf { it >= 0 }
            val song = AmzSong(idx, asin, n.title, n.artist, n.album, n.artUri, n.durationMs, qid)
            songs.add(song)
            if (name == null) name = n.queueTitle
            log(
                "read: song $idx $asin \"${n.title.take(30)}\" by ${n.artist.take(20)} " +
                    "(${n.album.take(20)}) dur=${n.durationMs / 1000}s qid=${qidText(n.activeQid)} " +
                    "art=${if (n.art != null) "bitmap" else if (n.artUri != null) "url" else "none"}"
            )
            saveCover(ctx, link.id, asin, n.art, n.artUri)
            l.progress(idx, name)
            // Queue ids out of order mean Shuffle is on: the jumps would not land on the read songs.
            if (!AmazonLinks.inOrder(songs)) {
                fail(FAIL_SHUFFLE, "song $idx has queue id ${n.activeQid}, expected ${AmazonLinks.queueId(idx)}")
                return
            }
            // Stops at AmazonLinks.MAX_SONGS, and at a song that offers no Next.
            if (idx >= AmazonLinks.MAX_SONGS) { finish("300 songs"); return }
            if (!n.canNext) { finish("no Next on song $idx"); return }
            prevAsin = asin
            prevQid = n.activeQid
            val c = AmazonSession.controller()?.transportControls
            if (c == null) { finish("the session went away after song $idx"); return }
            log("command: skipToNext (read)")
            runCatching { c.skipToNext() }
            phase = "next"
            deadline = SystemClock.elapsedRealtime() + START_MS
            later(250)
        }

        /**
         * Stops ticking, pauses a playing song, frees the reader slot, then unmutes within 600 ms.
         */
        private fun end() {
            over = true
            main.removeCallbacks(tick)
            if (now?.playing == true) {
                runCatching {
                    log("command: pause (read over)")
                    AmazonSession.controller?.transportControls?.pause()
                }
            }
            // The identity check keeps a newer read's slot when this one ends after it.
            if (AmazonSession.reader === this) AmazonSession.reader = null
            unmuteWhenQuiet(SystemClock.elapsedRealtime() + 600)
        }

        /** Unmutes once Amazon is quiet or the deadline passed; a newer read takes the mute over. */
        private fun unmuteWhenQuiet(deadline: Long) {
            if (!muted) return
            val state = AmazonSession.now?.state
            val quiet = state == null || state == PlaybackState.STATE_PAUSED ||
                state == PlaybackState.STATE_STOPPED || state == PlaybackState.STATE_NONE
            if (quiet || SystemClock.elapsedRealtime() >= deadline) {
                val next = AmazonSession.reader
                // A newer read already running takes over the mute, so sound stays off for it and
                // this reader unmutes nothing.
                if (next != null && next !== this) { muted = false; next.adoptMute(); log("sound: still muted, a new read goes on"); return }
                unmute()
            } else main.postDelayed({ unmuteWhenQuiet(deadline) }, 100)
        }

        fun adoptMute() { muted = true }

        private fun finish(why: String) {
            log("read: done, ${songs.size} songs ($why)")
            end()
            // A read that recorded nothing ends as a failure, even when it ended through finish.
            if (songs.isEmpty()) l.failed(FAIL_START) else l.done(
                AmzPlaylist(link.id, link.link, name, System.currentTimeMillis(), songs.toList())
            )
        }

        private fun fail(message: String, why: String) {
            log("read: stopped after ${songs.size} songs: $why")
            end()
            l.failed(message)
        }

        /**
         * Calls no listener; a read already over is left alone.
         */
        fun cancel(why: String) {
            if (over) return
            log("read: cancelled after ${songs.size} songs ($why)")
            end()
        }

        private fun mute() {
            // A mute already in place is left alone.
            if (runCatching { am.isStreamMute(AudioManager.STREAM_MUSIC) }.getOrDefault(false)) {
                log("sound: already muted, left as it is")
                return
            }
            val r = runCatching {
                am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_MUTE, 0)
            }
            if (r.isSuccess) {
                muted = true
                // The flag survives the process, so unmuteLeftover can undo a mute whose read
                // never ended.
                prefs.edit().putBoolean("amzMuted", true).apply()
                log("sound: muted for reading")
            }
        }

        private fun unmute() {
            if (!muted) return
            muted = false
            runCatching { am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, 0) }
            prefs.edit().remove("amzMuted").apply()
            log("sound: unmuted")
        }
    }

    /**
     * The song a forced jump expects and the clock at the jump; the delayed check compares at to
     * tell its own watch from a newer one.
     */
    private data class StartWatch(val asin: String, val at: Long)
}
