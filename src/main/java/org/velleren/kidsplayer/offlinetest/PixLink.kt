package org.velleren.kidsplayer.offlinetest

import android.content.Context
import android.os.BatteryManager
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * A running log of what the app has been doing, kept in a file in the app's files
 * directory across restarts and trimmed when it grows past MAX_BYTES.
 */
object PixLink {
    private const val FILE = "pixlink.log"
    private const val MAX_BYTES = 256 * 1024

    @Volatile
    private var app: Context? = null

    @Volatile
    private var dir: File? = null
    private var started = false

    fun init(ctx: Context) {
        app = ctx.applicationContext
        dir = ctx.applicationContext.filesDir
        if (!started) {
            started = true
            note("app start, pid ${android.os.Process.myPid()}, battery ${battery()}%")
        }
    }

    fun battery(): Int = try {
        app?.getSystemService(BatteryManager::class.java)
            ?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY) ?: -1
    } catch (t: Throwable) {
        -1
    }

    @Synchronized
    fun note(msg: String) {
        Log.i("", msg)
        val d = dir ?: return
        try {
            val f = File(d, FILE)
            // Keep the newer half, starting at a whole line.
            if (f.length() > MAX_BYTES) {
                f.writeText(f.readText().takeLast(MAX_BYTES / 2).substringAfter('\n'))
            }
            f.appendText("${SimpleDateFormat("", Locale.US).format(Date())} $msg\n")
        } catch (t: Throwable) {
        }
    }

}
