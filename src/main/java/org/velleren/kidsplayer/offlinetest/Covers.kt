package org.velleren.kidsplayer.offlinetest

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * Cover art for Spotify catalogue items.
 *
 * The cover is taken from the `og:image` of the public page
 * `open.spotify.com/<type>/<id>` and cached under filesDir. This depends on
 * that page's markup; when no cover is cached, [get] returns null.
 */
object Covers {

    /**
     * Decoded covers keyed by item.uri; entries are only ever added, never removed.
     */
    private val memo = HashMap<String, Bitmap>()

    /** The cached cover file for a Spotify item. */
    fun file(ctx: Context, item: SpotifyItem): File =
        File(File(ctx.filesDir, "covers").apply { mkdirs() }, "${item.type}_${item.id}.jpg")

    fun get(ctx: Context, item: SpotifyItem): Bitmap? {
        if (!item.isSpotify) return null
        val key = item.uri
        // A memo hit returns without touching the disk; a missing file returns null and does not
        // start a download.
        memo[key]?.let { return it }
        val f = file(ctx, item)
        if (!f.exists()) return null
        return runCatching {
            // inSampleSize = 2 halves each side, so a 640x640 file decodes to 320x320. A null
            // decode is not memoised.
            BitmapFactory.decodeFile(
                f.path,
                BitmapFactory.Options().apply { inSampleSize = 2 },
            )
        }.getOrNull()?.also { memo[key] = it }
    }

    /**
     * For every Spotify item without a cached cover: read its public page,
     * take its og:image, download it. Best-effort and silent. Returns how many
     * covers were fetched by this call.
     */
    fun fetchMissing(ctx: Context, items: List<SpotifyItem>): Int {
        var done = 0
        for (item in items) {
            // A cached file means the item is skipped, so a repeated call fetches only what is
            // still missing.
            if (!item.isSpotify || file(ctx, item).exists()) continue
            runCatching {
                val page = get("https://open.spotify.com/${item.type}/${item.id}")
                    ?.toString(Charsets.UTF_8) ?: return@runCatching
                val img = imageFromPage(page) ?: return@runCatching
                // Only https image URLs are downloaded.
                if (!img.startsWith("https://")) return@runCatching
                val bytes = get(img) ?: return@runCatching
                // A body under 500 bytes is not treated as a cover.
                if (bytes.size < 500) return@runCatching
                val target = file(ctx, item)
                // Bytes go to a .part file first and are then renamed, so get never sees a
                // half-written cover.
                val tmp = File(target.path + ".part")
                tmp.writeBytes(bytes)
                tmp.renameTo(target)
                done++
            }
        }
        return done
    }

    // og:image may be emitted in either attribute order.
    fun imageFromPage(html: String): String? =
        (Regex("""<meta[^>]+property="og:image"[^>]+content="([^"]+)"""")
            .find(html)?.groupValues?.get(1)
            ?: Regex("""<meta[^>]+content="([^"]+)"[^>]+property="og:image"""")
                .find(html)?.groupValues?.get(1))
            ?.replace("&amp;", "&")

    private fun get(url: String): ByteArray? {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 10_000
        conn.readTimeout = 15_000
        conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 11) PixPlayer")
        return try {
            // Any status other than 200 gives null.
            if (conn.responseCode != 200) null else conn.inputStream.use { it.readBytes() }
        } finally {
            conn.disconnect()
        }
    }
}
