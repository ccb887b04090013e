package org.velleren.kidsplayer.offlinetest

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.PowerManager

/**
 * Wakes the app process at the planned time and reports it to
 * [KidActivity.onNudgeAlarm]. A short wake lock lets the handling get going.
 *
 * Precision: prefers `setExactAndAllowWhileIdle`; if that call throws,
 * [schedule] falls back to `setAndAllowWhileIdle`.
 */
class NudgeAlarm : BroadcastReceiver() {
    /**
     * Taking the wake lock may fail; the nudge is still delivered.
     */
    override fun onReceive(ctx: Context, intent: Intent) {
        runCatching {
            val wl = ctx.getSystemService(PowerManager::class.java)
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "pixplayer:nudge-alarm")
            // The timeout releases the lock after 6 s without an explicit release.
            wl.acquire(6_000)
        }
        KidActivity.onNudgeAlarm()
    }

    companion object {
        private const val ACTION = "org.velleren.kidsplayer.offlinetest.NUDGE"
        /**
         * Fixed request code 7 and action give the same PendingIntent each time, so a new schedule
         * replaces the pending alarm rather than adding one.
         */
        private fun pending(ctx: Context): PendingIntent {
            val i = Intent(ctx, NudgeAlarm::class.java).setAction(ACTION)
            return PendingIntent.getBroadcast(
                ctx, 7, i,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
        }

        /**
         * atElapsed uses the elapsedRealtime clock, not wall time. If both calls fail, nothing is
         * scheduled and no error is reported.
         */
        fun schedule(ctx: Context, atElapsed: Long) {
            val am = ctx.getSystemService(AlarmManager::class.java) ?: return
            val pi = pending(ctx)
            // Prefers exact; if the call throws (e.g. SecurityException without
            // the exact-alarm permission), falls back to setAndAllowWhileIdle.
            val exact = runCatching {
                am.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, atElapsed, pi)
            }
            if (exact.isFailure) {
                runCatching {
                    am.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, atElapsed, pi)
                }
            }
        }
    }
}
