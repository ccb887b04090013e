/*
 * Sorts scan results so the network with the given SSID comes first.
 */
package org.velleren.kidsplayer.offlinetest

import android.net.wifi.ScanResult

import java.util.Comparator

class SetupWifiListComparator(private val name: String) : Comparator<ScanResult> {
        /**
         * b is compared before a, so a match sorts ahead of a non-match.
         */
        override fun compare(a: ScanResult, b: ScanResult) =
            compareValues(b.SSID == name, a.SSID == name)
    }
