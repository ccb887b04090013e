package org.velleren.kidsplayer.offlinetest

import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.FileInputStream

/**
 * A dummy VPN that routes only Spotify's traffic into a TUN and drops it, so Spotify sees no
 * network while [on] is set. Started with the "stop" action it shuts down again.
 */
class SpotifyBlock : VpnService() {

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // START_NOT_STICKY: the tunnel is not rebuilt if the process dies.
        if (intent?.action == "stop") { close(); stopSelf(); return START_NOT_STICKY }
        // Only one tunnel; repeat starts do nothing while it is up.
        if (tun == null) {
            tun = runCatching {
                // establish() returns null without VPN permission, and a missing Spotify package
                // throws; either way tun stays null and on stays false.
                Builder().setSession("Pix Player download check")
                    .addAddress("10.77.0.1", 32).addRoute("0.0.0.0", 0)
                    .addAddress("fd77::1", 128).addRoute("::", 0)
                    .addAllowedApplication(SPOTIFY)
                    .setBlocking(false).establish()
            }.getOrNull()?.also { on = true; sink = Thread { pump(it, this) }.apply { isDaemon = true; start() } }
        }
        return START_NOT_STICKY
    }

    /**
     * The TUN is non-blocking, so a read can return 0 or fail when empty; the 40 ms sleep avoids
     * spinning.
     */
    private fun pump(fd: ParcelFileDescriptor, svc: SpotifyBlock) {
        val input = FileInputStream(fd.fileDescriptor)
        val buf = ByteArray(32768)
        // Packets read here are never forwarded, so the connections fail.
        while (on) {
            val n = runCatching { input.read(buf) }.getOrDefault(-1)
            // A failed read only ends the loop once on is cleared; while on it just sleeps and
            // retries.
            if (n < 0 && !on) break
            if (n <= 0) runCatching { Thread.sleep(40) }
        }
    }

    /**
     * on is cleared before the fd closes so pump stops instead of looping on failed reads.
     */
    private fun close() { on = false; runCatching { tun?.close() }; tun = null; sink = null }
    override fun onRevoke() { close(); stopSelf() }
    override fun onDestroy() { close(); super.onDestroy() }

    companion object {
        const val SPOTIFY = "com.spotify.music"
        /**
         * Volatile because the pump thread reads it.
         */
        @Volatile var on = false   // true while the tunnel is up
            private set
        private var tun: ParcelFileDescriptor? = null
        private var sink: Thread? = null
    }
}
