package org.velleren.kidsplayer.offlinetest

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.io.ByteArrayInputStream
import java.io.FilterInputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Syncs the stories channel's packs, and fetches their files from the pack server.
 */
object PackSync : ChannelSync(Packs.STORIES, "packs", Packs.TAG) {

    const val BASE = "https://packs.example/"
    const val USER_AGENT = "PixPlayer/1"

    /** Shared lock for work on the pack folders. */
    val diskLock = Any()

    /** True when the active network is wifi with internet capability; false on any failure. */
    fun onWifi(ctx: Context): Boolean = runCatching {
        val cm = ctx.getSystemService(ConnectivityManager::class.java)
        val caps = cm.getNetworkCapabilities(cm.activeNetwork)
        caps != null &&
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) &&
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }.getOrDefault(false)

    /** Fetches pack files over https from [BASE]. */
    object Http : PackFetcher {
        override fun open(path: String, from: Long): Fetched {
            // The path is checked before it is joined to BASE.
            require(Packs.safePath(path)) { "unsafe path" }
            val url = URL(BASE + path)
            // Rejects any URL whose scheme is not https after the join.
            if (url.protocol != "https") throw IOException("https only")
            val c = url.openConnection() as HttpURLConnection
            c.instanceFollowRedirects = false // redirects are not followed
            c.useCaches = false
            c.connectTimeout = 15_000
            c.readTimeout = 30_000 // idle, not total: a large file may take minutes
            c.setRequestProperty("User-Agent", USER_AGENT)
            // this file's bytes are the thing being checked, so ask for no encoding
            c.setRequestProperty("Accept-Encoding", "identity")
            // Resuming asks only for bytes from this offset. The status is returned so the caller
            // can tell a partial reply from a full one.
            if (from > 0) c.setRequestProperty("Range", "bytes=$from-")
            val code = c.responseCode
            // The body is never null: a non-2xx reply with no error stream gives an empty one.
            val raw = if (code in 200..299) c.inputStream else c.errorStream ?: ByteArrayInputStream(ByteArray(0))
            val body = object : FilterInputStream(raw) {
                // Closing the body also disconnects the connection.
                override fun close() {
                    super.close()
                    c.disconnect()
                }
            }
            // contentLengthLong is -1 when the server sends no length.
            return Fetched(code, body, c.contentLengthLong)
        }
    }
}
