package org.velleren.kidsplayer.offlinetest

import java.time.LocalDateTime
import java.time.ZoneOffset

/**
 * Dates as feeds write them in pubDate: "Wed, 02 Oct 2024 13:00:00 GMT", "2 Oct 24 13:00 -0400".
 * The weekday and the seconds may be missing; the zone is a name or a numeric offset.
 */
object Rfc822 {
    private val pattern = Regex(
        "^(?:[A-Za-z]+\\s*,?\\s*)?(\\d{1,2})\\s+([A-Za-z]{3,})\\.?\\s+(\\d{4}|\\d{2})\\s+" +
            "(\\d{1,2}):(\\d{2})(?::(\\d{2}))?\\s*(\\S*)\\s*$"
    )

    private val months = listOf("jan", "feb", "mar", "apr", "may", "jun", "jul", "aug", "sep", "oct", "nov", "dec")

    /** Hours from UTC of the named zones. */
    private val zones = mapOf(
        "GMT" to 0, "UT" to 0, "UTC" to 0, "Z" to 0,
        "EST" to -5, "EDT" to -4, "CST" to -6, "CDT" to -5,
        "MST" to -7, "MDT" to -6, "PST" to -8, "PDT" to -7,
    )

    /** Epoch ms, or null when [s] is missing or does not read as a date. */
    fun parse(s: String?): Long? {
        val m = pattern.find(s?.trim() ?: return null) ?: return null
        val g = m.groupValues
        // Full month names count too: only the first three letters are read.
        val month = months.indexOf(g[2].take(3).lowercase()) + 1
        if (month == 0) return null
        // Two-digit years: 00 to 49 are 2000 to 2049, 50 to 99 are 1950 to 1999.
        val year = g[3].toInt().let { if (g[3].length == 2) (if (it < 50) 2000 + it else 1900 + it) else it }
        val offsetMin = zoneMinutes(g[7]) ?: return null
        // A day or time out of range (31 Feb, 25:00) throws here and reads as null.
        val t = runCatching {
            LocalDateTime.of(year, month, g[1].toInt(), g[4].toInt(), g[5].toInt(), g[6].ifEmpty { "0" }.toInt())
        }.getOrNull() ?: return null
        return t.toEpochSecond(ZoneOffset.UTC) * 1000 - offsetMin * 60_000L
    }

    /** Minutes east of UTC; a missing zone counts as GMT, an unknown one gives null. */
    private fun zoneMinutes(z: String): Int? {
        if (z.isEmpty()) return 0
        Regex("^([+-])(\\d{2}):?(\\d{2})$").find(z)?.let { m ->
            val v = m.groupValues[2].toInt() * 60 + m.groupValues[3].toInt()
            return if (m.groupValues[1] == "-") -v else v
        }
        val u = z.uppercase()
        zones[u]?.let { return it * 60 }
        // Military letters: RFC 1123 found their signs unreliable, so they count as GMT.
        if (u.length == 1 && u[0] in 'A'..'Z' && u[0] != 'J') return 0
        return null
    }
}
