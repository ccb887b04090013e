/*
 * Runs background catalog checks for one channel. start sets up Wi-Fi and six-hourly triggers.
 * Each trigger goes through check, which builds a fresh PackSyncCore on a single daemon worker and
 * runs it under PackSync.diskLock. Results come back through the volatile lastReport and progress
 * fields, and the listeners fire on the main looper. The running and again flags allow one run at
 * a time and fold triggers that arrive meanwhile into one follow-up run under the latest reason.
 * Until start is called, check returns false.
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
import java.io.File
import java.security.PublicKey
import java.util.concurrent.Executors

/**
 * Everything one channel needs to keep in step with its catalog: its own slice of disk, its own worker running the shared [PackSyncCore] over [PackSync.Http], and the state the app renders.
 *
 * The class holds no Android UI types; apps set the listeners and decide what the states look like.
 */
open class ChannelSync(private val channel: Packs.Channel, private val dirName: String, private val tag: String) {
    @Volatile
    private var theStore: PackStore? = null
    /**
     * The volatile read skips the lock once the store is set, and the second read inside
     * synchronized stops two threads from building two stores.
     */
    fun store(ctx: Context): PackStore = theStore ?: synchronized(this) {
        theStore ?: PackStore(File(ctx.applicationContext.filesDir, dirName), channel = channel).also { theStore = it }
    }

    @Volatile
    var lastReport: PackSyncCore.Report? = null
        private set

    // pack id -> received-of-total bytes while it downloads; cleared between runs.
    @Volatile
    var progress: Map<String, Pair<Long, Long>> = emptyMap()
        private set
    /**
     * These are decoded once, on the worker, when the first run builds its core.
     */
    private val keys: List<PublicKey> by lazy { Packs.PUBLIC_KEYS.map(Packs::publicKey) }
    private var started = false
    private var app: Context? = null

    @Volatile
    private var running = false
    private var again: String? = null

    // The core of the run in progress, if any.
    private var core: PackSyncCore? = null
    private val everyMs = 6 * 60 * 60_000L
    private val worker = Executors.newSingleThreadExecutor { r -> Thread(r, tag).apply { isDaemon = true } }
    private val main = Handler(Looper.getMainLooper())

    // Called on the main thread when the state changes.
    var listener: (() -> Unit)? = null

    // Called on the main thread after a run installed something.
    var onInstalled: (() -> Unit)? = null
    @Volatile
    private var pending = false

    val busy get() = running
    fun start(ctx: Context) {
        // Later calls return at once, so the network callback and the tick are registered only
        // once.
        if (started) return
        started = true
        app = ctx.applicationContext
        // A cleanup failure is logged, not thrown, so start still sets up the triggers and the
        // first check.
        runCatching { store(ctx).cleanUp() }
            .onFailure { log("clean up failed: ${it.message}") }
            .onSuccess { if (it.isNotEmpty()) log("cleaned ${it.joinToString()}") }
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
        // The tick reposts itself after each check, so checks repeat every six hours. A check
        // skipped off Wi-Fi does not break the chain.
        val tick = object : Runnable {
            override fun run() {
                check("every 6 hours")
                main.postDelayed(this, everyMs)
            }
        }
        main.postDelayed(tick, everyMs)
        check("start")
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
            val report = runCatching {
            val version = runCatching {
                ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionCode
            }.getOrDefault(0)
            val runCore = PackSyncCore(
                store(ctx), PackSync.Http, keys, version,
                freeBytes = { runCatching { StatFs(ctx.filesDir.path).availableBytes }.getOrDefault(0L) },
                log = ::log,
                progress = { id, got, total ->
                    progress = progress + (id to (got to total))
                    changedSoon()
                },
            )
            core = runCore
            log("check ($why)")
            // The check holds the shared disk lock while it runs.
            synchronized(PackSync.diskLock) { runCore.check() } }
                .getOrElse {
                    log("check failed: $it")
                    PackSyncCore.Report(false, "The check stopped: ${it.message}")
                }
            log("check done: ${report.message} installed=${report.installed} waiting=${report.waiting}")
            lastReport = report
            progress = emptyMap()
            // running drops before the main-thread post, so a check that arrives in between starts
            // a new run instead of setting again.
            running = false
            core = null
            main.post {
                if (report.installed.isNotEmpty()) onInstalled?.invoke()
                listener?.invoke()
                // again is cleared before check is called again, so that call can set it afresh if
                // it finds a run busy.
                again?.let { again = null; check("$it, after the last check") }
            }
        }
        return true
    }

    /** Ask the run in progress to stop. */
    fun cancel() {
        // When no run is active, core is null and nothing happens. Otherwise only the cancelled
        // flag of that run's core is set.
        core?.cancelled = true
    }

    private fun changedSoon() {
        // Only the first update in a window schedules a callback, 500 ms later. Updates before
        // then are dropped, since the callback reads the latest progress map.
        if (pending) return
        pending = true
        main.postDelayed({ pending = false; (progressListener ?: listener)?.invoke() }, 500)
    }

    // Called for progress updates, at most once per 500 ms; falls back to listener when unset.
    var progressListener: (() -> Unit)? = null

    /**
     * The listener is posted rather than invoked, so it always runs on the main thread whatever
     * thread called check.
     */
    private fun changed() { main.post { listener?.invoke() } }
    fun log(msg: String) { Log.i(tag, msg) }
}
