package org.velleren.kidsplayer.offlinetest

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.os.storage.StorageManager
import android.widget.ImageView
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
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
import org.velleren.kidsplayer.standins.SdCardStandIn
import org.velleren.kidsplayer.standins.StandIns
import java.io.File
import java.net.ConnectException
import java.net.Socket

/** Songs from the SD card (against the stand-in card) and from a phone, through the grown-ups' pages. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h720dp-mdpi")
class CardTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = app.getSharedPreferences("kid", Context.MODE_PRIVATE)
    private lateinit var d: Driver
    private val a get() = d.top as KidActivity
    private val media = "pix:local:content://media/external/audio/media/"

    @Before
    fun fresh() {
        phoneDrop = null
        // The stand-ins give the start a card and the permission to read it; each test here sets its own.
        StandIns.start()
        shadowOf(app.getSystemService(StorageManager::class.java)).resetStorageVolumeList()
        shadowOf(app).denyPermissions(SdCard.permission())
        prefs.edit().putString("pin", "1357").putBoolean("setupDone", true).commit()
    }

    private fun grownUps() {
        d = Driver().launch(LaunchActivity::class.java)
        d.tap("Grown-ups")
        d.type("1357")
        d.tap("OK")
    }

    @Test
    fun cardSongsAreBrowsedTickedAddedMarkedAndPlayed() {
        SdCardStandIn.install()
        shadowOf(app).grantPermissions(SdCard.permission())
        grownUps()
        a.saveMixes(listOf(KidActivity.Mix("m1", "Bedtime", emptyList())))
        d.tap("SD card")
        d.until { "Stories" in d.texts() }
        d.tap("Music")
        d.tap("Lullabies")
        assertTrue(d.texts().toString(), "Moon Song" in d.texts() && "Star Light" in d.texts() && "0:01" in d.texts())
        assertFalse("Add 1 song" in d.texts())

        // One song to the Music tab; it is marked where it went and no longer ticks.
        d.tap("Moon Song")
        d.tap("Add 1 song")
        d.tap("The Music tab")
        assertTrue(a.shelfLines().toString(), "Moon Song | ${media}1" in a.shelfLines())
        assertTrue(d.texts().toString(), "Added to the Music tab" in d.texts())
        d.tap("Moon Song")
        assertFalse("Add 1 song" in d.texts())

        // Select all takes the rest of the folder only; they go to a mix.
        d.tap("Select all")
        assertTrue(d.texts().toString(), "Select none" in d.texts())
        d.tap("Add 1 song")
        d.tap("Bedtime")
        assertEquals(listOf("${media}2"), a.loadMixes().single().items)
        assertTrue("Added to Bedtime" in d.texts())
        assertFalse("Select all" in d.texts() || "Select none" in d.texts())

        // A whole folder from above: the songs of every folder beneath it.
        d.back()
        d.tap("Select all")
        assertTrue(d.texts().toString(), "Add 1 song" in d.texts())
        repeat(3) { d.back() }

        // The kid's player plays the card song.
        assertTrue(a.pages.isEmpty())
        d.tap("Moon Song")
        assertEquals("${media}1", a.storyActive())
    }

    @Test
    fun noCardAndNoPermissionAreReportedAsSuchAndAnsweredPermissionReadsAgain() {
        // Without a card, and without the permission either: the card is what is missing.
        assertEquals(SdCard.Result.NoCard, SdCard.read(app))
        grownUps()
        val hooks = a.resumeHooks.size
        d.tap("SD card")
        d.until { "There is no SD card in the player. Put one in, then open this page again." in d.texts() }
        assertNull(shadowOf(a).lastRequestedPermission)
        d.back()
        // The page's resume hook leaves with it.
        assertEquals(hooks, a.resumeHooks.size)

        SdCardStandIn.install()
        assertEquals(SdCard.Result.NoPermission, SdCard.read(app))
        d.tap("SD card")
        d.until { "The player may not read the card yet." in d.texts() }
        assertEquals(listOf(SdCard.permission()), shadowOf(a).lastRequestedPermission.requestedPermissions.toList())
        // Back from the system's question with a yes.
        shadowOf(app).grantPermissions(SdCard.permission())
        a.resumeHooks.forEach { it() }
        d.until { "Stories" in d.texts() }
    }

    @Test
    fun aPhoneSendsIntoFamilyAudioWhileItsPageIsUp() {
        SdCardStandIn.wifi()
        prefs.edit().putString("playerName", "Robin's player").commit()
        grownUps()
        val hooks = a.destroyHooks.size
        d.tap("Send from a phone")
        val drop = phoneDrop!!
        assertTrue(drop.running)
        val address = "http://192.168.1.23:${drop.port}${drop.key}"
        assertTrue(d.texts().toString(), address in d.texts())

        // The code on screen is the address.
        val bmp = (d.views().filterIsInstance<ImageView>().single { it.contentDescription?.toString() == "Code for $address" }
            .drawable as BitmapDrawable).bitmap
        val px = IntArray(bmp.width * bmp.height).also { bmp.getPixels(it, 0, bmp.width, 0, 0, bmp.width, bmp.height) }
        val read = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bmp.width, bmp.height, px))))
        assertEquals(address, read.text)

        // The server answers; its request parsing is hidden (nor does it trim a line's "\r"), so every request is a bad one.
        Socket("127.0.0.1", drop.port).use { s ->
            s.getOutputStream().write("GET /${drop.key} HTTP/1.1\nHost: x\n\n".toByteArray())
            assertTrue(s.getInputStream().bufferedReader().readLine().startsWith("HTTP/1.1 400"))
        }

        // A file as the server hands it over: into Family audio, listed as it arrives.
        val f = File(app.filesDir, "phone/p1.wav").apply { writeBytes(ByteArray(10)) }
        val item = PhoneDrop.Item("Grandma sings.wav", 10, "")
        drop.items += item
        drop.onChange!!()
        d.settle()
        assertTrue(d.texts().toString(), "Grandma sings.wav · 0%" in d.texts())
        assertTrue(drop.onFile!!(item, f))
        item.state = "done"
        drop.onChange!!()
        d.settle()
        assertTrue(d.texts().toString(), "Grandma sings.wav · Added" in d.texts())
        val mix = a.loadMixes().single()
        assertEquals("Family audio" to listOf("pix:local:${f.path}"), mix.name to mix.items)

        // Leaving the page closes the server and takes its destroy hook.
        d.back()
        assertEquals(hooks, a.destroyHooks.size)
        assertFalse(drop.running)
        assertNull(phoneDrop)
        // The listening socket is let go once its accept thread sees the close.
        repeat(40) { try { Socket("127.0.0.1", drop.port).close(); Thread.sleep(50) } catch (_: ConnectException) { return } }
        fail("still listening")
    }

    @Test
    fun mediaStoreRowsWinOverWalkedOnesAndTheTreeComesFromThePaths() {
        fun s(path: String, title: String = path.substringAfterLast('/')) = SdSong(path, title, 0)
        val merged = SdText.merge(
            listOf(s("/c/a", "A from MediaStore"), s("/c/a", "A again"), s("/c/b")),
            listOf(s("/c/a", "A walked"), s("/c/d"), s("/c/d", "D again")))
        assertEquals(listOf("A from MediaStore", "b", "d"), merged.map { it.title })

        val tree = SdText.buildTree("/card", listOf(s("/card/Zoo/x"), s("/card/apple/sub/z"), s("/card/apple/y"),
            s("/card/top"), s("/card-2/q"), s("/elsewhere/q"), s("/card/.hidden/h")))
        assertEquals(listOf("apple", "Zoo"), tree.folders.map { it.name })
        assertEquals(listOf("/card/top"), tree.songs.map { it.path })
        assertEquals(4, tree.total)
        assertEquals(3, tree.folderCount())
        assertEquals(listOf("/card/apple/sub/z"), tree.find("apple/sub")!!.songs.map { it.path })
        assertNull(tree.find("apple/su"))
    }
}
