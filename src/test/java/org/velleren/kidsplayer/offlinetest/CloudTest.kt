/*
 * Tests the player's cloud music client at two levels. CloudTest launches the real activities
 * under Robolectric and reaches the account page through the grown-ups' PIN. Before launch it
 * writes the "kid" preferences so that the auth, services and metadata bases all point at
 * music-cloud.example. It then checks what the screens leave behind: the shelf lines in "kid", the
 * session values in "tg", toasts, playback state and the per-device logs that MusicCloud keeps.
 * CloudRulesTest builds a TunedGlobal directly over a TgMapStore, a scripted TgHttp and a settable
 * clock. This lets it assert the exact sequence of request paths for token refresh, stream retries
 * and offline play logs.
 */
package org.velleren.kidsplayer.offlinetest

import android.content.Context
import android.net.ConnectivityManager
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import org.velleren.kidsplayer.standins.MusicCloud

/** Music Cloud through the player, against the stand-in on music-cloud.example. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h720dp-mdpi")
class CloudTest {
    /**
     * The same base serves as auth, services and metadata endpoint. The offline test also writes
     * it back after pointing services elsewhere.
     */
    private val base = "https://music-cloud.example"
    /**
     * Preferences are read by file name: "kid" holds the player's settings and shelf, and "tg"
     * holds the session values (refresh, access, accessUntil, playQueue) that the tests read.
     */
    private fun prefs(name: String) = RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE)
    private lateinit var d: Driver
    /**
     * The cast holds only while KidActivity is on top. Every use comes after cloudPage has
     * launched the player.
     */
    private val a get() = d.top as KidActivity

    /** The grown-ups' Music Cloud page, with the client's settings pointing at the stand-in. */
    private fun cloudPage(shelf: String = "", tgOn: Boolean = false) {
        // The settings are committed synchronously before the launch, so the activity sees them
        // from its first read. setupDone skips the first-run steps, and the PIN must match the one
        // openCloudPage types.
        prefs("kid").edit().putString("tgStoreId", "store-1").putString("tgAuth", base)
            .putString("tgServices", base).putString("tgMetadata", base)
            .putString("shelves", shelf).putBoolean("tgOn", tgOn).putString("pin", "2468").putBoolean("setupDone", true).commit()
        d = Driver().launch(LaunchActivity::class.java)
        openCloudPage()
    }

    private fun openCloudPage() {
        d.tap("Grown-ups")
        d.type("2468")
        // OK is tapped only when it is shown after the four digits, so the helper works either
        // way.
        if ("OK" in d.texts()) d.tap("OK")
        d.tap("Music Cloud account")
    }


    /**
     * No button is tapped: filling both fields is enough for the page to try signing in, and until
     * waits for the answer.
     */
    private fun signIn() {
        d.typeInto("User name", MusicCloud.USER)
        d.typeInto("Password", MusicCloud.PASSWORD)
        d.until { "Signed in as grown-up" in d.texts() }
    }

    private fun toast() = ShadowToast.getTextOfLatestToast()
    /**
     * An unset shelf reads as one empty line rather than an empty list, because "".lines() yields
     * [""].
     */
    private fun shelf() = prefs("kid").getString("shelves", "").orEmpty().lines()
    /**
     * Each MusicCloud log line starts with a device id and a space, so this keeps only the posts
     * made by this player's registered device.
     */
    private fun sent() = MusicCloud.logs.filter { it.startsWith(a.tuned().deviceId + " ") }

    @Test
    fun signsInWithTheRightPasswordOnlyAndSignsOut() {
        cloudPage()
        d.typeInto("User name", MusicCloud.USER)
        d.typeInto("Password", "wrong")
        d.until { "Wrong user name or password." in d.texts() }
        d.typeInto("Password", MusicCloud.PASSWORD)
        d.until { "Signed in as grown-up" in d.texts() }
        assertNotNull(a.tuned().deviceId)
        d.tap("Sign out")
        assertTrue("Signed out." in d.texts())
        assertFalse(a.tuned().signedIn)
        // Signing out clears the stored refresh token as well as the signed-in flag.
        assertNull(prefs("tg").getString("refresh", null))
    }

    @Test
    fun addsAPlaylistLinkAndSearchedSongsToTheShelf() {
        cloudPage()
        // A link outside the tg: scheme is refused with a toast and adds nothing to the shelf.
        d.typeInto("tg:playlist", "spotify:playlist:abc")
        assertEquals("not a Music Cloud link (tg:playlist:<id> or tg:track:<id>)", toast())
        // The "Title | link" form keeps the given title. The toast reports the number of songs the
        // playlist lookup returned.
        d.typeInto("tg:playlist", "Bedtime | tg:playlist:bedtime")
        d.until { "Bedtime | tg:playlist:bedtime" in shelf() }
        assertEquals("Added Bedtime (2 songs).", toast())
        // An unknown playlist id surfaces as the NOT_FOUND text from cloudProblem rather than as a
        // shelf line.
        d.typeInto("tg:playlist", "tg:playlist:nothing-here")
        d.until { toast() == cloudProblem(TgProblem.NOT_FOUND) }
        d.typeInto("Search songs", "sunny")
        d.until { "Puddle Jump" in d.texts() }
        assertFalse("Sleepy Moon" in d.texts())
        d.tap("Puddle Jump")
        d.tap("To the kid's list")
        d.until { shelf().size == 2 }
        // A searched track is appended after the playlist as "song – artist | tg:track:<id>".
        assertEquals(listOf("Bedtime | tg:playlist:bedtime", "Puddle Jump – The Sunny Days | tg:track:1002"), shelf())
    }

    @Test
    fun streamsAPlaylistWithNextAndPreviousAndLogsEachPlay() {
        // With tgOn true, cloud shelf items show on the kid's home;
        // theSwitchShowsOrHidesMusicCloudItems checks the off case.
        cloudPage(tgOn = true)
        signIn()
        d.typeInto("tg:playlist", "Kids mix | tg:playlist:kids-mix")
        d.until { "Kids mix | tg:playlist:kids-mix" in shelf() }
        // Two backs leave the account page and the grown-ups' area for the kid's home.
        d.back(); d.back()
        val before = prefs("tg").getString("access", null)
        prefs("tg").edit().putString("accessUntil", "0").commit() // the token is due
        d.tap("Kids mix")
        d.until { a.storyPlaying() && "Morning Song" in d.texts() }
        assertEquals("tg:playlist:kids-mix", a.storyActive())
        // A changed access token shows that the due token was refreshed before the stream was
        // asked for.
        assertNotEquals(before, prefs("tg").getString("access", null))
        d.tap("Next")
        d.until { a.storyPlaying() && "Puddle Jump" in d.texts() }
        d.tap("Previous")
        d.until { a.storyPlaying() && "Morning Song" in d.texts() }
        d.wait(4.0) // the song ends and the next one starts
        d.until { a.storyPlaying() && "Puddle Jump" in d.texts() }
        d.until { sent().size == 4 }
        // Sorting makes the check independent of post order. Each of the two tracks was played
        // twice, and each play carries its TrackId once.
        assertEquals(listOf("1001", "1001", "1002", "1002"),
            sent().map { Regex("\"TrackId\":(\\d+)").find(it)!!.groupValues[1] }.sorted())
        // The service answers this track as busy on another device, which the player shows as the
        // ELSEWHERE problem.
        a.playTuned("Busy Line", "tg:track:9009")
        d.until { toast() == cloudProblem(TgProblem.ELSEWHERE) }
    }

    @Test
    fun aPlayLoggedWhileOfflineIsHeldAndSentWhenBackOnline() {
        cloudPage("Sleepy Moon | tg:track:1004", tgOn = true)
        signIn()
        d.back(); d.back()
        // The 3,000 ms duration keeps the song short, so it is still playing when the network is
        // cut a moment later.
        ShadowMediaPlayer.setMediaInfoProvider { _: DataSource -> ShadowMediaPlayer.MediaInfo(3_000, 500) } // a stream takes 0.5 s to start
        d.tap("Sleepy Moon")
        d.until { a.storyActive() != null } // the stream address has come; the network goes as the song starts
        // Pointing services at an unreachable host makes the play-log post fail, so the play lands
        // in the "tg" playQueue instead.
        prefs("kid").edit().putString("tgServices", "https://offline.example").commit()
        d.wait(1.0)
        d.until { prefs("tg").getString("playQueue", null)?.contains("1004") == true }
        assertTrue(a.storyPlaying())
        assertEquals(0, sent().size)
        prefs("kid").edit().putString("tgServices", base).commit()
        val cm = a.getSystemService(ConnectivityManager::class.java)
        // Firing onAvailable on every registered network callback stands for the connection coming
        // back, which is what triggers the held plays to be sent.
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(1)) }
        d.until { prefs("tg").getString("playQueue", null) == null }
        assertEquals(1, sent().size)
        // The held plays go as one JSON array body that contains the track id 1004.
        assertTrue(sent()[0].substringAfter(' ').startsWith("[") && "1004" in sent()[0])
    }

    @Test
    fun theSwitchShowsOrHidesMusicCloudItems() {
        // The shelf holds a cloud playlist, but tgOn is false, so home must not list it.
        cloudPage("Bedtime | tg:playlist:bedtime")
        d.back(); d.back()
        assertFalse("Bedtime" in d.texts())
        openCloudPage()
        // The switch's label names its current state, so the tap is on "off" to turn it on and on
        // "on" to turn it off.
        d.tap("Music Cloud for the kid: off")
        assertTrue(a.tgOn() && "Music Cloud for the kid: on" in d.texts())
        d.back(); d.back()
        assertTrue("Bedtime" in d.texts())
        openCloudPage()
        d.tap("Music Cloud for the kid: on")
        d.back(); d.back()
        assertFalse("Bedtime" in d.texts())
    }
}

/** TunedGlobal's and TgPlayLog's rules, against a scripted server. */
class CloudRulesTest {
    /**
     * Every request path in the order sent, cleared by tests so that they compare only their own
     * calls.
     */
    private val asked = ArrayList<String>()
    /**
     * Per-test override. Returning null falls through to the default answers below.
     */
    private var answer: (String, String?) -> TgHttp.Reply? = { _, _ -> null }
    /**
     * Counts device registrations, so successive registrations get "d1", "d2", "d3".
     */
    private var devices = 0
    /**
     * Milliseconds handed to TunedGlobal through the trailing lambda. Tests advance it to make
     * tokens lapse without waiting.
     */
    private var clock = 1_000_000L
    private val store = TgMapStore()
    private val tg = TunedGlobal(
        TgConfig("store", authBase = "https://a.example", servicesBase = "https://s.example", metadataBase = "https://m.example"),
        store,
        object : TgHttp() {
            override fun send(method: String, url: String, headers: Map<String, String>, body: String?, contentType: String?): Reply {
                // Keeping only what follows ".example" lets one table serve all three bases and
                // compare against TgPaths values directly.
                val path = url.substringAfter(".example")
                asked += path
                return answer(path, body) ?: when (path) {
                    // The 3600 s lifetime is why advancing the clock by 3,600,000 ms makes the
                    // token due.
                    TgPaths.TOKEN -> Reply(200, """{"access_token":"at","refresh_token":"rt","expires_in":3600}""")
                    TgPaths.DEVICE -> Reply(200, """{"DeviceId":"d${++devices}"}""")
                    else -> Reply(500, "")
                }
            }
        },
    ) { clock }

    /**
     * The user name comes back trimmed (" kid@home " to "kid@home"). Clearing asked drops the
     * sign-in's token and device calls.
     */
    private fun signedIn() {
        assertEquals(TgResult.Ok("kid@home"), tg.signIn(" kid@home ", "pw", "Acme"))
        asked.clear()
    }

    @Test
    fun aRefreshAnswered400SignsOutWhileOther4xxKeepTheSession() {
        signedIn()
        clock += 3_600_000 // the token has lapsed
        answer = { p, _ -> if (p == TgPaths.TOKEN) TgHttp.Reply(403, "") else null }
        // A refresh refused with 403 is reported as SERVER and the session stays, as signedIn
        // shows.
        assertEquals(TgResult.Fail(TgProblem.SERVER, 403), tg.accessToken())
        assertTrue(tg.signedIn)
        answer = { p, _ -> if (p == TgPaths.TOKEN) TgHttp.Reply(400, "") else null }
        // Only a 400 on refresh ends the session and clears both the account and the device id.
        assertEquals(TgResult.Fail(TgProblem.SIGNED_OUT, 400), tg.accessToken())
        assertFalse(tg.signedIn)
        assertNull(tg.account)
        assertNull(tg.deviceId)
    }

    @Test
    fun a403OnStreamReRegistersTheDeviceOnce() {
        signedIn()
        answer = { p, _ ->
            when (p) {
                // Only the d1 stream is refused. The client registers again, gets "d2" and retries
                // once with that id.
                TgPaths.stream("d1", "7") -> TgHttp.Reply(403, "")
                TgPaths.stream("d2", "7") -> TgHttp.Reply(200, """{"Url":"https://cdn.example/7.mp3"}""")
                else -> null
            }
        }
        assertEquals(TgResult.Ok("https://cdn.example/7.mp3"), tg.streamUrl("7", "Acme"))
        assertEquals("d2", tg.deviceId)
        assertEquals(listOf(TgPaths.stream("d1", "7"), TgPaths.DEVICE, TgPaths.stream("d2", "7")), asked)
        asked.clear()
        // Here every stream is refused. After one re-registration (d3) the 403 is returned as
        // SERVER, with exactly three requests and no loop.
        answer = { p, _ -> if (p.endsWith("/stream")) TgHttp.Reply(403, "") else null }
        assertEquals(TgResult.Fail(TgProblem.SERVER, 403), tg.streamUrl("7", "Acme"))
        assertEquals(listOf(TgPaths.stream("d2", "7"), TgPaths.DEVICE, TgPaths.stream("d3", "7")), asked)
    }

    @Test
    fun a400Or415Or422OnStreamFetchesAStreamTokenAndSendsItAsTheBody() {
        signedIn()
        // Each of the three codes takes the same route: a bodyless stream call, a streamToken
        // fetch, then the stream call again.
        for (code in listOf(400, 415, 422)) {
            asked.clear()
            answer = { p, body ->
                when (p) {
                    TgPaths.stream("d1", "7") ->
                        if (body == null) TgHttp.Reply(code, "") else if (body == "\"tok\"") TgHttp.Reply(200, "\"https://cdn.example/7\"") else null
                    TgPaths.streamToken("d1", "7") -> TgHttp.Reply(200, """{"Token":"tok"}""")
                    else -> null
                }
            }
            assertEquals(TgResult.Ok("https://cdn.example/7"), tg.streamUrl("7", "Acme"))
            assertEquals(listOf(TgPaths.stream("d1", "7"), TgPaths.streamToken("d1", "7"), TgPaths.stream("d1", "7")), asked)
        }
    }

    @Test
    fun playsLoggedOfflineAreKeptInOrderAndSentOnce() {
        signedIn()
        var online = false
        val batches = ArrayList<String>()
        answer = { p, body ->
            when {
                // A status of -1 stands for no connection at all, for every path.
                !online -> TgHttp.Reply(-1, "")
                p == TgPaths.logOffline("d1") -> TgHttp.Reply(200, """{"Status":true}""").also { batches += body!! }
                p == TgPaths.logPlay("d1") -> TgHttp.Reply(200, "")
                else -> null
            }
        }
        val log = TgPlayLog(tg, store)
        // Three start events with track ids 11, 12 and 13, play ids "g11".."g13", and times
        // 11,000..13,000 ms.
        val plays = listOf("11", "12", "13").map { TgPlayEvent(it, TgPlayEvent.START, 0, "g$it", null, it.toLong() * 1000) }
        log.record(plays[0])
        log.record(plays[1])
        // While offline, recorded events are held in arrival order rather than dropped.
        assertEquals(plays.take(2), log.queued())
        online = true
        asked.clear()
        log.record(plays[2])
        assertTrue(log.flush())
        assertEquals(listOf(TgPaths.logOffline("d1"), TgPaths.logPlay("d1")), asked)
        // The single offline batch holds only 11 and 12 in order. Event 13, recorded once online,
        // goes by the separate logPlay request.
        assertEquals(listOf("11", "12"), Regex("\"TrackId\":(\\d+)").findAll(batches.single()).map { it.groupValues[1] }.toList())
        // An emptied queue after the batch is accepted means a later flush will not send those
        // plays again.
        assertTrue(log.queued().isEmpty())
    }
}
