/*
 * Tests the player's device-level jobs under Robolectric: first-run setup, the Wi-Fi and Bluetooth
 * pages, battery warnings, the kiosk lock task, the boot, update and alarm receivers, side-button
 * handling, system-panel closing, crash handling and an orientation log. Each test arranges system
 * state through shadows before or after launching through player(): network capabilities, scan
 * results, bonded devices, sticky battery broadcasts and the device owner. It then drives screens
 * with the Driver and reads results back from shadows, preferences, toasts and files. owner() runs
 * before player() where the kiosk must apply at start.
 */
package org.velleren.kidsplayer.offlinetest

import android.app.AlarmManager
import android.app.admin.DevicePolicyManager
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.os.BatteryManager
import android.os.Looper
import android.os.SystemClock
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWifiInfo
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h720dp-mdpi")
class DeviceTest {

    private val app: Context get() = RuntimeEnvironment.getApplication()
    /**
     * Mode 0 is MODE_PRIVATE, the same "kid" file the player reads.
     */
    private val kid get() = app.getSharedPreferences("kid", 0)

    /** The player with a grown-ups' PIN; [setupDone] false starts it as a new install. */
    private fun player(setupDone: Boolean = true, online: Boolean = true): Driver {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        // Offline is an active network whose capabilities lack INTERNET, which is how
        // setupSettles... later goes offline too.
        if (online) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        // setupDone decides between the setup steps and the kid's home. The PIN must match
        // grownUps().
        kid.edit().putString("pin", "2580").putBoolean("setupDone", setupDone).commit()
        return Driver().launch(LaunchActivity::class.java)
    }

    private fun Driver.grownUps() { tap("Grown-ups"); type("2580"); tap("OK") }
    private val Driver.kidScreen get() = top as KidActivity

    /** Taps the view whose text is exactly [label] (rows share words with other rows). */
    private fun Driver.tapRow(label: String) {
        // Exact text and isShown avoid both partial matches and rows hidden behind the current
        // page. first() throws if no such label is shown.
        val v = views().first { (it as? android.widget.TextView)?.text?.toString() == label && it.isShown }
        var t: android.view.View? = v
        // Labels sit inside clickable rows, so the walk climbs to the nearest clickable ancestor.
        // The !! fails the test if none is clickable.
        while (t != null && !t.isClickable) t = t.parent as? android.view.View
        t!!.performClick()
        settle()
    }

    private fun battery(level: Int, charging: Boolean = false) {
        // Scale 100 makes the level a percent. Sticky, so a receiver registered later still reads
        // the last value.
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100)
            .putExtra(BatteryManager.EXTRA_STATUS,
                if (charging) BatteryManager.BATTERY_STATUS_CHARGING else BatteryManager.BATTERY_STATUS_DISCHARGING))
    }

    private fun owner() {
        val dpm = app.getSystemService(DevicePolicyManager::class.java)
        // Making MixetteAdmin the device owner is what lets the player enter lock task and set its
        // allowlist.
        shadowOf(dpm).setDeviceOwner(ComponentName(app, MixetteAdmin::class.java))
    }

    // ─── the jobs, from the player's start ───────────────────────────────────

    @Test
    fun firstRunWalksTheSetupStepsAndFinishesAtTheKidsHome() {
        val d = player(setupDone = false)
        val titles = ArrayList<String>()
        // Steps 1 to 6 of 7: t[0] is the step counter and t[1] its title, and Next advances each
        // time.
        repeat(6) {
            val t = d.texts()
            assertEquals("Step ${it + 1} of 7", t[0])
            titles += t[1]
            d.tap("Next")
        }
        assertEquals(listOf("Welcome to Mixette", "Make Mixette the home screen", "Connect to Wi-Fi", "The side button",
            "Time zone", "Connect to the website"), titles)
        // The content step holds the finish until enough is added.
        assertTrue(d.texts().contains(MixSetup.contentTitle()))
        d.tapRow("Finish")
        // Finish with nothing added only toasts how much more is needed, and setup stays
        // unfinished.
        assertEquals(MixSetup.moreLine(0), ShadowToast.getTextOfLatestToast())
        assertFalse(d.kidScreen.setupDone())
        val root = PodSync.store(app).root
        // Three folders, each with a show.json under the PodSync store root, count as three added
        // items once the screen is redrawn. The root is deleted at the end so other tests start
        // without them.
        for (id in listOf("a", "b", "c")) File(root, id).apply { mkdirs() }.resolve("show.json").writeText("{}")
        d.kidScreen.redraw()
        assertTrue(d.texts().any { it.startsWith(MixSetup.addedLine(3)) })
        d.tapRow("Finish")
        assertTrue(d.kidScreen.setupDone())
        assertTrue(d.texts().contains("[Grown-ups]"))
        root.deleteRecursively()
    }

    @Test
    fun setupSettlesAfterAChangeCarriesTheOldStepAndSkipsTheContentOffline() {
        // The older build's step 7 is the trips step, which shows only with Spotify on.
        kid.edit().putInt(MixSetup.OLD_KEY, 7).putBoolean("spotifyOn", true).commit()
        val d = player(setupDone = false)
        // With the trips step present there are 8 steps, and the carried step lands on step 5.
        assertEquals(listOf("Step 5 of 8", "Music on trips"), d.texts().take(2))
        kid.edit().putBoolean("spotifyOn", false).commit()
        d.kidScreen.redraw()
        // With that step gone the count drops to 7, and step 5 becomes Time zone.
        assertEquals(listOf("Step 5 of 7", "Time zone"), d.texts().take(2))
        d.tap("Back")
        assertEquals("The side button", d.texts()[1])
        // Offline, the content step is skipped and the setup ends at the connect step's Next.
        val cm = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance())
        // From The side button: Time zone, then the connect step, whose Next finishes offline
        // because the content step is skipped.
        d.tap("Next"); d.tap("Next"); d.tap("Next")
        assertTrue(d.kidScreen.setupDone())
        assertTrue(d.texts().contains("[Grown-ups]"))
    }

    @Test
    fun wifiListsTheCurrentNetworkFirstThenTheStrongestAndConnectsWithThePassword() {
        val wm = app.getSystemService(WifiManager::class.java)
        fun net(name: String, level: Int) = ScanResult().apply { SSID = name; this.level = level; capabilities = "[WPA2-PSK]" }
        // Levels are dBm, so -50 is the strongest. The connected Home (-85) still comes first,
        // then Neighbour, then Cafe.
        shadowOf(wm).setScanResults(listOf(net("Cafe", -70), net("Home", -85), net("Neighbour", -50)))
        shadowOf(wm).setConnectionInfo(ShadowWifiInfo.newInstance().also { shadowOf(it).setSSID("Home") })
        val d = player()
        d.grownUps()
        d.tapRow("Wi-Fi")
        val t = d.texts()
        assertTrue(t.contains("Connected to Home"))
        assertEquals(listOf("Home", "Neighbour", "Cafe"), t.filter { it in setOf("Home", "Neighbour", "Cafe") })
        // One signal-bars view per listed network.
        assertEquals(3, d.views().count { it is SignalBarsView })
        d.tapRow("Cafe")
        d.type("secret123")
        d.tap("Connect")
        val last = shadowOf(wm).lastEnabledNetwork
        // The pair's second value is the attempt-to-connect flag, and the first is the network id
        // used to read back the saved configuration.
        assertTrue(last.second)
        val conf = shadowOf(wm).getWifiConfiguration(last.first)
        assertEquals("\"Cafe\"", conf.SSID)
        // WifiConfiguration keeps the SSID and key in double quotes, so the stored values carry
        // them.
        assertEquals("\"secret123\"", conf.preSharedKey)
        assertEquals("Wi-Fi", d.texts()[1])
    }

    @Test
    fun bluetoothListsPairedSpeakersFindsNewOnesPairsAndSwitchesOff() {
        val adapter = app.getSystemService(BluetoothManager::class.java).adapter
        shadowOf(adapter).setEnabled(true)
        fun dev(address: String, name: String): BluetoothDevice = adapter.getRemoteDevice(address).also {
            shadowOf(it).setName(name)
            // BluetoothClass has no public constructor, so it is built reflectively with the
            // loudspeaker class. The page shows such devices as "Speaker".
            shadowOf(it).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass::class.java,
                ClassParameter.from(Int::class.javaPrimitiveType, BluetoothClass.Device.AUDIO_VIDEO_LOUDSPEAKER)))
        }
        shadowOf(adapter).setBondedDevices(setOf(dev("00:11:22:33:44:55", "Kitchen")))
        val d = player()
        d.grownUps()
        d.tapRow("Bluetooth speakers")
        assertTrue(d.texts().containsAll(listOf("Bluetooth is on", "Kitchen", "Speaker")))
        d.tapRow("Look for speakers")
        assertTrue(adapter.isDiscovering)
        // Looking opens the pairing window and sets the nudge for its end.
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm()
        // The trigger lies within one second below PAIRING_MS from now, which allows for time
        // passing between scheduling and this check.
        assertTrue(alarm!!.triggerAtMs - SystemClock.elapsedRealtime() in Kiosk.PAIRING_MS - 1_000..Kiosk.PAIRING_MS)
        // With a created bond, tapping the found device starts pairing, and the page toasts it.
        val garden = dev("66:77:88:99:AA:BB", "Garden").also { shadowOf(it).setCreatedBond(true) }
        app.sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, garden))
        d.settle()
        assertTrue(d.texts().containsAll(listOf("Looking…", "Garden", "Tap to pair")))
        d.tapRow("Garden")
        assertEquals("Pairing with Garden", ShadowToast.getTextOfLatestToast())
        // Leaving the page stops looking.
        d.back()
        assertFalse(adapter.isDiscovering)
        d.tapRow("Bluetooth speakers")
        // Tapping the status row switches the adapter off, and the label follows.
        d.tapRow("Bluetooth is on")
        assertFalse(adapter.isEnabled)
        assertTrue(d.texts().contains("Bluetooth is off"))
    }

    @Test
    fun batteryWarnsAtTwentyAndTenOnceEachAndForgetsWhenCharged() {
        val d = player()
        fun card() = d.texts().contains(BatteryAlert.KID_TEXT)
        battery(50); d.settle()
        assertFalse(card())
        assertEquals("Battery 50 percent", d.kidScreen.battery.contentDescription)
        // A reading without a level leaves the glyph as it was.
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)); d.settle()
        assertEquals("Battery 50 percent", d.kidScreen.battery.contentDescription)
        assertEquals(50, d.kidScreen.battery.level)
        battery(19); d.settle()
        assertTrue(d.texts().containsAll(listOf("19%", BatteryAlert.grownUpTitle(19), BatteryAlert.grownUpText())))
        d.tapRow("OK")
        assertFalse(card())
        // Dismissing the 19% card stores "20,0". The later 30% reading brings it back to "0,0",
        // after which 19% warns again.
        assertEquals("20,0", kid.getString("batteryAlert", null))
        battery(15); d.settle()
        // 15% is in the same band as 19%, so no second card.
        assertFalse(card())
        // Plugged in, the card waits no more; the second level still fires after unplugging.
        battery(9, charging = true); d.settle()
        // While charging, the 9% card is held back; the same level unplugged shows it.
        assertFalse(card())
        battery(9); d.settle()
        assertTrue(card())
        // The grown-ups' box stands in the grown-ups' area while the battery is low.
        d.tapRow("OK")
        d.grownUps()
        // The grown-ups' area shows the low-battery box with the current level, 9.
        assertTrue(d.texts().contains(BatteryAlert.grownUpTitle(9)))
        d.back()
        battery(30); d.settle()
        assertEquals("0,0", kid.getString("batteryAlert", null))
        battery(19); d.settle()
        assertTrue(card())
    }

    @Test
    fun kioskLocksOnADeviceOwnerLetsInTheOnStreamingAppsAndIsLeftFromGrownUps() {
        owner()
        kid.edit().putBoolean("spotifyOn", true).commit()
        val d = player()
        val dpm = app.getSystemService(DevicePolicyManager::class.java)
        val admin = ComponentName(app, MixetteAdmin::class.java)
        assertTrue(shadowOf(d.kidScreen).isLockTask)
        val pkgs = dpm.getLockTaskPackages(admin).toList()
        // The allowlist is the player itself, the package of whichever streaming service is
        // switched on, and the updater package, in that order.
        assertEquals(listOf(app.packageName, "com.spotify.music", "com.calreria.updating"), pkgs)
        kid.edit().putBoolean("amazonOn", true).putBoolean("spotifyOn", false).commit()
        // Kiosk.apply rebuilds the allowlist from the current preferences without relaunching the
        // activity.
        Kiosk.apply(app)
        assertEquals(listOf(app.packageName, "com.amazon.mp3", "com.calreria.updating"), dpm.getLockTaskPackages(admin).toList())
        d.grownUps()
        d.tapRow("Kiosk mode")
        d.tap("Leave kiosk mode")
        // Robolectric's device policy keeps its owner; the lock, the allowlist and the home go.
        assertEquals("Kiosk mode is off.", ShadowToast.getTextOfLatestToast())
        assertFalse(shadowOf(d.kidScreen).isLockTask)
        assertEquals(0, dpm.getLockTaskPackages(admin).size)
    }

    @Test
    fun provisioningEndsInTheKioskAndABootReopensThePlayer() {
        BootOpen().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        // Without a device owner the boot receiver starts nothing.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
        owner()
        val c = Robolectric.buildActivity(PolicyComplianceActivity::class.java).setup()
        // The provisioning step answers RESULT_OK and finishes, having already set the lock-task
        // allowlist.
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(c.get()).resultCode)
        assertTrue(c.get().isFinishing)
        val dpm = app.getSystemService(DevicePolicyManager::class.java)
        assertTrue(dpm.getLockTaskPackages(ComponentName(app, MixetteAdmin::class.java)).contains(app.packageName))
        BootOpen().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        // Once provisioned, a boot reopens KidActivity.
        assertEquals(KidActivity::class.java.name, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.component?.className)
    }

    @Test
    fun sideButtonPlaysAndPausesAndBouncesOnlyOnTheKidsScreen() {
        // The permission lets PixKeys switch its key handling on from the player.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_SECURE_SETTINGS)
        val d = player()
        // Switched on at the start, as the player may; not running here, it is switched off and on again.
        d.wait(1.0)
        assertTrue(PixKeys.isOn(app))
        assertTrue(PixKeys.kidMode)
        assertTrue(PixKeys.pixInFront)
        val a = d.kidScreen
        // A local file is enough to put a story in the playing state after the looper settles.
        a.playStoryParts("Tale", "pix:story:tale", 1, { _, mp -> mp.setDataSource("file:///tale.mp3") }, {}, {})
        d.settle()
        assertTrue(a.storyPlaying())
        // A "press" key event toggles the playing story, pausing it here.
        PixKeys.press(app, "press")
        d.settle()
        assertFalse(a.storyPlaying())
        PixKeys.onBounce!!("com.example.game")
        // The bounce callback appends its line to pixlink.log in the app's files directory.
        assertTrue(File(app.filesDir, "pixlink.log").readText().contains("back from com.example.game"))
        d.grownUps()
        // Entering the grown-ups' area clears kid mode, and going back sets it again.
        assertFalse(PixKeys.kidMode)
        d.back()
        assertTrue(PixKeys.kidMode)
    }

    @Test
    fun systemPanelsAreClosedOnTheKidsScreenButThePowerMenuIsLeftAMinute() {
        val d = player()
        fun focusLost(): Int {
            val before = shadowOf(RuntimeEnvironment.getApplication()).broadcastIntents.size
            // The private dispatch is called reflectively to stand for the window losing focus.
            // Only ACTION_CLOSE_SYSTEM_DIALOGS broadcasts sent after that point are counted.
            ReflectionHelpers.callInstanceMethod<Any>(d.top.window.decorView.viewTreeObserver, "dispatchOnWindowFocusChange",
                ClassParameter.from(Boolean::class.javaPrimitiveType, false))
            return shadowOf(RuntimeEnvironment.getApplication()).broadcastIntents.drop(before)
                .count { it.action == Intent.ACTION_CLOSE_SYSTEM_DIALOGS }
        }
        assertEquals(1, focusLost())
        // After the power menu's own close broadcast, a focus loss sends nothing while its window
        // lasts.
        app.sendBroadcast(Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", SystemPanels.REASON_POWER_MENU))
        d.settle()
        assertEquals(0, focusLost())
        // Running the main looper past POWER_MENU_MS plus one second ends that window, so panels
        // are closed again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SystemPanels.POWER_MENU_MS + 1_000))
        assertEquals(1, focusLost())
    }

    @Test
    fun theNudgeAlarmTheForegroundServiceAndAnUpdateBringThePlayerBack() {
        val d = player()
        // Starting the player also starts LinkKeeper.
        assertEquals(LinkKeeper::class.java.name, shadowOf(RuntimeEnvironment.getApplication()).nextStartedService.component?.className)
        // The added page shows the alarm receiver redraws the running kid's screen.
        d.kidScreen.pages.add { d.kidScreen.text("nudged", 14f, 0) }
        NudgeAlarm().onReceive(app, Intent())
        d.settle()
        assertTrue(d.texts().contains("nudged"))
        PackageReplaced().onReceive(app, Intent(Intent.ACTION_MY_PACKAGE_REPLACED))
        // An app update restarts KidActivity through its receiver.
        assertEquals(KidActivity::class.java.name, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.component?.className)
    }

    @Test
    fun aThirdCrashInTwoMinutesGoesToThePreviousHandlerWithoutARestart() {
        // The previous handler is restored in finally, and the private installed flag is reset
        // both before and after, so install runs here and later tests start clean.
        val old = Thread.getDefaultUncaughtExceptionHandler()
        var handed: Throwable? = null
        try {
            Thread.setDefaultUncaughtExceptionHandler { _, e -> handed = e }
            ReflectionHelpers.setField(CrashReturn, "installed", false)
            val now = System.currentTimeMillis()
            // The earlier crashes were 200 s, 60 s and 30 s ago. Against two minutes the first
            // falls out, so this crash is the third in the window and goes to the previous handler
            // with no restart alarm.
            app.getSharedPreferences("crash", 0).edit().putString("times", "${now - 200_000},${now - 60_000},${now - 30_000}").commit()
            CrashReturn.install(app)
            val boom = IllegalStateException("boom")
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), boom)
            assertEquals(boom, handed)
            assertNull(shadowOf(app.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm())
            // The crash older than the window is dropped; this one is kept.
            assertEquals(3, app.getSharedPreferences("crash", 0).getString("times", "")!!.split(',').size)
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(old)
            ReflectionHelpers.setField(CrashReturn, "installed", false)
        }
    }

    @Test
    fun theOrientationCheckLogsOneReadingAgainstTheScreensTop() {
        val sm = app.getSystemService(SensorManager::class.java)
        val acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        // The accelerometer must exist before the player starts so that the check can register for
        // it.
        shadowOf(sm).addSensor(acc)
        player()
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(acc).setValues(floatArrayOf(0f, 9.8f, 0.5f)).build())
        // The first reading has gravity along y (screen top up) and the second along x. Only one
        // line is logged, so the check takes a single reading and ignores the rest.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(acc).setValues(floatArrayOf(9.8f, 0f, 0f)).build())
        val lines = ShadowLog.getLogsForTag("PixOrient").map { it.msg }
        assertEquals(1, lines.size)
        assertTrue(lines[0], lines[0].contains("MATCH: the picture is upright"))
    }
}
