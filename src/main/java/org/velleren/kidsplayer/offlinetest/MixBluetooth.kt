package org.velleren.kidsplayer.offlinetest

import android.bluetooth.BluetoothA2dp
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The Bluetooth switch: it turns the radio on and off, names the phone, pairs,
 * forgets, looks for devices in range and connects or disconnects the music
 * profile. Every platform call is guarded; a refusal is logged and reported as false.
 */
object MixBluetooth {

    fun adapter(ctx: Context): BluetoothAdapter? =
        runCatching { (ctx.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter }.getOrNull()

    fun isOn(ctx: Context): Boolean = runCatching { adapter(ctx)?.isEnabled == true }.getOrDefault(false)

    fun setOn(ctx: Context, on: Boolean): Boolean {
        val r = runCatching {
            val a = adapter(ctx) ?: return@runCatching false
            if (on) a.enable() else a.disable()
        }
        if (r.isFailure) log("switch ${if (on) "" else "off"} refused: ${r.exceptionOrNull()}")
        return r.getOrDefault(false)
    }

    /** A paired device, by the name people recognise. */
    data class Dev(val address: String, val name: String, val kind: Kind, val named: Boolean = true)
    enum class Kind { HEADPHONES, HANDSFREE, CAR, SPEAKER, OTHER }

    /** What kind of audio device this reports itself as. */
    fun kindOf(cls: BluetoothClass?): Kind = when (cls?.deviceClass) {
        BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES, BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET -> Kind.HEADPHONES
        BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE -> Kind.HANDSFREE
        BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO -> Kind.CAR
        BluetoothClass.Device.AUDIO_VIDEO_LOUDSPEAKER, BluetoothClass.Device.AUDIO_VIDEO_PORTABLE_AUDIO,
        BluetoothClass.Device.AUDIO_VIDEO_HIFI_AUDIO -> Kind.SPEAKER
        else -> if (cls?.majorDeviceClass == BluetoothClass.Device.Major.AUDIO_VIDEO) Kind.SPEAKER else Kind.OTHER
    }

    fun isAudio(device: BluetoothDevice): Boolean = runCatching {
        device.bluetoothClass?.majorDeviceClass == BluetoothClass.Device.Major.AUDIO_VIDEO
    }.getOrDefault(false)

    /**
     * A paired device as this phone shows it. A device without a usable name falls
     * back to its address, and the address is also the identity everything else works on.
     */
    fun dev(device: BluetoothDevice): Dev {
        val name = runCatching { device.name }.getOrNull()?.takeIf { it.isNotBlank() }
        val address = device.address
        return Dev(address, name ?: unnamed(address), kindOf(runCatching { device.bluetoothClass }.getOrNull()), name != null)
    }

    /** What to call a device that has no name, keyed by address. */
    fun unnamed(address: String): String = "Unnamed device · ${address.take(2)}:..:${address.takeLast(2)}"

    fun label(kind: Kind): String = when (kind) {
        Kind.HEADPHONES -> "Headphones"
        Kind.SPEAKER -> "Speaker"
        Kind.CAR -> ""
        Kind.HANDSFREE -> "Car or headphones"
        Kind.OTHER -> "Phone or other device"
    }

    fun paired(ctx: Context): List<Dev> = runCatching {
        (adapter(ctx)?.bondedDevices ?: emptySet()).map(::dev).sortedBy { it.name.lowercase() }
    }.getOrDefault(emptyList())

    /** Whether the phone is currently discoverable. */
    fun visible(ctx: Context): Boolean =
        runCatching { adapter(ctx)?.scanMode == BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE }.getOrDefault(false)

    /** What this phone is called to other devices. */
    const val VISIBLE_NAME = "Mixette"

    /**
     * Give the adapter its proper name, unless it already has it.
     * Silent and logged: if the platform refuses, nothing happens.
     */
    fun nameAsMixette(ctx: Context) {
        val adapter = adapter(ctx) ?: return
        if (runCatching { adapter.name }.getOrNull() == VISIBLE_NAME) return
        runCatching { adapter.setName(VISIBLE_NAME) }
            .onSuccess { note(ctx, "name set to $VISIBLE_NAME: $it") }
            .onFailure { note(ctx, "name refused: ${it::class.java.simpleName}") }
    }

    /** Logs the line and also keeps it, time-stamped, in a small stored transcript. */
    fun note(ctx: Context, line: String) {
        log(line)
        val p = ctx.getSharedPreferences("btlog", Context.MODE_PRIVATE)
        val stamp = SimpleDateFormat("", Locale.US).format(Date())
        val lines = ((p.getString("lines", "") ?: "").split("\n").filter { it.isNotBlank() }) + "$stamp $line"
        // Newest sixty kept.
        p.edit().putString("lines", lines.takeLast(60).joinToString("\n")).apply()
    }

    fun noteLines(ctx: Context): List<String> =
        (ctx.getSharedPreferences("btlog", Context.MODE_PRIVATE)
            .getString("lines", "") ?: "").split("\n").filter { it.isNotBlank() }

    /** Whether this device is the one receiving the music, right now. */
    fun connected(address: String): Boolean = runCatching {
        a2dp?.connectedDevices?.any { it.address == address } == true
    }.getOrDefault(false)

    fun connectedName(ctx: Context): String? = runCatching {
        a2dp?.connectedDevices?.firstOrNull()?.let { dev(it).name }
    }.getOrNull()

    /** The music profile: what actually carries the sound to a set of speakers. */
    @Volatile private var a2dp: BluetoothA2dp? = null

    private fun device(ctx: Context, address: String) =
        runCatching { adapter(ctx)?.getRemoteDevice(address) }.getOrNull()

    private fun a2dpCall(ctx: Context, address: String, method: String): Boolean {
        val p = a2dp ?: return false
        val d = device(ctx, address) ?: return false
        val r = runCatching { p.javaClass.getMethod(method, BluetoothDevice::class.java).invoke(p, d) == true }
        r.exceptionOrNull()?.let { log("$method refused: ${it::class.java.simpleName}") }
        return r.getOrDefault(false)
    }

    /** Start playing into this device's speakers. */
    fun connect(ctx: Context, address: String) = a2dpCall(ctx, address, "connect")

    /** Stop the music and let go of the device. */
    fun disconnect(ctx: Context, address: String) = a2dpCall(ctx, address, "disconnect")

    /** Take the pairing away, through the hidden removeBond call. */
    fun forget(ctx: Context, address: String): Boolean {
        val d = device(ctx, address) ?: return false
        val r = runCatching { d.javaClass.getMethod("removeBond").invoke(d) == true }
        r.exceptionOrNull()?.let { log("forget refused: ${it::class.java.simpleName}") }
        return r.getOrDefault(false)
    }

    /** Start pairing with the device at this address. */
    fun pair(ctx: Context, address: String): Boolean {
        val r = runCatching { device(ctx, address)?.createBond() == true }
        r.exceptionOrNull()?.let { log("pair refused: $it") }
        return r.getOrDefault(false)
    }

    /** Start looking for what is in range; already looking counts as success. */
    fun startLooking(ctx: Context): Boolean = runCatching {
        adapter(ctx)?.let { it.isDiscovering || it.startDiscovery() } == true
    }.onFailure { log("look refused: $it") }.getOrDefault(false)

    fun stopLooking(ctx: Context) {
        runCatching { adapter(ctx)?.cancelDiscovery() }
    }

    /**
     * Grant this app every missing Bluetooth permission it can, and bind the
     * music profile proxy if it is not bound yet.
     */
    fun prepare(ctx: Context) {
        if (Build.VERSION.SDK_INT >= 31) {
            listOf(android.Manifest.permission.BLUETOOTH_CONNECT,
                   android.Manifest.permission.BLUETOOTH_SCAN,
                   android.Manifest.permission.BLUETOOTH_ADVERTISE)
                .filter { ctx.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
                .forEach { Kiosk.grantSelf(ctx, it) }
        } else {
            // Before API 31 the scan permissions are the Wi-Fi ones.
            Kiosk.prepareWifiScan(ctx)
        }
        // And have the music profile ready, so connecting can take no time at all.
        val a = adapter(ctx) ?: return
        if (a2dp == null) runCatching {
            a.getProfileProxy(ctx.applicationContext, object : BluetoothProfile.ServiceListener {
                override fun onServiceConnected(profile: Int, proxy: BluetoothProfile) {
                    if (profile == BluetoothProfile.A2DP) a2dp = proxy as BluetoothA2dp
                }
                override fun onServiceDisconnected(profile: Int) {
                    if (profile == BluetoothProfile.A2DP) a2dp = null
                }
            }, BluetoothProfile.A2DP)
        }
    }

    private fun log(s: String) {
        Log.i("", s)
    }
}
