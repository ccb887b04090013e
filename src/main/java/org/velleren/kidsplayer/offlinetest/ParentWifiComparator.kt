/*
 * Orders Wi-Fi scan results so the named network comes first.
 */
package org.velleren.kidsplayer.offlinetest

import android.net.wifi.ScanResult

import java.util.Comparator

/** Networks called [name] sort first. */
class ParentWifiComparator(private val name: String) : Comparator<ScanResult> {
    /**
     * The arguments are swapped so true sorts above false, and any other pair compares equal.
     */
    override fun compare(a: ScanResult, b: ScanResult) =
        compareValues(b.SSID == name, a.SSID == name)
}
