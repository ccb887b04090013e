/*
 * Logs device admin callbacks through Kiosk, including whether the app is device owner at that
 * moment; enabling admin and finishing QR provisioning also ask Kiosk to apply its setup, passing
 * a reason string.
 */
package org.velleren.kidsplayer.offlinetest

import android.app.admin.DeviceAdminReceiver
import android.content.Context
import android.content.Intent

/** Device admin receiver; admin, provisioning and lock-task events are logged through [Kiosk]. */
class MixetteAdmin : DeviceAdminReceiver() {
    override fun onEnabled(context: Context, intent: Intent) {
        Kiosk.log("admin enabled; device owner = ${Kiosk.isOwner(context)}")
        Kiosk.applyWhenSetUp(context, "admin enabled")
    }

    override fun onProfileProvisioningComplete(context: Context, intent: Intent) {
        Kiosk.log("QR setup complete; device owner = ${Kiosk.isOwner(context)}")
        // The QR setup mark is recorded before Kiosk applies its setup for this event.
        InstallReport.markQrSetup(context)
        Kiosk.applyWhenSetUp(context, "QR setup complete")
    }

    override fun onLockTaskModeEntering(context: Context, intent: Intent, pkg: String) {
        Kiosk.log("entering lock task ($pkg)")
    }

    override fun onLockTaskModeExiting(context: Context, intent: Intent) {
        Kiosk.log("leaving lock task")
    }
}
