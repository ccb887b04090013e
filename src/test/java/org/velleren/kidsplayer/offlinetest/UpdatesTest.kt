/*
 * Covers the updaters: the app's own update, the story library pack sync and partner audio. The
 * first three tests start the whole player through player(), which resets the update singletons by
 * reflection and fakes a Wi-Fi connection, and then poll until the background work settles. The
 * rest call the checks, AppUpdateCore and PackStore directly. AppUpdateCore is fed the in-memory
 * Parts fetcher, which can cut a reply short or send wrong bytes once. update() builds a two-part
 * manifest with the matching Parts, with fingerprints from sha(); h is a well-formed 64-character
 * fingerprint for fields whose content does not matter.
 */
package org.velleren.kidsplayer.offlinetest

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.util.ReflectionHelpers
import java.io.ByteArrayInputStream
import java.io.File
import java.security.MessageDigest

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h720dp-mdpi")
class UpdatesTest {

    private val app: Context get() = RuntimeEnvironment.getApplication()

    // ─── the jobs, from the player's start ───────────────────────────────────

    /** The player on Wi-Fi with a grown-ups' PIN, its update singletons started afresh. */
    private fun player(): Driver {
        // The objects outlive a test in Robolectric's sandbox, so they are started again here.
        for (sync in listOf(PackSync, PartnerSync)) {
            // The fields are set by name, so renaming them breaks these tests at run time, not at
            // compile time.
            ReflectionHelpers.setField(sync, "started", false)
            ReflectionHelpers.setField(sync, "theStore", null)
            ReflectionHelpers.setField(sync, "lastReport", null)
        }
        ReflectionHelpers.setStaticField(AppUpdater::class.java, "started", false)
        // Kotlin keeps a top-level property as a static field of its file's class, which is why
        // the class is looked up by name.
        ReflectionHelpers.setStaticField(Class.forName("org.velleren.kidsplayer.offlinetest.KidUpdatesKt"), "justUpdated", null)
        val cm = app.getSystemService(ConnectivityManager::class.java)
        // The capabilities report Wi-Fi with internet and are attached to the active network, so
        // the code sees the player as online over Wi-Fi.
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        // commit() writes synchronously, so the PIN and setup flag are stored before the activity
        // starts.
        app.getSharedPreferences("kid", 0).edit().putString("pin", "2580").putBoolean("setupDone", true).commit()
        return Driver().launch(LaunchActivity::class.java)
    }

    /**
     * The same PIN that player() stores.
     */
    private fun Driver.grownUps() { tap("Grown-ups"); type("2580"); tap("OK") }

    /** Waits (at most 10 s) for work on the workers. */
    private fun Driver.until(done: () -> Boolean) {
        // 50 polls of 0.2 s give the 10 s limit; the final assertion fails with "timed out" if
        // done() is still false.
        repeat(50) { if (done()) return; wait(0.2) }
        assertTrue("timed out", done())
    }

    @Test
    fun appUpdateChecksAsTheGrownUpsOpenAndStopsAtThePathCheck() {
        val up = app.getSharedPreferences("pixupdate", 0)
        // Set before launch: the start is expected to clear it and to show "Updated to 0.11.117"
        // on the grown-ups' screen.
        up.edit().putString("justUpdated", "0.11.117").commit()
        val d = player()
        assertNull(up.getString("justUpdated", null))
        d.grownUps()
        // checkIfStale checked at once; the hidden path pattern turns app.json away before any request.
        assertTrue(up.getLong("checkedAt", 0) > 0)
        d.until { !AppUpdater.busy }
        // A short extra wait after busy clears lets the status settle before it is read.
        d.wait(0.2)
        assertEquals("idle", AppUpdater.status(app))
        // No stored json, because app.json was turned away before any request.
        assertNull(up.getString("json", null))
        assertTrue(d.texts().toString(), d.texts().contains("Version ${AppUpdater.installedName(app)} · Updated to 0.11.117"))
        // Back from Android's install screen without an install: the grown-ups see the updater's message.
        up.edit().putString("status", "installing").commit()
        d.launch(KidActivity::class.java)
        assertEquals("ready", AppUpdater.status(app))
        d.tap("App update")
        assertTrue(d.texts().contains("Install not finished. Tap Install update to try again."))
        assertFalse(d.texts().contains("Install update"))
        // With no downloaded update, install returns Failed with this exact message.
        assertEquals(AppUpdater.InstallStart.Failed("No update to install."), AppUpdater.install(d.top))
    }

    @Test
    fun storyLibraryShowsTheChecksOwnMessageAndTheNextCheckRuns() {
        val d = player()
        // The start check fails at the hidden key; the sync must be free again afterwards.
        d.until { !PackSync.busy && PackSync.lastReport != null }
        val msg = PackSync.lastReport!!.message
        assertTrue(msg, msg.startsWith("The check stopped"))
        d.grownUps()
        d.tap("Story library")
        val t = d.texts()
        assertTrue(t.toString(), t.contains(msg))
        // Only the start of the status line is fixed; the rest varies.
        assertTrue(t.any { it.startsWith("On Wi-Fi · never checked · ") })
        assertTrue(t.contains("Nothing yet"))
        // check returns true here, which shows that the failed start check left the sync free to
        // run again.
        assertTrue(PackSync.check("again"))
        d.until { !PackSync.busy }
    }

    @Test
    fun partnerAudioStartsWithThePlayerAndAnUnsafeCollectionStaysOff() {
        // An installed collection on disk: its file names meet the hidden path pattern, which lets none through.
        val dir = File(app.filesDir, "partners/tales/1").apply { mkdirs() }
        File(dir, "one.mp3").writeText("mp3")
        // The entry lists one track whose file is the one.mp3 written above.
        File(dir, "pack.json").writeText("""{"format":1,"id":"tales","version":1,"kind":"audio","entry":""" +
            """{"id":"tales","title":"Night Tales","partner":"Owl Radio","lang":"en","tracks":[{"id":"one","title":"One","file":"one.mp3"}]}}""")
        // The state file records version 1 of "tales" as installed, matching the folder
        // "partners/tales/1".
        File(app.filesDir, "partners/state.json").writeText("""{"seq":-1,"installed":{"tales":1}}""")
        val d = player()
        d.until { !PartnerSync.busy && PartnerSync.lastReport != null }
        assertTrue(PartnerSync.lastReport!!.message.startsWith("The check stopped"))
        // The collection still counts as installed, but the Podcasts screen does not list it.
        assertEquals(1, PartnerSync.store(app).installedPacks().size)
        d.tap("Podcasts")
        assertFalse(d.texts().contains("Night Tales"))
    }

    // ─── the rules that do not rest on the hidden strings ────────────────────

    private fun sha(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }

    private val h = "a".repeat(64)

    @Test
    fun appManifestChecks() {
        val part = AppPart("base.part", 10, h)
        // A manifest whose single 10-byte part adds up to the 10-byte whole, so only the part name
        // is reported.
        val good = AppManifest("pix-app", 1, "com.calreria.player", 237, "0.12.0", 0, 10, h, h, null, listOf(part))
        // Only the part name, judged by the hidden pattern, is left.
        assertEquals(listOf("unsafe part name 'base.part'"), AppUpdate.problems(good))
        // Breaks it several ways: a blank package, version 0, parts of 10 + 0 + 10 = 20 bytes
        // against a whole of 25, a zero-size part 2, an upper-case fingerprint on part 3, and the
        // same part name three times.
        val bad = AppUpdate.problems(good.copy(packageName = " ", versionCode = 0, bytes = 25,
            parts = listOf(part, part.copy(bytes = 0), part.copy(sha256 = "A".repeat(64)))))
        for (p in listOf("no package name", "bad version code", "bad size for part 2", "bad fingerprint for part 3",
                "a part is listed twice", "parts do not add up to the whole file")) assertTrue(p, p in bad)
        // Missing parts, a whole file over MAX_APK and a part over MAX_PART are each reported.
        assertTrue("no parts" in AppUpdate.problems(good.copy(parts = null)))
        assertTrue("bad size" in AppUpdate.problems(good.copy(bytes = AppUpdate.MAX_APK + 1)))
        assertTrue("bad size for part 1" in AppUpdate.problems(good.copy(parts = listOf(part.copy(bytes = AppUpdate.MAX_PART + 1)))))
        // With an empty key list the read is refused before the bytes are looked at.
        assertEquals(AppUpdate.Result.Refused("no public key in the app"),
            AppUpdate.read("{}".toByteArray(), "", emptyList(), AppUpdate.Installed("com.calreria.player", 236, 35)))
    }

    /** Serves parts from memory; [cut] ends one reply early, [wrong] sends other bytes once. */
    private class Parts(val files: Map<String, ByteArray>) : PackFetcher {
        /**
         * Each request is noted as (path, start offset), so the tests can check what was fetched
         * and from where.
         */
        val asked = mutableListOf<Pair<String, Long>>()
        var cut: Pair<String, Int>? = null
        var wrong: String? = null
        override fun open(path: String, from: Long): Fetched {
            asked += path to from
            var all = files.getValue(path)
            // Sends same-size bytes once: the length is right but the fingerprint is wrong, and
            // the next request gets the real bytes.
            if (wrong == path) { wrong = null; all = ByteArray(all.size) { 7 } }
            // A one-shot cut: the reply for that path ends at the given index, then cut is
            // cleared.
            val end = cut?.takeIf { it.first == path }?.second?.also { cut = null } ?: all.size
            // The status is 206 when resuming from an offset and 200 from the start; the third
            // value is the number of bytes left from the offset.
            return Fetched(if (from > 0) 206 else 200, ByteArrayInputStream(all.copyOfRange(from.toInt(), end)), all.size - from)
        }
    }

    private fun update(): Pair<AppManifest, Parts> {
        val one = ByteArray(1000) { it.toByte() }
        val two = ByteArray(600) { (it * 3).toByte() }
        // The whole-file fingerprint is the SHA-256 of the two parts joined in order, 1000 + 600 =
        // 1600 bytes.
        val m = AppManifest("pix-app", 1, "com.calreria.player", 237, "0.12.0", 0, 1600, sha(one + two), h, null,
            listOf(AppPart("p1", 1000, sha(one)), AppPart("p2", 600, sha(two))))
        return m to Parts(mapOf("p1" to one, "p2" to two))
    }

    @Test
    fun appUpdateCoreResumesACutPartFromWhereItStopped() {
        val (m, net) = update()
        val dir = File(app.filesDir, "resume")
        // The space lambda returns Long.MAX_VALUE, so free space never stops this download.
        val core = AppUpdateCore(dir, net, { Long.MAX_VALUE }, {})
        // Part 2 stops after 400 of its 600 bytes.
        net.cut = "p2" to 400
        assertEquals(AppUpdateCore.Outcome.Cut("part 2 incomplete"), core.download(m))
        // have counts bytes already kept: all 1000 of part 1 plus 400 of part 2 gives 1400.
        assertEquals(1400L, core.have(m))
        val done = core.download(m)
        assertEquals(AppUpdateCore.Outcome.Done(File(dir, "app.apk")), done)
        // The second download fetches only the rest of part 2, from byte 400; part 1 is not
        // fetched again.
        assertEquals(listOf("p1" to 0L, "p2" to 0L, "p2" to 400L), net.asked)
        assertEquals(m.sha256, AppUpdate.sha256(File(dir, "app.apk")))
    }

    @Test
    fun appUpdateCoreDropsAWrongPartAndKeepsTheGoodOnes() {
        val (m, net) = update()
        val core = AppUpdateCore(File(app.filesDir, "wrong"), net, { Long.MAX_VALUE }, {})
        net.wrong = "p2"
        // The wrong bytes are caught by the part fingerprint, and part 2 is thrown away: have
        // drops back to the 1000 bytes of part 1.
        assertEquals(AppUpdateCore.Outcome.Bad("bad fingerprint for part 2"), core.download(m))
        assertEquals(1000L, core.have(m))
        assertTrue(core.download(m) is AppUpdateCore.Outcome.Done)
        // The retry fetches part 2 from 0 again, and part 1 is not fetched a second time.
        assertEquals(listOf("p1" to 0L, "p2" to 0L, "p2" to 0L), net.asked)
        // Too little room is said before anything is fetched.
        val (m2, net2) = update()
        // With only 10 bytes free, Space reports the needed amount and the 10 available, and the
        // fetcher is never asked.
        assertEquals(AppUpdateCore.Outcome.Space(AppUpdate.spaceNeeded(m2, 0), 10),
            AppUpdateCore(File(app.filesDir, "up2"), net2, { 10L }, {}).download(m2))
        assertTrue(net2.asked.isEmpty())
    }

    @Test
    fun packStoreStateStrikesAndCleanUp() {
        val store = PackStore(File(app.filesDir, "packs"))
        // Without a state file, seq reads as -1.
        assertEquals(-1L, store.state().seq)
        // Version 3 of "a" and version 1 of "b" are installed, and "a@4" already has 2 strikes.
        File(store.root.apply { mkdirs() }, "state.json").writeText("""{"chosen":null,"installed":{"a":3,"b":1},"tries":{"a@4":2}}""")
        store.edit { it.chosen().add("a"); it.problem()["a"] = "failed"; it.seen().add("a") }
        // A file that is short never goes in: the state stays as it was.
        val p = CatalogPack("a", 4, "test", "A", bytes = 9, files = listOf(PackFile("pack.json", 9, h)))
        store.incoming("a", 4).mkdirs()
        // An empty incoming folder gives "missing file", and a file with the wrong content gives
        // "bad fingerprint". Either way the strike count stays at 2.
        assertEquals("missing file pack.json", store.install(p))
        File(store.incoming("a", 4), "pack.json").writeText("{}")
        assertEquals("bad fingerprint for pack.json", store.install(p))
        assertEquals(mapOf("a@4" to 2), store.state().tries())
        // Removing keeps the strikes and what was seen; the files go at the next clean-up.
        for (d in listOf("a/2", "a/3", "b/1", ".incoming/a/3")) File(store.root, d).mkdirs()
        store.remove("b")
        val s = store.state()
        assertEquals(mapOf("a" to 3), s.installed())
        assertEquals(listOf("a"), s.chosen())
        assertEquals(mapOf("a@4" to 2), s.tries())
        assertEquals(listOf("a"), s.seen())
        // Removes the old version a/2, the removed pack b/1 and the stale download .incoming/a/3.
        // It keeps the installed a/3 and the download in progress for a@4.
        assertEquals(setOf("a/2", "b/1", ".incoming/a/3"), store.cleanUp().toSet())
        assertTrue(File(store.root, "a/3").isDirectory && store.incoming("a", 4).isDirectory)
        // markSeen skips duplicates: "a" is already there and "c" is added once.
        store.markSeen(listOf("a", "c", "c"))
        assertEquals(listOf("a", "c"), store.state().seen())
    }

    @Test
    fun libraryChipForEachState() {
        val p = CatalogPack("a", 3, "path", "A")
        // Builds a state for pack "a" (catalog version 3) from the flags, with down and new passed
        // straight to chip.
        fun chip(installed: Int? = null, chosen: Boolean = false, down: Boolean = false, new: Boolean = false, kind: String = "path") =
            LibraryRows.chip(p.copy(kind = kind), PackStore.State(
                installed = installed?.let { mutableMapOf("a" to it) } ?: mutableMapOf(),
                chosen = if (chosen) mutableListOf("a") else null), down, new)
        // Traced cases: a download in progress wins; installed 4 against catalog 3 is on the
        // player; installed 2 has an update ready.
        assertEquals(LibraryRows.Chip.DOWNLOADING, chip(installed = 3, down = true))
        assertEquals(LibraryRows.Chip.ON_PLAYER, chip(installed = 4))
        assertEquals(LibraryRows.Chip.UPDATE_READY, chip(installed = 2))
        assertEquals(LibraryRows.Chip.NEW, chip(new = true))
        assertEquals(LibraryRows.Chip.NONE, chip())
        // Chosen outranks new, and kind "test" waits even when not chosen.
        assertEquals(LibraryRows.Chip.WAITING, chip(chosen = true, new = true))
        assertEquals(LibraryRows.Chip.WAITING, chip(kind = "test"))
        // The flag picks the wording for WAITING, and NONE has no text.
        assertEquals("Waiting to download", LibraryRows.chipText(LibraryRows.Chip.WAITING, true))
        assertEquals("Waiting for Wi-Fi", LibraryRows.chipText(LibraryRows.Chip.WAITING, false))
        assertEquals("", LibraryRows.chipText(LibraryRows.Chip.NONE, true))
    }

    @Test
    fun catalogProblems() {
        // Entry 0 is null, x breaks several rules and y has negative sizes.
        val c = Gson().fromJson("""{"format":1,"seq":1,"packs":[null,
            {"id":"x","version":0,"kind":"song","title":" ","bytes":5,"files":[{"path":"a.mp3","bytes":2},{"path":"a.mp3","bytes":2}]},
            {"id":"y","version":1,"kind":"path","title":"Y","bytes":-1,"files":[{"path":"pack.json","bytes":-1}]}]}""",
            Catalog::class.java)
        val probs = Packs.problems(c)
        // Packs are counted from 1, so the null at index 0 is "pack 1". For x, two 2-byte files
        // add up to 4, not the 5 claimed, and the same path is listed twice.
        for (p in listOf("pack 1: empty", "x: version must be 1 or more", "x: unknown kind 'song'", "x: no title",
                "x: no pack.json", "x: a file is listed twice", "x: size does not add up", "y: bad size for 'pack.json'"))
            assertTrue(p, p in probs)
        // For y only the bad file size is reported; no size-total message starts with "y: size".
        assertFalse(probs.any { it.startsWith("y: size") })
        // Checked as the partners list, an empty catalog is reported by its file name,
        // partners.json.
        assertEquals(listOf("partners.json must list at least 1 pack"), Packs.problems(Catalog(1, 1, packs = emptyList()), Packs.PARTNERS))
        // With no public keys, the catalog is refused before it is read.
        assertEquals(Packs.CatalogResult.Refused("no public key in the app"), Packs.readCatalog("{}".toByteArray(), "", emptyList(), -1))
    }
}
