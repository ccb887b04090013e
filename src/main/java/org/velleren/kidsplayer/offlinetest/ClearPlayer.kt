package org.velleren.kidsplayer.offlinetest

import android.app.admin.DevicePolicyManager
import android.bluetooth.BluetoothManager
import android.content.Context
import android.net.wifi.WifiManager
import android.os.Build
import android.util.Log
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Each step catches its own errors, so one failing step never stops the later ones.
 */
object ClearPlayer {

    private const val TAG = "PixClear"

    val KEEP_PREFS  = setOf("pixupdate", "kiosk", "installReport")
    val KEEP_FILES  = setOf("packs", "partners", "app-update")
    val KEEP_KID_KEYS = setOf(
        "webId", "webSecret", "stg_webId", "stg_webSecret", "webStaging"
    )

    /** Package ids of the apps whose user data is cleared to sign them out. */
    val SIGN_IN_APPS = listOf("com.spotify.music", "com.amazon.mp3")

    fun keepPrefs(name: String): Boolean = name in KEEP_PREFS

    fun keepFile(name: String): Boolean = name in KEEP_FILES

    fun keepKidKey(key: String): Boolean = key in KEEP_KID_KEYS

    data class Report(
        val files: Int,
        val prefs: Int,
        val wifi: String,
        val apps: String,
        val bluetooth: String
    )

    fun wipe(ctx: Context): Report {
        val base = ctx.applicationContext

        // ── 1. Preferences: wipe, keeping the listed keys of "kid" ──
        val prefsDir = File(base.applicationInfo.dataDir, "shared_prefs")
        /**
         * Names are compared without the ".xml" suffix, matching KEEP_PREFS. A missing directory
         * gives null, so nothing is cleared.
         */
        val prefNames = prefsDir.listFiles()
            ?.map { it.name.removeSuffix(".xml") }
            ?.filter { it !in KEEP_PREFS }
            ?: emptyList()

        var prefsCleared = 0
        prefNames.forEach { name ->
            try {
                val sp = base.getSharedPreferences(name, Context.MODE_PRIVATE)
                // Only the "kid" file keeps anything. Every other preference file is emptied
                // entirely.
                val keep: Map<String, Any?> = if (name == "kid") {
                    sp.all.filterKeys { it in KEEP_KID_KEYS }
                } else emptyMap()

                // clear() and the re-puts go into one editor, so a single commit writes the kept
                // keys without the rest.
                val ed = sp.edit().clear()
                // Only String and Boolean values are put back. Kept keys holding any other type
                // are dropped by the clear.
                keep.forEach { (k, v) ->
                    when (v) {
                        is String  -> ed.putString(k, v)
                        is Boolean -> ed.putBoolean(k, v)
                    }
                }
                ed.commit()
                prefsCleared++
            } catch (t: Throwable) {
                Log.w(TAG, "prefs $name: $t")
            }
        }

        // ── 2. Private files: wipe, keeping the listed folders ──
        var filesCleared = 0
        base.filesDir.listFiles()
            ?.filter { it.name !in KEEP_FILES }
            ?.forEach { f ->
                val deleted = try { f.deleteRecursively() } catch (t: Throwable) { false }
                // deleteRecursively may remove part of a folder and still return false. That
                // folder is then not counted.
                if (deleted) {
                    filesCleared++
                } else {
                    // Couldn't delete this one — say so instead of pretending it went.
                    Log.w(TAG, "could not delete ${f.name}")
                }
            }

        // ── 3. Cache ──
        try { base.cacheDir?.listFiles()?.forEach { it.deleteRecursively() } } catch (_: Throwable) {}

        // ── 4. Forget saved Wi-Fi networks ──
        val wifi = forgetWifi(base)

        // ── 5. Sign out of music apps (needs device owner) ──
        val apps = clearSignIns(base)

        // ── 6. Forget paired Bluetooth devices ──
        val bluetooth = forgetBluetooth(base)

        Log.i(TAG, "cleared: $filesCleared folders, $prefsCleared preference files, " +
                "wifi $wifi, apps $apps, bluetooth $bluetooth")
        return Report(filesCleared, prefsCleared, wifi, apps, bluetooth)
    }

    /**
     * Remove every saved Wi-Fi network and report how many of them went.
     */
    private fun forgetWifi(ctx: Context): String = try {
        val wm = ctx.getSystemService(Context.WIFI_SERVICE) as WifiManager
        // A null list counts as no saved networks, giving "0 of 0 removed".
        val networks = wm.configuredNetworks ?: emptyList()
        var removed = 0
        networks.forEach { network ->
            if (wm.removeNetwork(network.networkId)) removed++
        }
        // Commit the change; a refused commit does not undo the removals already made.
        try { wm.saveConfiguration() } catch (_: Throwable) {}
        "$removed of ${networks.size} removed"
    } catch (t: Throwable) {
        "failed: ${t.javaClass.simpleName}"
    }

    /**
     * Clear the user data of the installed sign-in apps. Only possible as the
     * device owner; "none installed" is a normal outcome.
     */
    private fun clearSignIns(ctx: Context): String {
        // clearApplicationUserData exists only from API 28.
        if (Build.VERSION.SDK_INT < 28) return "needs a newer system version"
        val dpm = ctx.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        // The call is allowed only for the device owner, so other callers stop here.
        if (!dpm.isDeviceOwnerApp(ctx.packageName)) return "not device owner"
        val installed = SIGN_IN_APPS.filter { pkg ->
            try { ctx.packageManager.getPackageInfo(pkg, 0); true } catch (_: Throwable) { false }
        }
        if (installed.isEmpty()) return "none installed"
        val results = installed.map { pkg ->
            // Wait up to 20 seconds for the result of the data wipe.
            val latch = CountDownLatch(1)
            var ok = false
            try {
                // The executor runs the callback on whichever thread delivers the result. This
                // thread is blocked on the latch, so the callback must not need it.
                dpm.clearApplicationUserData(Kiosk.admin(ctx), pkg, { r -> r.run() }) { _, success ->
                    ok = success
                    latch.countDown()
                }
                // If the wait times out, ok is still false and the app is reported "not cleared",
                // whatever happens afterwards.
                latch.await(20, TimeUnit.SECONDS)
            } catch (t: Throwable) {
                Log.w(TAG, "clear $pkg: $t")
            }
            "$pkg " + if (ok) "cleared" else "not cleared"
        }
        return results.joinToString(", ")
    }

    /**
     * Forget every paired Bluetooth device. Unpairing calls a method that is
     * not part of the public interface, so it is reached through reflection.
     */
    private fun forgetBluetooth(ctx: Context): String = try {
        val adapter = (ctx.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        val bonded = adapter?.bondedDevices ?: emptySet()
        if (bonded.isEmpty()) "none paired"
        else {
            var removed = 0
            bonded.forEach { device ->
                val gone = try {
                    // Any reflection failure, or a false result, counts that device as still
                    // paired.
                    device.javaClass.getMethod("removeBond").invoke(device) as Boolean
                } catch (_: Throwable) {
                    false
                }
                if (gone) removed++
            }
            "$removed of ${bonded.size} removed"
        }
    } catch (t: Throwable) {
        "failed: ${t.javaClass.simpleName}"
    }
}
