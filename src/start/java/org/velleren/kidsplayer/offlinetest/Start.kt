/*
 * The start: runs the player (StartPlayer, from LaunchActivity) or the offline test screen
 * (StartOffline, from MainActivity) in Robolectric the way a user would, taking the steps given
 * in -Dsteps. After each step it prints the texts on screen and saves target/screens/NN.png.
 * It asserts nothing; the tests use the same driver.
 *
 *   mvn -B test -Dtest=StartPlayer -Dsteps="tap:Grown-ups;type:1234;back;wait:2"
 *
 * Steps, separated by ';': tap:<words> (the view whose text or description holds the words),
 * type:<text> (into the focused or first empty field), back, wait:<seconds>, share:<text> (the
 * system's SEND of text/plain to ShareActivity), view:<uri> (the browser's return).
 */
package org.velleren.kidsplayer.offlinetest

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.util.DataSource
import org.velleren.kidsplayer.standins.AmazonApp
import org.velleren.kidsplayer.standins.SpotifySession
import org.velleren.kidsplayer.standins.StandIns
import java.io.File
import java.time.Duration

/** Drives the app's activities as a user would. */
class Driver {
    private val live = LinkedHashMap<Class<*>, ActivityController<out Activity>>()
    private var shot = 0

    /** The activity on screen. */
    val top: Activity get() = live.values.last().get()

    init {
        StandIns.start()
        SpotifySession.start()
        ShadowMediaPlayer.setMediaInfoProvider { _: DataSource -> ShadowMediaPlayer.MediaInfo(3_000, 0) }
    }

    /** Starts [cls] with [intent], then follows what it starts. */
    fun launch(cls: Class<out Activity>, intent: Intent = Intent()): Driver {
        intent.setClass(RuntimeEnvironment.getApplication(), cls)
        open(intent)
        settle()
        return this
    }

    private fun open(intent: Intent) {
        val cls = Class.forName(intent.component!!.className)
        val c = live[cls]
        if (c != null) {
            live.remove(cls)
            c.newIntent(intent).resume()
            live[cls] = c
        } else {
            @Suppress("UNCHECKED_CAST")
            live[cls] = Robolectric.buildActivity(cls as Class<Activity>, intent).setup()
        }
    }

    /** Runs posted work and follows the activities started meanwhile; finished ones go. */
    fun settle() {
        repeat(20) {
            shadowOf(Looper.getMainLooper()).idle()
            val app = shadowOf(RuntimeEnvironment.getApplication())
            var next = app.nextStartedActivity
            live.values.forEach { c -> shadowOf(c.get()).nextStartedActivity?.let { next = next ?: it } }
            while (next != null) {
                val n = next!!
                if (n.component?.packageName == RuntimeEnvironment.getApplication().packageName) open(n)
                else if (!AmazonApp.open(n)) println("-> opens ${n.action ?: ""} ${n.data ?: ""} ${n.component ?: ""}".trim())
                next = app.nextStartedActivity
            }
            live.entries.removeAll { (_, c) -> c.get().isFinishing.also { if (it) runCatching { c.pause().stop().destroy() } } }
            if (live.isEmpty()) return
        }
    }

    /** Lets [seconds] pass on the clock and in real time, for work off the main thread. */
    fun wait(seconds: Double) {
        val steps = (seconds * 10).toInt().coerceAtLeast(1)
        repeat(steps) {
            Thread.sleep(30)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            settle()
        }
    }

    fun tap(words: String): Boolean {
        val v = views().firstOrNull { matches(it, words) && it.isShown }
            ?: return false.also { println("!! nothing to tap for \"$words\"") }
        var t: View? = v
        while (t != null && !t.isClickable) t = t.parent as? View
        (t ?: v).performClick()
        settle()
        return true
    }

    fun type(s: String) {
        val fields = views().filterIsInstance<EditText>().filter { it.isShown }
        val f = fields.firstOrNull { it.hasFocus() } ?: fields.firstOrNull { it.text.isEmpty() } ?: fields.firstOrNull()
        if (f == null) { println("!! no field to type into"); return }
        f.requestFocus()
        f.setText(s)
        f.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE)
        settle()
    }

    /** Types [s] into the field whose hint holds [hint]. */
    fun typeInto(hint: String, s: String) {
        views().filterIsInstance<EditText>().first { it.hint?.contains(hint) == true && it.isShown }.requestFocus()
        type(s)
    }

    /** Runs the screen's posted work, without moving its clock, until [what] holds. */
    fun until(what: () -> Boolean) {
        repeat(400) { if (what()) return; Thread.sleep(25); settle() }
        throw AssertionError("timed out; on screen: ${texts()}")
    }

    @Suppress("DEPRECATION")
    fun back() {
        top.onBackPressed()
        settle()
    }

    fun share(text: String) = launch(ShareActivity::class.java,
        Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text))

    fun view(uri: String) = launch(BrowserReturnActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(uri)))

    /** Takes one step of the -Dsteps form. */
    fun step(s: String) {
        val word = s.substringBefore(':').trim()
        val arg = s.substringAfter(':', "").trim()
        when (word) {
            "tap" -> tap(arg)
            "type" -> type(arg)
            "back" -> back()
            "wait" -> wait(arg.toDoubleOrNull() ?: 1.0)
            "share" -> share(arg)
            "view" -> view(arg)
            else -> println("!! unknown step: $s")
        }
    }

    private fun matches(v: View, words: String): Boolean {
        val w = words.lowercase()
        val t = (v as? TextView)?.text?.toString()?.lowercase().orEmpty()
        val d = v.contentDescription?.toString()?.lowercase().orEmpty()
        return t.contains(w) || d.contains(w)
    }

    /** Every view on screen, depth first. */
    fun views(): List<View> {
        val out = ArrayList<View>()
        fun walk(v: View) {
            out.add(v)
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        if (live.isNotEmpty()) walk(top.window.decorView)
        return out
    }

    /** The texts and descriptions on screen, in order. */
    fun texts(): List<String> = views().filter { it.isShown }.mapNotNull { v ->
        val t = (v as? TextView)?.text?.toString()?.takeIf { it.isNotBlank() }
        t ?: v.contentDescription?.toString()?.takeIf { it.isNotBlank() }?.let { "[$it]" }
    }

    /** Prints the screen and saves it as target/screens/NN.png. */
    fun show(label: String) {
        if (live.isEmpty()) { println("== $label: no screen"); return }
        println("== ${"%02d".format(shot)} $label (${top.javaClass.simpleName})")
        texts().forEach { println("   $it") }
        val root = top.window.decorView
        val w = root.width.takeIf { it > 0 } ?: 480
        val h = root.height.takeIf { it > 0 } ?: 800
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        val f = File("target/screens/%02d.png".format(shot++))
        f.parentFile.mkdirs()
        f.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** Takes the -Dsteps steps, showing the screen after each. */
    fun run(steps: String?) {
        show("start")
        steps.orEmpty().split(';').map { it.trim() }.filter { it.isNotEmpty() }.forEach {
            step(it)
            show(it)
        }
    }
}

/** The phone on the home Wi-Fi, with 360 MB free of 400 MB (4096-byte blocks): Robolectric's has neither of its own. */
fun homePhone() {
    val app = RuntimeEnvironment.getApplication()
    ShadowStatFs.registerStats(app.filesDir, 100_000, 90_000, 90_000)
    val cm = app.getSystemService(ConnectivityManager::class.java)
    val caps = ShadowNetworkCapabilities.newInstance()
    shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
    shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h720dp-mdpi")
class StartPlayer {
    @Test
    fun start() {
        homePhone()
        Driver().launch(LaunchActivity::class.java).run(System.getProperty("steps"))
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h720dp-mdpi")
class StartOffline {
    @Test
    fun start() = Driver().launch(MainActivity::class.java).run(System.getProperty("steps"))
}
