package org.velleren.kidsplayer.offlinetest

/**
 * Non-Android [TgStore] — backed by a plain map, so code that persists can run
 * on a plain JVM.
 */
class TgMapStore : TgStore {
    val map = HashMap<String, String>()
    override fun get(key: String): String? = map[key]
    override fun put(key: String, value: String?) {
        // Null removes the key, so get then returns null as for a key never set.
        if (value == null) map.remove(key) else map[key] = value
    }
}
