package org.velleren.kidsplayer.offlinetest

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Receives the helper install's status and hands it to [UpdatingHelper.result]. */
class UpdatingHelperResult : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        UpdatingHelper.result(context, intent)
    }
}
