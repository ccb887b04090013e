package org.velleren.kidsplayer.offlinetest

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Receives the install session's status and hands it to [AppUpdater.result]. */
class UpdateResult : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        AppUpdater.result(context, intent)
    }
}
