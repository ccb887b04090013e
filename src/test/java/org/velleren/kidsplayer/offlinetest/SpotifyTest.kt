/*
 * Drives the Spotify side of the app through LaunchActivity. It covers signing in from the
 * grown-ups' area, reading the library, searching through artists and albums, adding links and
 * shared text to the kid's list, and playing through Spotify's media session when the app-remote
 * connection is refused. `@Before` saves a PIN, marks setup done and seeds one mix called Road
 * trip, so every add-to-mix tap lands in that single mix, which `mixItems()` reads back. Catalogue
 * URIs are looked up in `SpotifyWeb.catalogue` by type and name. Checks read the visible texts
 * through `Driver`, plus saved preferences such as spToken, shelves and pendingShare.
 */
package org.velleren.kidsplayer.offlinetest

import android.content.ComponentName
import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.media.session.MediaSessionManager
import android.os.Bundle
import android.provider.Settings
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import com.spotify.android.appremote.api.SpotifyAppRemote
import com.spotify.sdk.android.auth.SpotifySignIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import org.velleren.kidsplayer.standins.SpotifySession
import org.velleren.kidsplayer.standins.SpotifyWeb

/** Spotify in the grown-ups' area and the backup player, against the stand-in Web API, pages and session. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h720dp-mdpi")
class SpotifyTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = app.getSharedPreferences("kid", Context.MODE_PRIVATE)
    private lateinit var d: Driver
    /**
     * Casts the top activity on each use, so it only works while a KidActivity is on top.
     */
    private val a get() = d.top as KidActivity

    @Before
    fun fresh() {
        // Committed before launch so the first screen already sees the PIN, finished setup and the
        // single mix.
        prefs.edit().putString("pin", "1357").putBoolean("setupDone", true)
            .putString("mixes", """[{"id":"m1","name":"Road trip","items":[]}]""").commit()
    }

    /**
     * first() throws if the catalogue has no entry of that type and name.
     */
    private fun uri(type: String, name: String) = SpotifyWeb.catalogue.first { it.type == type && it.name == name }.uri

    private fun launch(): Driver = Driver().launch(LaunchActivity::class.java).also { d = it }

    private fun grownUps() {
        d.tap("Grown-ups")
        d.type("1357")
        if ("OK" in d.texts()) d.tap("OK")
    }


    /**
     * Items of the first, and only, mix.
     */
    private fun mixItems() = a.loadMixes().first().items

    @Test
    fun signInShowsTheLibraryAndOneGoesIntoAMix() {
        launch()
        grownUps()
        d.tap("Sign in to Spotify")
        // Signing in stores the token under spToken.
        assertEquals(SpotifySignIn.TOKEN, prefs.getString("spToken", null))
        d.tap("Your library")
        d.until { "Dino Party" in d.texts() }
        val t = d.texts()
        for (s in listOf("Playlist · Spotify", "Bedtime Calm", "Sleepy Moon", "Album · Nora Bell", "Story Time Stories",
                "Podcast · Little Ears", "The Brave Little Fox", "Audiobook · Ada Penn")) assertTrue(s, s in t)
        // The partial-failure line is absent when every category was read.
        assertFalse(t.any { it.startsWith("Some of your library") })
        d.tap("Dino Party")
        // After a library item is chosen, picking Road trip puts it in that mix.
        d.tap("Road trip")
        d.until { "Your library" in d.texts() }
        assertEquals(listOf(uri("playlist", "Dino Party")), mixItems())
        // mixTracks turns the mix's one URI into one entry with the playlist's name.
        assertEquals("Dino Party", a.mixTracks(a.loadMixes().first()).single().name)
    }

    @Test
    fun searchGivesHitsByKindAndLeadsThroughAnArtistAndAnAlbumToASong() {
        prefs.edit().putString("spToken", SpotifySignIn.TOKEN).commit()
        launch()
        grownUps()
        d.tap("Search Spotify")
        // Clear stays hidden while the field is empty and shows once there is text.
        assertFalse(d.views().first { it.contentDescription == "Clear" }.isShown)
        d.typeInto("Songs, artists", "dino")
        assertTrue(d.views().first { it.contentDescription == "Clear" }.isShown)
        d.until { "Artists" in d.texts() }
        val t = d.texts()
        // Sections must appear in this order; a missing text gives -1 and breaks the sorted
        // comparison.
        val order = listOf("Artists", "Dino Band", "Songs", "Albums", "Playlists", "Dino Party").map { t.indexOf(it) }
        assertEquals(t.toString(), order.sorted(), order)
        // Dino Stomp's last occurrence falls between the Albums and Playlists headings, so it is
        // listed as an album.
        assertTrue(t.lastIndexOf("Dino Stomp") in order[3]..order[4])
        // No Podcasts heading appears without podcast hits.
        assertFalse("Podcasts" in t)
        d.tap("Dino Band")
        d.until { "Albums and singles" in d.texts() }
        val artist = d.texts()
        // Thirteen songs: a page of ten, the last three on asking; the album and the single with their years.
        assertTrue(artist.toString(), "Goodnight Dinos" !in artist && "Album · 2021" in artist && "Single · 2023" in artist)
        assertTrue(artist.indexOf("Single · 2023") > artist.indexOf("Albums and singles"))
        // More songs loads the remaining three songs and then disappears.
        d.tap("More songs")
        d.until { "Goodnight Dinos" in d.texts() }
        assertFalse("More songs" in d.texts())
        d.tap("Album · 2021")
        d.until { "The whole album" in d.texts() }
        // Twelve tracks, the last two on the second page.
        assertTrue(d.texts().containsAll(listOf("Volcano Hop", "Tail Wag", "Goodnight Dinos")))
        d.tap("Volcano Hop")
        d.tap("Road trip")
        d.until { "The whole album" in d.texts() }
        assertEquals(listOf(uri("track", "Volcano Hop")), mixItems())
        // Two backs return to the search results.
        d.back(); d.back()
        assertTrue("Dino Party" in d.texts())
        d.tap("Clear")
        assertEquals("", d.views().filterIsInstance<EditText>().first().text.toString())
        assertFalse(d.views().first { it.contentDescription == "Clear" }.isShown)
        // After Clear, a second's wait shows the results do not come back.
        d.wait(1.0)
        assertFalse("Artists" in d.texts())
    }

    @Test
    fun anArtistWithNoAlbumsSaysSo() {
        prefs.edit().putString("spToken", SpotifySignIn.TOKEN).commit()
        launch()
        grownUps()
        d.tap("Search Spotify")
        d.typeInto("Songs, artists", "quiet")
        d.until { "Artists" in d.texts() }
        d.tap("Quiet Kid")
        d.until { "Albums and singles" in d.texts() }
        val t = d.texts()
        assertTrue(t.toString(), "Hush Now" in t && "No albums or singles." in t)
    }

    @Test
    fun theLibraryStopsAfterFourPagesAndKeepsWhatTheOtherCategoriesGave() {
        // With this token the library read stops after four pages of 50, so 200 of the 230 saved
        // playlists show. The 403 on me/audiobooks is reported, and other categories keep their
        // items.
        prefs.edit().putString("spToken", SpotifyWeb.BIG).commit()
        launch()
        grownUps()
        d.tap("Your library")
        d.until { d.texts().any { it.startsWith("Some of your library") } }
        val t = d.texts()
        assertTrue(t.toString(), "Some of your library could not be read (HTTP 403 on me/audiobooks)." in t)
        // 230 saved, four pages of 50 read.
        assertEquals(200, t.count { it.startsWith("Saved playlist ") })
        assertTrue("Saved playlist 200" in t)
        assertTrue("Dino Stomp" in t && "Story Time Stories" in t)
    }

    @Test
    fun aLinkGetsItsNameAndCoverInTheGrownUpsAndTheKidsLists() {
        prefs.edit().putBoolean("spotifyOn", true).commit()
        // Builds the link from the catalogue URI, so its id matches the pasted open.spotify.com
        // link.
        val moon = SpotifyLinks.fromBrowseUri(uri("album", "Sleepy Moon"))!!
        launch()
        grownUps()
        d.tap("Kid's list")
        d.typeInto("Paste Spotify links", "https://open.spotify.com/album/${moon.id}?si=abc")
        d.tap("Add links")
        d.until { "Sleepy Moon" in d.texts() }
        // Shelf lines have the form "name | uri".
        assertEquals(listOf("Sleepy Moon | ${moon.uri}"), a.shelfLines())
        // The cover is saved to a file of more than 500 bytes.
        assertTrue(Covers.file(a, moon).length() > 500)
        // Finds the tile by its content description and takes the image from its first child.
        fun pic() = ((d.views().first { it.contentDescription == "Sleepy Moon" } as ViewGroup).getChildAt(0) as ImageView)
            .drawable as BitmapDrawable
        // assertSame: both the grown-ups' list and the kid's list show the very bitmap Covers.get
        // returns.
        assertSame(Covers.get(a, moon), pic().bitmap)
        d.back(); d.back()
        assertSame(Covers.get(a, moon), pic().bitmap)
    }

    @Test
    fun aSharedLinkWaitsForTheGrownUpsAndAShortLinkIsTurnedAway() {
        launch()
        d.share("https://spotify.link/AbCdEf123")
        // A short spotify.link address is turned away with a toast and nothing is kept pending.
        assertEquals("Mixette can add playlists, albums, songs, podcasts and audiobooks.", ShadowToast.getTextOfLatestToast())
        assertNull(prefs.getString("pendingShare", null))
        // The shared text carries a full playlist link; its id is the URI's part after the last
        // colon.
        d.share("Listen: Dino Party https://open.spotify.com/playlist/${uri("playlist", "Dino Party").substringAfterLast(':')}?si=1")
        assertEquals("A grown-up can add what you shared in Grown-ups.", ShadowToast.getTextOfLatestToast())
        grownUps()
        d.tap("Shared: Dino Party")
        d.tap("To the kid's list")
        // Adding the share clears pendingShare, and the "Shared:" entry leaves the page.
        d.until { prefs.getString("pendingShare", null) == null }
        assertEquals(listOf("Dino Party | ${uri("playlist", "Dino Party")}"), a.shelfLines())
        assertFalse(d.texts().any { it.startsWith("Shared:") })
    }

    @Test
    fun withoutSpotifysRemoteMusicPlaysThroughItsMediaSession() {
        // No remote connection, and any connect attempt is refused, so playback must use the media
        // session.
        KidRemote.app = null
        KidRemote.connecting = false
        SpotifyAppRemote.refuse = IllegalStateException("Spotify refused the app")
        SpotifySession.start()
        // Not in the stand-in's catalogue under this id: the session leaves the uri alone and finds the name.
        val unknown = "spotify:album:SleepyMoonElsewhere0000"
        prefs.edit().putBoolean("spotifyOn", true).putString("shelves", "Sleepy Moon | $unknown").commit()
        try {
            launch()
            grownUps()
            // The backup player stays off until the app is a notification listener.
            assertTrue("Backup player: off" in d.texts())
            // Grants notification access through the secure setting; reopening the grown-ups' page
            // shows the new state.
            Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners",
                ComponentName(app, PixNotifListener::class.java).flattenToString())
            d.back()
            grownUps()
            assertTrue("Backup player: on" in d.texts())
            d.back()
            // Spotify already plays another song, which the link it leaves alone does not stop.
            app.getSystemService(MediaSessionManager::class.java).getActiveSessions(null).first()
                .transportControls.playFromSearch("Counting Sheep", Bundle())
            // Cleared so the list holds only what the tap below asks for.
            SpotifySession.asked.clear()
            d.tap("Sleepy Moon")
            assertEquals(listOf("playFromUri $unknown"), SpotifySession.asked)
            // Within these 4 s the session is still on the song it was playing, so the app falls
            // back to searching by the name.
            d.wait(4.0)
            assertEquals("playFromSearch Sleepy Moon", SpotifySession.asked.last())
            assertTrue(MediaFallback.now!!.playing)
            // Its seconds count as Spotify's in the listening time.
            d.wait(1.5)
            val tally = ListenTally(prefs.getString("listenTally", null)).summary()
            // The seconds played count toward spotify in the tally while amazon stays 0.
            assertTrue(tally, !tally.contains("spotify=0") && tally.endsWith("amazon=0"))
            d.tap("Next")
            assertTrue(d.texts().toString(), "Counting Sheep" in d.texts())
            d.tap("Pause")
            assertFalse(MediaFallback.now!!.playing)
            assertTrue("[Play]" in d.texts())
            d.tap("Previous")
            d.tap("Back 15 seconds")
            // drop(2) skips the URI and search requests. Back 15 s near the start becomes seekTo
            // 0.
            assertEquals(listOf("next", "pause", "previous", "seekTo 0"), SpotifySession.asked.drop(2))
            assertTrue("Sleepy Moon" in d.texts())
        } finally {
            // Resets the refusal so later tests in the process can connect.
            SpotifyAppRemote.refuse = null
        }
    }
}
