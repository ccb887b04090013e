/*
 * Drives the offline test screen (MainActivity) through Robolectric and checks the joined text of
 * every view after each step. `Driver` launches the activity and settles the main looper, and the
 * small helpers find views by exact text or by `EditText` position. The `@Before` reset clears the
 * process-wide `KidRemote` fields, the `SpotifyAppRemote.refuse` switch and the VPN prepare
 * result, because that static state survives from one test to the next. Field indices follow the
 * screen's layout order: the three item links first, then one note per step, then the later
 * fields. Started activities and services queue on the application's shadow, and each test reads
 * them in the order they were started.
 */
package org.velleren.kidsplayer.offlinetest

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.provider.MediaStore
import android.widget.EditText
import android.widget.TextView
import com.spotify.android.appremote.api.SpotifyAppRemote
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVpnService

/** The offline test screen (MainActivity) from its own launcher entry, against the stand-in Spotify app. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h720dp-mdpi")
class OfflineTestScreenTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Set only by launch(), so any helper used before launch() throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var d: Driver

    @Before
    fun fresh() {
        // The connection lives for the process; each test starts without it.
        KidRemote.app = null
        KidRemote.connecting = false
        KidRemote.lastError = ""
        // A null refusal lets the next connect succeed; tests set an exception here to make the
        // next Connect fail with it.
        SpotifyAppRemote.refuse = null
        // With a null prepare result, VpnService.prepare reports the permission as already
        // granted, so no permission screen is asked for.
        ShadowVpnService.setPrepareResult(null)
    }

    /**
     * Keeps the new driver in d, so after a relaunch every helper acts on the newest screen.
     */
    private fun launch(): Driver = Driver().launch(MainActivity::class.java).also { d = it }

    /**
     * Joins with newlines so one assert can match text that spans neighbouring views, such as two
     * consecutive song lines.
     */
    private fun screen() = d.texts().joinToString("\n")

    /** Taps the [n]th shown view whose text is exactly [label], without following what it starts. */
    private fun press(label: String, n: Int = 0) =
        d.views().filter { it.isShown && (it as? TextView)?.text?.toString() == label }[n].performClick()

    /**
     * Settles after the click so posted work and its screen updates have run. press() alone is
     * used where the click starts an activity and the intent is read first.
     */
    private fun tap(label: String, n: Int = 0) { press(label, n); d.settle() }

    /**
     * Counts EditTexts in view order with no isShown filter, so hidden fields still take up an
     * index.
     */
    private fun field(n: Int): EditText = d.views().filterIsInstance<EditText>()[n]

    /**
     * Settles after setting the text so whatever the screen does with the change, such as parsing
     * the link, shows before the asserts.
     */
    private fun link(n: Int, s: String) { field(n).setText(s); d.settle() }

    /**
     * Pops the oldest queued started intent; if none was started, the non-null return type makes
     * this throw.
     */
    private fun started(): Intent = shadowOf(app).nextStartedActivity

    @Test
    fun statusSaysOnlineOrOfflineAndConnectedOrWhyNot() {
        launch()
        assertTrue(screen(), screen().startsWith("Online"))
        SpotifyAppRemote.refuse = IllegalStateException("User not logged in")
        tap("Connect")
        // The reason shows the exception's simple class name followed by its message.
        assertTrue(screen(), "Spotify: not connected (IllegalStateException: User not logged in)" in screen())
        SpotifyAppRemote.refuse = null
        tap("Connect")
        assertTrue(screen(), "Spotify: Connected" in screen())
        // Airplane mode: no active network; the status follows within the second.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        // 1.2 s gives the status refresh a full second plus a margin.
        d.wait(1.2)
        assertTrue(screen(), screen().startsWith("OFFLINE"))
    }

    @Test
    fun itemsPlaySongThreeAndKeepTheirSongsForOffline() {
        launch()
        // Field 0 is item 1; the ?si= query is dropped and the link becomes a spotify:album URI.
        link(0, "https://open.spotify.com/album/1A2GTWGtFfWp7KSQTwWOyo?si=x")
        assertTrue(screen(), "OK: spotify:album:1A2GTWGtFfWp7KSQTwWOyo" in screen())
        tap("Play")
        // Play before Connect only reports the missing connection.
        assertTrue(screen(), "Item 1 Play: not connected, tap Connect" in screen())
        tap("Connect")
        tap("Play")
        assertTrue(screen(), "Spotify: PLAYING Track 1 (Stand-in Artist)" in screen())
        tap("Song 3")
        assertTrue(screen(), "Spotify: PLAYING Track 3 (Stand-in Artist)" in screen())
        // A new screen, no connection: the songs Spotify played from the item still show.
        SpotifyAppRemote.disconnect(KidRemote.app)
        KidRemote.app = null
        d.top.finish()
        // Settling after finish lets the old screen be torn down before the new one launches.
        d.settle()
        launch()
        tap("Songs")
        // The kept list holds only the songs that actually played, numbered 1 and 2 in play order,
        // even though the second was track 3.
        assertTrue(screen(), "1. Track 1 - Stand-in Artist\n2. Track 3 - Stand-in Artist" in screen())
        assertTrue(screen(), "Item 1 Songs: 2 kept" in screen())
    }

    @Test
    fun stepsTakeMarksAndNotesAndTheReportIsShared() {
        launch()
        tap("Connect")
        // Index 0 of the PASS buttons belongs to step 1 and index 1 to step 2, so steps 1 and 2
        // end PASS. With 14 steps that leaves 12 not run.
        tap("PASS", 0)
        tap("FAIL", 1)
        tap("PASS", 1) // a second mark replaces the first
        // Index 3 is the first field after the three item links. No settle is needed, because the
        // report is built on the later tap, which settles.
        field(3).setText("Approved once") // step 1's note (after the three item links)
        tap("Show report")
        val shown = screen()
        assertTrue(shown, "SUMMARY: 2 passed, 0 failed, 12 not run" in shown)
        assertTrue(shown, "1. [PASS] WIFI ON. Tap Connect." in shown)
        assertTrue(shown, "   note: Approved once" in shown)
        assertTrue(shown, "3. [NOT_RUN]" in shown)
        // The log in the report is oldest first.
        val log = shown.substringAfter("LOG (oldest first)")
        assertTrue(log, log.indexOf("Connect: asking Spotify") < log.indexOf("Connect: Connected"))
        // press, not tap, so the chooser is read straight from the started-activity queue.
        press("Share report")
        val chooser = started()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The untyped getParcelableExtra is deprecated from API 33 in favour of the overload that
        // takes a class.
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val text = send.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text, text.startsWith("KIDS PLAYER - PHASE 0 OFFLINE TEST REPORT\nDate: "))
        assertTrue(text, "1. [PASS]" in text && "2. [PASS]" in text)
        // Marks and notes outlive the screen (step 14 restarts the device).
        d.top.finish()
        d.settle()
        // The relaunched screen reads the marks and notes back from storage, not from the finished
        // activity.
        launch()
        tap("Show report")
        assertTrue(screen(), "   note: Approved once" in screen())
        assertTrue(screen(), "SUMMARY: 2 passed" in screen())
    }

    @Test
    fun otherWaysToPlayWriteToTheLog() {
        launch()
        // Field 2 is item 3, here holding an episode URI.
        link(2, "spotify:episode:0Q86acNRm6V9GYx55SXKwf")
        // Selects item 3 as the target for the backup actions below.
        tap("Item 3")
        tap("Browser")
        assertTrue(screen(), "Backup browser: Spotify offers no media browser" in screen())
        tap("Browser play")
        assertTrue(screen(), "Backup browser: not connected, tap 'Browser' first" in screen())
        // Opens the item's URI with ":play" appended, as a VIEW intent aimed at the
        // com.spotify.music package.
        press("Open :play")
        val open = started()
        assertEquals(Intent.ACTION_VIEW, open.action)
        assertEquals("spotify:episode:0Q86acNRm6V9GYx55SXKwf:play", open.dataString)
        assertEquals("com.spotify.music", open.`package`)
        d.settle()
        // The index skips the three item links and one note field per step, which lands on the
        // search text field.
        field(3 + TestSteps.all.size).setText("Kids Songs")
        press("As playlist")
        val search = started()
        assertEquals(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH, search.action)
        assertEquals("Kids Songs", search.getStringExtra(MediaStore.EXTRA_MEDIA_PLAYLIST))
        d.settle()
        tap("NEXT key")
        // 3.2 s covers the 3-second follow-up the screen logs after sending NEXT.
        d.wait(3.2)
        val s = screen()
        assertTrue(s, "Backup search: asking Spotify to play 'Kids Songs' as a playlist" in s)
        assertTrue(s, "Backup key: NEXT sent" in s)
        assertTrue(s, "Backup key: 3 s after NEXT" in s)
    }

    @Test
    fun downloadCheckAsksForTheVpnThenStartsAndStopsTheBlock() {
        launch()
        val ask = Intent("android.net.vpn.PREPARE")
        // A non-null prepare result means the permission is not yet granted, so the screen starts
        // this intent for a result.
        ShadowVpnService.setPrepareResult(ask)
        press("Block Spotify")
        val asked = shadowOf(d.top).nextStartedActivityForResult
        assertEquals("android.net.vpn.PREPARE", asked.intent.action)
        assertTrue(screen(), "Block: asking for VPN permission" in screen())
        // Refused: nothing starts.
        shadowOf(d.top).receiveResult(asked.intent, Activity.RESULT_CANCELED, null)
        assertTrue(screen(), "Block: VPN permission refused" in screen())
        assertEquals(null, shadowOf(app).nextStartedService)
        // The same request answered with RESULT_OK starts the SpotifyBlock service.
        shadowOf(d.top).receiveResult(asked.intent, Activity.RESULT_OK, null)
        assertEquals(SpotifyBlock::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        // Robolectric's VpnService gives no tunnel, so the block says it did not come on.
        d.wait(1.6)
        assertTrue(screen(), "Block: did not come on" in screen())
        assertTrue(screen(), "Spotify's network block: off" in screen())
        tap("Unblock")
        // Unblock sends a start command with action "stop" to the service rather than calling
        // stopService.
        assertEquals("stop", shadowOf(app).nextStartedService.action)
    }

    @Test
    fun browserReturnReachesTheScreenAndConnects() {
        launch()
        val screenBefore = d.top
        d.view("pixplayer://return?code=abc")
        // Identity check: the return is delivered to the screen already open, not to a new
        // activity.
        assertTrue(d.top === screenBefore)
        assertTrue(screen(), "Browser returned: pixplayer://return?code=abc" in screen())
        // Receiving the return also leads to a connection.
        assertTrue(screen(), "Spotify: Connected" in screen())
    }

    @Test
    fun linksThatFailToParseShowTheirReason() {
        launch()
        // The three links fail in different ways: a short-link host, an unsupported URI type, and
        // an id of 8 characters where 22 are needed.
        link(0, "https://spoti.fi/abc")
        link(1, "spotify:podcast:1A2GTWGtFfWp7KSQTwWOyo")
        link(2, "https://open.spotify.com/album/tooShort")
        val s = screen()
        assertTrue(s, "Not usable: short link: open it in a browser first, then copy the full open.spotify.com link" in s)
        assertTrue(s, "Not usable: unsupported type 'podcast'" in s)
        assertTrue(s, "Not usable: id should be 22 letters and numbers" in s)
        tap("Connect")
        // Play index 1 is item 2, whose link did not parse.
        tap("Play", 1)
        assertTrue(screen(), "Item 2 Play: no usable link" in screen())
        // The bad link is kept as typed, so the tester can mend it.
        val prefs = app.getSharedPreferences("offlinetest", Context.MODE_PRIVATE)
        // Item links are stored raw under item0..item2 in the "offlinetest" preferences.
        assertEquals("https://spoti.fi/abc", prefs.getString("item0", null))
    }

    @Test
    fun reportCountsUnrunStepsAndLeavesBlankNotesOut() {
        // linkedMapOf keeps insertion order, so Device is printed before App.
        val header = linkedMapOf("Device" to "X", "App" to "1")
        val r = TestSteps.report(header,
            mapOf(1 to StepResult.PASS, 2 to StepResult.FAIL, 3 to StepResult.NOT_RUN, 99 to StepResult.PASS),
            mapOf(1 to "  ", 2 to "stopped after 10 s", 4 to ""), listOf("first", "second"))
        assertTrue(r, r.startsWith("KIDS PLAYER - PHASE 0 OFFLINE TEST REPORT\nDevice: X\nApp: 1\n"))
        // Step 99 is no step: it is not counted.
        assertTrue(r, "SUMMARY: 1 passed, 1 failed, 12 not run" in r)
        assertTrue(r, "3. [NOT_RUN]" in r && "14. [NOT_RUN]" in r)
        assertEquals(1, Regex("note:").findAll(r).count())
        assertTrue(r, "2. [FAIL] WIFI ON. Item 1: tap Play.\n   note: stopped after 10 s\n" in r)
        // Log lines follow the heading in the order given, each ending with a newline.
        assertTrue(r, r.endsWith("LOG (oldest first)\nfirst\nsecond\n"))
    }
}
