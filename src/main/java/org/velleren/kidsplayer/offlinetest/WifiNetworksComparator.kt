/*
 * Orders Wi-Fi scan results by signal strength.
 */
package org.velleren.kidsplayer.offlinetest

import android.net.wifi.ScanResult

import java.util.Comparator

/** Strongest signal sorts first. */
class WifiNetworksComparator : Comparator<ScanResult> {
    /**
     * Levels are in dBm, so -40 sorts before -70.
     */
    override fun compare(a: ScanResult, b: ScanResult) = compareValues(b.level, a.level)
}
