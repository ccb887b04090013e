package org.velleren.kidsplayer.offlinetest

import android.app.Activity
import android.app.ActivityManager
import android.app.KeyguardManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.SystemClock
import android.provider.Settings
import android.util.Log

/** Sets up Mixette's lock (called "kiosk mode" for parents in Grown-ups): once Mixette is the device
 *  owner, the phone can do nothing but Mixette and the apps let in here; the kid plays, and Mixette
 *  is exited from the parent gate. Turning it off clears the lock and the device owner. */
object Kiosk {
    const val TAG = "PixKiosk"

    /** How long the Bluetooth screens stay let in after allowPairing. */
    const val PAIRING_MS = 180_000L

    /** Streaming apps the Grown-up zone has switched on (allowed to run in kiosk mode). */
    private fun streamingPackages(ctx: Context): Set<String> {
        // Streaming apps missing from these prefs count as switched off.
        val p = ctx.getSharedPreferences("kid", Context.MODE_PRIVATE)
        val set = mutableSetOf<String>()
        if (p.getBoolean("spotifyOn", false)) set += "com.spotify.music"
        if (p.getBoolean("amazonOn", false)) set += "com.amazon.mp3"
        return set
    }

    fun admin(ctx: Context): ComponentName = ComponentName(ctx, MixetteAdmin::class.java)

    private fun dpm(ctx: Context) =
        ctx.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager

    /** This device runs Mixette as its device owner (kiosk mode prepared). */
    fun isOwner(ctx: Context): Boolean =
        runCatching { dpm(ctx).isDeviceOwnerApp(ctx.packageName) }.getOrDefault(false)

    /** Kiosk lock on right now (Mixette is in lock-task mode). */
    fun locked(ctx: Context): Boolean = runCatching {
        (ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).lockTaskModeState !=
            ActivityManager.LOCK_TASK_MODE_NONE
    }.getOrDefault(false)

    /** System screens the parent let into the kiosk (Bluetooth settings), for PAIRING_MS. */
    @Volatile private var pairingExtras: Set<String> = emptySet()
    /**
     * Uses elapsedRealtime, so wall-clock or time-zone changes cannot stretch or cut the window; 0
     * means closed.
     */
    @Volatile private var pairingUntil = 0L
    val pairingLetIn: Boolean
        get() = pairingExtras.isNotEmpty() && SystemClock.elapsedRealtime() < pairingUntil

    /** Let the Bluetooth pairing screens into the kiosk for PAIRING_MS. */
    fun allowPairing(ctx: Context) {
        if (!isOwner(ctx)) return
        val pm = ctx.packageManager
        // Find the system screens by what they do, not by maker-specific names: Bluetooth settings,
        // and the screen a discoverable-Bluetooth request opens.
        val candidates = listOf(
            Intent(Settings.ACTION_BLUETOOTH_SETTINGS),
            Intent(android.bluetooth.BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE)
        )
        // Both intents may resolve to the same package; failed lookups are dropped, and toSet
        // collapses duplicates.
        val screens = candidates.mapNotNull {
            runCatching { pm.resolveActivity(it, 0)?.activityInfo?.packageName }.getOrNull()
        }.filter { pkg ->
            pkg != ctx.packageName &&
                runCatching {
                    (pm.getApplicationInfo(pkg, 0).flags and android.content.pm.ApplicationInfo.FLAG_SYSTEM) != 0
                }.getOrDefault(false)
        }.toSet()
        if (screens.isEmpty()) {
            log("pairing: no system screen found")
            return
        }
        // Read before pairingUntil moves forward, since afterwards pairingLetIn would report true
        // even for a window that had already expired.
        val wasLetIn = pairingLetIn
        pairingUntil = SystemClock.elapsedRealtime() + PAIRING_MS
        // Re-declare only when the set of screens changed or the window had lapsed; an open window
        // with the same screens just gets a later deadline.
        if (screens != pairingExtras || !wasLetIn) {
            pairingExtras = screens
            log("pairing: let in ${screens.joinToString()}")
            apply(ctx)
        }
    }

    /** Close the pairing window. */
    fun endPairing(ctx: Context) {
        // Nothing open: no policy change at all.
        if (pairingExtras.isEmpty()) return
        pairingExtras = emptySet()
        pairingUntil = 0L
        log("pairing: closed")
        if (isOwner(ctx)) apply(ctx)
    }

    /** Stock apps to hide besides the home screens. */
    private val ALSO_HIDE = listOf(
        "com.android.music",                  // Music, the stock music player
    )

    /** System screens the parent let in from Grown-ups; dropped when the Grown-up zone locks again. */
    @Volatile private var grownUpExtras: Set<String> = emptySet()

    /** Re-declare the kiosk allowlist and home screen. Harmless to call any time; no-op when not the
     *  device owner. */
    fun apply(ctx: Context) {
        if (!isOwner(ctx)) return
        val dpm = dpm(ctx); val admin = admin(ctx)

        // Mixette always comes first; the linked set keeps that order and drops duplicates.
        val pkgs = linkedSetOf(ctx.packageName)
        pkgs.addAll(streamingPackages(ctx))
        pkgs.addAll(grownUpExtras)
        // Once PAIRING_MS has passed, pairingLetIn is false and the screens are left out, but only
        // when apply next runs; expiry alone does not re-declare the allowlist.
        if (pairingLetIn) pkgs.addAll(pairingExtras)

        // While an update installs, let the installer's screens into the kiosk.
        if (AppUpdater.installing(ctx)) {
            pkgs.addAll(AppUpdater.installerPackages(ctx))
        }
        // The updating helper is allowed whether or not an update is installing.
        pkgs.add(UpdatingHelper.PKG)

        runCatching { dpm.setLockTaskPackages(admin, pkgs.toTypedArray()) }
            .onFailure { log("setLockTaskPackages failed: $it") }
        // Only the status-bar system info and the power menu stay available; Home, recents and
        // the notification shade stay blocked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            runCatching {
                // Replaces any earlier feature set; a feature left out here is turned off.
                dpm.setLockTaskFeatures(
                    admin,
                    DevicePolicyManager.LOCK_TASK_FEATURE_SYSTEM_INFO or
                        DevicePolicyManager.LOCK_TASK_FEATURE_GLOBAL_ACTIONS
                )
            }.onFailure { log("setLockTaskFeatures failed: $it") }
        }
        // Make Mixette the "Home" app while the kiosk is prepared (reversed when fully exited).
        runCatching {
            dpm.addPersistentPreferredActivity(
                admin,
                IntentFilter(Intent.ACTION_MAIN).apply {
                    addCategory(Intent.CATEGORY_HOME)
                    addCategory(Intent.CATEGORY_DEFAULT)
                },
                ComponentName(ctx, KidActivity::class.java)
            )
        }.onFailure { log("Home setting failed: $it") }

        // Nothing to unlock: no lock screen. The result is logged only when it changes.
        runCatching { dpm.setKeyguardDisabled(admin, true) }
            .onSuccess { on -> if (on != keyguardLogged) { keyguardLogged = on; log("lock screen off: $on") } }
            .onFailure { log("lock screen off failed: $it") }
        hideAndroidScreens(ctx)
        // Keep the updating helper in place while the kiosk is on.
        UpdatingHelper.ensure(ctx)
    }

    /** Whether the device has a secure lock (PIN, pattern or password). False if the query fails. */
    fun secondLock(ctx: Context): Boolean = runCatching {
        (ctx.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager).isDeviceSecure
    }.getOrDefault(false)

    /**
     * Starts null so the first result is always logged.
     */
    private var keyguardLogged: Boolean? = null

    /** Hide the real home screens (and the stock music player) so they can't come up in front of the
     *  kid's, and remember what was hidden so it can be shown again on exit. What could not be hidden
     *  is logged once per process. */
    private fun hideAndroidScreens(ctx: Context) {
        val dpm = dpm(ctx); val admin = admin(ctx)
        val presentLaunchers = runCatching {
            ctx.packageManager.queryIntentActivities(
                Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), 0
            ).map { it.activityInfo.packageName }
        }.getOrDefault(emptyList())
        val targets = (presentLaunchers + ALSO_HIDE)
            .filter { it != ctx.packageName && it != "com.android.settings" && it != UpdatingHelper.PKG }
            .distinct()
        val prefs = ctx.getSharedPreferences("kiosk", Context.MODE_PRIVATE)
        val done = prefs.getStringSet("hidden", emptySet()) ?: emptySet()

        // A call that throws or returns false counts as not hidden this time.
        val justHidden = targets.filter { runCatching { dpm.setApplicationHidden(admin, it, true) }.getOrDefault(false) }
        if (justHidden.isNotEmpty()) log("hidden: ${justHidden.joinToString()}")
        if (!hideLogged) {
            hideLogged = true
            for (pkg in targets) if (pkg !in justHidden) {
                val hidden = runCatching { dpm.isApplicationHidden(admin, pkg) }
                log("not hidden now: $pkg (already hidden: ${hidden.getOrNull()}" +
                    "${hidden.exceptionOrNull()?.let { ", ${it.javaClass.simpleName}" }.orEmpty()})")
            }
        }
        // Stored as a union, so packages hidden in earlier runs stay recorded for
        // showAndroidScreens even if this run hid nothing new.
        if (!done.containsAll(justHidden)) prefs.edit().putStringSet("hidden", done + justHidden).apply()
    }
    /**
     * Per process: the report of unhidden packages is written once per run of the app.
     */
    private var hideLogged = false

    private fun showAndroidScreens(ctx: Context) {
        val dpm = dpm(ctx); val admin = admin(ctx)
        val prefs = ctx.getSharedPreferences("kiosk", Context.MODE_PRIVATE)
        for (pkg in prefs.getStringSet("hidden", emptySet()) ?: emptySet()) {
            runCatching { dpm.setApplicationHidden(admin, pkg, false) }
        }
        prefs.edit().remove("hidden").apply()
        log("Android's home screen and Music shown again")
    }

    /** Enter the kiosk lock (lock task), after re-applying the kiosk policy. */
    fun enter(act: Activity) {
        if (!isOwner(act)) return
        // The allowlist is declared first so isLockTaskPermitted below sees Mixette on it.
        apply(act)
        val dpm = dpm(act)
        if (!dpm.isLockTaskPermitted(act.packageName)) { log("lock task not permitted"); return }
        // Starting lock task again while already in it is skipped.
        if (locked(act)) return                    // already inside (guard against re-entering)
        runCatching { act.startLockTask(); log("lock task on") }
            .onFailure { log("startLockTask failed: $it") }
    }

    /** The parent just chose one of the system screens from Grown-ups (Bluetooth): let it into the
     *  kiosk allowlist until the Grown-up zone locks again. Only system apps are let in. */
    fun allowFromGrownUps(ctx: Context, target: Intent) {
        if (!isOwner(ctx)) return
        // Tries the explicit component, then the intent's package, then whatever the system
        // resolves it to; gives up if none is found.
        val pkg = target.component?.packageName ?: target.`package`
            ?: runCatching { ctx.packageManager.resolveActivity(target, 0)?.activityInfo?.packageName }.getOrNull()
            ?: return
        // Already let in: skip, so repeated choices don't re-declare the policy.
        if (pkg == ctx.packageName || pkg in grownUpExtras) return
        val isSystem = runCatching {
            (ctx.packageManager.getApplicationInfo(pkg, 0).flags and
                android.content.pm.ApplicationInfo.FLAG_SYSTEM) != 0
        }.getOrDefault(false)
        if (!isSystem) { log("not let in (not a system app): $pkg"); return }
        grownUpExtras = grownUpExtras + pkg
        log("let in from Grown-ups: $pkg")
        apply(ctx)
    }

    /** The Grown-up zone locked again: drop any system screens the parent let in. */
    fun closeGrownUpExtras(ctx: Context) {
        // Closed before the empty check below, so the pairing window ends even when nothing was
        // let in from Grown-ups.
        if (pairingExtras.isNotEmpty()) endPairing(ctx)
        if (grownUpExtras.isEmpty()) return
        // Without device ownership apply would do nothing, so the extras are just forgotten.
        if (!isOwner(ctx)) { grownUpExtras = emptySet(); return }
        log("closing ${grownUpExtras.joinToString()}")
        grownUpExtras = emptySet()
        apply(ctx)
    }

    /** Fully exit kiosk mode: clears lock task, shows the hidden screens again, and clears Home,
     *  allowlist and lock-screen disable, then the device owner. Returns true if the device owner
     *  was cleared. */
    fun leave(act: Activity): Boolean {
        if (!isOwner(act)) return false
        val dpm = dpm(act); val admin = admin(act)
        runCatching {
            // Lock task is stopped while Mixette is still device owner; a failure here does not
            // stop the rest of the exit.
            if (locked(act)) act.stopLockTask()
        }
        // Done before the device owner is cleared, since unhiding needs the admin.
        showAndroidScreens(act)
        runCatching { dpm.clearPackagePersistentPreferredActivities(admin, act.packageName) }
        runCatching { dpm.setLockTaskPackages(admin, emptyArray()) }
        runCatching { dpm.setKeyguardDisabled(admin, false) }
        // Drop any system screens the Grown-up zone let in (Bluetooth).
        grownUpExtras = emptySet()
        // Drop the pairing window too.
        pairingExtras = emptySet()
        // Counts as cleared whenever the call did not throw.
        val cleared = runCatching { dpm.clearDeviceOwnerApp(act.packageName) }.isSuccess
        log(if (cleared) "device owner cleared: kiosk mode off" else "could not clear device owner")
        return cleared
    }

    /** Grant a runtime permission to Mixette as device owner. Returns whether Mixette holds it now. */
    fun grantSelf(ctx: Context, perm: String): Boolean {
        if (!isOwner(ctx)) return false
        val set = runCatching {
            dpm(ctx).setPermissionGrantState(
                admin(ctx), ctx.packageName, perm, DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED
            )
        }.onFailure { log("grant $perm failed: $it") }.getOrDefault(false)
        // Checked whatever the grant call returned, so a permission already held still reports
        // true.
        val held = ctx.checkSelfPermission(perm) == PackageManager.PERMISSION_GRANTED
        log("grant $perm to Mixette: set=$set held=$held")
        return held
    }

    /** Set the device time zone (automatic time on, automatic time zone off). Device owner, Android 9+. */
    fun setTimeZone(ctx: Context, id: String): Boolean {
        // setTimeZone on DevicePolicyManager needs Android 9; older devices always get false.
        if (!isOwner(ctx) || Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return false
        val dpm = dpm(ctx); val admin = admin(ctx)
        runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                dpm.setAutoTimeEnabled(admin, true)
                dpm.setAutoTimeZoneEnabled(admin, false)
            } else {
                // Before Android 11 there is no dedicated call, so the global settings are written
                // as strings.
                dpm.setGlobalSetting(admin, "auto_time", "1")
                dpm.setGlobalSetting(admin, "auto_time_zone", "0")
            }
        }.onFailure { log("auto time settings failed: $it") }
        return runCatching { dpm.setTimeZone(admin, id) }
            .onFailure { log("setTimeZone failed: $it") }
            .getOrDefault(false)
    }

    /** Grant fine location and switch location on so Wi-Fi scans return results. */
    fun prepareWifiScan(ctx: Context) {
        if (!isOwner(ctx)) return
        grantSelf(ctx, "android.permission.ACCESS_FINE_LOCATION")
        val dpm = dpm(ctx); val admin = admin(ctx)
        runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                dpm.setLocationEnabled(admin, true)
            } else {
                dpm.setSecureSetting(admin, "location_mode", "1")
            }
        }.onFailure { log("location on failed: $it") }
    }

    /** Android's first-run setup has finished (assumed done if the setting can't be read). */
    fun setupDone(ctx: Context): Boolean = runCatching {
        // A missing setting reads as 1, i.e. setup counts as done.
        Settings.Secure.getInt(ctx.contentResolver, "user_setup_complete", 1) == 1
    }.getOrDefault(true)

    fun applyWhenSetUp(ctx: Context, from: String) {
        // While first-run setup runs, the policy is not applied; the caller starts with the kid
        // screen instead.
        if (setupDone(ctx)) apply(ctx)
        else log("$from: Android setup still running; the kiosk starts with the kid screen")
    }

    fun describe(ctx: Context): String = when {
        !isOwner(ctx) -> "kiosk off (not device owner)"
        locked(ctx) -> "kiosk on (device owner, lock task on)"
        else -> "device owner, lock task not on yet"
    }

    internal fun log(s: String) {
        Log.i(TAG, s)
    }
}
