/*
 * Tests podcasts and audiobooks from the grown-ups' find-and-add pages, through PodSync's
 * background refresh and download into the PodStore, to the kid's player. The player plays,
 * resumes and marks episodes heard. UI tests launch LaunchActivity with `Driver`, enter the PIN
 * saved in `@Before`, and use `synced()` to wait for `PodSync.busy` to clear, because the sync
 * runs off the main thread and may queue a further check. Player timing is driven by advancing the
 * main looper in fixed steps against a fixed `MediaPlayer` duration. The later tests build their
 * own `PodStore` and `PodSyncCore` on a separate directory with a chosen free-space figure, so the
 * download, resume, size, space, move and removal rules run without the UI.
 */
package org.velleren.kidsplayer.offlinetest

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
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
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import org.velleren.kidsplayer.standins.FeedHost
import org.velleren.kidsplayer.standins.StandIns
import java.io.File
import java.time.Duration

/** Podcasts and audiobooks through the player and PodSync, against the stand-ins on itunes.apple.com and feeds.example. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h720dp-mdpi")
class PodsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Looked up on each use rather than held, so every assert goes through the store PodSync hands
     * out at that moment.
     */
    private val store get() = PodSync.store(app)
    private lateinit var d: Driver
    private val feeds = "https://feeds.example"

    @Before
    fun fresh() {
        // commit() writes synchronously, so the launch already sees PIN 2468 and finished setup.
        app.getSharedPreferences("kid", Context.MODE_PRIVATE).edit().putString("pin", "2468").putBoolean("setupDone", true).commit()
        homePhone()
        // PodSync.playing is static, so the previous test's episode must not leak into this one.
        PodSync.playing = null
    }

    private fun launch() {
        d = Driver().launch(LaunchActivity::class.java)
        // The sync starts once a process; a later launch here asks for the check the start makes.
        PodSync.checkNow(app)
        synced()
    }

    private fun grownUps() {
        d.tap("Grown-ups")
        d.type("2468")
        // The PIN pad may need an OK tap, but only when an OK button is on screen.
        if ("OK" in d.texts()) d.tap("OK")
    }

    /** Taps the tappable view whose text is [label] exactly. */
    private fun tapExact(label: String) {
        // Walks up the parents until it finds a clickable view, or returns null if there is none.
        fun tappable(v: View?): View? = if (v == null || v.isClickable) v else tappable(v.parent as? View)
        val v = d.views().firstOrNull { (it as? TextView)?.text?.toString() == label && it.isShown && tappable(it) != null }
            ?: return fail("no \"$label\" on screen: ${d.texts()}")
        tappable(v)!!.performClick()
        d.settle()
    }


    /** Until the sync and any check queued behind it are done. */
    private fun synced() {
        // Three rounds, because a finished sync can hand over to a check queued behind it, which
        // sets busy again after the settle.
        repeat(3) { d.until { !PodSync.busy }; d.settle() }
    }

    private fun onScreen(t: String) = assertTrue("\"$t\" not in ${d.texts()}", t in d.texts())

    /**
     * Advances the main looper in 250 ms steps so the player's timed callbacks fire along the way.
     * The remainder is dropped: 1_100 gives four steps (1 s), and anything under 250 gives none.
     */
    private fun pass(ms: Long) = repeat((ms / 250).toInt()) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250)) }

    /**
     * Shows are keyed by PodPlan.showId of the feed URL, so the same URL always finds the same
     * show.
     */
    private fun show(feed: String) = store.show(PodPlan.showId(feed))

    /**
     * Only episodes with a file on the player count as kept.
     */
    private fun kept(feed: String) = show(feed)!!.eps.filter { it.file != null }.map { it.title }.toSet()

    /** A show added to the store as the grown-ups' page adds it. */
    private fun add(feed: String, kind: String? = null) = store.create(PodShow().apply {
        id = PodPlan.showId(feed); feedUrl = feed; this.kind = kind; addedAt = System.currentTimeMillis()
    })

    @Test
    fun findsAPodcastByWordsAndAddsAHit() {
        launch()
        grownUps()
        d.tap("Find and add shows")
        d.typeInto("Words to look for", "dinosaurs")
        d.until { "No shows found for “dinosaurs”." in d.texts() }
        // A directory answer that is not JSON is no crash, just nothing found.
        d.typeInto("Words to look for", "garbled")
        // An answer that does not parse gives the same "no shows" line as an empty one.
        d.until { "No shows found for “garbled”." in d.texts() }
        d.typeInto("Words to look for", "stories nora")
        // Story Radio Live matches too but has no feed, so it is left out.
        d.until { PodAddText.resultsLine(2, "stories nora") in d.texts() }
        assertFalse(d.texts().any { "Story Radio" in it })
        // The hit is labelled by author and episode count. Tapping it adds the show, and the sync
        // then keeps all three episodes.
        d.tap("Nora Bell · 3 episodes")
        synced()
        val s = show("$feeds/bedtime-tales.xml")!!
        assertEquals("Nora Bell", s.author)
        assertEquals(setOf("The Sleepy Owl", "The Quiet Fox", "The Moon Boat"), kept(s.feedUrl!!))
        d.tap("Nora Bell · 3 episodes")
        // A second tap on the same hit only shows a toast, and no second show is created.
        assertEquals("Bedtime Tales is already on the player.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun suggestedShowsFollowTheLanguageChipsAndAddInOneTap() {
        launch()
        grownUps()
        d.tap("Find and add shows")
        onScreen("Bedtime Tales · Calm stories for sleep")
        assertFalse(d.texts().any { "Cuentos" in it })
        // tapExact, because the chip's text must match exactly and the tap must reach a clickable
        // ancestor.
        tapExact("ES")
        assertFalse(d.texts().any { "Bedtime" in it })
        d.tap("Cuentos de la Luna")
        synced()
        // A show added from a chip takes that chip's language.
        assertEquals("es", show("$feeds/cuentos.xml")!!.lang)
        assertEquals(2, kept("$feeds/cuentos.xml").size)
    }

    @Test
    fun addsAFeedByAddressAndRefusesABadOne() {
        launch()
        grownUps()
        d.tap("Find and add shows")
        d.typeInto("Feed address", "contes du soir")
        // Plain words are refused with a toast, and nothing is added.
        assertEquals("That is not a feed address. It starts with https://", ShadowToast.getTextOfLatestToast())
        d.typeInto("Feed address", "ftp://feeds.example/contes.xml")
        // An ftp address is refused too: the store is still empty.
        assertEquals(emptyList<String>(), store.ids())
        // Surrounding spaces are trimmed, and the show exists at once with addedAt set, before any
        // sync.
        d.typeInto("Feed address", " $feeds/contes.xml ")
        val s = show("$feeds/contes.xml")!!
        assertNotNull(s.addedAt)
        synced()
        assertEquals("Contes du Soir", s.title)
        assertEquals(2, kept("$feeds/contes.xml").size)
    }

    @Test
    fun syncDownloadsOnWifiOnlyAndTheGrownUpsSeeItsState() {
        add("$feeds/science-kids.xml")
        add("$feeds/broken.xml")
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val caps = cm.getNetworkCapabilities(cm.activeNetwork)
        // Taking Wi-Fi off the active network's capabilities keeps the sync from fetching, so the
        // show has no episodes yet.
        shadowOf(caps).removeTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        launch()
        assertTrue(show("$feeds/science-kids.xml")!!.eps.isEmpty())
        grownUps()
        d.tap("2 shows on this player")
        d.tap("Check now")
        // Check now refuses off Wi-Fi with a toast.
        assertEquals("Not on Wi-Fi. The player checks when it is back on Wi-Fi.", ShadowToast.getTextOfLatestToast())
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        d.tap("Check now")
        synced()
        // A seasoned show starts on its first season.
        assertEquals(setOf("Why is the sky blue?", "How do plants eat?"), kept("$feeds/science-kids.xml"))
        // broken.xml cannot be read, so the report counts 1 of the 2 shows.
        assertEquals("1 of 2 podcasts could not be read.", PodSync.lastReport!!.message)
        val texts = d.texts()
        assertTrue(texts.toString(), texts.any { it.startsWith("On Wi-Fi · checked ") && it.endsWith(" · uses 0 MB") })
        assertTrue(texts.any { Regex("Storage \\d+% full.*").matches(it) })
        // The unreadable show carries its own message on the grown-ups' page.
        assertTrue("Could not read this podcast's feed. Try again on Wi-Fi." in texts)
    }

    @Test
    fun theKidPlaysAKeptEpisodeThatResumesAndIsMarkedHeard() {
        add("$feeds/bedtime-tales.xml")
        launch()
        // Every data source reports 20 s of audio, so timing asserts can count on that length.
        ShadowMediaPlayer.setMediaInfoProvider { _: DataSource -> ShadowMediaPlayer.MediaInfo(20_000, 0) }
        tapExact("Podcasts")
        // All three kept episodes count as new before any play.
        onScreen("3 episodes · 3 new")
        tapExact("Français")
        // The language tabs filter the shows: there is no French show.
        onScreen("No podcasts in French yet.")
        tapExact("English")
        d.tap("Bedtime Tales")
        val id = PodPlan.showId("$feeds/bedtime-tales.xml")
        // The first episode is listed straight after the count line.
        assertEquals("The Sleepy Owl", d.texts()[d.texts().indexOf("3 episodes · 3 new") + 1])
        d.tap("The Sleepy Owl")
        val owl = show("$feeds/bedtime-tales.xml")!!.eps.first { it.title == "The Sleepy Owl" }
        // After 6 s of looper time the saved position is 4 to 6 s, leaving room for the start-up
        // before playback.
        pass(6_000)
        assertEquals(owl.key, PodSync.playing)
        val a = d.top as KidActivity
        // The active story id has the form pix:pod:<showId>/<episode key>.
        assertEquals("pix:pod:$id/${owl.key}", a.storyActive())
        val pos = store.play(id).of(owl.key)!!.pos!!
        assertTrue("kept at $pos", pos in 4_000..6_000)
        // Switching to another episode keeps the owl's saved position.
        d.tap("The Quiet Fox")
        pass(1_000)
        // Once it plays, the bar offers Pause.
        onScreen("[Pause]")
        d.tap("The Sleepy Owl")
        // Back from where it stopped: the rest of the 20 seconds is over well before 20 seconds pass.
        pass(16_000)
        // Finishing sets heardAt, clears PodSync.playing and ends the active story.
        assertNotNull(store.play(id).of(owl.key)!!.heardAt)
        assertNull(PodSync.playing)
        assertNull(a.storyActive())
        d.settle()
        // Heard episodes go to the end of the kid's list.
        assertTrue(d.texts().indexOf("The Sleepy Owl") > d.texts().indexOf("The Moon Boat"))
        assertTrue(d.texts().any { it.endsWith("· heard") })
    }

    @Test
    fun grownUpsSwitchSeasonsModesAndRemoveHeardEpisodesAndTheShow() {
        val feed = "$feeds/science-kids.xml"
        add(feed)
        launch()
        val id = PodPlan.showId(feed)
        grownUps()
        d.tap("1 show on this player")
        d.tap("Science Kids")
        onScreen("SEASON 1 ON THIS PLAYER · 2 OF 2")
        // The first tap on another season only warns, and the season stays 1 until the tap is
        // repeated.
        d.tap("Season 2")
        onScreen("This removes 2 episodes from the player, 2 not heard yet. Tap the season again to switch.")
        assertEquals(1, show(feed)!!.season)
        d.tap("Season 2")
        synced()
        assertEquals(setOf("What is a volcano?", "Where does rain come from?"), kept(feed))
        // Only season 2's two .mp3 files remain in the show's folder, so season 1's audio was
        // deleted.
        assertEquals(2, File(app.filesDir, "pods/$id").listFiles()!!.count { it.name.endsWith(".mp3") })

        d.tap("You pick")
        assertEquals(PodPlan.PICK, show(feed)!!.mode)
        onScreen("PICK THE EPISODES")
        // In PICK mode, tapping an episode adds it: the two season 2 episodes plus this one make
        // three.
        d.tap("Why is the sky blue?")
        synced()
        assertEquals(3, kept(feed).size)
        d.tap("The kid's list")
        tapExact("5 at once")
        assertEquals(5, show(feed)!!.kidMax)
        // The header shows kept episodes against the kid's limit of 5.
        onScreen("ON THIS PLAYER · 3 OF 5 AT ONCE")

        val volcano = show(feed)!!.eps.first { it.title == "What is a volcano?" }
        // Marks the episode heard straight in the play records, as if the kid had finished it.
        store.editPlay(id) { it.map[volcano.key] = EpPlay().apply { heardAt = System.currentTimeMillis() } }
        // Leaving and reopening rebuilds the page, so the heard count appears.
        d.back(); d.tap("Science Kids")
        d.tap("Remove 1 episode already heard")
        // Removal deletes the file, and the play record is flagged deleted rather than dropped.
        assertNull(show(feed)!!.eps.first { it.key == volcano.key }.file)
        assertEquals(true, store.play(id).of(volcano.key)!!.deleted)
        d.tap("Remove this podcast")
        assertEquals(emptyList<String>(), store.ids())
        // Removing the show also deletes its folder under pods/.
        assertFalse(File(app.filesDir, "pods/$id").exists())
    }

    @Test
    fun anAudiobookIsFoundAddedSyncedWholeAndPlayedInChapterOrder() {
        launch()
        grownUps()
        d.tap("Find and add books")
        // Each book shows author, length and chapter count; "Nico" is not among the books shown
        // before a search.
        onScreen("M. Reed · 1 min · 3 chapters")
        assertFalse(d.texts().any { "Nico" in it })
        // Typing filters the books by title or author.
        d.typeInto("Title or author", "lighthouse")
        assertFalse(d.texts().any { "Tom and the Kite" in it })
        d.tap("The Little Lighthouse")
        synced()
        val s = show("$feeds/books/1.xml")!!
        assertTrue(s.book)
        assertEquals("The Little Lighthouse", s.title)
        assertEquals(3, kept(s.feedUrl!!).size)
        d.back(); d.back()
        tapExact("Audiobooks")
        onScreen("3 chapters")
        d.tap("The Little Lighthouse")
        val t = d.texts()
        // Chapters are numbered in chapter order.
        assertEquals(listOf("1. The Storm", "2. The Boat", "3. Home Again"), t.filter { Regex("\\d\\. .*").matches(it) })
        d.tap("1. The Storm")
        pass(1_000)
        val a = d.top as KidActivity
        val chapters = PodPlan.chapterOrder(s.eps)
        assertEquals(chapters[0].key, PodSync.playing)
        // A chapter lasts well under 3 s, so by now playback has moved on to the next one.
        pass(3_000)
        // The first chapter ended and the next one plays on.
        assertEquals("pix:pod:${s.id}/${chapters[1].key}", a.storyActive())
        assertNotNull(store.play(s.id!!).of(chapters[0].key)!!.heardAt)
    }

    // ─── the rules, on a store of their own ───

    private fun core(root: File, free: Long = Long.MAX_VALUE / 4): Pair<PodStore, PodSyncCore> {
        StandIns.start()
        val st = PodStore(root)
        return st to PodSyncCore(st, PodSync.Http, { free }, {})
    }

    private fun oneEpisode(st: PodStore, url: String): String {
        // One show "s" with one episode whose guid "e" also serves as its key, as the return value
        // shows.
        st.create(PodShow().apply { id = "s"; feedUrl = "$feeds/x.xml"; episodes = mutableListOf(PodEp().apply { guid = "e"; this.url = url }) })
        return "e"
    }

    @Test
    fun aCutDownloadResumesWithARangeWhereItStopped() {
        val (st, c) = core(File(app.filesDir, "rules"))
        // nanoTime makes the path new on each run.
        val key = oneEpisode(st, "$feeds/audio/cut/${System.nanoTime()}.wav")
        assertEquals(PodSyncCore.CUT, c.downloadOne("s", key))
        val ep = st.show("s")!!.eps[0]
        val part = st.part("s", ep)
        // The cut leaves a partial file of between 1 byte and one byte short of the full size.
        assertTrue(part.length() in 1 until FeedHost.silence.size)
        // total holds the full size the server gave, which the resumed request builds on.
        assertEquals(FeedHost.silence.size.toLong(), ep.total)
        // The second call resumes with a Range request, finishes the file and removes the partial
        // one, leaving exactly the full bytes.
        assertEquals(PodSyncCore.OK, c.downloadOne("s", key))
        assertFalse(part.exists())
        assertTrue(FeedHost.silence.contentEquals(st.fileOf("s", ep)!!.readBytes()))
    }

    @Test
    fun anEpisodeOverTheSizeOrTheSpaceRuleIsRefused() {
        val (st, c) = core(File(app.filesDir, "big"))
        val key = oneEpisode(st, "$feeds/audio/huge.wav")
        // An oversized episode is refused as BAD, counts one try, and leaves no partial file.
        assertEquals(PodSyncCore.BAD, c.downloadOne("s", key))
        assertEquals(1, st.show("s")!!.eps[0].tries)
        assertFalse(st.part("s", st.show("s")!!.eps[0]).exists())
        // Free space is only 1000 bytes above PodSyncCore.MARGIN, too little for fine.wav, so
        // downloadWanted stops with SPACE and records the problem on the show.
        val (st2, tight) = core(File(app.filesDir, "tight"), PodSyncCore.MARGIN + 1000)
        oneEpisode(st2, "$feeds/audio/fine.wav")
        assertEquals(PodSyncCore.SPACE, tight.downloadWanted("s"))
        assertNull(st2.show("s")!!.eps[0].file)
        assertEquals("Not enough space on this player for more episodes.", st2.show("s")!!.problem)
    }

    @Test
    fun aMovedFeedIsFollowedOnceAndABrokenFeedKeepsWhatWasThere() {
        val (st, c) = core(File(app.filesDir, "moves"))
        st.create(PodShow().apply { id = "m"; feedUrl = "$feeds/old-address.xml" })
        // refresh follows the moved feed, stores its new address and reads the episodes from
        // there.
        assertTrue(c.refresh("m"))
        assertEquals("$feeds/new-address.xml", st.show("m")!!.feedUrl)
        assertEquals(setOf("Packing up", "A new house"), st.show("m")!!.eps.map { it.title }.toSet())
        st.edit("m") { it.feedUrl = "$feeds/broken.xml" }
        // A feed that cannot be read returns false, sets a problem and keeps the two known
        // episodes.
        assertFalse(c.refresh("m"))
        assertEquals(2, st.show("m")!!.eps.size)
        assertNotNull(st.show("m")!!.problem)
    }

    @Test
    fun heardRemovalSparesBooksAndThePlayingEpisode() {
        val (st, c) = core(File(app.filesDir, "heard"))
        // One podcast and one book, each with two downloaded 10-byte episodes, both marked heard.
        for (kind in listOf(null, PodPlan.BOOK)) {
            val id = if (kind == null) "pod" else "book"
            st.create(PodShow().apply { this.id = id; feedUrl = "$feeds/$id.xml"; this.kind = kind
                episodes = MutableList(2) { i -> PodEp().apply { guid = "$id$i"; file = "$id$i.mp3"; bytes = 10L } } })
            for (i in 0..1) File(st.dir(id), "$id$i.mp3").writeText("x")
            st.editPlay(id) { p -> for (i in 0..1) p.map["$id$i"] = EpPlay().apply { heardAt = 1L } }
        }
        // Books never offer heard episodes for removal.
        assertEquals(emptyList<PodEp>(), st.read("book") { s, p -> PodPlan.heardRemovable(s, p, emptySet(), null) })
        // "pod1" is passed as the playing key, so only pod0 is offered.
        val heard = st.read("pod") { s, p -> PodPlan.heardRemovable(s, p, emptySet(), "pod1") }!!
        assertEquals(listOf("pod0"), heard.map { it.key })
        // removeHeard returns the count of removed files and their bytes: one file, 10 bytes.
        assertEquals(1 to 10L, c.removeHeard("pod", heard.map { it.key }.toSet()))
        assertTrue(File(st.dir("pod"), "pod1.mp3").exists())
        assertFalse(File(st.dir("pod"), "pod0.mp3").exists())
    }
}
