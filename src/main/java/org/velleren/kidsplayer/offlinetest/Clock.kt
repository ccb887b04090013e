/*
 * Formats seconds as m:ss; 125.7 gives 2:05, negatives give 0:00.
 */
package org.velleren.kidsplayer.offlinetest

fun clock(sec: Double): String {
    val s = sec.coerceAtLeast(0.0).toInt()
    return "${s / 60}:${(s % 60).toString().padStart(2, '0')}"
}
