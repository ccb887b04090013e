/*
 * Robolectric start-up checks: each launchable activity comes up, and a few helpers return known
 * values for SHA-1 hashing, RFC 822 dates, the starter catalog and links. The tests share no
 * state. Only the first test writes to the "kid" preferences, marking setup as done before launch,
 * and it then expects to land on the kids' home rather than on a setup screen.
 */
package org.velleren.kidsplayer.offlinetest

import android.content.Context
import com.spotify.sdk.android.auth.app.Sha1HashUtilImpl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The two programs start, and the pieces the build joined give the right answers. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h720dp-mdpi")
class StartUpTest {

    @Test
    fun playerStartsThroughLaunchActivityIntoTheKidsHome() {
        // apply() updates the in-memory preferences at once, so the launch on the next line
        // already reads setupDone as true.
        RuntimeEnvironment.getApplication().getSharedPreferences("kid", Context.MODE_PRIVATE).edit()
            .putBoolean("setupDone", true).apply()
        val d = Driver().launch(LaunchActivity::class.java)
        // Launching LaunchActivity but finding KidActivity on top shows that LaunchActivity hands
        // off instead of staying in front.
        assertTrue(d.top is KidActivity)
        assertTrue(d.texts().contains(KidSections.title(KidSections.MUSIC)))
        assertTrue(d.texts().contains("[Grown-ups]"))
    }

    @Test
    fun offlineTestStartsIntoMainActivity() {
        assertTrue(Driver().launch(MainActivity::class.java).top is MainActivity)
    }

    @Test
    fun sha1HashIsLowercaseHex() {
        // This is the standard SHA-1 result for "abc"; the assertion compares exact strings, so
        // upper-case hex would fail.
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", Sha1HashUtilImpl().sha1Hash("abc"))
    }

    @Test
    fun rfc822ReadsTheFormsFeedsWrite() {
        val at = 1727874000000L // 2024-10-02 13:00:00 UTC
        assertEquals(at, Rfc822.parse("Wed, 02 Oct 2024 13:00:00 GMT"))
        // Each of these forms names the same instant, 13:00 UTC: the seconds may be left out, the
        // day may be written without a leading zero, and the weekday may be dropped.
        assertEquals(at, Rfc822.parse("2 Oct 2024 13:00 +0000"))
        // The two-digit year 24 reads as 2024, and 09:00 at -0400 is 13:00 UTC.
        assertEquals(at, Rfc822.parse("Wed, 2 Oct 24 09:00:00 -0400"))
        // The named zone EDT is taken as four hours behind UTC, so 09:00 EDT is 13:00 UTC.
        assertEquals(at, Rfc822.parse("Wed, 02 Oct 2024 09:00:00 EDT"))
        // A full month name and an offset with a colon are both read: 15:00 at +02:00 is 13:00
        // UTC.
        assertEquals(at, Rfc822.parse("02 October 2024 15:00:00 +02:00"))
        // PST is eight hours behind UTC, so 05:00:59 becomes 13:00:59 UTC, which is 59 000 ms
        // after the reference instant.
        assertEquals(at + 59_000, Rfc822.parse("Wed, 02 Oct 2024 05:00:59 PST"))
        // Free text, an impossible date such as 31 February, an unknown zone name and null input
        // all give null rather than an exception.
        assertNull(Rfc822.parse("yesterday"))
        assertNull(Rfc822.parse("31 Feb 2024 10:00 GMT"))
        assertNull(Rfc822.parse("02 Oct 2024 13:00 XYZ"))
        assertNull(Rfc822.parse(null))
    }

    @Test
    fun starterListReadsACatalogsPodcasts() {
        val catalog = """{"podcasts":[{"title":"Tales","feed":"https://feeds.example/tales.xml","lang":"en"}]}"""
        assertEquals(listOf("Tales"), StarterList.fromCatalog(catalog)?.map { it.title })
        // An empty podcasts array gives null, not an empty list.
        assertNull(StarterList.fromCatalog("""{"podcasts":[]}"""))
    }

    @Test
    fun musicCloudLinksAreMarkedAsMusicCloud() {
        // The cast throws if parse returns anything other than Ok, so a rejected link also fails
        // this test.
        val item = (TunedLinks.parse("tg:playlist:abc-1") as LinkResult.Ok).item
        assertTrue(item.musicCloud)
    }
}
