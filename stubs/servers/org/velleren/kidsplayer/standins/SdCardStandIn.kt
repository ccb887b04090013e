/*
 * Stand-in for the player's removable SD card: a card root with a few small audio files in
 * folders, the removable volume StorageManager reports for it, and the rows the system's media
 * scanner would have made for them in MediaStore (a content provider for "media"). For the start it
 * also gives the grown-up's yes to reading the card, and the player a Wi-Fi address, so a phone
 * could reach its phone drop.
 */
package org.velleren.kidsplayer.standins

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Environment
import android.os.UserHandle
import android.os.storage.StorageManager
import android.provider.MediaStore.Audio.Media
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.StorageVolumeBuilder
import org.velleren.kidsplayer.offlinetest.SdCard
import java.io.File
import java.net.InetAddress

object SdCardStandIn {
    /** The songs on the card, by path under its root, with their titles as the scanner read them. */
    val SONGS = listOf(
        "Music/Lullabies/Moon Song.wav" to "Moon Song",
        "Music/Lullabies/Star Light.wav" to "Star Light",
        "Music/Dance/Jump Around.wav" to "Jump Around",
        "Stories/The Brave Fox.wav" to "The Brave Fox",
    )

    /** The card's root folder. */
    val root: File get() = File(StandIns.dir, "sdcard").absoluteFile

    /** For the start: the card, the permission to read it, and the Wi-Fi address. */
    fun register() {
        install()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(SdCard.permission())
        wifi()
    }

    /** Puts the card in the running app: its files, its mounted removable volume and its MediaStore rows. */
    fun install() {
        for ((path, _) in SONGS) File(root, path).apply { parentFile.mkdirs(); writeBytes(silence()) }
        val sm = RuntimeEnvironment.getApplication().getSystemService(StorageManager::class.java)
        shadowOf(sm).addStorageVolume(StorageVolumeBuilder("sdcard", root, "SD card", UserHandle.getUserHandleForUid(0),
            Environment.MEDIA_MOUNTED).setIsRemovable(true).setFsUuid("0A1B-2C3D").build())
        Robolectric.setupContentProvider(Rows::class.java, "media")
    }

    /** The player's address on its Wi-Fi, added to the connection the host has. */
    fun wifi() {
        val wm = RuntimeEnvironment.getApplication().getSystemService(WifiManager::class.java)
        @Suppress("DEPRECATION") val info = wm.connectionInfo
        shadowOf(info).setInetAddress(InetAddress.getByName("192.168.1.23"))
        shadowOf(wm).setConnectionInfo(info)
    }

    /** One second of 8 kHz 8-bit mono silence as a WAV file. */
    private fun silence(): ByteArray {
        val n = 8000
        fun le(v: Int, bytes: Int) = ByteArray(bytes) { (v shr (8 * it)).toByte() }
        return "RIFF".toByteArray() + le(36 + n, 4) + "WAVEfmt ".toByteArray() + le(16, 4) + le(1, 2) + le(1, 2) +
            le(8000, 4) + le(8000, 4) + le(1, 2) + le(8, 2) + "data".toByteArray() + le(n, 4) + ByteArray(n) { 0x80.toByte() }
    }

    /** MediaStore's audio table for the card: the rows whose path starts as the query's LIKE asks. */
    class Rows : ContentProvider() {
        override fun onCreate() = true

        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor {
            val cols = projection ?: arrayOf(Media._ID, Media.TITLE, Media.DURATION, Media.DATA, Media.DISPLAY_NAME)
            val c = MatrixCursor(cols)
            val prefix = args?.firstOrNull()?.removeSuffix("%").orEmpty()
            SONGS.forEachIndexed { i, (path, title) ->
                val file = File(root, path).path
                if (!file.startsWith(prefix)) return@forEachIndexed
                c.addRow(cols.map {
                    when (it) {
                        Media._ID -> i + 1L
                        Media.TITLE -> title
                        Media.DURATION -> 1000L
                        Media.DATA -> file
                        Media.DISPLAY_NAME -> file.substringAfterLast('/')
                        else -> null
                    }
                })
            }
            return c
        }

        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }
}
