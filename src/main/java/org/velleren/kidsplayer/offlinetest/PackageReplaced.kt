/*
 * Handles the app being updated: it tells AppUpdater, restarts LinkKeeper and brings the kid
 * screen back to the front.
 */
package org.velleren.kidsplayer.offlinetest

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

// Android sends MY_PACKAGE_REPLACED to the new version after an update;
// the kid screen is opened again from here.
class PackageReplaced : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_MY_PACKAGE_REPLACED) return
        val app = context.applicationContext
        AppUpdater.replaced(app)
        LinkKeeper.start(app)
        runCatching {
            // A receiver has no activity to start from, so NEW_TASK is needed, and a failure here
            // is only logged.
            val front = KidActivity.frontIntent(app)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            app.startActivity(front)
        }.onFailure { AppUpdater.log("could not open the kid screen after the update: $it") }
    }
}
