package org.velleren.kidsplayer.offlinetest

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.util.Log

/**
 * After a crash, log it and re-open Mixette shortly afterwards.
 *
 * After MAX crashes inside WINDOW_MS we stop restarting and hand the crash
 * to the previous handler.
 */
object CrashReturn {

    /**
     * Two minutes.
     */
    private const val WINDOW_MS = 2 * 60_000L
    private const val MAX = 3
    private const val PREFS = "crash"

    @Volatile
    private var installed = false

    fun install(app: Context) {
        if (installed) return
        installed = true
        // The previous handler is captured before it is replaced so it can still run at the end.
        val default = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            // A failure here must not keep the previous handler from running.
            runCatching {
                Log.e("PixCrash", "crash on ${thread.name}: $error", error)
                PilotLog.add(app, "crash")
                // This call also records the current crash time.
                if (shouldRestart(app, System.currentTimeMillis())) {
                    val intent = Intent(app, LaunchActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    // FLAG_CANCEL_CURRENT replaces any earlier pending intent that has request
                    // code 7.
                    val pending = PendingIntent.getActivity(
                        app,
                        7,
                        intent,
                        PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                    )
                    val alarm = app.getSystemService(AlarmManager::class.java)
                    // ELAPSED_REALTIME fires 400 ms later by uptime and does not wake a sleeping
                    // device.
                    alarm?.set(
                        AlarmManager.ELAPSED_REALTIME,
                        SystemClock.elapsedRealtime() + 400L,
                        pending,
                    )
                    Log.e("PixCrash", "opening Mixette again")
                    // The alarm is set; end the process right away.
                    android.os.Process.killProcess(android.os.Process.myPid())
                    System.exit(10)
                }
            }
            // Reached only when a restart is refused or the block above threw.
            default?.uncaughtException(thread, error)
        }
    }

    /** Records this crash and tells whether a restart is still allowed. */
    private fun shouldRestart(app: Context, now: Long): Boolean {
        val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Unparseable entries and times outside the last WINDOW_MS, including future ones, are
        // dropped, then now is appended.
        val recent = prefs.getString("times", "").orEmpty()
            .split(',')
            .mapNotNull { it.toLongOrNull() }
            .filter { now - it in 0..WINDOW_MS }
            .plus(now)
        // commit writes synchronously, so the list is stored before the process is killed.
        prefs.edit().putString("times", recent.joinToString(",")).commit()
        // With MAX 3, the first and second crash in the window restart and the third does not.
        return CrashRules.restart(recent.size, MAX)
    }
}
