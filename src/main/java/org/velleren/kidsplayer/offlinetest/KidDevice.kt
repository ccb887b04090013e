/*
 * Adds the device side of KidActivity as extension functions. startDevice wires the side button, a
 * front-activity watch, kiosk entry on resume, battery and close-dialogs receivers, a focus
 * listener and an orientation check, and adds a destroy hook that undoes them. On every redraw
 * deviceOver sets kid mode from the page stack and may return the battery card to lay on top.
 * setupPage stands in for the home screen step by step, keeping its step in prefs under
 * MixSetup.KEY. The Bluetooth page, its search receiver and the found map share top-level state,
 * so a search result can redraw the page while it is attached.
 */
package org.velleren.kidsplayer.offlinetest

import android.app.Activity
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Typeface
import android.hardware.Sensor
import android.hardware.SensorManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.os.Bundle
import android.os.SystemClock
import android.provider.Settings
import android.text.InputType
import android.view.Gravity
import android.view.Surface
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import java.util.TimeZone
import kotlin.jvm.internal.Ref

// The device: first-run setup, Wi-Fi, Bluetooth speakers, battery, time zone, kiosk, side button.

private const val GREEN = 0xFF034D33.toInt()
/**
 * Each of these literals exceeds Int's range, so Kotlin types it as Long; toInt keeps the low 32
 * bits, which is the ARGB colour int the views take.
 */
private const val LIGHT = 0xFFE8F5EE.toInt()
private const val GREY = 0xFF4A4A4A.toInt()
private const val WHITE = 0xFFFFFFFF.toInt()

/** When the power menu last opened (elapsedRealtime), for SystemPanels' rule; 0 when never. */
@Volatile
private var powerMenuAt = 0L

/** Bluetooth devices in range found while the Bluetooth page looks, by address. */
private val found = LinkedHashMap<String, MixBluetooth.Dev>()

/** The Bluetooth page's found-device receiver, registered while it looks. */
private var btWatch: BroadcastReceiver? = null

/** The Bluetooth page's column as last built; the receiver redraws only while it is on screen. */
private var btPage: View? = null

/** Tells the side-button service whether one of the player's own screens is in front. */
private val frontWatch = object : Application.ActivityLifecycleCallbacks {
    // This is a set rather than a flag, so pixInFront stays true while any of the app's activities
    // is resumed and goes false only when the last one pauses.
    private val resumed = HashSet<Activity>()
    override fun onActivityResumed(a: Activity) { resumed += a; PixKeys.pixInFront = true }
    override fun onActivityPaused(a: Activity) { resumed -= a; PixKeys.pixInFront = resumed.isNotEmpty() }
    override fun onActivityCreated(a: Activity, b: Bundle?) {}
    override fun onActivityStarted(a: Activity) {}
    override fun onActivityStopped(a: Activity) {}
    override fun onActivitySaveInstanceState(a: Activity, b: Bundle) {}
    override fun onActivityDestroyed(a: Activity) {}
}

/** The device's start: side button, kiosk, battery, system panels and the orientation check. */
fun KidActivity.startDevice() {
    // The result of autoOn is not used here; parentDevice uses it to decide whether to open the
    // accessibility settings.
    PixKeys.autoOn(this)
    PixKeys.restartIfStuck(this)
    PixKeys.onBounce = { what -> PixLink.note("kid mode: back from $what") }
    // The press is posted to main, so sideButton runs from main's queue after PixKeys' call has
    // returned rather than inside it.
    PixKeys.onPress = { how -> main.post { sideButton(how) } }
    // frontWatch is one shared object, so it is unregistered first; otherwise a new KidActivity
    // starting while it is still registered would register it twice.
    application.unregisterActivityLifecycleCallbacks(frontWatch)
    application.registerActivityLifecycleCallbacks(frontWatch)
    // On a device-owner player the kiosk is declared and entered each time the screen comes up.
    resumeHooks += { if (Kiosk.setupDone(this)) Kiosk.enter(this) }

    // KidActivity's own receiver has taken the reading by the time the posted check runs.
    val batteryWatch = object : BroadcastReceiver() {
        override fun onReceive(c: Context, i: Intent) { main.post { batteryRead() } }
    }
    registerReceiver(batteryWatch, IntentFilter(Intent.ACTION_BATTERY_CHANGED))

    // The power menu announces itself with its reason; SystemPanels leaves it open for a while.
    val panels = object : BroadcastReceiver() {
        override fun onReceive(c: Context, i: Intent) {
            // Only a power-menu reason stamps powerMenuAt. Every other close-dialogs broadcast
            // leaves the last stamp in place for the focus listener below to compare against.
            if (SystemPanels.isPowerMenu(i.getStringExtra("reason"))) powerMenuAt = SystemClock.elapsedRealtime()
        }
    }
    registerReceiver(panels, IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS))
    // When the window loses focus in kid mode, a close-dialogs broadcast is sent unless
    // SystemPanels.shouldClose, given the current elapsedRealtime and powerMenuAt, says no.
    // Outside kid mode nothing is sent.
    window.decorView.viewTreeObserver.addOnWindowFocusChangeListener { has ->
        if (!has && PixKeys.kidMode && SystemPanels.shouldClose(SystemClock.elapsedRealtime(), powerMenuAt))
            // runCatching keeps a refused or failing broadcast from throwing out of the focus
            // listener.
            @Suppress("DEPRECATION") runCatching { sendBroadcast(Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) }
    }

    val sm = getSystemService(SensorManager::class.java)
    // orient is null when there is no SensorManager or no accelerometer; the destroy hook then has
    // no listener to unregister.
    val orient = sm?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)?.let { acc ->
        @Suppress("DEPRECATION") val rot = windowManager.defaultDisplay.rotation
        // Names which accelerometer axis is on top for the current display rotation, for the
        // listener's note. ROTATION_0 and any other value fall through to +y.
        val top = when (rot) {
            Surface.ROTATION_90 -> "+x (portrait right edge)"
            Surface.ROTATION_180 -> "-y (portrait bottom edge)"
            Surface.ROTATION_270 -> "-x (portrait left edge)"
            else -> "+y (portrait top edge)"
        }
        // Surface's rotation constants run from 0 to 3, so rot * 90 gives degrees. For example,
        // ROTATION_270 (3) gives "rotation 270" with top "-x (portrait left edge)".
        KidActivityOrientationListener(sm, top, "player start, rotation ${rot * 90}").also {
            sm.registerListener(it, acc, SensorManager.SENSOR_DELAY_NORMAL)
        }
    }

    // Each unregister is wrapped because unregistering a receiver that is no longer registered
    // throws.
    destroyHooks += {
        runCatching { unregisterReceiver(batteryWatch) }
        runCatching { unregisterReceiver(panels) }
        stopLooking()
        btPage = null
        orient?.let { sm.unregisterListener(it) }
        if (KidActivity.live === this) {
            // The shared PixKeys hooks and frontWatch are released only while this activity is
            // still KidActivity.live, so a newer instance that has already installed its own hooks
            // keeps them.
            PixKeys.onPress = null
            PixKeys.onBounce = null
            PixKeys.kidMode = false
            application.unregisterActivityLifecycleCallbacks(frontWatch)
        }
    }
}

/** The side button: play/pause of what the player plays, else PixKeys' own way. */
private fun KidActivity.sideButton(how: String) {
    // Every press is noted first, whichever branch then handles it.
    PixLink.note("side button: $how")
    val out = outside
    // Order matters: a running story takes the button before an outside player, and PixKeys
    // handles the press only when there is neither.
    when {
        storyActive() != null -> toggleStory()
        // The outside player's state has changed, so the screen is rebuilt to show it.
        out != null -> { out.toggle(); redraw() }
        else -> {
            // onPress is unset for the call, so if PixKeys.press looks at onPress it takes its own
            // path instead of posting back into sideButton. The saved hook is put back afterwards.
            val hook = PixKeys.onPress
            PixKeys.onPress = null
            PixKeys.press(this, how)
            PixKeys.onPress = hook
        }
    }
}

/**
 * The device's part of each redraw: the side button's kid mode and the system screens let in
 * follow the screen on show, and the battery card lies over the kid's screens while it waits.
 */
fun KidActivity.deviceOver(): View? {
    // Kid mode means no grown-ups' page is open and setup is done. During setup, kid mode stays
    // off even with an empty page stack.
    val kid = pages.isEmpty() && setupDone()
    PixKeys.kidMode = kid
    // With no pages open, the grown-ups' extras are closed. With pages open, a pairing window is
    // ended unless Kiosk.pairingLetIn still lets it run.
    if (pages.isEmpty()) Kiosk.closeGrownUpExtras(this) else if (!Kiosk.pairingLetIn) Kiosk.endPairing(this)
    val s = batteryState()
    // The card needs all three: kid mode, a pending warning in the saved state, and grownUpBox
    // holding for the current reading. If any one fails, nothing is laid over the screen.
    if (!kid || s.pending == 0 || !BatteryAlert.grownUpBox(batteryLevel, batteryCharging)) return null
    // While the story screen is up and its storyteller holds the battery card itself, no second
    // card is returned.
    if (storyShown && storyteller.holdsBatteryCard()) return null
    return batteryCard()
}

// ─── battery ──────────────────────────────────────────────────────────────────

private fun KidActivity.batteryState(): BatteryAlert.State = BatteryAlert.decode(prefs.getString("batteryAlert", null))

/** A battery reading: the glyph's look, and the warning levels kept for the card. */
private fun KidActivity.batteryRead() {
    // Level and charging are read once, so the glyph, its spoken text and the alert update all use
    // the same reading.
    val level = batteryLevel
    val charging = batteryCharging
    // A reading with nothing to act on (no level) leaves the glyph as it was.
    BatteryAlert.kidLook(level, charging)?.let { look ->
        battery.level = level
        battery.charging = charging
        // LOW is drawn red, CHARGING green and any other look grey.
        battery.color = when (look) {
            BatteryAlert.KidLook.LOW -> 0xFFC62828.toInt()
            BatteryAlert.KidLook.CHARGING -> GREEN
            else -> GREY
        }
        battery.contentDescription = BatteryAlert.kidSpoken(level, charging)
    }
    // The stored alert state is stepped by this reading. When update returns an equal state,
    // nothing is written or redrawn.
    val before = batteryState()
    val s = BatteryAlert.update(before, level, charging)
    if (s == before) return
    prefs.edit().putString("batteryAlert", BatteryAlert.encode(s)).apply()
    // A note is logged for every changed state that still has a warning pending, not only for a
    // new warning.
    if (s.pending > 0) PixLink.note("battery warning at $level%")
    // Only a change in pending causes a redraw, and only with no grown-ups' page open, since
    // deviceOver shows the card only then.
    if (s.pending != before.pending && pages.isEmpty()) redraw()
}

/** The card a low battery puts over the kid's screen: a line for the kid, then the grown-ups'. */
private fun KidActivity.batteryCard(): View {
    // The shade fills the screen and is clickable, so taps around the card land on it and never
    // reach the kid's screen beneath.
    val shade = FrameLayout(this).apply { setBackgroundColor(0x8C031E14.toInt()); isClickable = true }
    val card = vertical().apply {
        background = rounded(WHITE, 20)
        setPadding(dp(22), dp(20), dp(22), dp(20))
        addView(text(BatteryAlert.kidNumber(batteryLevel), 34f, 0xFFC62828.toInt(), Typeface.BOLD))
        addView(text(BatteryAlert.KID_TEXT, 20f, GREEN, Typeface.BOLD), lp(4))
        addView(text(BatteryAlert.grownUpTitle(batteryLevel), 16f, GREEN, Typeface.BOLD), lp(18))
        addView(text(BatteryAlert.grownUpText(), 14f, GREY), lp(4))
        addView(pill("OK", 0, GREEN, WHITE, 16f, 0, 0, 24) {
            // OK saves BatteryAlert.closed of the current state, and the redraw then has
            // deviceOver decide again from that saved state.
            prefs.edit().putString("batteryAlert", BatteryAlert.encode(BatteryAlert.closed(batteryState()))).apply()
            redraw()
        }, LinearLayout.LayoutParams(-1, dp(48)).apply { topMargin = dp(16) })
    }
    // -1 and -2 are MATCH_PARENT and WRAP_CONTENT. The card spans the width less 24dp on each side
    // and is centred vertically.
    shade.addView(card, FrameLayout.LayoutParams(-1, -2, Gravity.CENTER).apply { setMargins(dp(24), 0, dp(24), 0) })
    return shade
}

// ─── first-run setup ──────────────────────────────────────────────────────────

/** Whether the first-run setup is over. */
fun KidActivity.setupDone(): Boolean = prefs.getBoolean("setupDone", false)

private fun KidActivity.finishSetup() {
    // apply writes to disk in the background, but the in-memory prefs change at once, so setupDone
    // already reads true on the next redraw.
    prefs.edit().putBoolean("setupDone", true).apply()
    PixLink.note("setup done")
}

/**
 * Returns false when there is no active network, its capabilities are unknown, it lacks internet
 * capability, or any call throws.
 */
private fun KidActivity.online(): Boolean = runCatching {
    val cm = getSystemService(ConnectivityManager::class.java)
    cm.getNetworkCapabilities(cm.activeNetwork)?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
}.getOrDefault(false)

/** The first-run setup's page in place of the kid's home while setup is not done; null once it is. */
fun KidActivity.setupPage(): View? {
    // As soon as setupDone is true, this returns null and the kid's home is drawn instead.
    if (setupDone()) return null
    val sp = prefs.getBoolean("spotifyOn", false)
    val button = PixKeys.canAutoOn(this)
    val home = Kiosk.isOwner(this)
    // Absent keys become null rather than 0, so MixSetup.load can tell a step never saved from a
    // saved one. The older key is passed alongside the current one.
    val saved = if (prefs.contains(MixSetup.KEY)) prefs.getInt(MixSetup.KEY, 0) else null
    val old = if (prefs.contains(MixSetup.OLD_KEY)) prefs.getInt(MixSetup.OLD_KEY, 0) else null
    // settle gets the loaded step together with sp, button and home. The same three flags decide
    // the step numbers, Back and Next below.
    val step = MixSetup.settle(MixSetup.load(saved, old), sp, button, home)
    // The content step can be skipped outright. When librarySkip agrees given current
    // connectivity, setup is finished here and null is returned, so the home screen draws in this
    // same pass.
    if (step == MixSetup.CONTENT && MixSetup.librarySkip(online())) {
        finishSetup()
        return null
    }
    // go only saves the new step and redraws. The whole page is rebuilt from prefs, so no view
    // state carries over between steps.
    fun go(to: Int) {
        prefs.edit().putInt(MixSetup.KEY, to).apply()
        redraw()
    }
    // added counts the shows already in the pod store. It feeds the content step's text and
    // decides whether Finish may finish.
    val added = PodSync.store(this).ids().size
    val col = vertical().apply { setPadding(dp(24), dp(20), dp(24), dp(20)) }
    // The shown numbers come from MixSetup rather than the step constants, because which steps
    // appear depends on the three flags.
    col.addView(text("Step ${MixSetup.shownStep(step, sp, button, home)} of ${MixSetup.shownTotal(sp, button, home)}", 13f, GREY, Typeface.BOLD))
    val (title, body) = when (step) {
        MixSetup.WELCOME -> "Welcome to Mixette" to "Let's get this player ready for your child. It takes a few minutes."
        MixSetup.HOME -> "Make Mixette the home screen" to "Choose Mixette as the home app, so Home always brings your child to the player."
        MixSetup.WIFI -> "Connect to Wi-Fi" to "Choose your home network."
        MixSetup.BUTTON -> "The side button" to "Switch Mixette on in Android's accessibility settings: the side button then plays and pauses, and other apps give way to the player."
        MixSetup.TRIPS -> "Music on trips" to "Charge me before trips. " + BatteryAlert.grownUpText()
        MixSetup.TIME -> "Time zone" to "Choose where this player lives, so its clock is right."
        MixSetup.CONNECT -> "Connect to the website" to "On your phone, open the address below and enter the code."
        else -> MixSetup.contentTitle() to "${MixSetup.addedLine(added)}. ${MixSetup.moreLine(added)}"
    }
    col.addView(text(title, 26f, GREEN, Typeface.BOLD), lp(6))
    col.addView(text(body, 16f, GREY), lp(10))
    // This is a function rather than one LayoutParams, so each button gets its own instance.
    val wide = { LinearLayout.LayoutParams(-1, dp(48)).apply { topMargin = dp(14) } }
    when (step) {
        MixSetup.HOME -> col.addView(pill("Open home settings", 0, LIGHT, GREEN, 16f, 0, 0, 20) {
            runCatching { startActivity(Intent(Settings.ACTION_HOME_SETTINGS)) }
        }, wide())
        MixSetup.WIFI -> wifiList(col, true)
        MixSetup.BUTTON -> col.addView(pill("Open accessibility settings", 0, LIGHT, GREEN, 16f, 0, 0, 20) {
            PixKeys.openSettings(this)
        }, wide())
        MixSetup.TIME -> timeZoneList(col)
        MixSetup.CONNECT -> connectBox(col)
        MixSetup.CONTENT -> parentPods(col)
    }
    val nav = horizontal().apply { setPadding(dp(24), dp(8), dp(24), dp(16)) }
    // The welcome step has no Back button. This relies on WELCOME being the lowest step value.
    if (step > MixSetup.WELCOME) nav.addView(pill("Back", 0, LIGHT, GREEN, 16f, 0, 0, 20) {
        go(MixSetup.prev(step, sp, button, home))
    }, LinearLayout.LayoutParams(0, dp(48), 1f).apply { marginEnd = dp(12) })
    val last = step == MixSetup.CONTENT
    // On the content step the button reads Finish. It finishes only when libraryNext accepts the
    // count of added shows; otherwise it shows moreLine as a hint and stays on the step.
    nav.addView(pill(if (last) "Finish" else "Next", 0, GREEN, WHITE, 16f, 0, 0, 20) {
        when {
            !last -> go(MixSetup.next(step, sp, button, home))
            MixSetup.libraryNext(added) -> { finishSetup(); redraw() }
            else -> hint(MixSetup.moreLine(added))
        }
    }, LinearLayout.LayoutParams(0, dp(48), 1f))
    return vertical().apply {
        setBackgroundColor(0xFFFFFDF5.toInt())
        // Height 0 with weight 1 gives the scrolling column whatever the nav row leaves, so the
        // nav buttons stay at the bottom.
        addView(ScrollView(this@setupPage).apply { addView(col) }, LinearLayout.LayoutParams(-1, 0, 1f))
        addView(nav, lp())
    }
}

/** The website's pair code for the connect step, fetched off the main thread and retried. */
private fun KidActivity.connectBox(col: LinearLayout) {
    // A player already linked gets only the confirmation line, and no code is fetched.
    if (WebLink.connected(this)) {
        col.addView(text("Connected to the website.", 18f, GREEN, Typeface.BOLD), lp(16))
        return
    }
    val code = text("Getting a code…", 30f, GREEN, Typeface.BOLD)
    val address = text("", 15f, GREY)
    col.addView(code, lp(16))
    col.addView(address, lp(6))
    // Each attempt asks on a new thread and posts the answer back to main, where the views are
    // touched.
    fun fetch(attempt: Int) {
        Thread {
            val got = runCatching { WebLink.pairCode(this, BuildConfig.VERSION_NAME) }
            main.post {
                // If the page was left before the answer arrived, the view is detached: the answer
                // is dropped and no retry is queued.
                if (!code.isAttachedToWindow) return@post
                got.onSuccess {
                    code.text = WebLink.shownCode(it)
                    address.text = WebLink.claimUrl(this, it, setup = true)
                }.onFailure {
                    code.text = "No code yet. Trying again…"
                    // attempt indexes CODE_RETRY_MS and is capped at its last entry. With three
                    // waits, attempt 2 and every later attempt use the third wait.
                    val wait = MixSetup.CODE_RETRY_MS[attempt.coerceAtMost(MixSetup.CODE_RETRY_MS.size - 1)]
                    // The view is checked again when the wait ends, so leaving the page during a
                    // wait stops the retries.
                    main.postDelayed({ if (code.isAttachedToWindow) fetch(attempt + 1) }, wait)
                }
            }
        }.start()
    }
    fetch(0)
}

// ─── Wi-Fi ────────────────────────────────────────────────────────────────────

private fun Context.wifi(): WifiManager = applicationContext.getSystemService(WifiManager::class.java)

/** The network this player is on, or null. */
@Suppress("DEPRECATION")
private fun Context.currentWifi(): String? = runCatching { wifi().connectionInfo?.ssid }.getOrNull()
    ?.removeSurrounding("\"")?.takeIf { it.isNotBlank() && it != WifiManager.UNKNOWN_SSID }

/** The networks in range with four signal bars, strongest first and the current one on top. */
private fun KidActivity.wifiList(col: LinearLayout, setup: Boolean) {
    // prepareWifiScan runs before startScan. The results read below are whatever the manager holds
    // at that moment; "Look again" redraws to read them afresh.
    Kiosk.prepareWifiScan(this)
    @Suppress("DEPRECATION") runCatching { wifi().startScan() }
    val current = currentWifi()
    col.addView(text(current?.let { "Connected to $it" } ?: "Not connected to Wi-Fi", 15f, GREEN, Typeface.BOLD), lp(14))
    // Nameless networks are dropped. The rest are sorted by WifiNetworksComparator before
    // distinctBy, which keeps the first entry per SSID, so that order picks which access point
    // stands for each name. The last sort orders the list for setup or for the grown-ups, around
    // the current network (empty when there is none).
    val nets = runCatching { wifi().scanResults }.getOrNull().orEmpty()
        .filter { !it.SSID.isNullOrBlank() }
        .sortedWith(WifiNetworksComparator())
        .distinctBy { it.SSID }
        .sortedWith(if (setup) SetupWifiListComparator(current.orEmpty()) else ParentWifiComparator(current.orEmpty()))
    if (nets.isEmpty()) col.addView(text("No networks found yet.", 15f, GREY), lp(8))
    for (n in nets) {
        // calculateSignalLevel with 5 levels maps the RSSI to 0..4, the bar count SignalBarsView
        // draws.
        @Suppress("DEPRECATION") val bars = WifiManager.calculateSignalLevel(n.level, 5)
        col.addView(horizontal().apply {
            background = rounded(0xFFF3F7F4.toInt(), 12)
            setPadding(dp(14), dp(12), dp(14), dp(12))
            addView(SignalBarsView(this@wifiList, bars), LinearLayout.LayoutParams(dp(24), dp(18)).apply { marginEnd = dp(12) })
            addView(text(n.SSID, 16f, GREEN, Typeface.BOLD), LinearLayout.LayoutParams(0, -2, 1f))
            // currentWifi has already stripped the quotes, so current compares directly with the
            // scan's SSID.
            if (n.SSID == current) addView(text("Connected", 13f, GREY))
            // Each row pushes the password page for its SSID onto the page stack.
            setOnClickListener { openPage { wifiPassword(n.SSID) } }
        }, lp(8))
    }
    col.addView(pill("Look again", 0, LIGHT, GREEN, 15f, 0, 0, 20) { redraw() },
        LinearLayout.LayoutParams(-2, dp(44)).apply { topMargin = dp(12) })
}

/** A network's page: its password and Connect. */
private fun KidActivity.wifiPassword(ssid: String): View = parentScreen(ssid) { col ->
    var password = ""
    col.addView(text("Password (empty for an open network)", 15f, GREY), lp(16))
    // The typed password is kept in the page's local variable through the watcher, rather than
    // read from the field when Connect is tapped.
    col.addView(KidEditText(this).apply {
        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        addTextChangedListener(SetupWifiFieldWatcher { password = it })
    }, lp(6))
    col.addView(pill("Connect", 0, GREEN, WHITE, 16f, 0, 0, 24) {
        // Success only means the network was added and enabled. The page closes with "Connecting",
        // not with a confirmed connection.
        if (joinWifi(ssid, password)) {
            flash("Connecting to $ssid", false)
            closePage()
        } else flash("Could not connect to $ssid", false)
    }, LinearLayout.LayoutParams(-1, dp(48)).apply { topMargin = dp(14) })
}

/**
 * Adds and enables a network through the deprecated WifiConfiguration route; any exception gives
 * false.
 */
@Suppress("DEPRECATION")
private fun KidActivity.joinWifi(ssid: String, password: String): Boolean = runCatching {
    val conf = WifiConfiguration().apply {
        // WifiConfiguration wants the SSID and the pre-shared key in double quotes. An empty
        // password makes an open network, with key management NONE.
        SSID = "\"$ssid\""
        if (password.isEmpty()) allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE) else preSharedKey = "\"$password\""
    }
    // addNetwork returns -1 on failure. enableNetwork with true also disables the other configured
    // networks.
    val id = wifi().addNetwork(conf)
    id != -1 && wifi().enableNetwork(id, true)
}.getOrDefault(false)

// ─── time zone ────────────────────────────────────────────────────────────────

/** TimeZones' groups; a tap sets the zone on a kiosk player, elsewhere opens Android's settings. */
private fun KidActivity.timeZoneList(col: LinearLayout) {
    // The current zone is shown by its TimeZones label, or by its raw id when TimeZones has no
    // label for it.
    val now = TimeZone.getDefault().id
    col.addView(text("Now: " + (TimeZones.label(now) ?: now), 15f, GREEN, Typeface.BOLD), lp(14))
    for ((group, zones) in TimeZones.GROUPS) {
        col.addView(text(group, 13f, GREY, Typeface.BOLD), lp(16))
        for ((id, label) in zones) row(col, label) {
            // When setTimeZone returns false, the grown-up is sent to Android's date settings
            // instead.
            if (Kiosk.setTimeZone(this, id)) hint("Time zone: $label")
            else systemScreen(Intent(Settings.ACTION_DATE_SETTINGS))
        }
    }
}

/** Opens one of Android's screens from the grown-ups' pages, let into the kiosk first. */
private fun KidActivity.systemScreen(i: Intent) {
    // The intent is let into the kiosk before it is started. A missing activity or any other start
    // failure ends in the hint.
    Kiosk.allowFromGrownUps(this, i)
    runCatching { startActivity(i) }.onFailure { hint("This player has no such screen.") }
}

// ─── Bluetooth ────────────────────────────────────────────────────────────────

/** The Bluetooth page; leaving it stops looking for speakers. */
private fun KidActivity.openBluetooth() {
    // The ObjectRef lets the builder refer to itself. It is read at call time, after assignment,
    // so whenLeft gets the same builder the page was opened with, and leaving that page stops the
    // search.
    val build = Ref.ObjectRef<() -> View>()
    build.element = { bluetoothPage().apply { whenLeft(this, build.element) { stopLooking() } } }
    openPage(build.element)
}

/** Stops looking for speakers and lets the found-device receiver go. */
private fun KidActivity.stopLooking() {
    // With no receiver set, only MixBluetooth.stopLooking runs; the destroy hook calls this too.
    MixBluetooth.stopLooking(this)
    btWatch?.let { runCatching { unregisterReceiver(it) } }
    btWatch = null
}

/** The Bluetooth speakers' page: on/off, paired devices, looking for new ones, and the note lines. */
private fun KidActivity.bluetoothPage(): View = parentScreen("Bluetooth speakers") { col ->
    btPage = col
    MixBluetooth.prepare(this)
    // Both calls run on every build of the page, before the on/off state is read.
    MixBluetooth.nameAsMixette(this)
    val on = MixBluetooth.isOn(this)
    // The row flips the state read for this build. A failure gets a hint, and the page is redrawn
    // either way.
    row(col, if (on) "Bluetooth is on" else "Bluetooth is off", if (on) "Tap to switch it off" else "Tap to switch it on") {
        if (!MixBluetooth.setOn(this, !on)) hint("Bluetooth did not switch.")
        redraw()
    }
    // When Bluetooth is off, the page ends after the switch row.
    if (!on) return@parentScreen
    heading(col, "Paired")
    val paired = MixBluetooth.paired(this)
    if (paired.isEmpty()) col.addView(text("Nothing paired yet.", 15f, GREY), lp(8))
    for (d in paired) {
        val playing = MixBluetooth.connected(d.address)
        // The subtitle joins the non-empty parts: "label · playing here" when connected, otherwise
        // the label alone.
        row(col, d.name, listOf(MixBluetooth.label(d.kind), if (playing) "playing here" else "").filter { it.isNotEmpty() }.joinToString(" · ")) {
            openPage { speakerPage(d) }
        }
    }
    heading(col, "New devices")
    // The row reads "Looking…" while a search receiver is registered. Tapping starts a fresh
    // search either way.
    row(col, if (btWatch != null) "Looking…" else "Look for speakers", "Put the speaker in pairing mode first") { lookForSpeakers() }
    // Found devices that are already paired are left out, matched by address.
    for (d in found.values.filter { f -> paired.none { it.address == f.address } }) {
        row(col, d.name, "Tap to pair") {
            hint(if (MixBluetooth.pair(this, d.address)) "Pairing with ${d.name}" else "Could not pair with ${d.name}")
        }
    }
    row(col, "Android's Bluetooth settings") { systemScreen(Intent(Settings.ACTION_BLUETOOTH_SETTINGS)) }
    val notes = MixBluetooth.noteLines(this)
    // The notes appear only when MixBluetooth has any, one per line.
    if (notes.isNotEmpty()) col.addView(text(notes.joinToString("\n"), 11f, GREY), lp(20))
}

/** One paired device: connect or disconnect it, or forget it. */
private fun KidActivity.speakerPage(d: MixBluetooth.Dev): View = parentScreen(d.name) { col ->
    if (MixBluetooth.connected(d.address)) row(col, "Disconnect") {
        hint(if (MixBluetooth.disconnect(this, d.address)) "Disconnected" else "Could not disconnect")
        closePage()
    } else row(col, "Connect", "Play through ${d.name}") {
        hint(if (MixBluetooth.connect(this, d.address)) "Connecting to ${d.name}" else "Could not connect to ${d.name}")
        closePage()
    }
    row(col, "Forget", "Pair it again to use it") {
        hint(if (MixBluetooth.forget(this, d.address)) "${d.name} forgotten" else "Could not forget ${d.name}")
        closePage()
    }
}

/** Looks for devices in range, with the pairing screens let into the kiosk meanwhile. */
private fun KidActivity.lookForSpeakers() {
    // The pairing screens are let into the kiosk for Kiosk.PAIRING_MS.
    Kiosk.allowPairing(this)
    // Wakes the player when the pairing window ends, so it is closed again.
    NudgeAlarm.schedule(this, SystemClock.elapsedRealtime() + Kiosk.PAIRING_MS)
    // Any earlier search's receiver is unregistered first, so at most one is registered at a time.
    btWatch?.let { runCatching { unregisterReceiver(it) } }
    val watch = object : BroadcastReceiver() {
        override fun onReceive(c: Context, i: Intent) {
            when (i.action) {
                BluetoothDevice.ACTION_FOUND -> {
                    @Suppress("DEPRECATION") val d = i.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
                    // Only audio devices are kept, keyed by address, so a device found twice
                    // replaces its earlier entry.
                    if (d != null && MixBluetooth.isAudio(d)) found[d.address] = MixBluetooth.dev(d)
                }
                BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> {
                    // When discovery ends, the receiver unregisters itself. btWatch is cleared
                    // only if it still points to this receiver, so a newer search's receiver is
                    // not lost.
                    runCatching { unregisterReceiver(this) }
                    if (btWatch === this) btWatch = null
                }
            }
            // Every event redraws while the page is attached, including bond changes, which have
            // no branch of their own.
            if (btPage?.isAttachedToWindow == true) redraw()
        }
    }
    registerReceiver(watch, IntentFilter().apply {
        addAction(BluetoothDevice.ACTION_FOUND)
        addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
        addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
    })
    btWatch = watch
    // found is cleared after registering and before starting, so the list shows only this search's
    // devices.
    found.clear()
    // A refused start gets a hint, but the receiver stays registered as btWatch until stopLooking.
    if (!MixBluetooth.startLooking(this)) hint("Bluetooth cannot look for devices now.")
    redraw()
}

// ─── the grown-ups' rows ──────────────────────────────────────────────────────

/** The grown-ups' rows for the device: battery, Wi-Fi, Bluetooth, time zone, side button, kiosk. */
fun KidActivity.parentDevice(col: LinearLayout) {
    heading(col, "This player")
    // The battery box shows here whenever grownUpBox holds, whether or not the kid's card was
    // closed.
    if (BatteryAlert.grownUpBox(batteryLevel, batteryCharging)) col.addView(vertical().apply {
        background = rounded(0xFFFFF4C2.toInt(), 12, 0xFFFFDA02.toInt(), 2)
        setPadding(dp(14), dp(10), dp(14), dp(10))
        addView(text(BatteryAlert.grownUpTitle(batteryLevel), 16f, GREEN, Typeface.BOLD))
        addView(text(BatteryAlert.grownUpText(), 13f, GREY), lp(2))
    }, lp(8))
    // The Wi-Fi row opens the same list as setup, with setup false so the grown-ups' ordering is
    // used.
    row(col, "Wi-Fi", currentWifi() ?: "Not connected") { openPage { parentScreen("Wi-Fi") { wifiList(it, false) } } }
    row(col, "Bluetooth speakers", MixBluetooth.connectedName(this)?.let { "Playing on $it" }
        ?: if (MixBluetooth.isOn(this)) "On" else "Off") { openBluetooth() }
    val zone = TimeZone.getDefault().id
    row(col, "Time zone", TimeZones.label(zone) ?: zone) { openPage { parentScreen("Time zone") { timeZoneList(it) } } }
    row(col, "Side button", if (PixKeys.isOn(this)) "On: it plays and pauses" else "Off: tap to switch it on") {
        // Only when autoOn fails are the accessibility settings let into the kiosk and opened. The
        // row redraws either way.
        if (!PixKeys.autoOn(this)) {
            Kiosk.allowFromGrownUps(this, Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
            PixKeys.openSettings(this)
        }
        redraw()
    }
    row(col, "Kiosk mode", Kiosk.describe(this)) {
        // Only a device owner gets the kiosk page; any other player gets the hint.
        if (Kiosk.isOwner(this)) openPage { kioskPage() } else hint("Kiosk mode comes with the QR set-up of a reset phone.")
    }
}

/** Leaving kiosk mode for good: the lock, the home screen and the device owner go. */
private fun KidActivity.kioskPage(): View = parentScreen("Kiosk mode") { col ->
    col.addView(text(Kiosk.describe(this), 15f, GREY), lp(16))
    col.addView(text("Leaving kiosk mode unlocks this phone and gives Android's home screen back. Turning it on again needs a reset.", 15f, GREY), lp(10))
    col.addView(pill("Leave kiosk mode", 0, 0xFFC62828.toInt(), WHITE, 16f, 0, 0, 24) {
        // The result of leave picks the hint, and the page closes either way.
        hint(if (Kiosk.leave(this)) "Kiosk mode is off." else "Kiosk mode could not be turned off.")
        closePage()
    }, LinearLayout.LayoutParams(-1, dp(48)).apply { topMargin = dp(16) })
}
