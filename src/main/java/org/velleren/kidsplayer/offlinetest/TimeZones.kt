package org.velleren.kidsplayer.offlinetest

/**
 * IANA zones in picker groups: United States first, then Europe. Each entry is zone id to display label.
 */
object TimeZones {
    val GROUPS: List<Pair<String, List<Pair<String, String>>>> = listOf(
        "UNITED STATES" to listOf(
            "America/Los_Angeles" to "Pacific (Los Angeles)",
            "America/Denver" to "Mountain (Denver)",
            "America/Phoenix" to "Arizona (Phoenix)",
            "America/Chicago" to "Central (Chicago)",
            "America/New_York" to "Eastern (New York)",
            "America/Anchorage" to "Alaska",
            "Pacific/Honolulu" to "Hawaii",
        ),
        "EUROPE" to listOf(
            "Europe/London" to "London",
            "Europe/Madrid" to "Madrid, Paris, Berlin",
            "Europe/Lisbon" to "Lisbon",
        ),
    )

    /**
     * Flattened across groups, so a zone id listed twice would keep its last label because toMap
     * lets later pairs win.
     */
    private val names: Map<String, String> =
        GROUPS.flatMap { it.second }.toMap()

    // other zone ids, including legacy US/x aliases, mapped onto a picker zone
    private val ALIASES = mapOf(
        "US/Pacific" to "America/Los_Angeles", "US/Mountain" to "America/Denver",
        "US/Arizona" to "America/Phoenix", "US/Central" to "America/Chicago",
        "US/Eastern" to "America/New_York", "America/Detroit" to "America/New_York",
        "US/Alaska" to "America/Anchorage", "US/Hawaii" to "Pacific/Honolulu",
        "Europe/Paris" to "Europe/Madrid", "Europe/Berlin" to "Europe/Madrid",
        "GB" to "Europe/London",
    )

    /**
     * A direct id wins over an alias. An alias resolves only if its target is a picker zone, e.g.
     * "US/Eastern" gives "Eastern (New York)". Unknown ids give null.
     */
    fun label(id: String): String? = names[id] ?: ALIASES[id]?.let { names[it] }
}
