package org.velleren.kidsplayer.offlinetest

import android.widget.LinearLayout

// The device

fun KidActivity. first-run setup, Wi-Fi, Bluetooth, battery, kiosk, side button.:startDevice() {}
fun KidActivity.parentDevice(col: LinearLayout) {}
