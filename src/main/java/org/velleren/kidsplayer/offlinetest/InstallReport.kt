package org.velleren.kidsplayer.offlinetest

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import com.google.gson.JsonObject

/**
 * One-time install report to the parent portal ([WebLink.installReport]).
 *
 * Only a fixed set of facts is sent (route taken, owner?, kiosk?, device brand/model/android/app
 * version) plus an event name and an optional reason.
 *
 *  - **one-time** — `sent` records which events have already gone; nothing is ever re-sent.
 *  - **evidence-gated** — `installed` is not sent for an owner install until the kiosk is locked or
 *    setup is done.
 *
 * Best-effort: an undelivered [due] event is retried on the next [sendDue] call because it was never
 * recorded in `sent`.
 */
object InstallReport {

    // Events not yet in [sent] that the current state calls for, in send order.
    fun due(sent: Set<String>, owner: Boolean, locked: Boolean, setupDone: Boolean): List<String> =
        buildList {
            if ("installed" !in sent && (!owner || locked || setupDone)) add("installed")
            if (!owner && "app-problem:not-owner" !in sent) add("app-problem:not-owner")
            // Only an owner install whose setup finished without the kiosk locking gets this
            // event.
            if (owner && !locked && setupDone && "app-problem:lock-refused" !in sent) add("app-problem:lock-refused")
            if (setupDone && "setup-done" !in sent) add("setup-done")
        }

    private const val PREFS = "installReport"
    const val QR_DONE = "qrDone"

    @Volatile
    private var busy = false

    private fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Records that this install was set up through the QR route; [route] reports it. */
    fun markQrSetup(ctx: Context) {
        prefs(ctx).edit().putBoolean(QR_DONE, true).apply()
    }

    /** How the install was set up, for the report: QR first, then device owner ("cable"), else "unknown". */
    fun route(owner: Boolean, qrDone: Boolean): String =
        when { qrDone -> "qr"; owner -> "cable"; else -> "unknown" }

    /** Build and send any newly-due events. Skipped while a send is already running. */
    fun sendDue(ctx: Context, appVersion: String, locked: Boolean, setupDone: Boolean) {
        if (busy) return
        busy = true
        // Cleared in finally so a throwing send does not block every later call.
        try { send(ctx, appVersion, locked, setupDone) } finally { busy = false }
    }

    private fun send(ctx: Context, appVersion: String, kioskActive: Boolean, settled: Boolean) {
        val p = prefs(ctx)
        val sent = p.getStringSet("sent", emptySet()) ?: emptySet()
        val isOwner = Kiosk.isOwner(ctx)
        val events = due(sent, owner = isOwner, locked = kioskActive, setupDone = settled)
        // Nothing due means no network call and no prefs write.
        if (events.isEmpty()) return
        // Works on a copy, so the stored set changes only through the write below.
        val updated = sent.toMutableSet()
        for (key in events) {
            // Keys split at the first colon into event and reason, so "app-problem:not-owner"
            // sends e "app-problem" with reason "not-owner", and "installed" sends no reason.
            val (event, reason) = key.split(":").let { it[0] to it.getOrNull(1) }
            val payload = JsonObject().apply {
                addProperty("e", event)
                if (reason != null) addProperty("reason", reason)
                addProperty("route", route(isOwner, p.getBoolean(QR_DONE, false)))
                addProperty("owner", isOwner)
                addProperty("kiosk", kioskActive)
                addProperty("brand", Build.MANUFACTURER ?: "")
                addProperty("model", Build.MODEL ?: "")
                addProperty("android", Build.VERSION.RELEASE ?: "")
                addProperty("app", appVersion)
            }
            // Record as sent only once delivered — a failed event retries next pass.
            if (WebLink.installReport(ctx, payload)) updated += key else break
        }
        // Also written after a failed send, so events delivered before the break stay recorded and
        // are not sent again.
        p.edit().putStringSet("sent", updated).apply()
    }
}
