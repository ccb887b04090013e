/*
 * Keeps listening seconds per day and per service in a TreeMap that is loaded from JSON and
 * written back with toJson. add sums seconds and trims the oldest days beyond KEEP_DAYS. summary
 * lists recent days newest first. Day keys sort as strings.
 */
package org.velleren.kidsplayer.offlinetest

import com.google.gson.Gson
import com.google.gson.JsonParser
import java.util.HashMap
import java.util.TreeMap

/**
 * How many seconds were listened to, per day and per source service.
 * Stored as JSON; only the newest [KEEP_DAYS] days are kept.
 */
class ListenTally(json: String?) {

    private val days = TreeMap<String, MutableMap<String, Int>>() // day -> service -> secs

    init {
        // A parse error stops loading: days read before it stay, and the rest are dropped.
        runCatching {
            val o = JsonParser.parseString(json ?: "{}").asJsonObject
            for ((day, v) in o.entrySet()) {
                val m = HashMap<String, Int>()
                for ((service, secs) in v.asJsonObject.entrySet()) {
                    m[service] = secs.asInt
                }
                days[day] = m
            }
        }
    }

    fun add(day: String, service: String, secs: Int) {
        val m = days.getOrPut(day) { HashMap() }
        m[service] = (m[service] ?: 0) + secs
        // Drops the smallest keys. With 120 days stored, adding a new later day removes the
        // earliest. A day older than every stored day is removed at once.
        while (days.size > KEEP_DAYS) days.remove(days.firstKey())
    }

    fun secs(day: String, service: String) = days[day]?.get(service) ?: 0

    fun toJson(): String = Gson().toJson(days)

    /** Last days, newest first, as one summary line. */
    fun summary(lastDays: Int = 7): String =
        days.descendingMap().entries.take(lastDays).joinToString(" | ") { (day, m) ->
            "$day ${SERVICES.joinToString(" ") { "$it=${m[it] ?: 0}" }}"
        }

    companion object {
        val SERVICES = listOf("spotify", "musiccloud", "files", "stories", "podcasts", "amazon")
        const val KEEP_DAYS = 120
        fun serviceOf(uri: String?): String? = when (SourceKind.of(uri)) {
            SourceKind.SPOTIFY -> "spotify"
            SourceKind.TUNED -> "musiccloud"
            SourceKind.FILE -> "files"
            SourceKind.STORY -> "stories"
            SourceKind.POD -> "podcasts"
            SourceKind.AMAZON -> "amazon"
            null -> null
        }
    }
}
