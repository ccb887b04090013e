package org.velleren.kidsplayer.offlinetest

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * Opens Mixette after boot. Stays inert unless this device is the Mixette owner; re-applies the
 * kiosk settings first.
 */
class BootOpen : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) return
        val app = context.applicationContext
        // Stays silent on devices where this app is not the owner.
        if (!Kiosk.isOwner(app)) return

        Log.i(Kiosk.TAG, "player started: opening Mixette (second lock: ${Kiosk.secondLock(app)})")
        // Kiosk settings are re-applied before Mixette opens; a failure here still lets the launch
        // go ahead.
        runCatching { Kiosk.apply(app) } // failures are ignored

        // New task: required when starting an activity from a non-activity context.
        runCatching { app.startActivity(KidActivity.frontIntent(app).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
            .onFailure { Log.i(Kiosk.TAG, "could not open Mixette at start: $it") }
    }
}
