package org.velleren.kidsplayer.offlinetest

import android.app.PendingIntent
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log

/**
 * Ensures the companion updating app (com.calreria.updating) is installed from the
 * bundled asset, and keeps it hidden except around an update.
 * Only acts when this app is device owner.
 */
object UpdatingHelper {

    const val PKG = "com.calreria.updating"
    const val VERSION = 1L
    private const val TAG = "PixUpdating"

    @Volatile
    private var lastTry = 0L

    private fun dpm(ctx: Context) = ctx.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager

    /** Installed updating app's versionCode, or null when it isn't installed. */
    fun installedVersion(ctx: Context): Long? = try {
        // MATCH_UNINSTALLED_PACKAGES lets a hidden copy still count as installed.
        val info = ctx.packageManager.getPackageInfo(PKG, PackageManager.MATCH_UNINSTALLED_PACKAGES)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else info.versionCode.toLong()
    } catch (_: Throwable) {
        null
    }

    /** Cheap when present; otherwise installs at most once an hour. */
    fun ensure(ctx: Context) {
        if (!Kiosk.isOwner(ctx)) return
        val have = installedVersion(ctx)
        // The current version is present, so hide it again unless AppUpdater is mid-install.
        if (have != null && have >= VERSION) {
            if (!AppUpdater.installing(ctx)) disarm(ctx)
            return
        }
        synchronized(this) {
            val now = System.currentTimeMillis()
            // lastTry starts at 0, so the first call proceeds. It is set before installing, so a
            // failed attempt also waits an hour.
            if (now - lastTry < 60 * 60_000L) return
            lastTry = now
        }
        // Runs off the caller's thread. Failures, including the rethrow from install, end up only
        // in this log line.
        Thread({
            runCatching { install(ctx.applicationContext) }.onFailure { Log.w(TAG, "could not install: $it") }
        }, "mixette-updating").start()
    }

    // PackageInstaller session (user action not required) over the bundled copy in assets.
    private fun install(ctx: Context) {
        val installer = ctx.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        params.setAppPackageName(PKG)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
        }
        val sessionId = installer.createSession(params)
        try {
            installer.openSession(sessionId).use { session ->
                ctx.assets.open("updating.apk").use { ins ->
                    session.openWrite("updating.apk", 0, -1).use { out ->
                        ins.copyTo(out)
                        // Flushes the written bytes to disk before the session is committed.
                        session.fsync(out)
                    }
                }
                val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                    (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
                session.commit(
                    PendingIntent.getBroadcast(
                        ctx, 7301,
                        Intent(ctx, UpdatingHelperResult::class.java),
                        flags,
                    ).intentSender,
                )
            }
            Log.i(TAG, "installing Mixette updating $VERSION (session $sessionId)")
        } catch (e: Exception) {
            // Abandons the session so a half-written one doesn't linger, then rethrows.
            runCatching { installer.abandonSession(sessionId) }
            throw e
        }
    }

    internal fun result(ctx: Context, intent: Intent) {
        // -999 marks a missing status and never equals STATUS_SUCCESS.
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, -999)
        val msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
        Log.i(TAG, "install status $status ${msg ?: ""}")
        if (status == PackageInstaller.STATUS_SUCCESS) disarm(ctx)
    }

    private fun setHidden(ctx: Context, hide: Boolean) {
        runCatching {
            // runCatching is inline, so this returns from setHidden when the app isn't installed.
            if (installedVersion(ctx) == null) return
            dpm(ctx).setApplicationHidden(Kiosk.admin(ctx), PKG, hide)
            Log.i(TAG, if (hide) "hidden" else "shown for the update")
        }
    }

    /** Unhides the updating app. */
    fun arm(ctx: Context) {
        if (Kiosk.isOwner(ctx)) setHidden(ctx, false)
    }

    /** Hides the updating app if it is currently visible. */
    fun disarm(ctx: Context) {
        if (!Kiosk.isOwner(ctx)) return
        // If the hidden-state query fails, the app is treated as already hidden and nothing
        // changes.
        if (runCatching { !dpm(ctx).isApplicationHidden(Kiosk.admin(ctx), PKG) }.getOrDefault(false)) {
            setHidden(ctx, true)
        }
    }
}
