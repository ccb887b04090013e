package org.velleren.kidsplayer.offlinetest

import com.google.gson.JsonParser

/**
 * Starter podcast list: a format number plus the shows. [parse] reads this shape,
 * [fromCatalog] reads the "podcasts" array of a catalog.
 */
class StarterList {
    var format: Int? = null
    var shows: List<StarterShow>? = null

    companion object {
        /**
         * Any JSON failure gives an empty list; kept entries need non-blank feed and title and
         * lang en, es or fr.
         */
        fun parse(json: String): List<StarterShow> = runCatching {
            PodStore.gson.fromJson(json, StarterList::class.java).shows.orEmpty()
                // Tolerant read: a bad entry never kills the import, it just drops out.
                .filter { it.feed?.isNotBlank() == true && it.title?.isNotBlank() == true &&
                    (it.lang in listOf("en", "es", "fr")) }
        }.getOrDefault(emptyList())

        /** Tolerant read of a catalog's "podcasts" key. Null on anything unusable or empty. */
        fun fromCatalog(catalogJson: String): List<StarterShow>? = runCatching {
            // A missing key gives null; a non-object root throws and also ends as null.
            val arr = JsonParser.parseString(catalogJson).asJsonObject.get("podcasts") ?: return null
            parse("{\"shows\":$arr}")
        }.getOrNull()?.takeIf { it.isNotEmpty() }
    }
}
