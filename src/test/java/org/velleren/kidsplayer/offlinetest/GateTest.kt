/*
 * Drives the app from LaunchActivity through the grown-ups' PIN gate, PIN reset, pairing, syncing,
 * wiping, family files and the daily listening limit, and checks each result on screen, in the
 * "kid" preferences and in the requests the website received. Each test first calls site(), which
 * writes the website's state file and empties its request log, and then launch(), which seeds the
 * preferences before the activity starts. asked() reads that log back as one line per request,
 * each beginning with its path. Asynchronous work is awaited with until, which polls the condition
 * and fails with the screen texts and the requests seen so far.
 */
package org.velleren.kidsplayer.offlinetest

import android.content.Context
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowStatFs
import org.velleren.kidsplayer.standins.StandIns
import org.velleren.kidsplayer.standins.WebSite
import java.io.File
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** The grown-ups' gate and the website link, against the website stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h720dp-mdpi")
class GateTest {
    /**
     * Read again on each access, so it always returns the application of the test now running.
     */
    private val app: Context get() = RuntimeEnvironment.getApplication()
    /**
     * The tests seed this store before launch and read it back to check what the app saved.
     */
    private val prefs get() = app.getSharedPreferences("kid", Context.MODE_PRIVATE)
    /**
     * Formatted in the default time zone; usedDay and each grant's day are compared with this
     * string.
     */
    private val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

    /** The website's state for this test; [linked] registers and links the player beforehand. */
    private fun site(json: String, linked: Boolean = false) {
        StandIns.start()
        // Deleting the log makes asked() list only requests made after this call, including when
        // site() is called again partway through a test.
        WebSite.log.delete()
        val st = JsonParser.parseString(json).asJsonObject
        // The player entry uses the same id and secret that are written to prefs below, and its
        // pinKey is the key the forgot-PIN test passes to PinRules.oneTimeCode.
        if (linked) st.add("players", JsonParser.parseString("""{"aaaabbbbccccdddd": {"secret": "s3cret", "connected": true, "pinKey": "k-123"}}"""))
        WebSite.state.writeText(st.toString())
        if (linked) prefs.edit().putString("webId", "aaaabbbbccccdddd").putString("webSecret", "s3cret").apply()
    }

    /**
     * Returns empty until the first request after site() creates the log again.
     */
    private fun asked(): List<String> = if (WebSite.log.exists()) WebSite.log.readLines() else emptyList()

    /**
     * A null pin leaves "pin" unwritten, so the gate starts with no PIN to check.
     */
    private fun launch(pin: String? = "1357"): Driver {
        prefs.edit().putBoolean("setupDone", true).apply()
        pin?.let { prefs.edit().putString("pin", it).apply() }
        return Driver().launch(LaunchActivity::class.java)
    }

    /**
     * Throws ClassCastException if another activity is on top.
     */
    private val Driver.kid get() = top as KidActivity

    private fun Driver.until(what: String, check: () -> Boolean) {
        // At most 60 checks 0.3 s apart, about 18 s of driver time; it returns on the first check
        // that passes.
        repeat(60) { if (check()) return; wait(0.3) }
        fail("never: $what; on screen ${texts()}; asked ${asked()}")
    }

    /**
     * Substring match, so a short phrase such as "too easy" finds a longer message.
     */
    private fun Driver.shows(s: String) = texts().any { it.contains(s) }

    /**
     * Lowercase hex SHA-256 of the UTF-8 bytes, the form used in the family files' "sha" fields.
     */
    private fun sha(s: String) = MessageDigest.getInstance("SHA-256").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

    @Test
    fun firstVisitSetsPinThatLaterVisitsAsk() {
        site("{}")
        val d = launch(pin = null)
        d.tap("Grown-ups")
        // An empty entry is refused, then "1234" is refused as too easy; "1357" is typed twice,
        // once to set it and once to confirm.
        d.type(""); d.tap("OK")
        assertTrue(d.shows("Use 4 or more digits."))
        d.type("1234"); d.tap("OK")
        assertTrue(d.shows("too easy"))
        d.type("1357"); d.tap("OK")
        d.type("1357"); d.tap("OK")
        // The PIN is saved under "pin" exactly as typed.
        assertEquals("1357", prefs.getString("pin", null))
        assertTrue(d.shows("Change PIN"))
        d.back()
        // On the second visit the gate asks for the saved PIN instead of setting a new one.
        d.tap("Grown-ups")
        d.type("1357"); d.tap("OK")
        assertTrue(d.shows("Change PIN"))
        // The install report went out at start.
        d.until("install report") { "installed" in app.getSharedPreferences("installReport", 0).getStringSet("sent", null).orEmpty() }
        // Request lines begin with the path, and the body carries the JSON field e = "installed".
        assertTrue(asked().any { it.startsWith("p/installed") && "\"e\":\"installed\"" in it })
    }

    @Test
    fun wrongPinPausesEntryAfterTheTries() {
        site("{}")
        val d = launch()
        d.tap("Grown-ups")
        // Each of the first ENTRY_TRIES - 1 wrong entries only says "not right"; the next wrong
        // entry starts the pause, so even the correct PIN after it is refused.
        repeat(PinRules.ENTRY_TRIES - 1) { d.type("2468"); d.tap("OK") }
        assertTrue(d.shows("not right"))
        d.type("2468"); d.tap("OK")
        d.type("1357"); d.tap("OK")
        assertTrue("the right PIN waits out the pause", d.shows("Too many tries"))
        val until = prefs.getLong("pinPauseUntil", 0L)
        // pinPauseUntil is an epoch-millisecond deadline; the time left must be no more than
        // ENTRY_PAUSE_MS and no more than 10 s below it.
        assertTrue(until - System.currentTimeMillis() in PinRules.ENTRY_PAUSE_MS - 10_000..PinRules.ENTRY_PAUSE_MS)
        // The pause is over.
        prefs.edit().putLong("pinPauseUntil", System.currentTimeMillis() - 1).apply()
        // With the deadline moved 1 ms into the past, the correct PIN opens the gate again.
        d.type("1357"); d.tap("OK")
        assertTrue(d.shows("Change PIN"))
    }

    @Test
    fun forgotPinTakesTheWebsitesCodeOnlyWhenLinked() {
        site("{}")
        val d = launch()
        d.tap("Grown-ups"); d.tap("Forgot PIN")
        // Without a link there is no website code, only the support line.
        d.until("no key line") { d.shows("Mixette support can help") }
        d.back()
        // Linking now, while the activity is running, also empties the log, so the p/pin request
        // below is the only one checked.
        site("{}", linked = true)
        d.tap("Grown-ups"); d.tap("Forgot PIN")
        // The code shown on screen starts with "MX-"; the player sends it to the website in the
        // p/pin request.
        val code = d.texts().first { it.startsWith("MX-") }
        d.until("the key") { d.shows("The website shows a code for $code") }
        assertTrue(asked().any { it.startsWith("p/pin") && code in it })
        // The answer is computed from the pinKey written by site() and the shown code; !! fails
        // the test if oneTimeCode returns null.
        d.type(PinRules.oneTimeCode("k-123", code)!!); d.tap("OK")
        // The accepted one-time code leads to setting a new PIN, typed twice.
        d.type("2580"); d.tap("OK")
        d.type("2580"); d.tap("OK")
        assertEquals("2580", prefs.getString("pin", null))
        assertTrue(d.shows("Change PIN"))
    }

    @Test
    fun pairCodeLinksThePlayerAndDisconnectUnlinks() {
        site("""{"claim": true}""")
        val d = launch()
        d.tap("Grown-ups"); d.type("1357"); d.tap("OK")
        assertTrue(d.shows("Link this player to the website"))
        d.tap("Link now")
        // The pair code is shown as three capital letters, a space and three digits; the space is
        // removed before looking for the code in the shown link.
        d.until("the pair code") { d.texts().any { Regex("[A-Z]{3} \\d{3}").matches(it) } }
        val code = d.texts().first { Regex("[A-Z]{3} \\d{3}").matches(it) }.replace(" ", "")
        assertTrue(d.shows("my.player.example/c/$code"))
        // Some ImageView must hold a BitmapDrawable once the code is shown.
        assertNotNull(d.views().filterIsInstance<android.widget.ImageView>().firstOrNull { it.drawable is android.graphics.drawable.BitmapDrawable })
        d.until("linked") { d.shows("This player is linked") }
        // No pilot state was chosen, so the gate's event is not recorded.
        assertFalse(File(app.filesDir, "pilot/events.jsonl").exists())
        d.back()
        assertTrue(d.shows("Linked to the website"))
        d.tap("Disconnect")
        d.until("unlinked") { d.shows("Link this player to the website") }
        // Disconnecting clears the link on the player as well as sending p/disconnect.
        assertFalse(WebLink.connected(app))
        assertTrue(asked().any { it.startsWith("p/disconnect") })
    }

    @Test
    fun syncAppliesNameLimitGrantsOpsAndPilot() {
        // Three add ops, seq 1 to 3, plus a 45 min limit and a 10 min grant dated today.
        site("""{"sync": {"name": "Ada's player", "nameWeb": true, "consent": true, "pilot": true,
            "limitMin": 45, "limitRev": 2, "grants": [{"seq": 1, "day": "$today", "minutes": 10}], "spotify": {"clientId": "kids-client-1"},
            "ops": [{"seq": 1, "op": "add", "k": "pod", "ref": "https://feeds.example/a.xml", "title": "A", "lang": "en"},
                    {"seq": 2, "op": "add", "k": "book", "ref": "https://feeds.example/b.xml", "title": "B"},
                    {"seq": 3, "op": "add", "k": "pack", "ref": "owl-night", "title": "Owl"}]}}""", linked = true)
        val d = launch()
        // 3 is both the last seq and the number of ops, so all of them have been handled.
        d.until("ops done") { WebLink.opDone(app) == 3 }
        val store = PodSync.store(app)
        val shows = store.ids().mapNotNull { store.show(it) }.associateBy { it.feedUrl }
        assertEquals("pod", shows["https://feeds.example/a.xml"]?.kind)
        assertTrue(shows["https://feeds.example/b.xml"]!!.book)
        // For a "pack" op, ref is the pack's id rather than a feed.
        assertTrue("owl-night" in PackSync.store(app).state().chosen())
        assertEquals(45, prefs.getInt("limitMin", 0))
        // A grant for today is stored in extraMin.
        assertEquals(10, prefs.getInt("extraMin", 0))
        assertEquals("on", PilotLog.state(app))
        // The website's Spotify client id is the one the App Remote connects with.
        assertEquals("kids-client-1", prefs.getString("spClient", null))
        d.tap("Grown-ups"); d.type("1357"); d.tap("OK")
        assertTrue(d.shows("Daily listening: 45 min a day"))
        // 55 = the 45 min limit + the 10 min grant, with nothing played yet.
        assertTrue(d.shows("0 of 55 min today"))
        // The next round reports the items and sends what the pilot log recorded.
        // A round still running skips syncNow, so it is asked again until a round has taken the name.
        d.until("the name, taken once consented") { d.kid.syncNow(); prefs.getString("playerName", null) == "Ada's player" }
        d.until("the pilot events") { asked().any { it.startsWith("p/events") } }
        // The newest sync report lists the feed that the pod op added.
        assertTrue(asked().last { it.startsWith("p/sync") }.contains("https://feeds.example/a.xml"))
    }

    @Test
    fun opsAreDoneOnceAndAFailureIsReportedNextSync() {
        // Op 2 removes a book feed that was never added, so it fails while op 1 succeeds.
        site("""{"sync": {"consent": true, "ops": [
            {"seq": 1, "op": "add", "k": "pod", "ref": "https://feeds.example/a.xml", "title": "A"},
            {"seq": 2, "op": "remove", "k": "book", "ref": "https://feeds.example/never.xml", "title": "N"}]}}""", linked = true)
        val d = launch()
        d.until("ops done") { WebLink.opDone(app) == 2 }
        // The failure is kept as its seq and message until a sync reports it.
        assertEquals(listOf(WebLink.Fail(2, "not on this player")), WebLink.fails(app))
        val store = PodSync.store(app)
        // With every show removed, a repeat of op 1 on the next sync would show up as a new id.
        store.ids().forEach(store::remove)
        d.kid.syncNow()
        // The kept failures are cleared once a sync has sent them.
        d.until("the failure reported") { WebLink.fails(app).isEmpty() }
        val report = asked().last { it.startsWith("p/sync") }
        assertTrue(report, report.contains("\"opFails\":[{\"seq\":2,\"msg\":\"not on this player\"}]"))
        assertTrue("the website's op 1 was not done again", store.ids().isEmpty())
    }

    @Test
    fun clearWipesThePlayerAfterTheSavedCopy() {
        // Set before launch so that the saved copy has content to carry.
        prefs.edit().putString("shelves", "Songs | spotify:album:1").apply()
        site("""{"sync": {"consent": true, "clear": {"save": true}}}""", linked = true)
        val d = launch()
        d.until("cleared") { asked().any { it.startsWith("p/cleared") } }
        // The path is the part of each line before the first space.
        val paths = asked().map { it.substringBefore(' ') }
        // indexOf returns -1 when a path is missing, which falls outside the range and fails the
        // check, so p/saved must come before p/cleared.
        assertTrue(paths.indexOf("p/saved") in 0 until paths.indexOf("p/cleared"))
        assertTrue(asked().first { it.startsWith("p/saved") }.contains("spotify:album:1"))
        // Shelves and PIN are wiped, but webId stays, so the player keeps its website identity.
        assertNull(prefs.getString("shelves", null))
        assertNull(prefs.getString("pin", null))
        assertEquals("aaaabbbbccccdddd", prefs.getString("webId", null))
    }

    @Test
    fun familyFilesAreCopiedAndAWrongChecksumIsRefused() {
        // The second file's body "bad" is 3 bytes, so it matches its size of 3 but not the hash of
        // "good", and only the checksum refuses it.
        val song = "grandma sings, as bytes"
        site("""{"files": {"0123456789abcdef": "$song", "fedcba9876543210": "bad"},
            "sync": {"consent": true, "fam": {
              "get": [{"id": "0123456789abcdef", "name": "Grandma_reads 1.mp3", "size": ${song.length}, "sha": "${sha(song)}",
                       "ext": "mp3", "kind": "book", "grp": "Grandma", "at": 1700000000},
                      {"id": "fedcba9876543210", "name": "Other.mp3", "size": 3, "sha": "${sha("good")}", "ext": "mp3"}],
              "lists": [{"id": "1111222233334444", "name": "Bedtime", "files": ["0123456789abcdef"]}]}}}""", linked = true)
        // Gives filesDir 100_000 blocks in total, free and available.
        ShadowStatFs.registerStats(app.filesDir.path, 100_000, 100_000, 100_000)
        val d = launch()
        // The list id is added to famListsDone once the list has been handled, which comes after
        // both downloads.
        d.until("the family list") { "1111222233334444" in WebLink.famListsDone(app) }
        val store = PodSync.store(app)
        // A file with kind "book" and grp "Grandma" is filed under the show made from
        // FamilyShows.feed for that pair.
        val show = store.show(PodPlan.showId(FamilyShows.feed("book", "Grandma")))!!
        // The episode title comes from the file name: "Grandma_reads 1.mp3" becomes "Grandma reads
        // 1".
        assertEquals(listOf("Grandma reads 1"), show.eps.map { it.title })
        // The copy is stored in the show's folder as "w-" + id + "." + ext.
        assertEquals(song, File(store.dir(show.id!!), "w-0123456789abcdef.mp3").readText())
        assertEquals(listOf(WebLink.FamFail("fedcba9876543210", "wrong checksum")), WebLink.famFails(app))
        // The refused file appears in no show.
        assertTrue(store.ids().mapNotNull { store.show(it) }.none { s -> s.eps.any { it.file == "w-fedcba9876543210.mp3" } })
    }

    @Test
    fun familyMusicAndItsListsShowOnTheMusicTabAndPlay() {
        val songs = listOf("first verse", "second verse")
        val ids = listOf("aaaa000011112222", "bbbb000011112222")
        // Neither entry has a kind and both share the group "Grandpa"; the list names the second
        // file first.
        val get = ids.indices.joinToString(",") { i ->
            """{"id": "${ids[i]}", "name": "Song ${i + 1}.mp3", "size": ${songs[i].length}, "sha": "${sha(songs[i])}", "ext": "mp3", "grp": "Grandpa"}"""
        }
        site("""{"files": {"${ids[0]}": "${songs[0]}", "${ids[1]}": "${songs[1]}"}, "sync": {"consent": true, "fam": {"get": [$get],
            "lists": [{"id": "5555666677778888", "name": "Car singalong", "files": ["${ids[1]}", "${ids[0]}"]}]}}}""", linked = true)
        ShadowStatFs.registerStats(app.filesDir.path, 100_000, 100_000, 100_000)
        val d = launch()
        d.until("the family music") { d.shows("Car singalong") }
        assertTrue(d.shows("Grandpa"))
        // The list plays its files in its own order, on the activity's player.
        d.tap("Car singalong")
        // The list's order puts ids[1] first, so its file is the one that starts.
        d.until("playing") { d.kid.storyActive()?.endsWith("w-${ids[1]}.mp3") == true }
        assertTrue(d.shows("Song 2"))
    }

    @Test
    fun secondsPlayedWhileASyncRunsStayCounted() {
        // Starts today's count from zero.
        prefs.edit().putString("usedDay", today).putInt("usedSec", 0).apply()
        site("{}", linked = true)
        val d = launch()
        // Polls until a last-sync time greater than 0 has been stored.
        d.until("the first sync") { prefs.getLong(WebLink.k(app, "webLastSync"), 0L) > 0 }
        d.wait(1.0)
        // The website answers only once the story has played for a while.
        synchronized(WebSite) {
            // Holding WebSite's monitor keeps this sync unanswered while the story plays for 2.5
            // s, so the seconds are counted during a running sync.
            d.kid.syncNow()
            d.kid.playStoryParts("Tale", "pix:local:tale", 1, { _, mp -> mp.setDataSource("/tale.mp3") }, {}, {})
            d.wait(2.5)
        }
        // The second p/sync request is logged only after the block above releases the monitor.
        d.until("the second sync") { asked().count { it.startsWith("p/sync") } == 2 }
        d.wait(0.5)
        // At least 2 of the 2.5 s played during the sync remain counted after it ends.
        assertTrue(prefs.getInt("usedSec", 0) >= 2)
    }

    @Test
    fun timeUpStopsTheKidsPlayerAndAGrantGivesMore() {
        // A 1 min limit with 58 s used leaves 2 s of play.
        prefs.edit().putInt("limitMin", 1).putString("usedDay", today).putInt("usedSec", 58).apply()
        site("{}")
        val d = launch()
        d.kid.playStoryParts("Tale", "pix:local:tale", 1, { _, mp -> mp.setDataSource("/tale.mp3") }, {}, {})
        d.wait(2.5)
        // 2.5 s of play runs past the limit, so the story stops and usedSec stops at 60.
        assertNull("the story stopped", d.kid.storyActive())
        assertEquals(60, prefs.getInt("usedSec", 0))
        d.tap("Grown-ups"); d.type("1357"); d.tap("OK")
        assertTrue(d.shows("Time is up today"))
        // A grant with seq 4 for today adds 5 minutes.
        site("""{"sync": {"limitMin": 1, "grants": [{"seq": 4, "day": "$today", "minutes": 5}]}}""", linked = true)
        d.kid.syncNow()
        d.until("the grant") { prefs.getInt("extraMin", 0) == 5 }
        d.back(); d.tap("Grown-ups"); d.type("1357"); d.tap("OK")
        // 60 s used shows as 1 min, out of the 1 min limit + the 5 min grant = 6.
        assertTrue(d.shows("1 of 6 min today"))
    }

    @Test
    fun yesterdaysMinutesDoNotCountToday() {
        // usedDay is an earlier day, so the count is reset when play starts today.
        prefs.edit().putInt("limitMin", 1).putString("usedDay", "2000-01-01").putInt("usedSec", 9_999).putInt("extraMin", 30).apply()
        site("{}")
        val d = launch()
        d.kid.playStoryParts("Tale", "pix:local:tale", 1, { _, mp -> mp.setDataSource("/tale.mp3") }, {}, {})
        d.wait(1.5)
        assertNotNull(d.kid.storyActive())
        assertEquals(today, prefs.getString("usedDay", null))
        // The 9_999 s from before are dropped; only about 1.5 s of today's play is counted, and
        // the extra minutes go back to 0.
        assertTrue(prefs.getInt("usedSec", 0) in 1..2)
        assertEquals(0, prefs.getInt("extraMin", -1))
    }

    @Test
    fun aStaleIdentityOnPairCodeRegistersAgainOnce() {
        site("{}")
        // A webId and secret that the website does not know.
        prefs.edit().putString("webId", "0000000000000000").putString("webSecret", "old").apply()
        // pairCode returns the code without the space, as three letters followed by three digits.
        assertTrue(Regex("[A-Z]{3}\\d{3}").matches(WebLink.pairCode(app, BuildConfig.VERSION_NAME)))
        // Exactly three requests: the first pair-code request is refused, p/hello registers the
        // player again and a single retry succeeds.
        assertEquals(listOf("p/pair-code", "p/hello", "p/pair-code"), asked().map { it.substringBefore(' ') })
        assertTrue(prefs.getString("webId", null) != "0000000000000000")
    }
}
