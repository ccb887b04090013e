package org.velleren.kidsplayer.offlinetest

import android.accessibilityservice.AccessibilityService
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import android.view.KeyEvent
import android.view.accessibility.AccessibilityEvent

/**
 * The side-button monitor.
 *
 * Turns a press of the camera button into play/pause, and while a kid screen is up
 * sends anything else that comes forward (other apps, recent apps, the pull-down
 * panel) back to the kid screen.
 *
 * The service can also switch itself on and off in the system list when the app
 * holds WRITE_SECURE_SETTINGS.
 */
class PixKeys : AccessibilityService() {

    private var lastDown = -1L
    private var lastBounce = 0L
    private var lastClose = 0L
    private var installerSet: Set<String>? = null

    override fun onServiceConnected() {
        super.onServiceConnected()
        connected = true
        Log.i("", "connected")
    }

    override fun onUnbind(intent: Intent?): Boolean {
        connected = false
        Log.i("", "unbound")
        return super.onUnbind(intent)
    }

    override fun onDestroy() {
        connected = false
        super.onDestroy()
    }

    /**
     * Fires when a window comes forward.
     */
    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        if (event == null) return
        // Tell the Amazon session when its window shows while it is allowed.
        if (event.eventType == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
            if (event.packageName?.toString() == "" && AmazonSession.allowAmazon()) {
                AmazonSession.amazonWindowSeen()
            }
        }
        // Everything below only applies while a kid screen is up.
        if (!kidMode) return
        if (event.eventType != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) return
        val pkg = event.packageName?.toString() ?: return
        val cls = event.className?.toString().orEmpty()
        // Close the pulled-down panel as soon as it shows.
        if (pkg == SYSTEM_UI) {
            val words = event.text.joinToString(" ").take(40)
            Log.i("", "system window: class=$cls text=$words")
            if (isPullDownPanel(cls, words)) {
                closePanel(); return
            }
        }
        // The app's own screen is in front: nothing to bounce.
        if (pixInFront) return
        val recents = pkg == SYSTEM_UI && cls.contains("recents", ignoreCase = true)
        // Package of the current keyboard, which is always allowed.
        val keyboardPkg = Settings.Secure.getString(contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD)
            ?.substringBefore('/')
        if (!recents &&
            (
                pkg == packageName ||
                    pkg == "android" ||
                    pkg == SYSTEM_UI ||
                    pkg == keyboardPkg ||
                    pkg == SPOTIFY
                )
        ) return
        if (!recents && pkg == "" && AmazonSession.allowAmazon()) {
            Log.i("", "Amazon Music let through (opening a playlist)"); return
        }
        // While an update is installing, its installer is let through - but not
        // Settings when the app can already install.
        if (!recents && AppUpdater.installing(this) && pkg in installers() &&
            (pkg != SETTINGS || !AppUpdater.canInstall(this))
        ) {
            Log.i("", "update: let $pkg through"); return
        }
        val now = SystemClock.uptimeMillis()
        if (now - lastBounce < 700) return
        lastBounce = now
        onBounce?.invoke(if (recents) "recent apps" else pkg)
        try {
            startActivity(KidActivity.frontIntent(this))
        } catch (t: Throwable) {
        }
    }

    /**
     * A pull-down panel running in System UI, recognised by its class name and the
     * text it shows.
     */
    private fun isPullDownPanel(cls: String, words: String): Boolean {
        val c = cls.lowercase()
        val t = words.lowercase()
        // not the volume popup, the power menu or recent apps
        if ("volume" in c || "globalactions" in c || "recents" in c) return false
        if ("volume" in t || "power" in t) return false
        return ("notification shade" in t || "quick settings" in t) ||
            ("notificationshade" in c) || ("statusbarwindow" in c) ||
            ("quicksettings" in c) || ("qspanel" in c)
    }

    private fun closePanel() {
        val now = SystemClock.uptimeMillis()
        if (now - lastClose < 500) return
        lastClose = now
        Log.i("", "closed the pull-down panel on a kid screen")
        onBounce?.invoke("the pull-down panel")
        if (Build.VERSION.SDK_INT >= 31) {
            performGlobalAction(AccessibilityService.GLOBAL_ACTION_DISMISS_NOTIFICATION_SHADE)
        } else {
            @Suppress("DEPRECATION")
            sendBroadcast(Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS))
        }
    }

    /** Who installs apps here, asked once. */
    private fun installers(): Set<String> {
        return installerSet ?: AppUpdater.installerPackages(this).also { installerSet = it }
    }

    override fun onInterrupt() {}

    override fun onKeyEvent(event: KeyEvent): Boolean {
        // Only the camera button (27) and the focus key (80) are handled; every
        // other key is left alone.
        if (event.keyCode != KeyEvent.KEYCODE_CAMERA && event.keyCode != KeyEvent.KEYCODE_FOCUS) return false
        if (event.keyCode == KeyEvent.KEYCODE_CAMERA) {
            Log.i("", "side button ${if (event.action == KeyEvent.ACTION_DOWN) "down" else ""}")
        }
        if (event.keyCode == KeyEvent.KEYCODE_CAMERA) {
            if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
                // A press is counted once, by its DOWN's time, which a repeated DOWN
                // and its UP share. An UP whose DOWN was not seen (the press that woke
                // the screen) counts as a press of its own.
                lastDown = event.downTime
                press(this, "press")
            } else if (event.action == KeyEvent.ACTION_UP && event.downTime != lastDown) {
                lastDown = event.downTime
                press(this, "release after wake")
            }
        }
        return true // swallow it, so the system does not react to the button
    }

    companion object {
        private const val SETTINGS = "com.android.settings"
        private const val SYSTEM_UI = "com.android.systemui"
        private const val SPOTIFY = "com.spotify.music"

        /** True while other apps are bounced back to the kid screen. */
        @Volatile
        var kidMode = false

        /** True while the app's own screen is in front, so nothing is bounced. */
        @Volatile
        var pixInFront = false
        var onBounce: ((String) -> Unit)? = null

        /** True while the service is bound. */
        @Volatile
        var connected = false

        /** What the listener does when the side button is pressed. Null means the
         *  fallback below. */
        var onPress: ((String) -> Unit)? = null

        /** The stuck service is restarted once at most. */
        private var restarted = false

        /** Handles a side-button press: the set handler, then the Amazon session, then
         *  pausing Amazon Music where it is off, otherwise the play/pause media key. */
        fun press(ctx: Context, how: String) {
            onPress?.let {
                it.invoke(how); return
            }
            if (AmazonSession.play != null) {
                AmazonSession.playKey(ctx); return
            }
            // With Amazon Music off on this player, a playing Amazon Music session is
            // only ever paused, and nothing is started.
            if (!ctx.getSharedPreferences("", Context.MODE_PRIVATE)
                    .getBoolean("amazonOn", false) && MediaFallback.hasAccess(ctx)) {
                val mc = try {
                    val msm = ctx.getSystemService(MediaSessionManager::class.java)
                    msm?.getActiveSessions(
                        ComponentName(ctx, PixNotifListener::class.java)
                    )?.firstOrNull()
                } catch (t: Throwable) {
                    null
                }
                if (mc?.packageName == "") {
                    val playing = mc?.playbackState?.state == PlaybackState.STATE_PLAYING
                    AmazonSession.log("side button: Amazon Music is off on this player, " +
                        (if (playing) "pause" else "nothing started"))
                    if (playing) {
                        try {
                            mc?.transportControls?.pause()
                        } catch (t: Throwable) {
                        }
                    }
                    return
                }
            }
            val am = ctx.getSystemService(AudioManager::class.java)
            am.dispatchMediaKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE))
            am.dispatchMediaKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE))
        }

        /** True if the accessibility listener is switched on. */
        fun isOn(ctx: Context): Boolean {
            val enabled = Settings.Secure.getString(
                ctx.contentResolver,
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
            ) ?: return false
            val mine = ComponentName(ctx, PixKeys::class.java)
            return enabled.split(':').any { ComponentName.unflattenFromString(it) == mine }
        }

        /**
         * True if the app holds WRITE_SECURE_SETTINGS, so it can switch the service on
         * and off itself.
         */
        fun canAutoOn(ctx: Context): Boolean =
            ctx.checkSelfPermission(android.Manifest.permission.WRITE_SECURE_SETTINGS) ==
                PackageManager.PERMISSION_GRANTED

        private fun others(ctx: Context): MutableList<String> {
            val mine = ComponentName(ctx, PixKeys::class.java)
            return (
                Settings.Secure.getString(
                    ctx.contentResolver,
                    Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
                ) ?: ""
                ).split(':').filter { it.isNotBlank() && ComponentName.unflattenFromString(it) != mine }
                .toMutableList()
        }

        private fun write(ctx: Context, services: List<String>) {
            Settings.Secure.putString(
                ctx.contentResolver,
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                services.joinToString(":")
            )
            if (services.isNotEmpty()) {
                Settings.Secure.putInt(ctx.contentResolver, Settings.Secure.ACCESSIBILITY_ENABLED, 1)
            }
        }

        /** Switches the service on if the app may and it is not on yet. Returns false
         *  when the app lacks the permission. */
        fun autoOn(ctx: Context): Boolean {
            if (!canAutoOn(ctx)) return false
            if (!isOn(ctx)) {
                try {
                    write(ctx, others(ctx) + ComponentName(ctx, PixKeys::class.java).flattenToString())
                    Log.i("", "switched on by Mixette (kiosk set-up)")
                } catch (t: Throwable) {
                    Log.i("", "could not switch on: $t")
                }
            }
            return true
        }

        /**
         * A service that shows as on but is not connected is switched off and, after a
         * short delay, on again. Done at most once.
         */
        fun restartIfStuck(ctx: Context) {
            if (restarted || connected || !canAutoOn(ctx) || !isOn(ctx)) return
            restarted = true
            val app = ctx.applicationContext
            try {
                write(app, others(app))
                Handler(Looper.getMainLooper()).postDelayed({
                    try {
                        write(app, others(app) + ComponentName(app, PixKeys::class.java).flattenToString())
                    } catch (t: Throwable) {
                    }
                    Log.i("", "was on but not running: switched off and on again")
                }, 800)
            } catch (t: Throwable) {
            }
        }

        /**
         * Opens the system settings for this service: its own details screen on
         * Android 12 and up, otherwise the accessibility list with this service
         * highlighted.
         */
        fun openSettings(ctx: Context) = runCatching {
            val mine = ComponentName(ctx, PixKeys::class.java).flattenToString()
            val ok = if (Build.VERSION.SDK_INT >= 31) runCatching {
                ctx.startActivity(
                    Intent("android.settings.ACCESSIBILITY_DETAILS_SETTINGS")
                        .putExtra(Intent.EXTRA_COMPONENT_NAME, mine)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            }.isSuccess else false
            if (!ok) {
                ctx.startActivity(
                    Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
                        .putExtra(":settings:fragment_args_key", mine)
                        .putExtra(
                            ":settings:show_fragment_args",
                            Bundle().apply { putString(":settings:fragment_args_key", mine) }
                        )
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            }
        }
    }
}
