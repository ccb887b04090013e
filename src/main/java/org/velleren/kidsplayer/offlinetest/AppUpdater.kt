package org.velleren.kidsplayer.offlinetest

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.StatFs
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FilterInputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.security.PublicKey
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * The player app keeping itself up to date.
 *
 * On Wi-Fi it reads a signed app.json and reports the offer in Settings. A tap on
 * Download update downloads and checks the APK; a tap on Install update hands it
 * to Android's PackageInstaller.
 *
 * Every part that can be tested without a phone is in [AppUpdateCore]; this file
 * is the part that needs Android, and sits behind the real PackageInstaller.
 */
object AppUpdater {

    // Where app.json, its signature and the APK are downloaded from.
    const val BASE = "https://updates.example/"

    private const val PREFS_NAME = "pixupdate"

    private const val EVERY_MS = 6 * 3600_000L
    // Once a download has been tapped, lost Wi-Fi may interrupt it for at
    // most this long. A drop outside the window just reports Paused.
    private const val RESUME_FOR_MS = 24 * 3600_000L
    // How long an install may run before it counts as not finished.
    private const val INSTALL_WINDOW_MS = 10 * 60_000L

    private var app: Context? = null

    private val worker: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "PixUpdate").apply { isDaemon = true }
    }

    private val main = Handler(Looper.getMainLooper())

    fun log(msg: String) {
        Log.i(AppUpdate.TAG, msg)
    }

    /** True while the install window opened by [openInstallWindow] is still running. */
    fun installing(ctx: Context): Boolean {
        val until = prefs(ctx).getLong("installUntil", 0L)
        val now = SystemClock.elapsedRealtime()
        // The second test rejects a deadline from before a reboot: elapsedRealtime restarts near
        // zero at boot, so an old "installUntil" of, say, 90,000,000 against a new now of 40,000
        // lies far more than ten minutes ahead and does not count.
        return until > now && until - now <= INSTALL_WINDOW_MS
    }

    fun openInstallWindow(ctx: Context) {
        prefs(ctx).edit()
            .putLong("installUntil", SystemClock.elapsedRealtime() + INSTALL_WINDOW_MS)
            .commit()
    }

    fun closeInstallWindow(ctx: Context) {
        prefs(ctx).edit().remove("installUntil").commit()
    }

    var listener: (() -> Unit)? = null
    var progressListener: (() -> Unit)? = null

    @Volatile var confirmShown = false

    val busy: Boolean get() = checking || downloading

    var onReady: (() -> Unit)? = null

    // Gets the confirmation intent from the installer first; returning true
    // means it was shown and need not be started here.
    var onUserAction: ((Intent) -> Boolean)? = null

    // Packages whose screens may show up while an install is running.
    fun installerPackages(ctx: Context): Set<String> {
        val out = mutableSetOf(
            "com.android.packageinstaller",
            "com.google.android.packageinstaller",
            "com.android.settings",
        )
        val pm = ctx.packageManager
        runCatching {
            val viewer = Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.parse("content://x/y.apk"), "application/vnd.android.package-archive")
            pm.resolveActivity(viewer, 0)?.activityInfo?.packageName?.let(out::add)
        }
        runCatching {
            pm.resolveActivity(Intent(Settings.ACTION_SETTINGS), 0)?.activityInfo?.packageName?.let(out::add)
        }
        if (Build.VERSION.SDK_INT >= 26) {
            runCatching {
                val intent = Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:${ctx.packageName}"),
                )
                pm.resolveActivity(intent, 0)?.activityInfo?.packageName?.let(out::add)
            }
        }
        return out
    }

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private fun dir(ctx: Context) = File(ctx.applicationContext.filesDir, "app-update")

    fun installedInfo(ctx: Context): PackageInfo =
        ctx.packageManager.getPackageInfo(ctx.packageName, 0)

    fun installedName(ctx: Context): String = runCatching { installedInfo(ctx).versionName }.getOrNull() ?: "?"

    /**
     * 0 when the package info cannot be read.
     */
    private fun installedCode(ctx: Context): Long = runCatching {
        installedInfo(ctx).let { if (Build.VERSION.SDK_INT >= 28) it.longVersionCode else @Suppress("DEPRECATION") it.versionCode.toLong() }
    }.getOrDefault(0)

    private fun installed(ctx: Context) =
        AppUpdate.Installed(ctx.packageName, installedCode(ctx), Build.VERSION.SDK_INT)

    /** What the player was last told is available. The stored manifest is
     * verified again every time it is read. */
    fun offer(ctx: Context, includeRefused: Boolean = false): AppManifest? {
        val json = prefs(ctx).getString("json", null) ?: return null
        val sig = prefs(ctx).getString("sig", null) ?: return null
        val offer = AppUpdate.read(json.toByteArray(), sig, pubKeys, installed(ctx)) as? AppUpdate.Result.Offer ?: return null
        val manifest = offer.manifest
        if (includeRefused || !refused(ctx, manifest)) return manifest
        return null
    }

    /** "ready" means a verified file is on disk. */
    fun status(ctx: Context): String = prefs(ctx).getString("status", "idle") ?: "idle"
    fun message(ctx: Context): String? = prefs(ctx).getString("message", null)

    private fun setStatus(ctx: Context, s: String, message: String? = null) {
        prefs(ctx).edit().putString("status", s).putString("message", message).commit()
        log("status $s${if (message != null) ": $message" else ""}")
        main.post { listener?.invoke() }
    }

    /**
     * Strikes are keyed by the APK's hash, not its version. A rebuilt file with the same
     * versionCode but a new hash starts again at zero.
     */
    private fun tries(ctx: Context, m: AppManifest) = prefs(ctx).getInt("tries:${m.sha256}", 0)

    /** Forget the bad downloads of the offered update so it can be tried again. */
    fun retryRefused(ctx: Context) {
        // includeRefused is needed here: without it a refused offer reads as null and its strike
        // count could never be cleared.
        val o = offer(ctx, includeRefused = true) ?: return
        prefs(ctx).edit().remove("tries:${o.sha256}").commit()
        setStatus(ctx, "idle")
    }

    /**
     * After three failed checks of the same file it is refused: the file cannot
     * fix itself, so it is not downloaded again until [retryRefused].
     */
    fun refused(ctx: Context, m: AppManifest) = tries(ctx, m) >= AppUpdate.MAX_TRIES

    /** Downloaded and verified, waiting for an Install tap. */
    fun ready(ctx: Context): Boolean {
        val o = offer(ctx) ?: return false
        // The status alone is not enough. The APK must still be in the folder for the offered
        // versionCode.
        return status(ctx) == "ready" && File(File(dir(ctx), o.versionCode.toString()), "app.apk").isFile
    }

    /** Is a newer release offered ahead of what is installed (downloaded or not)? */
    fun hasUpdate(ctx: Context): Boolean = offer(ctx) != null

    /** Bytes kept on this player for the CURRENTLY offered version only. The
     * version is part of the directory name, so a stale or corrupt old file never
     * becomes the answer for the file now being offered. */
    fun downloadedBytes(ctx: Context): Long {
        val o = offer(ctx) ?: return 0L
        return coreFor(ctx, o).have(o)
    }

    /** Was Install update tapped in the last 15 minutes? */
    fun pendingInstall(ctx: Context): Boolean {
        val at = prefs(ctx).getLong("installTapAt", 0L)
        val now = System.currentTimeMillis()
        // at <= now rejects a tap time in the future, for example after the clock was set back.
        // Example: a tap at 10:00 is pending until 10:15 and not after.
        return now - 15 * 60_000L <= at && at <= now
    }

    fun clearPendingInstall(ctx: Context) {
        prefs(ctx).edit().remove("installTapAt").commit()
    }

    fun start(ctx: Context) {
        // started keeps a second call from registering another network callback and another 6-hour
        // timer.
        if (started) return
        started = true
        app = ctx.applicationContext
        // A status left behind by a process that was killed mid-way is reset.
        when (status(ctx)) {
            "installing" -> if (!installing(ctx)) setStatus(ctx, "ready",
                "Install not finished. Tap Install update to try again.")
            "checking", "downloading" -> setStatus(ctx, "paused",
                "Paused. It goes on by itself on Wi-Fi.")
        }
        // Sessions left by an earlier process are dropped, unless an install is running.
        if (!installing(ctx)) abandonSessions(ctx, "start")
        cleanOldVersions(ctx)
        val cm = ctx.getSystemService(ConnectivityManager::class.java)
        runCatching {
            cm.registerNetworkCallback(
                NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .build(),
                object : ConnectivityManager.NetworkCallback() {
                    // onAvailable can fire before traffic is usable, so the
                    // work is deferred a few seconds.
                    override fun onAvailable(network: Network) { main.postDelayed({ wifiBack("Wi-Fi back") }, 6_000) }
                },
            )
        }.onFailure { log("no network callback: ${it.message}") }
        // Backstop for a missed network callback.
        val timer = object : Runnable {
            // The timer posts itself again each time, once every 6 hours (21,600,000 ms).
            override fun run() { wifiBack("every 6 hours"); main.postDelayed(this, EVERY_MS) }
        }
        main.postDelayed(timer, EVERY_MS)
        // First check ~20s after launch.
        main.postDelayed({ check("start") }, 20_000)
    }

    private var started = false
    // Back off 2, 10, 30 min per try, cap 30.
    private var retryDelay = 2 * 60_000L

    // A paused download goes on by itself only within a day of the last
    // Download or Install tap.
    private fun resumable(ctx: Context): Boolean {
        val at = prefs(ctx).getLong("downloadTapAt", 0L)
        val now = System.currentTimeMillis()
        // This is the same future-time guard as pendingInstall, over 24 hours instead of 15
        // minutes.
        return status(ctx) == "paused" && now - RESUME_FOR_MS <= at && at <= now && !downloading
    }

    // Wi-Fi is back or the periodic timer fired: continue a recent Download
    // tap, or do an ordinary manifest read.
    private fun wifiBack(why: String) {
        val ctx = app ?: return
        if (resumable(ctx)) download(ctx, why) else check(why)
    }

    // A dropped attempt retries only while the tap is still recent and the
    // player happens to be on Wi-Fi when the timer fires (re-checked).
    private fun retryLater(ctx: Context) {
        val delay = retryDelay
        // The delays grow 2, 10, 30, 30 minutes: 2 × 5 = 10, and 10 × 5 = 50 is capped at 30.
        retryDelay = minOf(retryDelay * 5, 30 * 60_000L)
        log("trying the download again in ${delay / 60_000} min")
        main.postDelayed({ if (resumable(ctx) && PackSync.onWifi(ctx)) download(ctx, "retry") }, delay)
    }

    /** Settings was just opened: check again if the last check is more than an hour old. */
    fun checkIfStale(ctx: Context) {
        // One hour is 3,600,000 ms.
        if (System.currentTimeMillis() - prefs(ctx).getLong("checkedAt", 0L) > 3_600_000L) check("Settings opened")
    }

    // One check at a time; a second request while one runs is skipped.
    @Volatile private var checking = false

    /**
     * Fetch and VERIFY app.json if on Wi-Fi. Only an offer the player ITSELF
     * accepts - its own signing key, its own signer - is stored. Returns whether
     * a check runs or is already running.
     */
    fun check(why: String): Boolean {
        val ctx = app ?: return false
        if (!PackSync.onWifi(ctx)) { log("check ($why): not on Wi-Fi, skipped"); return false }
        if (busy) { log("check ($why): busy, skipped"); return true }
        // checkedAt is written before the fetch. A failed or skipped-busy fetch still counts as a
        // check for checkIfStale.
        prefs(ctx).edit().putLong("checkedAt", System.currentTimeMillis()).apply()
        // The flag is set on the caller's thread before the work is queued, so busy is already
        // true for a second call made right after this one.
        checking = true
        worker.execute { try { checkNow(ctx, why) } catch (e: Exception) { log("check failed: $e") }
            finally { checking = false; main.post { listener?.invoke() } } }
        return true
    }

    private fun checkNow(ctx: Context, why: String): AppManifest? {
        val (json, sig) = try {
            val bytes = fetchSmall(AppUpdate.MANIFEST, 64 * 1024)
            bytes to String(fetchSmall(AppUpdate.SIGNATURE, 4 * 1024))
        } catch (e: IOException) { log("check ($why): no app.json (${e.message})"); return offer(ctx) }
        return when (val result = AppUpdate.read(json, sig, pubKeys, installed(ctx))) {
            is AppUpdate.Result.Offer -> {
                val m = result.manifest
                // A signed file offering bytes this player would then refuse
                // is not an offer.
                val mySigners = myCerts(ctx)
                // An empty set of our own certificates lets the offer through here. certProblem
                // refuses the file later in that case.
                if (mySigners.isNotEmpty() && m.certSha256 !in mySigners) {
                    log("check ($why): ${m.versionName} REFUSED: signed with another key")
                    return offer(ctx)
                }
                val old = offer(ctx)
                // The raw bytes are stored, not a parsed form, so offer() can verify the signature
                // again on every read.
                prefs(ctx).edit().putString("json", String(json)).putString("sig", sig).commit()
                if (old?.versionCode == m.versionCode) {
                    log("check ($why): offer ${m.versionName} unchanged")
                } else {
                    // A newly offered version is IDLE: any old "ready"
                    // describes the PREVIOUS manifest. The old file itself is
                    // cleaned at the end of this check.
                    if (status(ctx) != "idle" && !installing(ctx)) setStatus(ctx, "idle")
                    log("check ($why): offer ${m.versionName} (${m.versionCode}), ${AppUpdate.mb(m.bytes)} MB" +
                        if (refused(ctx, m)) ", REFUSED after 3 bad downloads" else "")
                }
                cleanOldVersions(ctx)
                return m
            }
            is AppUpdate.Result.NoOffer -> {
                log("check ($why): ${result.why}")
                // The stored offer is dropped only when there is one and no install is running, so
                // an install in progress keeps its file.
                if (prefs(ctx).contains("json") && !installing(ctx)) { forget(ctx); setStatus(ctx, "idle") }
                null
            }
            is AppUpdate.Result.Refused -> {
                // Keep the last good offer.
                log("check ($why): app.json REFUSED: ${result.why}")
                offer(ctx)
            }
        }
    }

    /** Drop the stored offer, the taps and every downloaded file. */
    private fun forget(ctx: Context) {
        prefs(ctx).edit().remove("json").remove("sig").remove("downloadTapAt").remove("installTapAt").commit()
        dir(ctx).deleteRecursively()
    }

    /** Keep exactly the files for the version being offered - a cancelled tap
     * must not leave an obsolete APK in filesDir. */
    private fun cleanOldVersions(ctx: Context) {
        // With no offer, keep is null and every version directory is deleted.
        val keep = offer(ctx)?.versionCode?.toString()
        for (existing in dir(ctx).listFiles().orEmpty()) {
            if (existing.name == keep) continue
            log("removed old download ${existing.name}")
            existing.deleteRecursively()
        }
    }

    // ------------------------------------------------------------------
    // Download
    // ------------------------------------------------------------------

    @Volatile var downloading = false
        private set

    @Volatile private var pending = false

    @Volatile var progress: Pair<Long, Long>? = null
        private set

    /**
     * 0 when the filesystem cannot be queried.
     */
    fun freeBytes(ctx: Context): Long = runCatching { StatFs(ctx.filesDir.path).availableBytes }.getOrDefault(0)

    /** Step one: fetch, verify, prepare. Does NOT open Android's installer. */
    fun tapDownload(ctx: Context): Boolean {
        prefs(ctx).edit()
            .putLong("downloadTapAt", System.currentTimeMillis())
            .remove("installTapAt")
            .commit()
        return download(ctx, "Download tapped")
    }

    /** The other tap: a ready file goes to [onReady] directly; otherwise this
     * tap also starts or resumes the download. */
    fun tapInstall(ctx: Context): Boolean {
        val now = System.currentTimeMillis()
        prefs(ctx).edit()
            .putLong("installTapAt", now)
            .putLong("downloadTapAt", now)
            .commit()
        // The tap time is stored first, so a download still running goes on to install by itself
        // when it finishes.
        if (ready(ctx)) {
            main.post { onReady?.invoke() }
            return true
        }
        return download(ctx, "Install tapped")
    }

    fun download(ctx: Context, why: String): Boolean {
        val o = offer(ctx) ?: return false
        // No download while an install is running.
        if (installing(ctx)) {
            log("download ($why): an install is running")
            return false
        }
        if (!PackSync.onWifi(ctx)) {
            log("download ($why): not on Wi-Fi")
            setStatus(ctx, "paused", "Waiting for Wi-Fi.")
            return false
        }
        if (downloading) return true
        downloading = true
        setStatus(ctx, "downloading")
        worker.execute {
            // Keep the CPU (wake lock) and Wi-Fi (wifi lock) awake for the
            // transfer, released in the finally below.
            val wl = runCatching {
                ctx.getSystemService(PowerManager::class.java)
                    .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "pixplayer:update")
                    .also { it.acquire(2 * 3_600_000L) }
            }.getOrNull()
            val wifiLock = runCatching {
                val wm = ctx.applicationContext.getSystemService(Context.WIFI_SERVICE)
                    as WifiManager
                @Suppress("DEPRECATION")
                wm.createWifiLock(
                    if (Build.VERSION.SDK_INT >= 29) WifiManager.WIFI_MODE_FULL_HIGH_PERF
                    else WifiManager.WIFI_MODE_FULL,
                    "pixplayer:update",
                ).also { it.acquire() }
            }.getOrNull()
            try { downloadNow(ctx, o, why, retried = false) }
            catch (e: Exception) {
                log("download failed: $e")
                // A crash here must not leave Settings saying "Downloading" for ever.
                setStatus(ctx, "failed", "The update stopped. Tap Download update to try again.")
            } finally {
                runCatching { wl?.release() }
                runCatching { wifiLock?.release() }
                // core is cleared so that cancel() after a download has no effect on the next one.
                core = null; progress = null; downloading = false; main.post { listener?.invoke() }
            }
        }
        return true
    }

    private fun downloadNow(ctx: Context, o: AppManifest, why: String, retried: Boolean) {
        // A download for a version that is no longer offered stops here.
        val now = offer(ctx)
        if (now?.versionCode != o.versionCode) {
            log("download ($why): ${o.versionName} is no longer offered")
            setStatus(ctx, "idle")
            return
        }
        log("download ${o.versionName} ($why)")
        // Any attempt that is not a timed retry starts the backoff again at 2 minutes.
        retryDelay = if (why == "retry") retryDelay else 2 * 60_000L
        val c = coreFor(ctx, o)
        core = c
        // The download runs on the single worker thread, so a check and a download never run at
        // the same time.
        when (val out = c.download(o)) {
            is AppUpdateCore.Outcome.Done -> {
                // The fresh APK must still pass the same checks an install
                // would apply before it is offered as ready.
                setStatus(ctx, "checking")
                certProblem(ctx, out.apk, o)?.let { problem ->
                    // A checker that cannot read the file is not evidence
                    // that the file is bad: no strike, the file is kept.
                    if (problem.startsWith("cannot read")) {
                        setStatus(ctx, "failed",
                            "The update could not be checked. Tap Download update to try again.")
                        log("cert check: $problem")
                        return
                    }
                    // A file that fails its certificate check is deleted before the strike, so the
                    // next attempt downloads it fresh.
                    out.apk.delete()
                    strike(ctx, o, problem)
                    return
                }
                log("certificate ok, ${o.versionName} ready to install")
                setStatus(ctx, "ready")
                // Install update was tapped while the file was still
                // downloading: go on to the install now.
                if (pendingInstall(ctx)) main.post { onReady?.invoke() }
            }
            is AppUpdateCore.Outcome.Cut -> {
                // The partial file is kept.
                setStatus(ctx, "paused",
                    "Paused: ${AppUpdate.mb(c.have(o))} of ${AppUpdate.mb(o.bytes)} MB. It goes on by itself on Wi-Fi.")
                // A cancel leaves the file paused without a timed retry. Every other cut schedules
                // one.
                if (out.why != "cancelled") main.post { retryLater(ctx) }
            }
            is AppUpdateCore.Outcome.Space -> {
                setStatus(ctx, "failed", "Not enough space: the update needs ${AppUpdate.mb(out.needBytes)} MB free, " +
                    "this player has ${AppUpdate.mb(out.freeBytes)} MB.")
            }
            is AppUpdateCore.Outcome.Bad -> strike(ctx, o, out.why)
            is AppUpdateCore.Outcome.Gone -> {
                // The file this manifest names is gone. Read app.json again,
                // and chase a different version it names only ONCE - a
                // manifest that keeps saying "newer" must not keep this kiosk
                // downloading.
                log("${out.why}: reading app.json again")
                // Because of the retried flag, this recursion is at most one level deep. The
                // second call never rereads app.json.
                val reread = if (retried) null else checkNow(ctx, "file gone")
                if (reread != null && reread.versionCode != o.versionCode) {
                    log("a newer update replaced ${o.versionName}: ${reread.versionName}")
                    downloadNow(ctx, reread, "newer release", retried = true)
                } else {
                    setStatus(ctx, "paused", "The update is not online right now. It tries again on Wi-Fi.")
                }
            }
        }
    }

    private fun strike(ctx: Context, o: AppManifest, why: String) {
        val n = tries(ctx, o) + 1
        prefs(ctx).edit().putInt("tries:${o.sha256}", n).commit()
        log("${o.versionName}: REFUSED ($why), try $n of 3")
        setStatus(ctx, "failed", if (n >= AppUpdate.MAX_TRIES)
            "This update failed its checks 3 times and will not be tried again."
        else "The update failed its check. Tap Download update to try again.")
    }

    @Volatile private var core: AppUpdateCore? = null
    fun cancel() { core?.cancelled = true }

    private fun coreFor(ctx: Context, o: AppManifest) =
        AppUpdateCore(File(dir(ctx), o.versionCode.toString()), Http,
            { freeBytes(ctx) },
            this::log,
            { cur, total -> progress = cur to total; progressSoon() },
        )

    /** Signing certificates of [info]: the APK's content signers when there are
     * several, else the signing history, else the old signatures field. */
    private fun certs(info: PackageInfo?): List<ByteArray> {
        if (info == null) return emptyList()
        if (Build.VERSION.SDK_INT >= 28) {
            info.signingInfo?.let { si ->
                val sigs = if (si.hasMultipleSigners()) si.apkContentsSigners
                           else si.signingCertificateHistory
                // signingCertificateHistory also lists earlier certificates of a rotated key, so
                // the set compared in certProblem can hold more than one entry.
                if (!sigs.isNullOrEmpty()) return sigs.map { it.toByteArray() }
            }
        }
        @Suppress("DEPRECATION")
        return info.signatures?.map { it.toByteArray() } ?: emptyList()
    }

    private fun sha(b: ByteArray) =
        MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }

    /** SHA-256 of the installed player's own signing certificates - what a
     * candidate must match. Empty if they cannot be read. */
    fun myCerts(ctx: Context): Set<String> {
        val signers = runCatching {
            val pm = ctx.packageManager
            if (Build.VERSION.SDK_INT >= 28) {
                val flags = PackageManager.GET_SIGNING_CERTIFICATES
                certs(pm.getPackageInfo(ctx.packageName, flags))
            } else {
                @Suppress("DEPRECATION")
                val flags = PackageManager.GET_SIGNATURES
                @Suppress("DEPRECATION")
                certs(pm.getPackageInfo(ctx.packageName, flags))
            }
        }.getOrDefault(emptyList())
        return signers.map { sha(it) }.toSet()
    }

    /**
     * Why the downloaded APK may not be installed over this player, or null
     * if it may.
     */
    private fun certProblem(ctx: Context, apk: File, o: AppManifest): String? {
        val pm = ctx.packageManager
        // getPackageArchiveInfo uses the platform's own archive verifier. With
        // no signing certificates from the newer reader, the older one is asked.
        var info: PackageInfo? = null
        var got = emptyList<ByteArray>()
        if (Build.VERSION.SDK_INT >= 28) {
            @Suppress("NewApi")
            info = runCatching { pm.getPackageArchiveInfo(apk.path, PackageManager.GET_SIGNING_CERTIFICATES) }.getOrNull()
            got = certs(info)
        }
        if (got.isEmpty()) {
            @Suppress("DEPRECATION")
            info = runCatching { pm.getPackageArchiveInfo(apk.path, PackageManager.GET_SIGNATURES) }.getOrNull()
            got = certs(info)
        }
        // Both "cannot read" messages in this function start with that exact phrase, and
        // downloadNow checks for that prefix to decide that no strike is counted. Rewording them
        // changes what counts as a bad file.
        if (info == null) return "cannot read the downloaded file"
        // What actually installs must be what the signed manifest describes:
        // this application id and this version.
        if (info.packageName != ctx.packageName)
            return "the file is another app (${info.packageName})"
        val code = if (Build.VERSION.SDK_INT >= 28) info.longVersionCode
                   else @Suppress("DEPRECATION") info.versionCode.toLong()
        if (code != o.versionCode)
            return "the file is version $code, app.json says ${o.versionCode}"
        // Match the WHOLE signer set, not whether the hint happens to be among it
        // - a candidate carrying the previous key alongside an unknown one is not
        // this player's update. Our own cert set must be non-empty: one we could
        // not read would vacuously "match" anything.
        val mine = myCerts(ctx)
        val theirs = got.map { sha(it) }.toSet()
        if (theirs.isEmpty()) return "no signing certificate in the file"
        // Without this check, an empty set of our own certificates would let the comparison below
        // pass only by accident.
        if (mine.isEmpty()) return "cannot read this player's own certificate"
        // The sets must be equal, not just overlap. If theirs holds {A, B} and mine holds {A}, the
        // file is refused.
        if (theirs != mine) return "signed with another key"
        if (o.certSha256 !in theirs) return "certificate does not match app.json"
        return null
    }

    // ------------------------------------------------------------------
    // Install
    // ------------------------------------------------------------------

    fun canInstall(ctx: Context) =
        Build.VERSION.SDK_INT < 26 || ctx.packageManager.canRequestPackageInstalls()

    fun permissionIntent(ctx: Context) = if (Build.VERSION.SDK_INT >= 26)
        Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${ctx.packageName}"))
    else Intent(Settings.ACTION_SECURITY_SETTINGS)

    sealed class InstallStart {
        object Started : InstallStart()
        object NeedsPermission : InstallStart()
        data class Failed(val why: String) : InstallStart()
    }

    fun install(activity: Activity): InstallStart {
        val ctx = activity.applicationContext
        val o = offer(ctx) ?: return InstallStart.Failed("No update to install.")
        if (!ready(ctx)) return InstallStart.Failed("The update is not downloaded yet.")
        if (!canInstall(ctx)) {
            log("install: needs Allow from this source")
            return InstallStart.NeedsPermission
        }
        clearPendingInstall(ctx)
        // The install window is opened before any work is queued, so start() in a process
        // restarted meanwhile sees an install running and keeps the sessions.
        openInstallWindow(ctx)
        UpdatingHelper.arm(ctx)
        setStatus(ctx, "installing")
        worker.execute {
            try { commit(ctx, o) }
            catch (e: Exception) {
                log("install failed: $e")
                closeInstallWindow(ctx)
                setStatus(ctx, "ready", "The install did not start: ${e.message}")
            }
        }
        return InstallStart.Started
    }

    /**
     * Abandon earlier install sessions of this package, and those that name no
     * package, so a new one can start.
     *
     * Called at start() to clear what an earlier process left, before every new
     * install, and after an update.
     */
    private fun abandonSessions(ctx: Context, why: String): Result<Unit> =
        runCatching {
            val installer = ctx.packageManager.packageInstaller
            for (s in installer.mySessions) {
                val appPackage = s.appPackageName
                // Sessions that name another package are left alone. Sessions that name none are
                // treated as this app's.
                if (appPackage != null && appPackage != ctx.packageName) continue
                // Each abandon has its own runCatching, so one failure does not stop the rest of
                // the loop.
                runCatching {
                    installer.abandonSession(s.sessionId)
                    log("abandoned an old install session ($why)")
                }
            }
        }

    private fun commit(ctx: Context, o: AppManifest) {
        val apk = File(File(dir(ctx), o.versionCode.toString()), "app.apk")
        abandonSessions(ctx, "new install")
        val pi = ctx.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
            setAppPackageName(ctx.packageName)
            setSize(apk.length())
            // Below API 31 this flag does not exist, and the installer decides whether to ask.
            if (Build.VERSION.SDK_INT >= 31) setRequireUserAction(
                // As device owner the player may install without a confirmation.
                if (Kiosk.isOwner(ctx))
                    PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED
                else
                    PackageInstaller.SessionParams.USER_ACTION_REQUIRED)
        }
        val sessionId = pi.createSession(params)
        // commit() writes to disk before it returns, so the session id and the status are stored
        // before the installer may replace this process.
        prefs(ctx).edit().putInt("session", sessionId).commit()
        pi.openSession(sessionId).use { session ->
            try {
                // Hash exactly the bytes being handed to the installer.
                val streamed = MessageDigest.getInstance("SHA-256")
                session.openWrite("base.apk", 0, apk.length()).use { out ->
                    apk.inputStream().use { input ->
                        val buffer = ByteArray(256 * 1024)
                        while (true) {
                            val n = input.read(buffer)
                            if (n < 0) break
                            streamed.update(buffer, 0, n)
                            out.write(buffer, 0, n)
                        }
                    }
                    // fsync makes sure the written bytes are on disk in the session before it is
                    // committed.
                    session.fsync(out)
                }
                // The digest is written as lowercase hex, so o.sha256 must also be lowercase hex,
                // or every install is abandoned here.
                val committedSha = streamed.digest().joinToString("") { "%02x".format(it) }
                if (committedSha != o.sha256) {
                    // Last local check before the installer sees the file: never
                    // commit something other than the manifest's APK.
                    session.abandon()
                    apk.delete()
                    closeInstallWindow(ctx)
                    setStatus(ctx, "idle",
                        "The downloaded file changed on this player. Tap Download update to download it again.")
                    return
                }
                val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                    // On API 31 and later the PendingIntent must be mutable, because the installer
                    // adds the status extras to it. The sessionId is the request code, so each
                    // session gets its own PendingIntent and does not reuse an earlier session's.
                    if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0
                session.commit(PendingIntent.getBroadcast(ctx, sessionId,
                    Intent(ctx, UpdateResult::class.java).setPackage(ctx.packageName), flags).intentSender)
                log("install session $sessionId committed (${o.versionName}, ${AppUpdate.mb(o.bytes)} MB)")
            } catch (e: Exception) {
                // A session that failed half-way is given back before the error goes on.
                runCatching { session.abandon() }
                throw e
            }
        }
    }

    /** Status callback of the install session, delivered through UpdateResult. */
    internal fun result(ctx: Context, intent: Intent) {
        // A missing status reads as -999. That value is outside every named case, so it lands in
        // the else branch: the file is kept, no strike is counted, and the status goes back to
        // "ready".
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, -999)
        val message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
        log("installer status $status${if (message != null) " ($message)" else ""}")
        val o = offer(ctx)
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            @Suppress("DEPRECATION")
            val ask: Intent? = intent.getParcelableExtra(Intent.EXTRA_INTENT)
            val confirmation = ask ?: return
            // Opening the confirmation does not prove the install: the install
            // window runs again while Android asks.
            openInstallWindow(ctx)
            main.post {
                confirmShown = true
                // When onUserAction returns true, this code does not start the confirmation
                // itself.
                if (onUserAction?.invoke(confirmation) == true) return@post
                runCatching { ctx.startActivity(confirmation.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
                    .onFailure { log("could not open Android's install screen: $it") }
            }
            return
        }
        when (status) {
            PackageInstaller.STATUS_SUCCESS ->
                { log("installed")
                  closeInstallWindow(ctx) }
            PackageInstaller.STATUS_FAILURE_ABORTED ->
                { closeInstallWindow(ctx)
                  setStatus(ctx, "ready", "Install cancelled. Tap Install update to try again.") }
            PackageInstaller.STATUS_FAILURE_STORAGE ->
                { closeInstallWindow(ctx)
                  setStatus(ctx, "ready", "Not enough space to install. Free some space and tap Install update again.") }
            else -> {
                // Clear the install window so a later Install tap is not
                // blocked for ten minutes.
                closeInstallWindow(ctx)
                // o may be null if the offer went away during the install. Then nothing is deleted
                // and no strike is counted.
                if (o != null && status in setOf(
                    PackageInstaller.STATUS_FAILURE_INCOMPATIBLE,
                    PackageInstaller.STATUS_FAILURE_INVALID,
                    PackageInstaller.STATUS_FAILURE_CONFLICT,
                )) {
                    // These three refusals are properties of the file, not of
                    // this moment: the file goes and they count as a strike.
                    File(File(dir(ctx), o.versionCode.toString()), "app.apk").delete()
                    strike(ctx, o, "Android refused it: ${message ?: status}")
                } else {
                    setStatus(ctx, "ready", "The update did not install (${message ?: status}). Tap Install update to try again.")
                }
            }
        }
    }

    fun installLeft(ctx: Context) {
        if (status(ctx) != "installing") return
        // The confirmation counts as not shown once the user is back in the player.
        confirmShown = false
        log("back in Pix Player while installing: install not confirmed yet")
        closeInstallWindow(ctx)
        setStatus(ctx, "ready", "Install not finished. Tap Install update to try again.")
    }

    // The version name the player was just updated to, returned once.
    fun takeJustUpdated(ctx: Context): String? {
        val name = prefs(ctx).getString("justUpdated", null) ?: return null
        // apply() is enough here: losing this write only shows the notice once more.
        prefs(ctx).edit().remove("justUpdated").apply()
        return name
    }

    /** Called once the player has been replaced by a new version. */
    internal fun replaced(ctx: Context) {
        log("updated to ${installedName(ctx)} (${installedCode(ctx)})")
        closeInstallWindow(ctx)
        // Sessions of the finished install may linger.
        abandonSessions(ctx, "after update")
        // Status and taps are cleared, so the new process starts from "idle".
        prefs(ctx).edit()
            .remove("status").remove("message")
            .remove("installTapAt").remove("downloadTapAt")
            .putString("justUpdated", installedName(ctx))
            .commit()
        // If the stored manifest no longer reads as an offer against the newly installed version,
        // the offer and its files go.
        if (offer(ctx) == null) forget(ctx)
        cleanOldVersions(ctx)
    }

    // ------------------------------------------------------------------
    // plumbing
    // ------------------------------------------------------------------

    // The update keys, the same as the content library's.
    private val pubKeys: List<PublicKey> by lazy { Packs.PUBLIC_KEYS.map { Packs.publicKey(it) } }

    // At most one progress report per half second.
    private fun progressSoon() {
        if (pending) return
        pending = true
        // The pending flag merges reports: every progress call within the 500 ms becomes one
        // invocation. listener is used when no progressListener is set.
        main.postDelayed({ pending = false
            (progressListener ?: listener)?.invoke() }, 500)
    }

    private fun fetchSmall(path: String, cap: Int): ByteArray =
        Http.open(path, 0).use { f ->
            if (f.code != 200) throw IOException("HTTP ${f.code} for $path")
            ByteArrayOutputStream().also { out ->
                val buf = ByteArray(16 * 1024)
                while (true) {
                    val n = f.body.read(buf); if (n < 0) break
                    // The size is checked after each write, so a body over the cap fails as soon
                    // as it passes it. app.json may be 64 KiB and the signature 4 KiB.
                    out.write(buf, 0, n); if (out.size() > cap) throw IOException("$path too big")
                }
            }.toByteArray()
        }

    internal object Http : PackFetcher {
        override fun open(path: String, from: Long): Fetched {
            // The signature name is let through explicitly, since it does not pass the same path
            // check.
            require(Packs.safePath(path) || path == AppUpdate.SIGNATURE) { "unsafe path" }
            val url = URL(BASE + path)
            // A BASE that is not https fails every fetch before any connection is opened.
            if (url.protocol != "https") throw IOException("https only")
            val conn = (url.openConnection() as HttpURLConnection).apply {
                // With redirects off, a 3xx answer reaches the caller as a plain non-200 code, so
                // only BASE ever supplies bytes.
                instanceFollowRedirects = false; useCaches = false
                connectTimeout = 15_000; readTimeout = 30_000
                setRequestProperty("User-Agent", "PixPlayer/1")
                // An identity encoding keeps the byte counts and the Range offsets equal to the
                // bytes of the file on disk.
                setRequestProperty("Accept-Encoding", "identity")
                // from > 0 resumes a partial file. At zero no Range header is sent and the whole
                // file comes back.
                if (from > 0) setRequestProperty("Range", "bytes=$from-")
            }
            val code = conn.responseCode
            val raw = if (code in 200..299) conn.inputStream
                      else conn.errorStream ?: ByteArrayInputStream(ByteArray(0))
            // Closing the body also disconnects the connection.
            return Fetched(code, object : FilterInputStream(raw) {
                override fun close() { super.close(); conn.disconnect() }
            }, conn.contentLengthLong)
        }
    }
}
