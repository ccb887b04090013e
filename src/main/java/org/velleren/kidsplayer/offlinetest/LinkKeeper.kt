/*
 * Runs a foreground service that shows an ongoing, minimum-importance notification; tapping it
 * opens the kid screen through KidActivity.frontIntent. Callers use the companion's start, which
 * uses startForegroundService on Android O and later. onStartCommand then creates the channel if
 * it is missing, builds the notification and calls startForeground. START_STICKY asks the system
 * to recreate the service if it is killed.
 */
package org.velleren.kidsplayer.offlinetest

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

/**
 * Foreground service with a visible, ongoing notification that tells the
 * family the app is ready, also without internet. Tapping the notification
 * brings the kid screen to the front.
 */
class LinkKeeper : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val nm = getSystemService(NotificationManager::class.java)
        // Channels exist only from Android O, and the channel is created only when absent, so
        // later starts reuse it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            nm.getNotificationChannel(CHANNEL) == null) {
            nm.createNotificationChannel(
                NotificationChannel(
                    CHANNEL, "Mixette is ready",
                    NotificationManager.IMPORTANCE_MIN
                ).apply {
                    setShowBadge(false)
                    description = "Keeps the music ready, also without internet."
                }
            )
        }
        val open = PendingIntent.getActivity(
            this, 0, KidActivity.frontIntent(this),
            PendingIntent.FLAG_IMMUTABLE
        )
        val note = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            Notification.Builder(this, CHANNEL) else Notification.Builder(this))
            .setSmallIcon(R.drawable.ic_note)
            .setContentTitle("Mixette is ready")
            .setContentIntent(open)
            .setOngoing(true)
            .build()
        // From Android Q the call also names the media-playback foreground type; older versions
        // take no type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The same id on every start replaces the shown notification instead of adding
            // another.
            startForeground(1, note, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
        } else {
            startForeground(1, note)
        }
        return START_STICKY
    }

    companion object {
        private const val CHANNEL = "pix_ready"

        /** Fire-and-forget starter; never throws (failure is told to the caller). */
        fun start(ctx: Context) = runCatching {
            val i = Intent(ctx, LinkKeeper::class.java)
            // A service started this way must call startForeground soon, which onStartCommand
            // does.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                ctx.startForegroundService(i)
            else
                ctx.startService(i)
        }
    }
}
