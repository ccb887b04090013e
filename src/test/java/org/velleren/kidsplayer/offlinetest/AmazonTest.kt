package org.velleren.kidsplayer.offlinetest

import android.content.ComponentName
import android.content.Context
import android.os.Looper
import android.provider.Settings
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
import org.velleren.kidsplayer.standins.AmazonApp
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale

/** Amazon Music through the player, against the stand-in Amazon Music app; then the rules it rests on. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h720dp-mdpi")
class AmazonTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = app.getSharedPreferences("kid", Context.MODE_PRIVATE)
    private lateinit var d: Driver
    /**
     * Works only after launch() and only while a KidActivity is on top; otherwise the cast or the
     * unset d throws.
     */
    private val a get() = d.top as KidActivity
    private val id = "B0KIDSONGS"
    private val link = "https://music.amazon.com/playlists/$id"
    /**
     * The device's local date in the same form as the "usedDay" values the tests write (for
     * example "2024-03-01").
     */
    private val today get() = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

    @Before
    fun fresh() {
        // AmazonSession and the stand-in app live for the process; each test starts without them.
        AmazonApp.quit()
        // set(null, v) works because each named field is static on AmazonSession; a renamed field
        // throws NoSuchFieldException, so setup fails loudly rather than leaving stale state
        // behind.
        mapOf("app" to null, "controller" to null, "listening" to false, "memo" to null, "latch" to null,
            "startWatch" to null, "reader" to null, "now" to null, "play" to null, "startPending" to false,
            "openingUntil" to 0L, "firstWindowAt" to 0L, "broughtBack" to true, "lastState" to -1,
        ).forEach { (k, v) -> AmazonSession::class.java.getDeclaredField(k).apply { isAccessible = true }.set(null, v) }
        AmazonSession.onChange = null
        AmazonSession.onEvent = null
        AmazonSession.endHook = null
        AmazonSession.forget()
        // commit() writes at once, so the PIN and setup flag are in place before any activity
        // starts; grownUps() types this same PIN.
        prefs.edit().putString("pin", "2468").putBoolean("setupDone", true).commit()
        // The grown-up let the player read media sessions (notification access).
        Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners",
            ComponentName(app, PixNotifListener::class.java).flattenToString())
    }

    /**
     * Keeps the driver in d, which grownUps, typeLink, until and a all rely on.
     */
    private fun launch(): Driver = Driver().launch(LaunchActivity::class.java).also { d = it }

    private fun grownUps() {
        d.tap("Grown-ups")
        d.type("2468")
        // Taps OK only when a view's whole text is exactly "OK".
        if ("OK" in d.texts()) d.tap("OK")
    }

    private fun typeLink(s: String) {
        // Focuses the field whose hint names Amazon; Driver.type then types into the focused
        // field.
        d.views().filterIsInstance<EditText>().first { it.hint?.contains("Amazon") == true }.requestFocus()
        d.type(s)
    }

    private fun until(what: () -> Boolean) {
        // Unlike Driver.until, this moves the clock: up to 300 waits of 0.5 s, so 150 s of looper
        // time, and timed work can fire.
        repeat(300) { if (what()) return; d.wait(0.5) }
        fail("timed out; on screen: ${d.texts()}")
    }

    /** The stand-in's list as the player saves it after a read. */
    private fun saved(): AmzPlaylist = AmzPlaylist(id, link, "Car Songs", 1L,
        AmazonApp.lists.getValue(id).second.mapIndexed { i, s ->
            AmzSong(i + 1, s.asin, s.title, s.artist, s.album, null, s.durMs, AmazonLinks.queueId(i + 1))
        })

    private fun withSavedList() {
        // Writes the same shelf line to both "shelvesAmz" and "shelves", and commits before
        // launch(), so the player starts with the list already read.
        prefs.edit().putBoolean("amazonOn", true).putString("amzPl|$id", AmzJson.toJson(saved()))
            .putString("shelvesAmz", "Car Songs | amz:playlist:$id").putString("shelves", "Car Songs | amz:playlist:$id").commit()
    }

    /**
     * Null when nothing is known or the known song is paused.
     */
    private fun playingAsin() = AmazonSession.now?.takeIf { it.playing }?.asin

    @Test
    fun grownUpsTurnAmazonOnAndOff() {
        launch()
        grownUps()
        d.tap("Amazon Music: off")
        assertTrue(prefs.getBoolean("amazonOn", false))
        assertTrue("Amazon lists" in d.texts())
        d.tap("Amazon Music: on")
        assertFalse(prefs.getBoolean("amazonOn", true))
        assertFalse("Amazon lists" in d.texts())
    }

    @Test
    fun aPastedLinkIsReadAndSavedAndABadOneRefused() {
        prefs.edit().putBoolean("amazonOn", true).commit()
        launch()
        grownUps()
        d.tap("Amazon lists")
        // A lower-case id is refused (playlist ids must be an upper-case ASIN). The message shows
        // while typing, and tapping Read only raises a toast and starts no read.
        typeLink("https://music.amazon.com/playlists/b0kidsongs")
        assertTrue("This is not an Amazon Music playlist link." in d.texts())
        d.tap("Read the list")
        assertEquals("This is not an Amazon Music playlist link.", ShadowToast.getTextOfLatestToast())
        assertNull(AmazonSession.readingName)
        typeLink("Listen to this: http://music.amazon.com/playlists/$id?ref=share")
        d.tap("Read the list")
        until { prefs.getString("amzPl|$id", null) != null }
        val pl = AmzJson.fromJson(prefs.getString("amzPl|$id", null))!!
        assertEquals(AmazonApp.lists.getValue(id).second.map { it.asin }, pl.songs.map { it.asin })
        // Songs are numbered from 1 in list order.
        assertEquals(listOf(1, 2, 3, 4, 5), pl.songs.map { it.n })
        assertEquals(link, pl.link)
        assertEquals("Car Songs | amz:playlist:$id", prefs.getString("shelvesAmz", null))
        assertTrue(a.shelfLines().contains("Car Songs | amz:playlist:$id"))
        assertTrue("Car Songs is saved: 5 songs." in d.texts())
        // The read is done once the last song's cover file exists and the "amzMuted" key is gone.
        until { AmazonSession.coverFile(a, id, "B0SONG0005").isFile && !prefs.contains("amzMuted") }
    }

    @Test
    fun aSharedLinkThatAmazonCannotOpenShowsTheFailure() {
        prefs.edit().putBoolean("amazonOn", true).commit()
        launch()
        // The shared link is only held in "pendingAmz" until a grown-up adds it; adding clears it
        // at once, before the read fails.
        d.share("Our songs https://music.amazon.co.uk/playlists/B0NOTHERE1")
        assertEquals("https://music.amazon.co.uk/playlists/B0NOTHERE1", prefs.getString("pendingAmz", null))
        grownUps()
        d.tap("Add the shared Amazon list")
        assertNull(prefs.getString("pendingAmz", null))
        until { AmazonSession.FAIL_START in d.texts() }
        assertFalse(AmazonSession.reading)
        // A failed read saves no "amzPl|" list.
        assertTrue(prefs.all.keys.none { it.startsWith("amzPl|") })
    }

    @Test
    fun theKidPlaysPickedSongsAndTheGuardPausesOthers() {
        withSavedList()
        launch()
        d.tap("Car Songs")
        // A title that occurs twice names its album too.
        assertTrue("The Puddles · Water Songs" in d.texts())
        d.tap("Twinkle Twinkle")
        d.tap("Old MacDonald")
        assertTrue("2. Old MacDonald" in d.texts())
        d.tap("Play")
        until { playingAsin() == "B0SONG0003" }
        // Twinkle Twinkle is song 3 and Old MacDonald song 5; picks keep the tap order, so the
        // play starts with B0SONG0003.
        assertEquals(listOf(3, 5), AmazonSession.play!!.picks)
        assertEquals("Twinkle Twinkle", a.outside!!.title)
        d.tap("Pause")
        until { AmazonSession.now?.playing == false }
        d.tap("Next")
        until { playingAsin() == "B0SONG0005" }
        d.wait(6.0)
        // Amazon's own buttons move on to a song that was not picked: the guard pauses it.
        AmazonSession.controller()!!.transportControls.skipToQueueItem(AmazonLinks.queueId(1))
        until { AmazonSession.now?.asin == "B0SONG0001" && AmazonSession.now?.playing == false }
    }

    @Test
    fun theDaysLimitStopsAmazonPlay() {
        withSavedList()
        launch()
        AmazonSession.start(AmzPlay(id, listOf(2, 4), 0))
        until { playingAsin() == "B0SONG0002" }
        AmazonSession.pause("test")
        until { AmazonSession.now?.playing == false }
        // A 1-minute limit with 60 s already used today: AmzTime's rule gives 60 >= 60, so time is
        // up and playKey leaves the song paused.
        prefs.edit().putInt("limitMin", 1).putString("usedDay", today).putInt("usedSec", 60).commit()
        AmazonSession.playKey(a)
        d.wait(2.0)
        assertFalse(AmazonSession.now!!.playing)
        // At the end of a song the hook stops the play.
        assertTrue(AmazonSession.endHook!!())
        assertNull(AmazonSession.play)
        assertNull(a.outside)
        assertEquals("Time is up for today.", ShadowToast.getTextOfLatestToast())
        // The next day the time counts afresh.
        prefs.edit().putString("usedDay", "2000-01-01").commit()
        // With usedDay on another day, the used seconds no longer count and the hook lets play go
        // on.
        assertFalse(AmazonSession.endHook!!())
    }

    @Test
    fun deletingAnAmazonListRemovesItsSongsLinesAndCovers() {
        withSavedList()
        val cover = AmazonSession.coverFile(app, id, "B0SONG0001").apply { parentFile!!.mkdirs(); writeText("jpg") }
        launch()
        grownUps()
        d.tap("Amazon lists")
        d.tap("tap to read again or delete")
        d.tap("Delete list")
        assertNull(prefs.getString("amzPl|$id", null))
        assertEquals("", prefs.getString("shelvesAmz", null))
        assertTrue(a.shelfLines().isEmpty())
        assertFalse(cover.exists())
        assertNull(AmazonSession.playlist(id))
    }

    @Test
    fun aPickPlayingOutOfTurnTakesItsOwnPlaceEvenPastAMissingSong() {
        withSavedList()
        launch()
        // Pick 99 does not exist in the 5-song list; skipping to song 5 sets index 2, past the
        // missing pick, not index 1.
        AmazonSession.start(AmzPlay(id, listOf(3, 99, 5), 0))
        until { playingAsin() == "B0SONG0003" }
        d.wait(6.0)
        AmazonSession.controller()!!.transportControls.skipToQueueItem(AmazonLinks.queueId(5))
        until { AmazonSession.play?.index == 2 }
        assertEquals(5, AmazonSession.play!!.position)
        assertEquals("B0SONG0005", playingAsin())
    }

    @Test
    fun aReadStopsAtItsSongCapAndFailsWhenAmazonShuffles() {
        prefs.edit().putBoolean("amazonOn", true).commit()
        AmazonSession.init(app)
        var got: AmzPlaylist? = null
        var failed: String? = null
        val l = object : AmazonSession.ReadListener {
            override fun progress(count: Int, name: String?) {}
            override fun done(pl: AmzPlaylist) { got = pl }
            override fun failed(message: String) { failed = message }
        }
        val looper = shadowOf(Looper.getMainLooper())
        fun run() {
            repeat(3_000) {
                if (got != null || failed != null) return
                looper.idleFor(Duration.ofMillis(200))
                shadowOf(app).nextStartedActivity?.let { AmazonApp.open(it) }
            }
        }
        AmazonSession.startReading(app, AmazonLinks.parse("https://music.amazon.de/user-playlists/LongList42")!!, null, l)
        run()
        assertEquals(AmazonLinks.MAX_SONGS, got!!.songs.size)
        assertEquals("All the Songs", got!!.queueTitle)
        assertEquals((1..300).toList(), got!!.songs.map { it.n })

        AmazonApp.quit()
        AmazonApp.shuffle = true
        got = null
        AmazonSession.startReading(app, AmazonLinks.parse(link)!!, null, l)
        run()
        assertNull(got)
        assertEquals(AmazonSession.FAIL_SHUFFLE, failed)
    }

    @Test
    fun pickPlanAndRealignKeepThePickedOrder() {
        // Picks 2,3 follow each other in the list (Amazon goes on by itself); 3 then 7 need a jump.
        val p = AmzPlay("pl", listOf(2, 3, 7), 0)
        // At index 0 the pick is 2 and the next is 3, so Amazon's own next song will do: Keep
        // until 1 s before the end (8,999 of 10,000 ms), then Advance(1).
        assertEquals(PickPlan.Step.Keep, PickPlan.decide(p, 8_999, 10_000))
        assertEquals(PickPlan.Step.Advance(1), PickPlan.decide(p, 9_000, 10_000))
        // Pick 3 is followed by pick 7, which is not next in the list, so the plan jumps to index
        // 2.
        assertEquals(PickPlan.Step.Jump(2), PickPlan.decide(p.copy(index = 1), 9_000, 10_000))
        assertEquals(PickPlan.Step.Keep, PickPlan.decide(p.copy(index = 2), 9_000, 10_000))
        // The last pick is kept at 9,000 ms and paused from 9,500 ms, 0.5 s before its end.
        assertEquals(PickPlan.Step.Pause, PickPlan.decide(p.copy(index = 2), 9_500, 10_000))
        // A zero duration gives no due time and never a step other than Keep.
        assertEquals(Long.MAX_VALUE, PickPlan.dueInMs(p, 0, 0))
        assertEquals(PickPlan.Step.Keep, PickPlan.decide(p, 50_000, 0))
        // Amazon's queue plays a pick out of turn: the index follows, preferring a later match.
        val twice = AmzPlay("pl", listOf(4, 1, 4), 1)
        val asins = listOf("D", "A", "D")
        assertEquals(2, PickRealign.indexFor(twice, asins, "D"))
        // Already at index 2 and playing D, there is nothing to realign; an earlier match (A at 1)
        // is still taken when no later one exists.
        assertNull(PickRealign.indexFor(twice.copy(index = 2), asins, "D"))
        assertEquals(1, PickRealign.indexFor(twice.copy(index = 2), asins, "A"))
        assertNull(PickRealign.indexFor(twice, asins, "Z"))
        assertNull(PickRealign.indexFor(twice, asins, null))
    }

    @Test
    fun theLatchHoldsUntilTheSongShowsOrItsTimeRunsOut() {
        // The latch waits for song A until 6,000 ms: any other song or none holds it before then,
        // and A itself or the deadline ends it.
        val l = AmzLatch("A", 6_000)
        assertTrue(l.holds("B", 5_999))
        assertTrue(l.holds(null, 0))
        assertFalse(l.holds("A", 0))
        assertFalse(l.holds("B", 6_000))
        assertFalse(l.expired(5_999))
        assertTrue(l.expired(6_000))
        assertFalse(l.landed(null))
    }

    @Test
    fun theDaysTimeIsUpOnlyOnTheSameDay() {
        // 30 minutes is 1,800 s: 1,799 is not up and 1,800 is.
        assertFalse(AmzTime.isUp(30, "2024-03-01", "2024-03-01", 1_799, 0))
        assertTrue(AmzTime.isUp(30, "2024-03-01", "2024-03-01", 1_800, 0))
        // Extra minutes count on their own day only; yesterday's use is gone at midnight.
        assertFalse(AmzTime.isUp(30, "2024-03-01", "2024-03-01", 2_399, 10))
        assertTrue(AmzTime.isUp(30, "2024-03-01", "2024-03-01", 2_400, 10))
        // Use from another day never counts, however large.
        assertFalse(AmzTime.isUp(30, "2024-02-29", "2024-03-01", 9_999, 10))
        // A limit of 0 means no limit; a missing day means nothing is used yet.
        assertFalse(AmzTime.isUp(0, "2024-03-01", "2024-03-01", 99_999, 0))
        assertFalse(AmzTime.isUp(30, null, "2024-03-01", 0, 0))
    }

    @Test
    fun linksOfEachAmazonDomainForm() {
        // The query and fragment are dropped, http becomes https, and a playlist id gives kind
        // "asin".
        assertEquals(AmzLink("asin", "B0KIDSONGS", "https://music.amazon.com/playlists/B0KIDSONGS"),
            AmazonLinks.parse("see http://music.amazon.com/playlists/B0KIDSONGS?ref=x#top"))
        // A trailing slash and enclosing parentheses are not part of the link.
        assertEquals("https://music.amazon.co.uk/playlists/B0KIDSONGS", AmazonLinks.parse("https://music.amazon.co.uk/playlists/B0KIDSONGS/")?.link)
        assertEquals("https://music.amazon.com.au/user-playlists/abc123xyz", AmazonLinks.parse("(https://music.amazon.com.au/user-playlists/abc123xyz)")?.link)
        assertEquals("user", AmazonLinks.parse("https://music.amazon.de/user-playlists/LongList42")?.kind)
        // A playlist id must be a 10-character upper-case ASIN; a user list id 6 to 64 characters.
        assertNull(AmazonLinks.parse("https://music.amazon.com/playlists/b0kidsongs"))
        assertNull(AmazonLinks.parse("https://music.amazon.com/user-playlists/abc12"))
        assertNull(AmazonLinks.parse("https://music.amazon.com/user-playlists/" + "a".repeat(65)))
        // Only music.amazon hosts under the known domains, with playlists or user-playlists paths,
        // are read.
        assertNull(AmazonLinks.parse("https://music.amazon.example.com/playlists/B0KIDSONGS"))
        assertNull(AmazonLinks.parse("https://amazon.com/playlists/B0KIDSONGS"))
        assertNull(AmazonLinks.parse("https://music.amazon.com/albums/B0KIDSONGS"))
    }
}
