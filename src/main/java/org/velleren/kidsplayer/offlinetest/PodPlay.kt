package org.velleren.kidsplayer.offlinetest

/** What a listener played of each episode, by episode key. */
class PodPlay {
    var eps: MutableMap<String, EpPlay>? = null

    /**
     * Reading map creates and stores the map; of() never does.
     */
    val map: MutableMap<String, EpPlay>
        get() = eps ?: mutableMapOf<String, EpPlay>().also { eps = it }

    fun of(key: String): EpPlay? = eps?.get(key)
}
