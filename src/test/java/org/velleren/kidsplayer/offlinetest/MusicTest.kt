/*
 * Tests the kid's music end to end: grown-ups build and restore mixes, the music tab orders mixes
 * and follows the Spotify and tg switches, and shelves play through SpotifyAppRemote with a player
 * bar, song list, lyrics and a per-service listening tally. ShelfNow and KidRemote hold
 * process-wide state, so fresh() clears it and seeds a PIN and setupDone before each test. Time
 * moves only when pass() idles the main looper in 250 ms steps, which runs the shelf player's
 * scheduled steps. state() reads the Spotify player state synchronously by idling the looper until
 * its callback fires.
 */
package org.velleren.kidsplayer.offlinetest

import android.content.Context
import android.media.AudioManager
import android.os.Looper
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import com.spotify.android.appremote.api.SpotifyAppRemote
import java.time.Duration

/** The kid's music through the player, against the stand-in Spotify app and lyrics service. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h720dp-mdpi")
class MusicTest {
    private val prefs get() = RuntimeEnvironment.getApplication().getSharedPreferences("kid", Context.MODE_PRIVATE)
    /**
     * Assigned by launch(); a reads the activity on top of it, so neither can be used before
     * launch().
     */
    private lateinit var d: Driver
    private val a get() = d.top as KidActivity
    private val list = "spotify:playlist:37i9dQZF1DXcBWIGoYBM5M"
    private val song1 = "spotify:track:4uLU6hMCjMI75M1A2tKUQC"
    private val song2 = "spotify:track:7GhIk7Il098yCjg4BQjzvb"

    @Before
    fun fresh() {
        // The shelf player and the connection live for the process; each test starts without them.
        ShelfNow.run = null
        ShelfNow.onTrack = null
        ShelfNow.ticking = null
        KidRemote.app = null
        KidRemote.connecting = false
        SpotifyAppRemote.refuse = null
        // commit() writes synchronously, so the PIN and setupDone are in place before any launch.
        prefs.edit().putString("pin", "2468").putBoolean("setupDone", true).commit()
    }

    private fun launch(): Driver = Driver().launch(LaunchActivity::class.java).also { d = it }

    private fun grownUps() {
        d.tap("Grown-ups")
        d.type("2468")
        // OK is tapped only when the gate shows it.
        if ("OK" in d.texts()) d.tap("OK")
    }


    /** Lets [ms] pass on the clock, running the shelf player's steps. */
    private fun pass(ms: Long) {
        // The count is truncated, so pass(1500) runs 6 steps and anything below 250 ms runs none.
        repeat((ms / 250).toInt()) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250)) }
    }

    private fun state() = KidRemote.app!!.playerApi.playerState.let { r ->
        var s: com.spotify.protocol.types.PlayerState? = null
        // The callback runs when the main looper is idled; s!! fails if no result arrived.
        r.setResultCallback { s = it }
        shadowOf(Looper.getMainLooper()).idle()
        s!!
    }

    private fun mixNames() = a.loadMixes().map { it.name }

    @Test
    fun grownUpsMakeFillReorderRenameDeleteAndRestoreMixes() {
        launch()
        grownUps()
        d.tap("Mixes")
        // The mixes are listed in the order they were made.
        for (n in listOf("Road trip", "Bedtime", "Dance")) { d.typeInto("New mix name", n); d.tap("Make mix") }
        assertEquals(listOf("Road trip", "Bedtime", "Dance"), mixNames())
        d.tap("Road trip")
        // Four lines: a track link, an album whose id is too short, a "name | uri" story line and
        // a tg playlist; only the track, as a spotify:track URI, and the story are kept.
        d.typeInto("Paste links", "https://open.spotify.com/track/4uLU6hMCjMI75M1A2tKUQC?si=x\nspotify:album:short\n" +
            "Sleepy story | pix:story:moon\ntg:playlist:kids-1")
        d.tap("Add")
        d.until { ShadowToast.getTextOfLatestToast() != null }
        // The Music Cloud list brings in a second account-bound service; the bad link says why.
        val said = ShadowToast.getTextOfLatestToast().toString()
        assertTrue(said, said.contains("one music service") && said.contains("Spotify"))
        assertTrue(said, said.contains("id should be 22 letters"))
        assertEquals(listOf(song1, "pix:story:moon"), a.loadMixes()[0].items)
        d.typeInto("New name", "Car songs")
        d.tap("Rename")
        // The renamed mix moves from first place to second.
        d.tap("Move down")
        assertEquals(listOf("Bedtime", "Car songs", "Dance"), mixNames())
        d.back(); d.back()
        // Bedtime goes, then Dance: listed newest first, each comes back where it was.
        d.tap("Mixes"); d.tap("Bedtime"); d.tap("Delete mix")
        d.tap("Dance"); d.tap("Delete mix")
        assertEquals(listOf("Car songs"), mixNames())
        d.back()
        d.tap("Deleted mixes")
        val shown = d.texts()
        assertTrue(shown.toString(), shown.indexOf("Dance") in 0 until shown.indexOf("Bedtime"))
        d.tap("Dance")
        // Dance comes back last and Bedtime comes back first, each where it was before deletion.
        assertEquals(listOf("Car songs", "Dance"), mixNames())
        d.tap("Bedtime")
        assertEquals(listOf("Bedtime", "Car songs", "Dance"), mixNames())
        assertTrue(a.deletedMixes().isEmpty())
    }

    @Test
    fun musicTabKeepsTheSavedOrderAndFollowsTheSpotifySwitch() {
        // A partial load: "amz" and "loose" are missing from the saved order and follow in load order.
        val mixes = """[{"id":"loose","name":"Loose ends","items":["pix:story:x"]},
            {"id":"sp","name":"Spotify mix","items":["$song1"]},
            {"id":"amz","name":"Amazon list","items":["amz:playlist:ABCDEF123"]},
            {"id":"tg","name":"Cloud mix","items":["tg:track:t1"]},
            {"id":"first","name":"Story mix","items":["pix:story:y"]}]"""
        // The saved order puts "first", "tg" and "sp" in front; "loose" and "amz" follow in load
        // order. With tg and Spotify off, the Cloud and Spotify items and the Spotify shelf are
        // hidden at first.
        prefs.edit().putString("mixes", mixes).putString("mixOrder", """["first","tg","sp"]""")
            .putString("shelves", "Dino songs | $list\nA podcast | pix:pod:abcdef12").commit()
        launch()
        fun onTab() = d.texts().filter { it in setOf("Story mix", "Cloud mix", "Spotify mix", "Loose ends", "Amazon list", "Dino songs", "A podcast") }
        assertEquals(listOf("Story mix", "Loose ends", "Amazon list"), onTab())
        prefs.edit().putBoolean("tgOn", true).commit()
        grownUps()
        // The button is labelled with the current state.
        d.tap("Spotify: off")
        assertTrue(prefs.getBoolean("spotifyOn", false))
        d.back()
        assertEquals(listOf("Story mix", "Cloud mix", "Spotify mix", "Loose ends", "Amazon list", "Dino songs"), onTab())
        d.tap("Dino songs")
        // a.outside is set once outside playback has started.
        d.until { a.outside != null }
        pass(1500)
        // The playlist's first track is reported as "Track 1", and the bar shows the same name.
        assertEquals("Track 1", state().track!!.name)
        assertTrue("Track 1" in d.texts())
        // Off again: Spotify stops and its items go.
        grownUps()
        d.tap("Spotify: on")
        d.back()
        // Switching Spotify off clears the outside player and takes Spotify items off the tab.
        assertNull(a.outside)
        assertEquals(listOf("Story mix", "Cloud mix", "Loose ends", "Amazon list"), onTab())
    }

    @Test
    fun playerBarSongListAndLyricsFollowThePlayingSong() {
        prefs.edit().putBoolean("spotifyOn", true).putString("shelves", "Dino songs | $list").commit()
        launch()
        d.tap("Dino songs")
        d.until { a.outside != null }
        pass(1500)
        d.tap("Pause")
        pass(1000)
        assertTrue(state().isPaused)
        d.tap("Play")
        pass(1500)
        assertFalse(state().isPaused)
        d.tap("Next")
        pass(1500)
        assertEquals("Track 2", state().track!!.name)
        assertTrue("Track 2" in d.texts())
        // The songs heard so far; the playing one is marked, a tap plays another.
        d.tap("Songs")
        // The song list marks the playing song with "Playing:".
        assertTrue(d.texts().toString(), "Playing: Track 2" in d.texts())
        d.tap("1. Track 1")
        pass(1500)
        // The tapped entry plays track 1 of the playlist, whose URI is the list URI with
        // ":track:1" appended.
        assertEquals("$list:track:1", state().track!!.uri)
        assertTrue("Playing: Track 1" in d.texts())
        d.back()
        d.tap("Lyrics")
        d.until { "Wake up, little sun" in d.texts() }
        d.back()
        d.tap("Next"); pass(1500); d.tap("Next"); pass(1500)
        assertEquals("Track 3", state().track!!.name)
        d.tap("Lyrics")
        // Track 3 has no lyrics, so the empty-result message is shown.
        d.until { "No lyrics found for this song." in d.texts() }
    }

    @Test
    fun listeningTimeIsCountedByServiceAndDay() {
        prefs.edit().putBoolean("spotifyOn", true).putString("shelves", "Dino songs | $list").commit()
        launch()
        d.tap("Dino songs")
        d.until { a.outside != null }
        pass(5000)
        val t = ListenTally(prefs.getString("listenTally", null))
        // The tally's JSON keys are days; only one, today, exists after this single session.
        val today = com.google.gson.JsonParser.parseString(prefs.getString("listenTally", null)).asJsonObject.keySet().single()
        // 5 s passed, and 3 to 6 s are accepted for the start delay.
        assertTrue(t.secs(today, "spotify") in 3..6)
        grownUps()
        assertTrue(d.texts().toString(), d.texts().any { it.startsWith("$today spotify=") })
        // Day after day the tally keeps the newest days only.
        for (day in 1..ListenTally.KEEP_DAYS + 1) a.tallySecond("pix:story:x", "2025-%02d-%02d".format(1 + (day - 1) / 28, 1 + (day - 1) % 28))
        // With today's that makes 122 days: the two oldest went.
        val kept = ListenTally(prefs.getString("listenTally", null))
        // The two oldest days read 0 because they were dropped, and the third keeps its 1 s.
        assertEquals(listOf(0, 0, 1), listOf("01-01", "01-02", "01-03").map { kept.secs("2025-$it", "stories") })
        // Today's Spotify seconds survive the trimming.
        assertEquals(t.secs(today, "spotify"), kept.secs(today, "spotify"))
    }

    /** [f] as an MP3 that holds only an ID3 v2.3 tag with [words] as its lyrics. */
    private fun tagged(f: java.io.File, words: String): String {
        // The USLT body: text-encoding byte 0, language "eng", an empty description ended by 0,
        // then the lyric bytes.
        val frame = byteArrayOf(0) + "eng".toByteArray() + byteArrayOf(0) + words.toByteArray()
        // Frame header: ID, a 4-byte big-endian size and two zero flag bytes.
        val body = "USLT".toByteArray() + java.nio.ByteBuffer.allocate(4).putInt(frame.size).array() + byteArrayOf(0, 0) + frame
        // ID3 header for version 3.0 with no flags; only the two low 7-bit bytes of the size are
        // filled, so the body must stay under 16384 bytes.
        f.writeBytes("ID3".toByteArray() + byteArrayOf(3, 0, 0, 0, 0, (body.size shr 7).toByte(), (body.size and 0x7f).toByte()) + body)
        return "pix:local:${f.path}"
    }

    @Test
    fun aMixOfFilesPlaysEachSongUnderItsOwnNameWithItsLyrics() {
        val dir = RuntimeEnvironment.getApplication().filesDir
        val one = tagged(java.io.File(dir, "one.mp3"), "First song words")
        val two = tagged(java.io.File(dir, "two.mp3"), "Second song words")
        // "tracks:f" supplies the names shown for the mix's two files.
        prefs.edit().putString("mixes", """[{"id":"f","name":"Home songs","items":["$one","$two"]}]""")
            .putString("tracks:f", """[{"uri":"$one","name":"Song One"},{"uri":"$two","name":"Song Two"}]""").commit()
        launch()
        d.tap("Home songs")
        pass(500)
        assertTrue(d.texts().toString(), d.texts().containsAll(listOf("Song One", "[Pause]")))
        // Each file plays 3 s here: the second song follows on its own.
        pass(3000)
        // The first file ended and the second started without any tap.
        assertEquals(two, a.storyActive())
        assertTrue(d.texts().toString(), "Song Two" in d.texts())
        d.tap("Lyrics")
        d.until { "Second song words" in d.texts() }
    }

    /** Starts a mix of two single songs straight on the shelf player. */
    private fun playTwo(repeat: Boolean) {
        // Set before playShelf so that the run picks up the repeat setting.
        prefs.edit().putBoolean("repeat", repeat).commit()
        a.playShelf(KidActivity.Shelf("Two", "", listOf(song1, song2)),
            listOf(KidActivity.Track(song1, "One"), KidActivity.Track(song2, "Two")), 0)
        // playShelf sets ShelfNow.run asynchronously, so the test waits for it.
        d.until { ShelfNow.run != null }
        pass(1500)
    }

    @Test
    fun shelfPlayerAdvancesRepeatsAndStopsAtTheEnd() {
        prefs.edit().putBoolean("spotifyOn", true).commit()
        launch()
        playTwo(repeat = false)
        assertEquals(song1, state().track!!.uri)
        // Seeking to 179_000 ms and letting 3 s pass ends the current track here.
        KidRemote.app!!.playerApi.seekTo(179_000)
        pass(3000)
        assertEquals(song2, state().track!!.uri)
        // index is a shared holder whose element is the position in the track list.
        assertEquals(1, ShelfNow.run!!.index.element)
        KidRemote.app!!.playerApi.seekTo(179_000)
        pass(3000)
        // Without repeat, the end of the last track clears both the run and the outside player.
        assertNull(ShelfNow.run)
        assertNull(a.outside)
        playTwo(repeat = true)
        // With repeat, two track ends wrap back to the first song.
        repeat(2) { KidRemote.app!!.playerApi.seekTo(179_000); pass(3000) }
        assertEquals(song1, state().track!!.uri)
        assertEquals(0, ShelfNow.run!!.index.element)
    }

    @Test
    fun aFailedSpotifyStartGivesUpAfterItsRetriesAndRestoresTheVolume() {
        prefs.edit().putBoolean("spotifyOn", true).commit()
        launch()
        val am = a.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // 7 is the volume the failed run must restore.
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0)
        // Connected once, then Spotify drops the connection: every start and every state call fails.
        a.spotifyRemote { }
        d.until { KidRemote.app != null }
        // After the disconnect, calls through the saved remote fail; with KidRemote cleared and
        // marked as connecting, the test runs with that dropped remote.
        SpotifyAppRemote.disconnect(KidRemote.app)
        val remote = KidRemote.app!!
        KidRemote.app = null
        KidRemote.connecting = true
        // The run is built directly on the dropped remote, with the audio manager and 7 as the
        // volume to restore.
        val run = ShelfRun(a, remote, KidActivity.Shelf("Two", "", listOf(song1)), listOf(KidActivity.Track(song1, "One")),
            listOf(KidActivity.Track(song1, "One")), false, false, am, 7)
        ShelfNow.run = run
        a.shelfPost(run.start(0L), 0)
        shadowOf(Looper.getMainLooper()).idle()
        // The music stream is muted while the start is being tried.
        assertTrue(am.isStreamMute(AudioManager.STREAM_MUSIC))
        pass(6000)
        // After 6 s the run is still retrying (flag set); after 12 s it has given up.
        assertTrue(run.flag.element)
        pass(6000)
        assertFalse(run.flag.element)
        // TRIES + 1 counts the first attempt plus every retry.
        assertEquals(ShelfNow.TRIES + 1, run.counter.element)
        assertFalse(am.isStreamMute(AudioManager.STREAM_MUSIC))
        assertEquals(7, am.getStreamVolume(AudioManager.STREAM_MUSIC))
        assertEquals("Spotify did not play Two.", ShadowToast.getTextOfLatestToast().toString())
    }
}
