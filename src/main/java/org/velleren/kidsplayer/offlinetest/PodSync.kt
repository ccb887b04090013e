/*
 * Keeps the saved podcast shows in step with their feeds. start sets up Wi-Fi and six-hourly
 * triggers, like ChannelSync. Each trigger goes through check, which builds a fresh PodSyncCore on
 * a single daemon worker: every show's feed is read, files no longer wanted are removed, then the
 * wanted episodes are downloaded. Progress and the last report come back through volatile fields,
 * and the listeners fire on the main looper. Until start is called, check returns false.
 */
package org.velleren.kidsplayer.offlinetest

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Handler
import android.os.Looper
import android.os.StatFs
import android.util.Log
import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.TimeZone
import java.util.concurrent.Executors

/**
 * The podcast shows on this player: their store under filesDir, and one worker running [PodSyncCore]
 * over [Http] while on Wi-Fi.
 */
object PodSync {
    private const val TAG = "PixPods"
    const val USER_AGENT = PackSync.USER_AGENT

    /** What one run did. */
    data class Report(val message: String, val downloaded: List<String> = emptyList())

    @Volatile
    private var theStore: PodStore? = null
    /** The shows, in <filesDir>/pods. Built once for each files folder. */
    fun store(ctx: Context): PodStore {
        val root = File(ctx.applicationContext.filesDir, "pods")
        return theStore?.takeIf { it.root == root } ?: synchronized(this) {
            theStore?.takeIf { it.root == root } ?: PodStore(root).also { theStore = it }
        }
    }

    @Volatile
    var lastReport: Report? = null
        private set

    // episode key -> received-of-expected bytes while it downloads (0 expected when unknown);
    // cleared between runs.
    @Volatile
    var progress: Map<String, Pair<Long, Long>> = emptyMap()
        private set

    /** The key of the episode playing now; a run never removes its file. */
    @Volatile
    var playing: String? = null

    private var started = false
    private var app: Context? = null

    @Volatile
    private var running = false
    private var again: String? = null

    // The core of the run in progress, if any.
    @Volatile
    private var core: PodSyncCore? = null
    private val everyMs = 6 * 60 * 60_000L
    private val worker = Executors.newSingleThreadExecutor { r -> Thread(r, TAG).apply { isDaemon = true } }
    private val main = Handler(Looper.getMainLooper())

    // Called on the main thread when the state changes.
    var listener: (() -> Unit)? = null

    // Called on the main thread after a run downloaded an episode.
    var onInstalled: (() -> Unit)? = null

    private var pending = false

    val busy get() = running

    fun start(ctx: Context) {
        app = ctx.applicationContext
        if (started) return
        started = true
        val cm = ctx.getSystemService(ConnectivityManager::class.java)
        runCatching {
            cm.registerNetworkCallback(
                NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(),
                object : ConnectivityManager.NetworkCallback() {
                    override fun onAvailable(network: Network) {
                        // Give the connection a beat to settle, then catch up.
                        main.postDelayed({ check("wifi back") }, 5000)
                    }
                },
            )
        }.onFailure { log("no network callback: ${it.message}") }
        val tick = object : Runnable {
            override fun run() {
                check("every 6 hours")
                main.postDelayed(this, everyMs)
            }
        }
        main.postDelayed(tick, everyMs)
        check("start")
    }

    /** A check asked for by the UI, e.g. after a show was added. Starts the triggers first if needed. */
    fun checkNow(ctx: Context): Boolean {
        if (!started) { start(ctx); return running }
        return check("asked")
    }

    /** Run one check in the background, or queue another for when the running one ends. Returns false if not started or not on Wi-Fi. */
    fun check(why: String): Boolean {
        val ctx = app ?: return false
        if (!PackSync.onWifi(ctx)) {
            log("check ($why): not on Wi-Fi, skipped"); return false
        }
        if (running) {
            log("check ($why): already running, again when it ends")
            again = why
            return true
        }
        running = true
        changed()
        worker.execute {
            val store = store(ctx)
            val runCore = PodSyncCore(
                store, Http,
                freeBytes = { runCatching { StatFs(ctx.filesDir.path).availableBytes }.getOrDefault(0L) },
                log = PodSyncLogger(this),
                progress = { _, key, got, total ->
                    progress = progress + (key to (got to total))
                    changedSoon()
                },
            )
            core = runCore
            log("check ($why)")
            val report = runCatching { run(store, runCore) }
                .getOrElse {
                    log("check failed: $it")
                    Report("The check stopped: ${it.message}")
                }
            log("check done: ${report.message}")
            lastReport = report
            progress = emptyMap()
            running = false
            core = null
            main.post {
                if (report.downloaded.isNotEmpty()) onInstalled?.invoke()
                listener?.invoke()
                again?.let { again = null; check("$it, after the last check") }
            }
        }
        return true
    }

    /** One pass over every show: feed, clean up, downloads. */
    private fun run(store: PodStore, c: PodSyncCore): Report {
        val ids = store.ids()
        val before = files(store, ids)
        var failed = 0
        var space = false
        for (id in ids) {
            if (c.cancelled) break
            if (!c.refresh(id)) failed++
            // Family recordings are copied to the player, not fetched: nothing of theirs is removed here.
            if (!FamilyShows.isFamily(store.show(id)?.feedUrl)) c.cleanUp(id, TimeZone.getDefault(), playing)
        }
        for (id in ids) {
            // Out of space for one show is out of space for all.
            if (c.cancelled || space) break
            if (c.downloadWanted(id) == PodSyncCore.SPACE) space = true
        }
        val got = files(store, ids) - before
        val message = when {
            c.cancelled -> "Stopped."
            space -> "Not enough space on this player for more episodes."
            failed > 0 -> "$failed of ${ids.size} podcasts could not be read."
            else -> "Podcasts are up to date."
        }
        return Report(message, got.toList())
    }

    /** "show/episode" of every episode with a kept file. */
    private fun files(store: PodStore, ids: List<String>): Set<String> = ids.flatMap { id ->
        store.read(id) { s, _ -> s.eps.filter { it.file != null }.map { "$id/${it.key}" } }.orEmpty()
    }.toSet()

    /** Ask the run in progress to stop. */
    fun cancel() {
        core?.cancelled = true
    }

    private fun changedSoon() {
        if (pending) return
        pending = true
        main.postDelayed({ pending = false; listener?.invoke() }, 500)
    }

    private fun changed() { main.post { listener?.invoke() } }

    fun log(line: String) { Log.i(TAG, line) }

    /** Fetches feeds and episodes over HTTP, following redirects itself. */
    object Http : PodFetcher {
        override fun open(url: String, from: Long, ifRange: String?): PodFetched {
            var at = url
            var hops = 0
            while (true) {
                val c = URL(at).openConnection() as HttpURLConnection
                // Redirects are followed here, so each hop is counted and turned to https.
                c.instanceFollowRedirects = false
                c.useCaches = false
                c.connectTimeout = 15_000
                c.readTimeout = 30_000 // idle, not total: an episode may take minutes
                c.setRequestProperty("User-Agent", USER_AGENT)
                // The length must be the file's, so ask for no encoding.
                c.setRequestProperty("Accept-Encoding", "identity")
                if (from > 0) {
                    c.setRequestProperty("Range", "bytes=$from-")
                    // With If-Range, a changed file comes back whole (200) instead of a wrong tail.
                    if (ifRange != null) c.setRequestProperty("If-Range", ifRange)
                }
                val code = c.responseCode
                if (code in 300..399 && code != 304) {
                    val to = c.getHeaderField("Location")
                    c.disconnect()
                    if (to == null) throw IOException("answered $code without a Location")
                    if (++hops > PodNet.MAX_HOPS) throw IOException("more than ${PodNet.MAX_HOPS} redirects")
                    // A relative Location is read against the address that sent it.
                    at = PodNet.https(URL(URL(at), to).toString())
                    continue
                }
                // The body is never null: a non-2xx reply with no error stream gives an empty one.
                val raw = if (code in 200..299) c.inputStream else c.errorStream ?: ByteArrayInputStream(ByteArray(0))
                val range = if (code == 206) PodNet.contentRange(c.getHeaderField("Content-Range")) else null
                return PodFetched(
                    code, PodSyncHttpStream(raw, c), c.contentLengthLong,
                    range?.first, range?.second,
                    c.getHeaderField("ETag"),
                    c.contentType?.substringBefore(';')?.trim()?.takeIf { it.isNotEmpty() },
                    at,
                )
            }
        }
    }
}
