package org.velleren.kidsplayer.offlinetest

/**
 * A small string store the client persists through. Putting null removes the
 * key.
 */
interface TgStore {
    /**
     * Null means absent, so a stored null and a missing key cannot be told apart.
     */
    fun get(key: String): String?
    fun put(key: String, value: String?)
}
